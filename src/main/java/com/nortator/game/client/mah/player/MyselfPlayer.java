/*
 * Drives the local seat's hand at a mahjong table. It draws the player's tiles, tracks the drawn
 * tile (provideMah) and the tile raised for discard (readyMah and readyMahView), and turns server
 * action offers into ActionBar items. Server data arrives through setHandMah, setOtherPlayingMah
 * and setActionPower, taps arrive in onClick, and bar choices arrive in onActionFinish. A discard
 * leaves through sendPlayingMah, which first rearranges the hand in beforeSendMah and then
 * serialises a CMD_C_PlayingMah for the room. The activeMah flag gates tile input, while isTG,
 * isTing and lock hold input back during managed play, ting and pending managed-state changes.
 */
package com.nortator.game.client.mah.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.nortator.game.PlayerInfoManager;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.SoundManager;
import com.nortator.game.client.mah.R;
import com.nortator.game.client.mah.protocol.CMD_Mah;
import com.nortator.game.client.mah.protocol.GameFanType;
import com.nortator.game.client.mah.protocol.MJDef;
import com.nortator.game.client.mah.protocol.MahImageManager;
import com.nortator.game.client.mah.protocol.MahLogic;
import com.nortator.game.client.mah.protocol.MahSoundManager;
import com.nortator.game.client.mah.scene.GameScene;
import com.nortator.game.client.mah.ui.ActionBar;
import com.nortator.game.client.ui.GuideHand;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Player view for the local seat: it handles clicks on its own tile views, avatar and managed-play
 * badge, and receives finished choices from the ActionBar.
 */
public class MyselfPlayer extends BasePlayer implements View.OnClickListener, ActionBar.OnActionFinishListener {

	private static final String TAG = "MyselfPlayer";

	/**
	 * Tiles in hand. In play mode this excludes the drawn tile, because setHandMah trims it off.
	 * beforeSendMah changes it in place, and showMingMah, reset and release set it to null.
	 */
	private short[] handMah;
	/**
	 * Drawn tile shown in provideMahView. A value of 0 means there is none: onClick, isMahActive
	 * and autoSendLastMah all treat 0 that way.
	 */
	private short provideMah;
	/**
	 * Tile value of the raised view; tapping that same view a second time plays this value.
	 */
	private short readyMah;
	/**
	 * Last tile discarded by another seat. setActionPower builds chow and kong combos from it, and
	 * showMingMah shows it as the winning tile when nothing was drawn.
	 */
	private short otherPlayingMah;
	private ActionBar actionBar;
	private OnActionPowerListener onActionPowerListener;
	private OnMahHandListener onMahHandListener;
	private ImageView readyArrow;
	private ImageView readyMahView;
	/**
	 * Set by setServerTG and cleared by receiveTGState. While it is true, onClick returns early
	 * for every view except the avatar.
	 */
	private boolean lock;
	/**
	 * Half the width gap between a standing tile image and an arrow frame, so the arrow centres
	 * over a tile; e.g. tile 60 px, arrow 20 px gives (60 - 20) / 2 = 20.
	 */
	private int arrowDiffWidth;
	private GuideHand guideHand;
	/**
	 * True once the discard hint has been shown in this session or was saved as seen under
	 * "guide_mah".
	 */
	private boolean guideMah;
	/**
	 * Returned by the needCheckAKong override; release sets it true and showMingMah sets it false.
	 */
	private boolean needCheckAKong;
	/**
	 * Whether taps may raise or play a tile; activeMah() and lockMah() are the only methods that
	 * write it after inflation.
	 */
	private boolean activeMah;
	private boolean isTG;
	private ImageView imgTG;

	public MyselfPlayer(View parent) {
		super(parent);
	}

	@Override
	public void reset() {
		super.reset();
		// setComboPadding disables tile views, so each view is re-enabled here for the next hand.
		for (ImageView iv : mahList) {
			iv.setClickable(true);
			iv.setEnabled(true);
		}
		actionBar.reset();
		// 重置出牌连接位置
		provideMahView
				.setPadding(provideMahView.getPaddingLeft(), 0, 0, 0);
		imgTG.setVisibility(View.INVISIBLE);

		// Drops the per-hand tile state so nothing from the previous deal can be raised or played.
		handMah = null;
		readyMahView = null;
		readyMah = 0;
		otherPlayingMah = 0;
		isTing = false;
		isTG = false;
	}

	@Override
	public void release() {
		// The body runs only while released is false; it drops the listeners and view references
		// this player holds.
		if (!released) {
			super.release();
			needCheckAKong = true;
			readyMahView = null;
			actionBar.release();
			handMah = null;
			onActionPowerListener = null;
			imgTG.setOnClickListener(null);
			imgTG = null;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Tile input starts open; later draws and actions toggle it.
		activeMah = true;
		avatar.setOnClickListener(this);
		for (ImageView iv : mahList) {
			iv.setOnClickListener(this);
		}
		provideMahView.setOnClickListener(this);
		// 初始化动作选择工具栏
		View barRoot = findViewById(R.id.action_bar);
		actionBar = new ActionBar(barRoot);
		actionBar.setOnActionFinishListener(this);

		// 初始化托管标志
		imgTG = (ImageView) findViewById(R.id.img_ai);
		imgTG.setOnClickListener(this);
		imgTG.setVisibility(View.INVISIBLE);

		// 引导标志
		SharedPreferences sp = getContext().getSharedPreferences(RuntimeData.DB_NAME, Context.MODE_PRIVATE);
		guideMah = sp.getBoolean("guide_mah", false);

		// 初始化准备好的牌的引导箭头
		readyArrow = (ImageView) findViewById(R.id.mah_arrow);
		readyArrow.setVisibility(View.INVISIBLE);
		// The arrow drawable must be an AnimationDrawable whose current frame is a BitmapDrawable,
		// or these casts throw ClassCastException.
		final AnimationDrawable ad = (AnimationDrawable) readyArrow.getDrawable();
		final BitmapDrawable bdReady = (BitmapDrawable) ad.getCurrent();
		final BitmapDrawable bdMah = MahImageManager.getInstance().getStandTemplateWhite();
		arrowDiffWidth = (bdMah.getIntrinsicWidth() - bdReady.getIntrinsicWidth()) / 2;
		ad.start();
	}

	@Override
	protected void showOfflineToast() {
		String text;
		// The wording depends on whether this seat's uid is the logged-in user. The toast is
		// anchored at the VIP view's right edge and the avatar's top.
		if (uid == PlayerInfoManager.getInstance().getMyUserID()) {
			text = getResources().getString(R.string.offline_me);
		} else {
			text = getResources().getString(R.string.offline_other, getStrNick());
		}
		Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
		// 显示在头像右侧
		toast.setGravity(Gravity.TOP | Gravity.LEFT, viewVip.getRight(), avatar.getTop());
		toast.show();
	}

	public boolean isTG() {
		return isTG;
	}

	public void hiddenAction() {
		actionBar.dismiss();
	}

	public boolean isActionShow() {
		return actionBar.isShowing();
	}

	@Override
	public void setLookon() {
		RuntimeData.log(TAG, "setLookon");
		super.setLookon();
		// When a hand is already known, it is redrawn hidden using only its length.
		if (handMah != null) {
			setLookonHandMah(handMah.length);
		}
	}

	@Override
	protected boolean needCheckAKong() {
		return needCheckAKong;
	}

	public void setCheckAKong(boolean needCheckAKong) {
		this.needCheckAKong = needCheckAKong;
	}

	/**
	 * Branch order matters. If bar item 5 is enabled, it is auto-run without showing the badge.
	 * Otherwise, under ting or existing managed play, only the bar is hidden. Otherwise the badge
	 * appears and any pending action auto-runs. Passing false only hides the badge.
	 */
	public void setClientTG(boolean tg) {
		if (tg && actionBar.actionEnabled(5)) {
			actionBar.autoAction();
		} else if (tg && (isTing || isTG)) {
			// 听牌后就不能托管
			hiddenAction();
		} else if (tg) {
			showTG();
			// 有操作就执行操作
			actionBar.autoAction();
		} else {
			// 取消托管
			hiddenTG();
		}
	}

	public void setServerTG(boolean tg) {
		// lock stays set until receiveTGState clears it. On true, the bar and arrow are hidden,
		// the badge is shown and tile input is locked.
		lock = true;
		if (tg) {
			actionBar.dismiss();
			readyArrow.setVisibility(View.INVISIBLE);
			// 显示托管标志
			showTG();
			lockMah();
		} else {
			// 取消托管
			hiddenTG();
		}
	}

	/**
	 * 接受托管状态
	 */
	public void receiveTGState(boolean isTG){
		RuntimeData.log(TAG, "isTG=%b", isTG);
		// Only a real change is applied; lock is released in either case.
		if (isTG != isTG()) {
			this.isTG = isTG;
			setServerTG(isTG);
		}
		lock = false;
	}

	private void showTG() {
		isTG = true;
		Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
		// The 100 ms duration overrides whatever the animation resource specifies.
		ani.setDuration(100);
		imgTG.setVisibility(View.VISIBLE);
		imgTG.startAnimation(ani);
	}

	private void hiddenTG() {
		// isTG is cleared before the badge slides out, so input checks see the change at once.
		isTG = false;
		Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
		ani.setDuration(100);
		imgTG.setVisibility(View.INVISIBLE);
		imgTG.startAnimation(ani);
	}

	private void setLookonHandMah(int count) {
		// The hand is drawn with one template image, so no faces are revealed.
		if (count <= 0) return;

		// 锁住
		lockMah();
		// 显示摸牌
		Drawable backDrawable = MahImageManager.getInstance().getStandTemplateWhite();
		// A 3n+2 count includes a drawn tile. For example, 14 % 3 == 2 puts one template in
		// provideMahView and 13 in the row, while 13 % 3 == 1 clears the drawn slot.
		if (count % 3 == 2) {
			count -= 1;
			provideMahView.setImageDrawable(backDrawable);
			provideMahView.setVisibility(View.VISIBLE);
		} else {
			removeProvideMah();
		}
		// 隐藏手牌
		int startID = getStartMahIndex();
		// The loop stops at the end of HAND_MAH_ID, so an oversized count never indexes past the
		// views.
		for (int i = 0; i < count && startID < HAND_MAH_ID.length; i++, startID++) {
			ImageView iv = mahList.get(startID);
			iv.setImageDrawable(backDrawable);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == avatar) {
			checkUser();
		} else if (lock) {
			return;
		}

		if (v == imgTG) {
			// A badge tap cancels managed play. Under server management it asks the server and
			// also applies the change locally at once.
			if (RuntimeData.serverTG) {
				// 取消服务器代管
				GameScene.requestTG(false);
				setServerTG(false);
			} else {
				setClientTG(false);
			}
		} else if (!isTG && activeMah && provideMah != 0) {
			if (v == readyMahView) {
				sendPlayingMah(readyMah);
			} else {
				setReadyMahView((ImageView) v);
			}
		}
	}

	@Override
	public void onActionFinish(int actionType, short removeMah) {
		boolean active = false;
		boolean button = false;
		int soundAction = 0;
		int animAction = 0;
		switch (actionType) {
		case 0:
			active = true;
			if (isTG || isTing) {
				autoSendLastMah();
				return;
			}
			break;

		case 1:
		case 2:
		case 4:
			soundAction = 1;
			animAction = 1;
			button = true;
			active = true;
			break;

		case 8:
			soundAction = 2;
			animAction = 2;
			button = true;
			active = true;
			break;

		case 16:
		case 32:
		case 64:
			animAction = 3;
			soundAction = 3;
			// Of 16, 32 and 64, only 16 notifies the listener.
			if (actionType == 16) {
				button = true;
			}
			active = true;
			break;

		case 256:
			soundAction = 4;
			showMingMah(true);
			button = true;
			break;

		case 512:
			setPlayingMah(removeMah);
			readyArrow.setVisibility(View.INVISIBLE);
			animAction = 4;
			break;

		default:
			break;
		}

		// 播放声音
		SoundManager soundManager = MahSoundManager.getInstance();
		// A sound plays only for a nonzero id; the cast relies on getInstance returning a
		// MahSoundManager.
		if (soundManager != null && soundAction != 0) {
			((MahSoundManager) soundManager).playAction(soundAction, male);
		}
		// 播放特效
		if (mahAnimation != null) {
			// The effect runs even when animAction is 0.
			mahAnimation.startAnimation(animAction);
		}
		// 激活摸牌
		if (active) {
			// activeMah() still refuses under managed play, under ting, or without a valid drawn
			// tile.
			activeMah();
		} else {
			lockMah();
		}
		// 响应动作确定
		if (button && onActionPowerListener != null) {
			onActionPowerListener.onPowered();
		}
	}

	public void setOtherPlayingMah(short mah) {
		RuntimeData.log(TAG, "setOtherPlayingMah mah=%d", mah);
		// Negative values are ignored, so the previous discard is kept.
		if (mah >= 0) {
			otherPlayingMah = mah;
			actionBar.setPlayingMah(mah);
		}
	}

	@Override
	protected void setComboPadding(final ImageView iv, int pos) {
		// Positions 0 and 1 are lifted by paddingV + comboPaddingV; position 2 also gets right
		// padding. Every position disables the view, so getReadyMah will not pick it.
		int py = paddingV + comboPaddingV;
		switch (pos) {
		case 0:
		case 1:
			iv.setPadding(0, py, 0, 0);
			break;
		case 2:
			iv.setPadding(0, py, comboPaddingH, 0);
			break;
		default:
			break;
		}

		iv.setClickable(false);
		iv.setEnabled(false);
	}

	@Override
	public int getViewID() {
		return 0;
	}

	public boolean isMahActive() {
		// True only with a drawn tile above 0 and open input.
		return provideMah > 0 && activeMah;
	}

	public void showMingMah(boolean winner) {
		// 算账时亮牌
		setCheckAKong(false);
		// Reveals the hand at settlement. A winner gets the drawn tile, or the other seat's
		// discard when nothing was drawn, in provideMahView, and the combos are redrawn; a loser's
		// slot is hidden.
		if (handMah == null || handMah.length == 0) {
			return;
		}

		if (winner) {
			short mah = provideMah == 0 ? otherPlayingMah : provideMah;
			Drawable bd = MahImageManager.getInstance().getLieMahDrawable(mah);
			if (bd != null) {
				provideMahView.setImageDrawable(bd);
				provideMahView.setVisibility(View.VISIBLE);
			}
			if (comboMah != null) {
				setComboMah(comboMah, comboMah.length);
			}
		} else {
			provideMahView.setVisibility(View.INVISIBLE);
		}

		// 设置手牌
		MahImageManager manager = MahImageManager.getInstance();
		Drawable mahBitmap;
		int startID = getStartMahIndex();
		for (int i = 0; i < handMah.length && startID < HAND_MAH_ID.length; i++, startID++) {
			ImageView iv = mahList.get(startID);
			mahBitmap = manager.getLieMahDrawable(handMah[i]);
			iv.setImageDrawable(mahBitmap);
			// 恢复摸牌距离
			setComboPadding(iv, 0);
		}
		// With handMah null, later taps pick nothing and the kong branch of setActionPower returns
		// early.
		handMah = null;
		readyArrow.setVisibility(View.INVISIBLE);
	}

	@Override
	public void setHandMah(short[] mah, int count) {
		// Rejects null, empty or more than 14 tiles. A spectator keeps the array as given and sees
		// only templates. A player sees faces, and the last tile of a 3n+2 hand is split off as
		// the drawn tile.
		if (mah == null || count == 0 || count > 14 || mah.length > 14) {
			return;
		}

		if (PlayerInfoManager.getInstance().isMyLookon()) {
			handMah = mah;
			setLookonHandMah(count);
		} else {
			// 设置摸牌
			if (count % 3 == 2) {
				// Example: 14 tiles give count 13, mah[13] becomes provideMah and the hand keeps
				// 13 tiles.
				count -= 1;
				setProvideMah(mah[count]);
			} else {
				removeProvideMah();
			}

			// 设置手牌
			MahImageManager manager = MahImageManager.getInstance();
			Drawable mahBitmap;
			int startID = getStartMahIndex();
			RuntimeData.log(TAG, "start=%d,count=%d", startID, count);
			for (int i = 0; i < count && startID < HAND_MAH_ID.length; i++, startID++) {
				ImageView iv = mahList.get(startID);
				mahBitmap = manager.getStandMahDrawable(mah[i]);
				iv.setImageDrawable(mahBitmap);
			}

			// When no trimming is needed, the caller's array is kept as is, so handMah shares it.
			if (mah.length == count) {
				handMah = mah;
			} else {
				short[] tempMah = new short[count];
				System.arraycopy(mah, 0, tempMah, 0, count);
				handMah = tempMah;
			}

			// 显示向导
			showGuideMah();
		}
	}

	public void setActionPower(CMD_Mah.CMD_S_ActionPower actionResult) {
		// Turns a server offer into bar items. AT_KONGBU returns at once. Type 0 only decides
		// whether the drawn tile may be played. Hu and ting are checked first; chow, peng and
		// AT_MKONG items are added only when not in ting, and each locks input. Kong entries
		// reopen it. At the end, managed play auto-runs the bar; otherwise item 6 is added unless
		// item 4 is enabled, and the bar is shown.
		final int actionFlag = actionResult.dwActionType;
		if (GameFanType.isActionType(actionFlag, GameFanType.AT_KONGBU)) {
			// 杠补二选一
			RuntimeData.log(TAG, "\u6760\u8865\uff0c\u7279\u6b8a\u64cd\u4f5c\uff0c\u5373\u4e8c\u9009\u4e00");
			return;
		}
		if (actionResult.dwActionType == 0) {
			// 如有出牌权，直接出
			if (actionResult.bCanPlay) {
				if (isTing || isTG) {
					autoSendLastMah();
				} else {
					RuntimeData.log(TAG, "\u53ef\u4ee5\u51fa\u724c");
					activeMah();
				}
			}
			return;
		}

		actionBar.reset();
		actionBar.setPlayingMah(otherPlayingMah);
        boolean active = actionResult.bCanPlay;
        boolean setActionBar = false;

		if (GameFanType.isActionType(actionFlag, GameFanType.AT_HU)) {
			// 显示自摸牌
			boolean isZimo = false;
			// A nonzero drawn tile marks a self-draw, so that tile replaces the discard shown in
			// the bar and input stays open.
			if (provideMah != 0) {
				RuntimeData.log(TAG, "actionBar set provideMah");
				active = isZimo = true;
				actionBar.setPlayingMah(provideMah);
			}
			actionBar.setZimo(isZimo);
			actionBar.activeItem(5);
			if (isTG) {
				actionBar.autoAction();
				return;
			}

			setActionBar = true;
        } else if (GameFanType.isActionType(actionFlag, GameFanType.AT_TING)) {
        	// Already in ting: the drawn tile is discarded automatically instead of offering ting
        	// again.
        	if (isTing) {
        		autoSendLastMah();
        		return;
        	}

			// 可以听牌
			short ting;
			// The set drops repeated values from bTing, so each tile appears once as a single-tile
			// item.
			Set<Short> set = new HashSet<Short>();
			for (int j = 0; j < actionResult.nTing; j++) {
				ting = actionResult.bTing[j];
				if (!set.contains(ting)) {
					set.add(ting);
					MJDef.ComboMah combo = new MJDef.ComboMah();
					combo.bMahs[0] = ting;
					combo.enFlag = 0;
					combo.nCount = 1;
					actionBar.addComboItem(combo);
				}
			}

        	actionBar.activeItem(4);
			active = true;
        	setActionBar = true;
        }

    	if (!isTing) {
			if (GameFanType.isActionType(actionFlag, GameFanType.AT_QCHOW)) {
				RuntimeData.log(TAG, "\u53ef\u4ee5\u524d\u5403");
				MJDef.ComboMah combo = new MJDef.ComboMah();
				combo.bMahs[0] = otherPlayingMah;
				// Example with a discard of 5: the front chow is 5,6,7; the middle chow is 4,5,6;
				// the back chow is 3,4,5.
				combo.bMahs[1] = (short) (otherPlayingMah + 1);
				combo.bMahs[2] = (short) (otherPlayingMah + 2);
				combo.enFlag = 1;
				combo.nCount = 3;
				actionBar.addComboItem(combo);
				actionBar.activeItem(1);
				active = false;
				setActionBar = true;
			}

			if (GameFanType.isActionType(actionFlag, GameFanType.AT_ZCHOW)) {
				RuntimeData.log(TAG, "\u53ef\u4ee5\u4e2d\u5403");
				MJDef.ComboMah combo = new MJDef.ComboMah();
				combo.bMahs[0] = (short) (otherPlayingMah - 1);
				combo.bMahs[1] = otherPlayingMah;
				combo.bMahs[2] = (short) (otherPlayingMah + 1);
				combo.enFlag = 2;
				combo.nCount = 3;
				actionBar.addComboItem(combo);
				actionBar.activeItem(1);
				active = false;
				setActionBar = true;
			}

			if (GameFanType.isActionType(actionFlag, GameFanType.AT_HCHOW)) {
				RuntimeData.log(TAG, "\u53ef\u4ee5\u540e\u5403");
				MJDef.ComboMah combo = new MJDef.ComboMah();
				combo.bMahs[0] = (short) (otherPlayingMah - 2);
				combo.bMahs[1] = (short) (otherPlayingMah - 1);
				combo.bMahs[2] = otherPlayingMah;
				combo.enFlag = 3;
				combo.nCount = 3;
				actionBar.addComboItem(combo);
				actionBar.activeItem(1);
				active = false;
				setActionBar = true;
			}

			if (GameFanType.isActionType(actionFlag, GameFanType.AT_PENG)) {
				RuntimeData.log(TAG, "\u53ef\u4ee5\u78b0");
				actionBar.activeItem(2);
				active = false;
				setActionBar = true;
			}

			if (GameFanType.isActionType(actionFlag, GameFanType.AT_MKONG)) {
				RuntimeData.log(TAG, "\u53ef\u4ee5\u660e\u6760");
				MJDef.ComboMah combo = new MJDef.ComboMah();
				combo.bMahs[0] = otherPlayingMah;
				combo.bMahs[1] = otherPlayingMah;
				combo.bMahs[2] = otherPlayingMah;
				combo.bMahs[3] = otherPlayingMah;
				combo.enFlag = 5;
				combo.nCount = 4;
				actionBar.addComboItem(combo);
				actionBar.activeItem(3);
				active = false;
				setActionBar = true;
			}
		}

		// 暗杠或补杠
		if (GameFanType.isActionType(actionFlag, GameFanType.AT_AKONG | GameFanType.AT_BKONG)) {

			// With no known hand this returns before the bar is shown, leaving any items added
			// above unshown.
			if (handMah == null || handMah.length == 0) {
				return;
			}

			RuntimeData.log(TAG, "\u53ef\u4ee5\u6697\u6760\u6216\u8865\u6760");
			for (int j = 0; j < actionResult.nKong; j++) {
				MJDef.ComboMah combo = new MJDef.ComboMah();
				combo.bMahs[0] = actionResult.bKong[j];
				combo.bMahs[1] = actionResult.bKong[j];
				combo.bMahs[2] = actionResult.bKong[j];
				combo.bMahs[3] = actionResult.bKong[j];

				int count = MahLogic.getMahCount(handMah, handMah.length,
						actionResult.bKong[j]);
				// Four copies in hand, or three plus the same drawn tile, get flag 6; any other
				// count gets 7, e.g. three in hand with a different drawn tile.
				if (count == 4) {
					combo.enFlag = 6;
				} else if (count == 3 && provideMah == actionResult.bKong[j]) {
					// 三张手牌加一张摸牌
					combo.enFlag = 6;
				} else {
					combo.enFlag = 7;
				}

				combo.nCount = 4;

				actionBar.addComboItem(combo);
				actionBar.activeItem(3);
				active = true;
				setActionBar = true;
			}
		}

		// The bar is shown or auto-run only when some branch added an item.
		if (setActionBar) {
			if (isTG) {
				if (actionBar != null) {
					actionBar.autoAction();
				}
			} else {
				if (!actionBar.actionEnabled(4)) {
					actionBar.activeItem(6);
				}
				showActionBar(active);
			}
		}
	}

	public void setOnActionClickListener(
			OnActionPowerListener onActionPowerListener) {
		this.onActionPowerListener = onActionPowerListener;
	}

	public void setOnMahHandListener(OnMahHandListener onMahHandListener) {
		this.onMahHandListener = onMahHandListener;
	}

	private void showGuideMah() {
		// Shows the hint the first time a valid drawn tile appears, inflating the ViewStub once.
		// guideMah is set at once, but the preference is written only on dismiss, so a hint never
		// dismissed shows again after the next inflation.
		if (!guideMah && MJDef.IS_VALID_MAH(provideMah)) {
			if (guideHand == null) {
				ViewStub vs = (ViewStub) findViewById(R.id.guide_mah);
				guideHand = new GuideHand(vs.inflate());
				guideHand.setText(R.string.guide_mah);
				guideHand.setVisibility(View.INVISIBLE);
				guideHand.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						SharedPreferences sp =
								getContext().getSharedPreferences(RuntimeData.DB_NAME, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("guide_mah", true);
						editor.commit();
					}
				});
			} else if (guideHand.isShowing()) {
				return;
			}
			guideHand.show();
			guideMah = true;
		}
	}

	// 设置摸上的牌，并显示新牌
	private void setProvideMah(short mah) {
		// Invalid values are ignored. A valid draw calls hiddenPlayingMah, shows the tile, opens
		// input and raises the drawn tile as the default choice.
		RuntimeData.log(TAG, "setProvideMah mah=%d", mah);
		if (MJDef.IS_VALID_MAH(mah)) {
			hiddenPlayingMah();
			provideMah = mah;
			Drawable standMah = MahImageManager.getInstance().getStandMahDrawable(
					mah);
			provideMahView.setImageDrawable(standMah);
			provideMahView.setVisibility(View.VISIBLE);
			activeMah();
			setReadyMahView(provideMahView);
		}
	}

	private void showMahArrow(ImageView mahView) {
		// Right padding places the arrow over the chosen view: the provide view's right edge minus
		// the target's right edge plus arrowDiffWidth. For example, 700 - 400 + 20 = 320. The
		// drawn tile is read at child index HAND_MAH_ID.length of mahHandLayout.
		if (!activeMah) {
			readyArrow.setVisibility(View.INVISIBLE);
			return;
		}
		int index = mahView != provideMahView ? mahList.indexOf(mahView) : HAND_MAH_ID.length;
		final View focusView = mahHandLayout.getChildAt(index);
		int margin = focusView.getRight();
		int mask = provideMahView.getRight();
		int padding = mask - margin + arrowDiffWidth;
		readyArrow.setVisibility(View.VISIBLE);
		readyArrow.setPadding(0, 0, padding, 0);
		RuntimeData.log(TAG, "arrow index=%d, right=%d, mask=%d, padding=%d",
				index, margin, mask, padding);
	}

	// 删除摸牌
	private void removeProvideMah() {
		// Input is locked before readyMah and provideMah are cleared, so no stale tile can be
		// played.
		lockMah();
		readyMah = provideMah = 0;
		readyMahView = null;
		provideMahView.setVisibility(View.INVISIBLE);
	}

	/**
	 * 自动打出摸到的牌
	 */
	private void autoSendLastMah(){
        // With no valid drawn tile it only zeroes provideMah. Otherwise it captures the value now
        // and sends it 2000 ms later, unless the view has been released by then.
        if(!MJDef.IS_VALID_MAH(provideMah)) {
            provideMah = 0;
        }else {
            RuntimeData.log(TAG, "\u81ea\u52a8\u51fa\u724c");
            // 延时2秒自动出牌
            final short mah = provideMah;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!released) {
                        sendPlayingMah(mah);
                    }
                }
            }, 2000);
        }
	}

	// 发送出牌命令
	private void sendPlayingMah(final short mah) {
		// An invalid tile only clears the drawn slot. Otherwise the UI is updated first, then the
		// serialised bMah is sent in a one-byte buffer.
		if (!MJDef.IS_VALID_MAH(mah)) {
			removeProvideMah();
			return;
		}

		beforeSendMah(mah);

		ByteBuffer buffer = ByteBuffer.allocate(1);
		CMD_Mah.CMD_C_PlayingMah playingMahCommand = new CMD_Mah.CMD_C_PlayingMah();
		playingMahCommand.bMah = mah;
		playingMahCommand.serialize(buffer);
		GameController.getInstance().sendToRoom(100,
				51, buffer.array(), 1);
	}

	private void beforeSendMah(short mah) {
		// Skipped when no view is raised or the view is released; the caller still sends the
		// command.
		if (readyMahView == null || released) {
			return;
		}

		// 放下准备好的手牌，换上提供牌
		if (readyMahView != provideMahView) {
			readyMahView.setPadding(0, paddingV, 0, 0);
			int mahIndex = getMahIndexByView(readyMahView);
			handMah[mahIndex] = provideMah;
			MahLogic.SortMah(handMah, handMah.length);

			MahImageManager manager = MahImageManager.getInstance();
			int startID = getStartMahIndex();
			for (int i = 0; i < handMah.length; i++) {
				// The view count is checked, so a longer hand never reads past mahList.
				if (mahList.size() > startID + i) {
					mahList.get(startID + i).setImageDrawable(manager.getStandMahDrawable(handMah[i]));
				}
			}
		}
		provideMahView.setVisibility(View.INVISIBLE);
		provideMahView.setPadding(provideMahView.getPaddingLeft(), 0, 0, 0);
		readyArrow.setVisibility(View.INVISIBLE);
		setPlayingMah(mah);
		// removeProvideMah also locks input until the next draw or action opens it.
		removeProvideMah();
		actionBar.dismiss();
		if (onMahHandListener != null) {
			onMahHandListener.onMahHand(mah);
		}
	}

	private void showActionBar(boolean active) {
		// Nothing is shown under server-side managed play; otherwise tile input follows active.
		if (isTG && RuntimeData.serverTG) {
			return;
		}
		if (actionBar != null) {
			actionBar.show();
			if (active) {
				RuntimeData.log(TAG, "\u53ef\u4ee5\u51fa\u724c");
				activeMah();
			} else {
				lockMah();
			}
		}
	}

	private void setReadyMahView(final ImageView av) {
		// Views with no valid tile are ignored. The previous view drops back to paddingV top
		// padding, the new view is raised by clearing its top padding, and the arrow moves to it.
		short mah = getReadyMah(av);
		if (MJDef.IS_VALID_MAH(mah)) {
			if (readyMahView != null && readyMahView != av) {
				readyMahView.setPadding(readyMahView.getPaddingLeft(),
						paddingV, 0, 0);
			}
			av.setPadding(av.getPaddingLeft(), 0, 0, 0);
			readyMah = mah;
			readyMahView = av;
			showMahArrow(av);
		}
	}

	private short getReadyMah(final ImageView iv) {
		// Returns 0 for unknown views, for views disabled by combo layout, and for indices beyond
		// handMah.
		short mah = 0;
		if (iv == provideMahView) {
			mah = provideMah;
		} else if (handMah != null && mahList != null
				&& mahList.contains(iv)
				&& iv.isEnabled() && iv.isClickable()) {
			int index = getMahIndexByView(iv);
			if (index >= 0 && index < HAND_MAH_ID.length && index < handMah.length) {
				mah = handMah[index];
			}
		}

		return mah;
	}

	private void activeMah() {
		// Refuses under managed play, under ting, or without a valid drawn tile.
		if (isTG || isTing || !MJDef.IS_VALID_MAH(provideMah)) {
			return;
		}

		RuntimeData.log(TAG, "\u6fc0\u6d3b\u9ebb\u5c06\uff0c\u53ef\u51fa\u724c");
		this.activeMah = true;
	}

	private void lockMah() {
		this.activeMah = false;
	}

	private int getMahIndexByView(final ImageView iv) {
		// The handMah index is the position in mahList minus the first hand slot. An indexOf
		// result of -1 gives a negative index, which getReadyMah rejects.
		return mahList.indexOf(iv) - getStartMahIndex();
	}

	private static void checkUser() {
		// Sends a one-byte CMD_C_CheckUser with checkUser set to 1; it reads no player state, so
		// it is static.
		ByteBuffer buffer = ByteBuffer.allocate(1);
		CMD_Mah.CMD_C_CheckUser cmdCheckUser = new CMD_Mah.CMD_C_CheckUser();
		cmdCheckUser.checkUser = 1;
		cmdCheckUser.serialize(buffer);
		GameController.getInstance().sendToRoom(100,
				68,
				buffer.array(),
				1);
	}

	/**
	 * Called from onActionFinish when a confirmed action sets button.
	 */
	public static interface OnActionPowerListener {
		public void onPowered();
	}

	/**
	 * Called with the tile value each time beforeSendMah prepares a discard.
	 */
	public static interface OnMahHandListener {
		public void onMahHand(short mah);
	}
}
