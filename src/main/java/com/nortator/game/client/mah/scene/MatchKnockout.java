/*
 * Shows a knockout match as a grid of numbered places; the root view must be a GridView. The inner
 * GridAdapter draws each place from a uid array taken from MatchPlayerInfoManager. Each state
 * change sets that array and the adapter's joinUid and then calls notifyDataSetChanged to redraw.
 * myPlaceNo mirrors the place reported to the manager, with -1 meaning none. The number of places
 * comes from a ret 6 update, or else lazily from the manager's getMatchCount.
 */
package com.nortator.game.client.mah.scene;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortator.game.MatchPlayerInfoManager;
import com.nortator.game.bean.PlayerInfo;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.font.FontManager;
import com.nortator.game.client.mah.R;

public class MatchKnockout extends BaseViewObject {

    /**
     * Index of the local player's place in the uid array, or -1; setMyPlaceNo keeps it equal to
     * the value held by the manager.
     */
    private int myPlaceNo;
    private boolean joinSuccess;
    private GridAdapter adapter;

    protected MatchKnockout(View root) {
        super(root);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        myPlaceNo = -1;
        adapter = new GridAdapter();
        GridView grid = (GridView) root;
        grid.setAdapter(adapter);
    }

    protected void setNumColumns(int numColumns) {
        GridView grid = (GridView) root;
        grid.setNumColumns(numColumns);
    }

    protected void show() {
        // Only a hidden view is refreshed, so repeated show calls do not reload the data.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            adapter.setData(MatchPlayerInfoManager.getInstance().getUidArray());
            adapter.notifyDataSetChanged();
        }
    }

    protected boolean onItemClick(int position) {
        boolean ret = false;
        // A confirmed join or a place that has already been chosen blocks further clicks and shows
        // a toast instead.
        if (joinSuccess || myPlaceNo >= 0) {
            Toast.makeText(getContext(), R.string.match_join_success,
                    Toast.LENGTH_SHORT).show();
        } else {
            if (myPlaceNo < 0) {
                // The clicked position becomes the local place. The tile flips only if the
                // manager's uid array already holds the local uid, because getView matches joinUid
                // against the uids in the data.
                setMyPlaceNo(position);

                MatchPlayerInfoManager mpm = MatchPlayerInfoManager
                        .getInstance();
                adapter.setData(mpm.getUidArray());
                adapter.setJoinUid(mpm.getMyUserID());
                adapter.notifyDataSetChanged();

                ret = true;
            }
        }
        return ret;
    }

    protected void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        GridView grid = (GridView) root;
        grid.setOnItemClickListener(listener);
    }

    protected View findUserView(int uid) {
        GridView grid = (GridView) root;
        // Scans only the grid's current child views, matching the PlayerInfo tag that getView
        // sets; empty places (tag null) and places without a child view give null.
        int count = grid.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = grid.getChildAt(i);
            Object tag = child.getTag();
            if (tag instanceof PlayerInfo) {
                PlayerInfo info = (PlayerInfo) tag;
                if (info._UserInfo.dwUserID == uid) {
                    return child;
                }
            }
        }
        return null;
    }

    protected void onReceiveMatchCmd(int cmdValue, Bundle cmdObj) {
        MatchPlayerInfoManager mpm;
        int[] array;

        switch (cmdValue) {
        case 600:
            // match update carrying a result code
            if (cmdObj != null) {
                int ret = cmdObj.getInt("ret", -1);
                long value = cmdObj.getLong("value", 0);
                switch (ret) {
                case 1:
                case 8:
                    leaveMatch();
                    break;
                case 3:
                    // Resets the join state; null data makes every tile show its number.
                    joinSuccess = false;
                    setMyPlaceNo(-1);

                    adapter.setJoinUid(0);
                    adapter.setData(null);
                    adapter.notifyDataSetChanged();
                    break;
                case 6:
                    // value carries the number of places
                    adapter.setCount((int) value);
                    adapter.notifyDataSetChanged();
                    break;
                case 4:
                    mpm = MatchPlayerInfoManager.getInstance();
                    adapter.setData(mpm.getUidArray());
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
            break;
        case 607:
            // join confirmed
            joinSuccess = true;
            if (myPlaceNo < 0) {
                mpm = MatchPlayerInfoManager.getInstance();
                array = mpm.getUidArray();
                int myuid = mpm.getMyUserID();
                // Takes the first slot whose uid is 0 or below, and falls back to 0 if there is
                // none. For example, {15, 0, 22} gives place 1, and the local uid is written into
                // that slot.
                setMyPlaceNo(getMyPlaceNo(array));
                array[myPlaceNo] = myuid;

                adapter.setJoinUid(myuid);
                adapter.setData(array);
                adapter.notifyDataSetChanged();
            }
            break;
        case 615:
            leaveMatch();
            break;
        }
    }

    protected void updatePlayerInfo(int uid) {
        MatchPlayerInfoManager mpm;
        int[] array;

        // A uid of 0 or below is ignored. Otherwise that uid's tile plays the flip animation the
        // next time it is drawn.
        if (uid > 0) {
            mpm = MatchPlayerInfoManager.getInstance();
            array = mpm.getUidArray();
            adapter.setJoinUid(uid);
            adapter.setData(array);
            adapter.notifyDataSetChanged();
        }
    }

    protected void leaveMatch() {
        joinSuccess = false;

        setMyPlaceNo(-1);

        // joinUid 0 matches no player, so no tile flips on the redraw.
        adapter.setJoinUid(0);
        adapter.setData(MatchPlayerInfoManager.getInstance().getUidArray());
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the index of the first free slot, or 0 when the array is null or full.
     */
    private int getMyPlaceNo(int[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] <= 0) {
                    return i;
                }
            }
            return 0;
        } else {
            return 0;
        }
    }

    private void setMyPlaceNo(int no) {
        myPlaceNo = no;
        MatchPlayerInfoManager.getInstance().setMyPlaceNo(no);
    }

    private class GridAdapter extends BaseAdapter {

        LayoutInflater inflater;
        int[] data;
        /**
         * Number of grid places; 0 means it is not yet known.
         */
        int count;
        /**
         * Uid whose tile plays the flip animation whenever it is drawn.
         */
        int joinUid;

        private GridAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        private void setCount(int count) {
            if (count != this.count && count > 0) {
                this.count = count;
            }
        }

        private void setJoinUid(int uid) {
            joinUid = uid;
        }

        private void setData(int[] data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            // Fetches the count lazily. If the manager gives 0 or less, count stays 0, the grid is
            // empty, and the next call asks again.
            if (count == 0) {
                setCount(MatchPlayerInfoManager.getInstance().getMatchCount());
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private boolean isValidUid(int position) {
            if(data == null){
                return false;
            }
            // Positions beyond the array, or holding a uid of 0 or below, count as empty, so a
            // count larger than the data shows extra numbered tiles.
            if (position < data.length) {
                int uid = data[position];
                if (uid > 0) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlayerInfo info;
            TextView name;
            TextView place;

            // Recycled views are reused, so every field below is reset on each call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_place, null);
            }

            info = null;
            if (isValidUid(position)) {
                int uid = data[position];
                info = MatchPlayerInfoManager.getInstance()
                        .getPlayerInfoByUserID(uid);
            }

            name = (TextView) convertView.findViewById(R.id.name);
            place = (TextView) convertView.findViewById(R.id.place);
            place.setTypeface(FontManager.getInstance().getCoopblNum());
            // A recycled view may still carry a flip animation; its end listener is dropped, so
            // clearing it below sets no avatar on this tile.
            Animation running = place.getAnimation();
            if (running != null) {
                running.setAnimationListener(null);
            }
            if (info == null) {
                name.setText("");
                // The number is one-based, so position 0 reads "1".
                place.setText(position + 1 + "");
                place.clearAnimation();
                place.setBackgroundResource(R.drawable.place_bg);
            } else {
                place.setText("");
                String nickName = info._UserData.szNickname;
                name.setText(nickName);
                int color;
                // The local player's name is drawn in gold and all others in white.
                if(info._UserInfo.dwUserID == MatchPlayerInfoManager.getInstance().getMyUserID()){
                    color = getResources().getColor(R.color.gold);
                } else {
                    color = getResources().getColor(R.color.white);
                }
                name.setTextColor(color);
                int gender = info._UserInfo.cbGender;
                // Only the joinUid tile replays the flip on each redraw; every other tile gets its
                // background set directly.
                if (info._UserInfo.dwUserID == joinUid) {
                    showAvatarAnimation(place, gender);
                } else {
                    place.clearAnimation();
                    if (gender == 1) {
                        place.setBackgroundResource(R.drawable.place_male);
                    } else {
                        place.setBackgroundResource(R.drawable.place_female);
                    }
                }
            }
            // The tag is null for empty places; findUserView relies on this tag.
            convertView.setTag(info);

            return convertView;
        }

        /**
         * The caller has already cleared the text. The back animation's end sets the gender
         * background and starts the front animation.
         */
        private void showAvatarAnimation(final View v, final int gender) {
            Animation back = AnimationUtils.loadAnimation(getContext(),
                    R.anim.back);
            back.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (gender == 1) {
                        v.setBackgroundResource(R.drawable.place_male);
                    } else {
                        v.setBackgroundResource(R.drawable.place_female);
                    }
                    Animation front = AnimationUtils.loadAnimation(
                            getContext(), R.anim.front);
                    v.startAnimation(front);
                }
            });
            v.startAnimation(back);
        }
    }
}
