/*
 * Runs a two-seat challenge lobby that shows a nickname and a number tile for each seat, fills the
 * seats from MatchPlayerInfoManager's uid list when shown, and updates them on match commands and
 * seat clicks. uidLeft and uidRight hold the seated uids, with 0 meaning empty. playerJoin,
 * playerLeave and the clear methods keep those fields, the seat text views and the seat lights in
 * step. The local player's seat is reported to the manager through setMyPlaceNo: 0 for left, 1 for
 * right, -1 for none. onFinishInflate binds every view and must run first; release nulls the seat
 * text views, so the seat-updating methods cannot run after it.
 */
package com.nortator.game.client.mah.scene;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.nortator.game.MatchPlayerInfoManager;
import com.nortator.game.bean.PlayerInfo;
import com.nortator.game.client.BaseViewObject;
import android.view.animation.CycleInterpolator;
import com.nortator.game.client.font.FontManager;
import com.nortator.game.client.mah.R;

public class MatchChallenge extends BaseViewObject {

    private View leftPlace;
    private View rightPlace;
    private TextView tvLeftNick;
    private TextView tvLeftNo;
    private TextView tvRightNick;
    private TextView tvRightNo;
    private View lightLeft;
    private View lightRight;

    /**
     * Set by command 607 and cleared by leaveMatch; while true, onPlaceClick refuses any seat
     * click.
     */
    private boolean joinSuccess;
    /**
     * Uid in the left seat, or 0 when it is empty; playerJoin sets it and clearLeft resets it.
     */
    private int uidLeft;
    private int uidRight;

    protected MatchChallenge(View root) {
        super(root);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        View view;
        view = findViewById(R.id.left_place);
        leftPlace = view;
        // Both seat layouts use the same child ids (name and place), so each lookup goes through
        // its own seat view.
        tvLeftNick = (TextView) view.findViewById(R.id.name);
        tvLeftNo = (TextView) view.findViewById(R.id.place);
        tvLeftNo.setTypeface(FontManager.getInstance().getCoopblNum());

        view = findViewById(R.id.right_place);
        rightPlace = view;
        tvRightNick = (TextView) view.findViewById(R.id.name);
        tvRightNo = (TextView) view.findViewById(R.id.place);
        tvRightNo.setTypeface(FontManager.getInstance().getCoopblNum());

        lightLeft = findViewById(R.id.light_left);
        lightRight = findViewById(R.id.light_right);

        // Lights start hidden so that turnOnLight's visibility check fades them in on the first
        // join.
        lightLeft.setVisibility(View.INVISIBLE);
        lightRight.setVisibility(View.INVISIBLE);

        // Resets both tiles to their numbers "1" and "2" and reports no local place to the
        // manager.
        clearAll();
    }

    protected void release() {
        stopFireAnimation();
        stopLightAnimation();

        tvLeftNick = null;
        tvLeftNo = null;
        tvRightNick = null;
        tvRightNo = null;
    }

    protected void show() {
        // Acts only when the view becomes visible, so repeated calls neither restart the
        // animations nor reseat players.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);

            startFireAnimation();
            startLightAnimation();

            MatchPlayerInfoManager mpm = MatchPlayerInfoManager.getInstance();
            int[] array = mpm.getUidArray();
            // Seats players in array order: the first positive uid goes left and the next goes
            // right, and later ones are skipped. For example, {0, 12, 0, 34, 56} seats 12 left and
            // 34 right and drops 56. If playerJoin finds no info for a uid, the seat stays 0 and
            // the next uid tries that seat again.
            for (int uid : array) {
                if (uid > 0) {
                    if (uidLeft == 0) {
                        playerJoin(true, uid);
                    } else if (uidRight == 0) {
                        playerJoin(false, uid);
                    }
                }
            }
        }
    }

    protected void onReceiveMatchCmd(int cmdValue, Bundle cmdObj) {
        switch (cmdValue) {
        case 600:
            // match update carrying a result code
            if (cmdObj != null) {
                // A missing "ret" yields -1, which matches no case, so that bundle changes
                // nothing.
                int ret = cmdObj.getInt("ret", -1);
                long value = cmdObj.getLong("value", 0);
                switch (ret) {
                case 4:
                    // value carries the uid of the player who left
                    int uid = (int) value;
                    playerLeave(uid);
                    break;
                case 3:
                    clearAll();
                    break;
                case 1:
                // Codes 1 and 8 drop the local player in the same way as command 615.
                case 8:
                    leaveMatch();
                    break;
                }
            }
            break;
        case 607:
            // join confirmed
            joinSuccess = true;
            int myuid = MatchPlayerInfoManager.getInstance().getMyUserID();
            // Seats the local player on confirmation only if a click has not already seated them,
            // preferring the left seat. If both seats hold other players, nothing is seated, but
            // joinSuccess stays true.
            if (uidLeft == myuid || uidRight == myuid) {
                // already seated
            } else if (uidLeft == 0) {
                playerJoin(true, myuid);
                setMyPlaceNo(0);
            } else if (uidRight == 0) {
                playerJoin(false, myuid);
                setMyPlaceNo(1);
            }
            break;
        case 615:
            leaveMatch();
            break;
        }
    }

    /**
     * Puts the uid in the first free seat, left before right; nothing happens if both seats are
     * taken or the manager has no info for it.
     */
    protected void updatePlayerInfo(int uid) {
        if (uidLeft == 0) {
            playerJoin(true, uid);
        } else if (uidRight == 0) {
            playerJoin(false, uid);
        }
    }

    /**
     * Clears the join flag, reports no place, and frees whichever seat holds the local uid. If
     * neither seat holds it, only the flag and the place change.
     */
    protected void leaveMatch() {
        joinSuccess = false;

        setMyPlaceNo(-1);
        int uid = MatchPlayerInfoManager.getInstance().getMyUserID();
        playerLeave(uid);
    }

    private void setMyPlaceNo(int no) {
        MatchPlayerInfoManager.getInstance().setMyPlaceNo(no);
    }

    /**
     * Returns true only when this click seated the local player. It returns false after showing a
     * toast if they are already joined or seated, and also returns false when the clicked seat is
     * occupied or the view is neither seat.
     */
    public boolean onPlaceClick(View v) {
        MatchPlayerInfoManager mpm;
        int myuid;

        boolean ret = false;
        mpm = MatchPlayerInfoManager.getInstance();
        myuid = mpm.getMyUserID();
        if (joinSuccess || myuid == uidLeft || myuid == uidRight) {
            Toast.makeText(getContext(), R.string.match_join_success,
                    Toast.LENGTH_SHORT).show();
        } else if (v == leftPlace) {
            if (uidLeft == 0) {
                playerJoin(true, myuid);
                setMyPlaceNo(0);
                ret = true;
            }
        } else if (v == rightPlace) {
            if (uidRight == 0) {
                playerJoin(false, myuid);
                setMyPlaceNo(1);
                ret = true;
            }
        }
        return ret;
    }

    protected void setPlaceOnClickListener(View.OnClickListener listener) {
        leftPlace.setOnClickListener(listener);
        rightPlace.setOnClickListener(listener);
    }

    private void playerJoin(boolean left, int uid) {
        TextView nick;
        TextView no;
        PlayerInfo info;

        info = MatchPlayerInfoManager.getInstance()
                .getPlayerInfoByUserID(uid);
        // An unknown uid leaves the seat fields untouched, so the seat still counts as empty.
        if (info == null) {
            return;
        }
        if (left) {
            uidLeft = uid;
            nick = tvLeftNick;
            no = tvLeftNo;

            turnOnLight(true);
        } else {
            uidRight = uid;
            nick = tvRightNick;
            no = tvRightNo;

            turnOnLight(false);
        }
        nick.setText(info._UserData.szNickname);
        // Gender 1 ends on the male background and any other value on the female one.
        showAvatarAnimation(no, info._UserInfo.cbGender);
    }

    private void playerLeave(int uid) {
        // A uid that matches neither seat is ignored.
        if (uid == uidLeft) {
            clearLeft();
        } else if (uid == uidRight) {
            clearRight();
        }
    }

    private void clearLeft() {
        uidLeft = 0;
        tvLeftNick.setText("");
        // An empty tile shows its seat number instead of an avatar.
        tvLeftNo.setText("1");
        tvLeftNo.setBackgroundResource(R.drawable.place_bg);

        turnOffLight(true);
    }

    private void clearRight() {
        uidRight = 0;
        tvRightNick.setText("");
        tvRightNo.setText("2");
        tvRightNo.setBackgroundResource(R.drawable.place_bg);

        turnOffLight(false);
    }

    private void clearAll() {
        clearLeft();
        clearRight();

        setMyPlaceNo(-1);
    }

    private void startFireAnimation() {
        // The start is posted to run 1000 ms later; the fire view's background must be an
        // AnimationDrawable, or the cast throws.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                View v = findViewById(R.id.fire);
                AnimationDrawable animation = (AnimationDrawable) v
                        .getBackground();
                animation.start();
            }
        }, 1000);

    }

    private void stopFireAnimation() {
        View v = findViewById(R.id.fire);
        AnimationDrawable animation = (AnimationDrawable) v.getBackground();
        animation.stop();
    }

    private void startLightAnimation() {
        Animation animation;

        View lightRed = findViewById(R.id.light_red);
        lightRed.setVisibility(View.INVISIBLE);
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.light_red);
        // CycleInterpolator(1.0f) maps the animation's progress through one full sine cycle.
        animation.setInterpolator(new CycleInterpolator(1.0f));
        lightRed.startAnimation(animation);

        View lightBlue = findViewById(R.id.light_blue);
        lightBlue.setVisibility(View.INVISIBLE);
        animation = AnimationUtils.loadAnimation(getContext(),
                R.anim.light_blue);
        animation.setInterpolator(new CycleInterpolator(1.0f));
        lightBlue.startAnimation(animation);
    }

    private void stopLightAnimation() {
        View red = findViewById(R.id.light_red);
        View blue = findViewById(R.id.light_blue);

        Animation animation;
        animation = red.getAnimation();
        if (animation != null) {
            // Instead of clearing the running animation, its start time is moved to
            // Long.MIN_VALUE; a view with no animation is skipped.
            animation.setStartTime(Long.MIN_VALUE);
        }

        animation = blue.getAnimation();
        if (animation != null) {
            animation.setStartTime(Long.MIN_VALUE);
        }
    }

    private void turnOnLight(boolean left) {
        View view;
        Animation animation;

        view = left ? lightLeft : lightRight;
        // The visibility check keeps a repeated turn-on from replaying the fade-in.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            animation = AnimationUtils.loadAnimation(getContext(),
                    android.R.anim.fade_in);
            view.startAnimation(animation);
        }
    }

    private void turnOffLight(boolean left) {
        View view;
        Animation animation;

        view = left ? lightLeft : lightRight;
        // Mirrors turnOnLight: a light that is already hidden is left as it is.
        if (view.getVisibility() != View.INVISIBLE) {
            view.setVisibility(View.INVISIBLE);
            animation = AnimationUtils.loadAnimation(getContext(),
                    android.R.anim.fade_out);
            view.startAnimation(animation);
        }
    }

    private void showAvatarAnimation(final TextView tv, final int gender) {
        // The number text is cleared first. The listener captures the tile and the gender so that,
        // when the back animation ends, it sets the avatar background and plays the front
        // animation.
        tv.setText("");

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
                    tv.setBackgroundResource(R.drawable.place_male);
                } else {
                    tv.setBackgroundResource(R.drawable.place_female);
                }
                Animation front = AnimationUtils.loadAnimation(getContext(),
                        R.anim.front);
                tv.startAnimation(front);
            }
        });
        tv.startAnimation(back);
    }

    /**
     * Returns the seat view holding the uid, or null. Because empty seats hold 0, a uid of 0
     * matches an empty seat, left first.
     */
    public View findUserView(int uid) {
        View userView = null;
        if(uid == uidLeft){
            userView = leftPlace;
        } else if(uid == uidRight){
            userView = rightPlace;
        }
        return userView;
    }
}
