/*
 * Drives the seat shown at the top of the mahjong table. It draws that player's hidden hand and
 * exposed melds into the inherited tile views, opens a profile card when the avatar is tapped, and
 * handles a kick request. Tapping the avatar first sends a one-byte check message to the room,
 * then fills the card from PlayerInfoManager data looked up by this seat's view ID. The kick
 * button only records intent in isRequestKick; the message goes out later, when kick() is called,
 * and only once per tap. Friend add and remove choices from the card are passed to GameController.
 */
package com.nortator.game.client.mah.player;

import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;

import com.nortator.game.PlayerInfoManager;
import com.nortator.game.bean.PlayerInfo;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.bean.UserBean;
import com.nortator.game.client.mah.R;
import com.nortator.game.client.mah.protocol.CMD_Mah;
import com.nortator.game.client.mah.protocol.MahImageManager;
import com.nortator.game.client.ui.UserCard;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class TopPlayer extends BasePlayer implements View.OnClickListener, UserCard.OnActionListener {

    private static final String TAG = "TopPlayer";
    private UserCard userCard;
    private Button btnKick;
    /**
     * Set by a tap on the kick button and cleared by kick(), so each tap produces at most one kick
     * message.
     */
    private boolean isRequestKick;

    public TopPlayer(View root) {
        super(root);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        avatar.setOnClickListener(this);

        btnKick = (Button) findViewById(R.id.btn_kick);
        btnKick.setOnClickListener(this);
        // Hidden at start; only setKickEnable(true) makes it visible.
        btnKick.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getViewID() {
        // This is the key passed to PlayerInfoManager.getUserInfoByViewID in both onUpdate and
        // showUserCard, so both read the same seat's data.
        return 1;
    }

    @Override
    public void reset() {
        super.reset();
        // The card is inflated lazily in showUserCard, so it may not exist yet when a round
        // resets.
        if (userCard != null) {
            userCard.setVisibility(View.INVISIBLE);
        }
    }

    public void onUpdate() {
        PlayerInfo playerInfo = PlayerInfoManager.getInstance().getUserInfoByViewID(getViewID());
        if (playerInfo != null) {
            updatePlayerInfo(playerInfo);
        }
    }

    @Override
    protected void setComboPadding(ImageView combo, int i) {
        // Only combo index 2 gets extra padding; any other index keeps whatever padding the view
        // already has.
        switch (i) {
            case 2:
                combo.setPadding(comboPaddingH, paddingV, 0, 0);
                break;
        }
    }

    @Override
    public void setHandMah(short[] handMah, int handMahNum) {
        // A count outside 1 to 14, or one that would run past 14 from the start index, leaves
        // every view untouched.
        if (handMahNum > 0 && handMahNum <= 14) {
            int startMahIndex = getStartMahIndex();
            if (startMahIndex + handMahNum <= 14) {
                // A count of the form 3n+2 includes one extra tile, which provideMahView shows and
                // which is left out of the row. For example, 14 gives 14 % 3 == 2, so the provide
                // view appears and 13 row tiles are drawn; 13 hides it and draws all 13.
                if (handMahNum % 3 == 2) {
                    provideMahView.setVisibility(View.VISIBLE);
                    handMahNum--;
                } else {
                    provideMahView.setVisibility(View.INVISIBLE);
                }
                RuntimeData.log(TAG, "start=%d,count=%d", startMahIndex, handMahNum);
                // Fills from the last hand slot toward the first and draws the standing template,
                // so tile faces stay hidden; with 13 tiles, the last 13 slots are set.
                for (int i = HAND_MAH_ID.length - 1, j = 0; i >= 0 && j < handMahNum; i--, j++) {
                    ImageView mah = mahList.get(i);
                    mah.setImageDrawable(MahImageManager.getInstance().getStandTemplate());
                }
            }
        }
    }

    public void setMingMah(short[] mingMah, int mingMahNum) {
        // Needs a non-empty array and a positive count; mingMah must hold at least mingMahNum
        // entries, since it is indexed up to mingMahNum - 1.
        if (mingMah != null && mingMah.length != 0 && mingMahNum > 0) {
            int startMahIndex = getStartMahIndex();
            if (RuntimeData.DEBUG) {
                RuntimeData.log(TAG, "ming count=%d", mingMahNum);
                RuntimeData.log(TAG, "start=%d", startMahIndex);
                for (int i = 0; i < mingMahNum; i++) {
                    RuntimeData.log(TAG, "mah[%d]=%d", i, mingMah[i]);
                }
            }
            if (startMahIndex + mingMahNum <= 14) {
                MahImageManager im = MahImageManager.getInstance();
                // As in setHandMah, a 3n+2 count sends its last tile to provideMahView, here face
                // up; otherwise that view's visibility is left as it is. For example, 5 tiles from
                // start 0 put mingMah[4] in the provide view and mingMah[0..3] in slots 0 to 3.
                if (mingMahNum % 3 == 2) {
                    provideMahView.setImageDrawable(im.getLieMahDrawable(mingMah[mingMahNum - 1]));
                    provideMahView.setVisibility(View.VISIBLE);
                    mingMahNum--;
                }
                // Unlike setHandMah, this walks forward from the start index, and it also stops at
                // the last hand slot.
                for (int i = 0, index = startMahIndex; i < mingMahNum && index < HAND_MAH_ID.length; i++, index++) {
                    ImageView mah = mahList.get(index);
                    mah.setImageDrawable(im.getLieMahDrawable(mingMah[i]));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == avatar) {
            // The check message is sent before the card is shown, and showUserCard does not wait
            // for any reply.
            checkUser();

            showUserCard();
        } else if (v == btnKick) {
            // Only records the request; kick() sends the message.
            isRequestKick = true;
            String toast = getResources().getString(R.string.kick_requested);
            GameController.getInstance().showToast(toast);
        }
    }

    @Override
    public void onAction(BaseViewObject view, UserCard card, int action) {
        String uid = card.getUserBean().uidString;
        // Action 1 adds this user as a friend and action 2 removes them; any other value sends
        // nothing, but the card is still hidden.
        switch (action) {
            case 1:
                GameController.getInstance().addFriend(uid, false);
                break;
            case 2:
                GameController.getInstance().delFriend(uid, false);
                break;
        }
        card.setVisibility(View.INVISIBLE);
    }

    public void setKickEnable(boolean visible) {
        this.btnKick.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void kick() {
        if (isRequestKick) {
            RuntimeData.log(TAG, "kick id=%d", uid);
            // The flag is cleared before sending, so repeated kick() calls send one message per
            // button tap.
            isRequestKick = false;
            GameController.getInstance().sendKick(uid);
        }
    }

    private void showUserCard() {
        PlayerInfo playerInfo = PlayerInfoManager.getInstance().getUserInfoByViewID(getViewID());
        if (playerInfo != null) {
            UserBean bean;
            // The first use inflates the stub and creates a new bean; later calls refill the
            // card's existing bean.
            if (userCard == null) {
                ViewStub stub = (ViewStub) findViewById(R.id.toper_card);
                userCard = new UserCard(stub.inflate(), this);
                userCard.setOnActionListener(this);

                bean = new UserBean();
            } else {
                bean = userCard.getUserBean();
            }
            bean.uid = playerInfo._UserInfo.dwUserID;
            bean.uidString = "" + bean.uid;
            bean.nick = playerInfo._UserData.szNickname;
            bean.sex = playerInfo._UserInfo.cbGender;
            bean.bodyGold = playerInfo._UserInfo.UserScoreInfo.lGold;
            bean.levelName = playerInfo._UserData.szUserLevel;
            bean.vip = playerInfo._UserInfo.UserScoreInfo.lRose;
            bean.winCount = playerInfo._UserInfo.UserScoreInfo.lWinCount;
            int roomID = GameController.getInstance().getCurrentRoomID();
            // Packs game kind and room into one number; for example, kind 3 and room 12 give 3 *
            // 1000 + 12 = 3012.
            bean.isInGame = RuntimeData.GAME_KIND_ID * 1000 + roomID;
            userCard.setUserBean(bean);

            // A friend is offered action 2, which onAction maps to removal; anyone else is offered
            // action 1, which adds them.
            if (isFriend()) {
                userCard.activeAction(2);
            } else {
                userCard.activeAction(1);
            }
        }
    }

    private boolean isFriend() {
        // Matches the inherited uid against the friend list; a non-positive uid or a null list
        // counts as not a friend.
        if (uid > 0) {
            ArrayList<UserBean> friendList = GameController.getInstance().getFriendList();
            if (friendList != null) {
                for (UserBean userBean : friendList) {
                    if (userBean.uid == uid) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void checkUser() {
        // One byte is allocated for the single field set below, and the whole backing array is
        // sent, with the capacity as the length.
        ByteBuffer buf = ByteBuffer.allocate(1);
        CMD_Mah.CMD_C_CheckTopUser checkUser = new CMD_Mah.CMD_C_CheckTopUser();
        checkUser.checkUser = 1;

        checkUser.serialize(buf);

        int mainCmd = 100;
        int subCmd = 70;

        GameController.getInstance().sendToRoom(mainCmd, subCmd, buf.array(), buf.capacity());
    }

}
