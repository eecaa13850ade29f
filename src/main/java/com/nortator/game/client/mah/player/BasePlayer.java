/*
 * Drives one player's seat on a mahjong table: the hand and meld tile views, the discard rows, the
 * tile-just-played popup and the player's nickname, gold, VIP badge and level bar. onFinishInflate
 * must run first, because it looks up every child view that later calls use. setComboMah and
 * setOutMah compare the new arrays with the ones kept from the last call, so they only add or
 * remove the views that changed. comboMahCount is shared state: it tells how many hand views the
 * melds have taken. reset returns the seat to a fresh deal. release is final and nulls the views,
 * so the released flag guards later calls.
 */
package com.nortator.game.client.mah.player;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nortator.game.PlayerInfoManager;
import com.nortator.game.bean.PlayerInfo;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.GameController;
import com.nortator.game.client.GameLevel;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.SoundManager;
import com.nortator.game.client.VipLevel;
import com.nortator.game.client.bean.GameLevelBean;
import com.nortator.game.client.bean.VipLevelBean;
import com.nortator.game.client.mah.R;
import com.nortator.game.client.mah.protocol.MJDef;
import com.nortator.game.client.mah.protocol.MJDef.ComboMah;
import com.nortator.game.client.mah.protocol.MahImageManager;
import com.nortator.game.client.mah.protocol.MahSoundManager;
import com.nortator.game.client.mah.ui.MahAnimation;
import com.nortator.game.client.widget.ChatMessageView;
import com.nortator.game.client.widget.PlayerInfoPopup;
import com.nortator.game.util.Utils;

import java.util.ArrayList;

/**
 * Subclasses supply the seat id and per-seat meld padding, and may turn on face-down drawing of
 * flag-6 melds through needCheckAKong.
 */
public abstract class BasePlayer extends BaseViewObject {

	private static final String TAG = "BasePlayer";

	/** 下方的 */
	public static final int VIEWID_BOTTOM = 0;
	/** 上面的 */
	public static final int VIEWID_TOP = 1;

	/** 手上的牌的人偶列表 */
	protected static final int[] HAND_MAH_ID = { R.id.mah_1, R.id.mah_2,
			R.id.mah_3, R.id.mah_4, R.id.mah_5, R.id.mah_6, R.id.mah_7,
			R.id.mah_8, R.id.mah_9, R.id.mah_10, R.id.mah_11, R.id.mah_12,
			R.id.mah_13 };
	/** 杠牌标识的人偶列表 */
	protected static final int[] COMBO_ID = { R.id.combo_1, R.id.combo_2,
			R.id.combo_3, R.id.combo_4 };

	/** 手上的牌的人偶列表 */
	protected ArrayList<ImageView> mahList;
	/** 杠牌标识的人偶列表 */
	protected ArrayList<ImageView> comboList;

	/** 摸到的牌人偶 */
	protected ImageView provideMahView;
	/** 胡牌标识 */
	protected ImageView victory;
	/** 当前出牌人偶 */
	private ImageView playingView;
	/**
	 * Container that carries the grow and shrink animations around playingView; release cancels
	 * its running animation.
	 */
	private View playingLayout;
	/**
	 * True from a successful setPlayingMah until hiddenPlayingMah, so a second played tile cannot
	 * replace the one on screen until it has been hidden.
	 */
	private boolean isPlayingShow;

	/** 亮牌的组合 */
	protected ComboMah[] comboMah;
	/** 组合的总个数 */
	protected int comboMahCount;
	/** 出的牌 */
	protected short[] outMah;

	/** 用户头像人偶 */
	protected ImageView avatar;
	/** 庄家人偶 */
	protected ImageView banker;

	/**
	 * First discard row; holds at most OUT_MAX tile views before the rest go to outMahList2.
	 */
	protected LinearLayout outMahList1;
	protected LinearLayout outMahList2;
	protected ViewGroup mahHandLayout;

	/** 聊天消息view */
	protected ChatMessageView chatMsg;
	/** 昵称人偶 */
	protected TextView nickName;
	/** 金币人偶 */
	protected TextView goldNumber;
	protected TextView viewVip;
	protected ProgressBar levelProgressBar;

	protected String nickStr;
	protected String levelName;
	/**
	 * 0 means the seat is empty; leaveTable and isActive only act on values above 0.
	 */
	protected int uid;
	/** 听牌状态 */
	protected boolean isTing;
	protected boolean male;

	/** 是手动调用了released */
	protected boolean released;

	protected PlayerInfoPopup infoPopup;

	/**
	 * Top padding given back to every hand view in reset, clearing the per-meld padding that
	 * setComboPadding applied.
	 */
	protected int paddingV;
	protected int comboPaddingV;
	protected int comboPaddingH;

	/**
	 * Capacity of the first discard row; for example, 15 discards become 12 views in row one and 3
	 * in row two.
	 */
	protected static final int OUT_MAX = 12;

	/**
	 * Only resources are read here; child views can't be looked up until onFinishInflate.
	 */
	protected BasePlayer(View parentView) {
		super(parentView);
		paddingV = getResources().getDimensionPixelSize(R.dimen.mah_padding_v);
		comboPaddingV = getResources().getDimensionPixelSize(
				R.dimen.combo_padding_v);
		comboPaddingH = getResources().getDimensionPixelSize(
				R.dimen.combo_padding_h);
	}

	/**
	 * Creates the lists only once, sized to the id tables.
	 */
	protected void init() {
		if (mahList == null) {
			mahList = new ArrayList<ImageView>(HAND_MAH_ID.length);
		}
		if (comboList == null) {
			comboList = new ArrayList<ImageView>(COMBO_ID.length);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The lists must exist before they are filled below.
		init();
		// 获取对象
		mahHandLayout = (ViewGroup) findViewById(R.id.mah_hand);
		mahHandLayout.setVisibility(View.INVISIBLE);
		// Views are added in id order, so mahList index i is HAND_MAH_ID[i]; setComboMah writes
		// melds into these indexes in order.
		for (int i = 0; i < HAND_MAH_ID.length; i++) {
			ImageView view = (ImageView) findViewById(HAND_MAH_ID[i]);
			mahList.add(view);
		}
		for (int i = 0; i < COMBO_ID.length; i++) {
			ImageView view = (ImageView) findViewById(COMBO_ID[i]);
			view.setVisibility(View.INVISIBLE);
			view.setClickable(false);
			view.setEnabled(false);
			comboList.add(view);
		}
		provideMahView = (ImageView) findViewById(R.id.mah_provide);
		provideMahView.setVisibility(View.INVISIBLE);
		outMahList1 = (LinearLayout) findViewById(R.id.out_mah_1);
		outMahList2 = (LinearLayout) findViewById(R.id.out_mah_2);
		playingLayout = findViewById(R.id.playing_layout);
		playingLayout.setVisibility(View.INVISIBLE);
		playingView = (ImageView) findViewById(R.id.image_playing);
		playingView.setVisibility(View.INVISIBLE);
		// Makes the played-tile background half transparent (128 of 255).
		playingView.getBackground().setAlpha(128);

		avatar = (ImageView) findViewById(R.id.avatar);
		banker = (ImageView) findViewById(R.id.banker);
		banker.setVisibility(View.INVISIBLE);
		victory = (ImageView) findViewById(R.id.victory);
		victory.setVisibility(View.INVISIBLE);
		chatMsg = (ChatMessageView) findViewById(R.id.msg_play);
		chatMsg.setVisibility(View.INVISIBLE);
		nickName = (TextView) findViewById(R.id.text_nick);
		nickName.setText("");
		goldNumber = (TextView) findViewById(R.id.text_gold);
		goldNumber.setText("");
		viewVip = (TextView) findViewById(R.id.vip_view);
		initLevelProgress();
		// Runs last because updatePlayerInfo uses avatar, nickName, goldNumber, viewVip and
		// levelProgressBar.
		initPlayerInfo();
	}

	/**
	 * The level views are optional in the layout; without them levelProgressBar stays null and the
	 * later null checks skip the level display.
	 */
	private void initLevelProgress() {
		View view = findViewById(R.id.user_level_progress);
		if (view != null) {
			levelProgressBar = (ProgressBar) view;
			levelProgressBar.setVisibility(View.INVISIBLE);

			view = findViewById(R.id.user_level_frame);
			if (view != null) {
				int level = GameLevel.getLevelCount();
				if (level > 0) {
					LinearLayout levelDivGroup = (LinearLayout) view;
					LayoutInflater inflater = LayoutInflater.from(getContext());
					// Adds one divider per game level, each with weight 1, so they split the bar
					// evenly; for 5 levels there are 5 dividers and 4 of them show.
					for (int i = 0; i < level; i++) {
						View divView = inflater.inflate(
								R.layout.item_level_progress, null);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.MATCH_PARENT);
						params.weight = 1;
						params.leftMargin = 1;
						levelDivGroup.addView(divView, params);
					}
					// The first divider sits at the left edge of the bar, so it is hidden.
					levelDivGroup.getChildAt(0).setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * 离开桌子
	 */
	public void leaveTable(int uid) {
		// Only clears this seat's identity display when the departing uid is the one shown here;
		// the hand, melds and discards are left as they are.
		if (this.uid == uid && uid > 0 && !released) {
			this.uid = 0;
			nickStr = "";
			nickName.setText("");
			goldNumber.setText("");
			avatar.setVisibility(View.INVISIBLE);
			banker.setVisibility(View.INVISIBLE);
			victory.setVisibility(View.INVISIBLE);
			viewVip.setVisibility(View.INVISIBLE);
		}
	}

	protected MahAnimation mahAnimation;

	public void setMahAnimation(MahAnimation mahAnimation) {
		this.mahAnimation = mahAnimation;
	}

	/**
	 * Index of the first hand view the melds have not taken; with 2 melds this returns 6.
	 */
	protected int getStartMahIndex() {
		return comboMahCount;
	}

	/**
	 * 设置亮牌 组合4个
	 * 
	 * @param comboArray
	 * @param comboLength
	 */
	public void setComboMah(ComboMah[] comboArray, int comboLength) {
		// At most 4 melds fit (COMBO_ID length), so the highest hand index used is 11, within the
		// 13 hand views.
		comboLength = Math.min(comboLength, COMBO_ID.length);
		if (comboArray != null && comboLength > 0
				&& comboLength <= comboArray.length) {
			boolean lookon;
			int start = 0;
			int lastIndex = 0;
			// start is the first hand view to draw into and lastIndex is the first meld to redraw;
			// with no earlier melds, everything is drawn from 0.
			if (comboMah == null) {
				start = 0;
				lastIndex = 0;
			} else if (comboMah.length < comboLength) {
				start = getStartMahIndex();
				lastIndex = comboMah.length;
			} else if (comboMah.length == comboLength) {
				boolean find = false;
				for (int i = 0; i < comboLength; i++) {
					ComboMah org = comboMah[i];
					ComboMah cur = comboArray[i];
					if (org.enFlag != cur.enFlag) {
						find = true;
						lastIndex = i;
						break;
					}

					if (org.enFlag == 6) {
						find = true;
						lastIndex = i;
						break;
					}
					start += 3;
				}
				if (find == false) {
					return;
				}
			}
			RuntimeData.log(TAG, "index=%d,start=%d", start, lastIndex);
			// The bottom seat is the local user, who may only be watching; this decides whether
			// the kong marker below hides its tile.
			if (getViewID() == VIEWID_BOTTOM
					&& PlayerInfoManager.getInstance().isMyLookon()) {
				lookon = true;
			} else {
				lookon = false;
			}

			boolean checkAKong = false;
			MahImageManager manager = MahImageManager.getInstance();
			Drawable mahd;
			for (int i = lastIndex; i < comboLength; i++) {
				ComboMah comboItem = comboArray[i];
				// A flag-6 meld has its three slots drawn with the small tile back, but only when
				// the subclass enables it.
				if (needCheckAKong() && comboItem.enFlag == 6) {
					checkAKong = true;
				} else {
					checkAKong = false;
				}

				// 检查吃牌组合
				int popMahPosition = MJDef.getChiPosition(comboItem.enFlag);
				for (int j = 0; j < 3; j++) {
					short mahItem = comboItem.bMahs[j];
					if (checkAKong) {
						// 暗杠显示牌背
						mahd = manager.getLieTemplateSmall();
					} else if (popMahPosition == j) {
						mahd = manager.getLieMahDrawableForFilter(mahItem);
					} else {
						mahd = manager.getLieMahDrawable(mahItem);
					}
					// start++ takes consecutive hand views, three per meld.
					ImageView iv = mahList.get(start++);
					iv.setImageDrawable(mahd);
					setComboPadding(iv, j);
				}

				// Kongs show their fourth tile on the marker with the same index as the meld; for
				// a face-down kong while looking on, tile value 0 is drawn instead.
				if (MJDef.IS_GANG_FLAG(comboItem.enFlag)) {
					short mahItem = comboItem.bMahs[0];
					if (checkAKong && lookon) {
						mahItem = 0;
					}
					mahd = manager.getLieMahDrawable(mahItem);
					ImageView image = comboList.get(i);
					image.setImageDrawable(mahd);
					image.setVisibility(View.VISIBLE);
				}
			}

			// Keeps exactly comboLength entries, so the next call's length comparisons match what
			// is on screen.
			if (comboArray.length == comboLength) {
				comboMah = comboArray;
			} else {
				ComboMah[] tmp = new ComboMah[comboLength];
				System.arraycopy(comboArray, 0, tmp, 0, comboLength);
				comboMah = tmp;
			}
			// Three hand views per meld; getStartMahIndex returns this value.
			this.comboMahCount = comboLength * 3;
		}
	}

	/**
	 * By default flag-6 melds are drawn face up.
	 */
	protected boolean needCheckAKong() {
		return false;
	}

	/**
	 * 设置组合的Padding
	 * <p>
	 * 对于不同的玩家，设置不同的Padding
	 * 
	 * @param mah
	 *            牌
	 * @param cp
	 *            在吃碰杠组合中的顺序
	 */
	protected abstract void setComboPadding(ImageView mah, int cp);

	/**
	 * 设置手上的牌
	 * <p>
	 * 这里只设置不亮牌
	 * 
	 * @param curHandMah
	 *            手上的牌
	 * @param mahLength
	 *            牌的数量
	 */
	public void setHandMah(short[] curHandMah, int mahLength) {
	}

	/**
	 * 设置打出的牌
	 * 
	 * @param mah
	 *            打出的牌数组
	 */
	public void setOutMah(short[] mah) {
		// Null or empty input changes nothing. A longer array appends views from the old length;
		// an equal length returns without redrawing.
		if (mah != null && mah.length != 0) {
			int start = 0;
			if (outMah == null) {
				start = 0;
			} else if (outMah.length < mah.length) {
				start = outMah.length;
			} else if (outMah.length > mah.length) {
				// Shrinking removes views from the end, second row first. Old 15 and new 13: count
				// is 3 minus 1 for the new array's own overflow, so 2 views leave row two and none
				// leave row one. Old 14 and new 10: row two is emptied and 2 leave row one.
				int count = outMah.length - OUT_MAX;
				if (count > 0) {
					// 第二行保留仍在新数组中的牌
					count -= Math.max(mah.length - OUT_MAX, 0);
					start = outMahList2.getChildCount() - count;
					outMahList2.removeViews(start, count);
					count = OUT_MAX - mah.length;
				} else {
					// The old array fit in row one, so the difference all comes off row one; old 8
					// and new 5 removes 3.
					count = outMah.length - mah.length;
				}
				if (count > 0) {
					start = outMahList1.getChildCount() - count;
					outMahList1.removeViews(start, count);
				}
				// Only the reference is updated; the remaining views are not redrawn.
				outMah = mah;
				return;
			} else {
				return;
			}
			// Must be stored before addOutMahView, which reads outMah.
			outMah = mah;
			addOutMahView(start);
		}
	}

	/**
	 * start acts as both loop index and array index. Tiles fill row one up to OUT_MAX and the rest
	 * go to row two; from start 10 with 14 tiles, indexes 10 and 11 go to row one and 12 and 13 to
	 * row two.
	 */
	private void addOutMahView(int start) {
		MahImageManager manager = MahImageManager.getInstance();
		int end = Math.min(OUT_MAX, outMah.length);
		for (int i = start; i < end; i++) {
			ImageView image = new ImageView(getContext());
			image.setImageDrawable(manager
					.getLieMahDrawable(outMah[start++]));
			outMahList1.addView(image);
		}
		end = outMah.length;
		for (int i = start; i < end; i++) {
			ImageView image = new ImageView(getContext());
			image.setImageDrawable(manager
					.getLieMahDrawable(outMah[start++]));
			outMahList2.addView(image);
		}
	}

	public int getUid() {
		return uid;
	}

	/**
	 * 释放掉资源
	 */
	public void release() {
		// Runs once. The popup, chat and played tile are hidden first, while the views still
		// exist; then views and lists are nulled.
		if (!released) {
			released = true;

			hiddenPlayerInfoPop();
			hiddenChatMessage();
			hiddenPlayingMah();
			for (ImageView imageView : comboList) {
				imageView.setImageDrawable(null);
			}
			for (ImageView imageView : mahList) {
				imageView.setImageDrawable(null);
			}
			comboList.clear();
			comboList = null;
			mahList.clear();
			mahList = null;
			outMahList1.removeAllViews();
			outMahList1 = null;
			outMahList2.removeAllViews();
			outMahList2 = null;

			playingView.setImageDrawable(null);
			playingView = null;
			// The listener is removed before cancel so nothing runs on the views being dropped;
			// hiddenPlayingMah's own listener also checks released.
			Animation animation = playingLayout.getAnimation();
			if (animation != null) {
				animation.setAnimationListener(null);
				animation.cancel();
			}
			playingLayout = null;

			provideMahView.setImageDrawable(null);
			provideMahView = null;

			comboMah = null;
			outMah = null;
			avatar.setOnClickListener(null);
			avatar = null;
			if (chatMsg != null) {
				chatMsg.release();
			}
		}
	}

	/**
	 * 重置
	 */
	public void reset() {
		// Returns the seat to a fresh deal but keeps the player identity. The cleared meld and
		// discard state makes the next setComboMah and setOutMah start drawing from 0.
		if (!released) {
			hiddenPlayerInfoPop();
			hiddenChatMessage();
			hiddenPlayingMah();

			Drawable mahd = getWallTemplate();
			for (ImageView imageView : mahList) {
				imageView.setImageDrawable(mahd);
				// Replaces the padding setComboPadding put on hand views that held meld tiles.
				imageView.setPadding(0, paddingV, 0, 0);
			}
			mahHandLayout.setVisibility(View.INVISIBLE);
			mahd = MahImageManager.getInstance().getLieTemplateSmall();
			for (ImageView imageView : comboList) {
				imageView.setImageDrawable(mahd);
				imageView.setVisibility(View.INVISIBLE);
			}
			outMahList1.removeAllViews();
			outMahList2.removeAllViews();
			resetProvideMahView();

			playingView.setVisibility(View.INVISIBLE);
			victory.setVisibility(View.INVISIBLE);

			comboMah = null;
			outMah = null;
			isTing = false;
			comboMahCount = 0;
		}
	}

	public ImageView getAvatarView() {
		return avatar;
	}

	/**
	 * Never returns null.
	 */
	public String getStrNick() {
		if (nickStr == null) {
			nickStr = "";
		}
		return nickStr;
	}

	/**
	 * Spectators get no level bar.
	 */
	public void setLookon() {
		if (levelProgressBar != null) {
			levelProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 更新玩家
	 */
	public void updatePlayerInfo(PlayerInfo user) {
		// Entries with no positive user id are ignored. A spectator entry only hides the level bar
		// and does not take over the seat's uid.
		if (user != null && user._UserInfo.dwUserID > 0) {
			if (user.isLookon()) {
				setLookon();
			} else {
				this.uid = user._UserInfo.dwUserID;
				nickStr = user._UserData.szNickname;
				this.male = user._UserInfo.cbGender == 1 ? true : false;
				// Status 6 gets the offline avatar plus a toast; any other status gets the online
				// avatar.
				if (user._UserStatus.cbUserStatus == 6) {
					setOffline();
				} else {
					setOnline();
				}
				avatar.setVisibility(View.VISIBLE);
				nickName.setText(nickStr);
				RuntimeData.log(TAG, "更新用户信息，昵称为:%s", nickStr);
				long gold = user._UserInfo.UserScoreInfo.lGold;
				if (gold > 0) {
					String goldDesc = Utils.formatGold(gold, getResources());
					goldNumber.setText(getResources().getString(
							R.string.user_gold, goldDesc));
				} else {
					goldNumber.setText("");
				}
				// Type 3 gets the crown and never a number; types 1 and 2 show the level number
				// only on the local user's own seat; any other type hides the badge.
				int v = user._UserInfo.UserScoreInfo.lRose;
				VipLevelBean info = VipLevel.getVipLevelInfo(v);
				if (info == null) {
					viewVip.setVisibility(View.INVISIBLE);
				} else {
					viewVip.setVisibility(View.VISIBLE);
					int type = info.type;
					int level = info.level;
					// 别人看我不显示等级
					if (type != 3 && isPlayerMy()) {
						viewVip.setText("" + level);
					} else {
						viewVip.setText("");
					}
					switch (type) {
					case 3:
						viewVip.setBackgroundResource(R.drawable.crown);
						break;
					case 1:
						viewVip.setBackgroundResource(R.drawable.vip);
						break;
					case 2:
						viewVip.setBackgroundResource(R.drawable.diamond);
						break;

					default:
						viewVip.setVisibility(View.INVISIBLE);
						break;
					}
				}
				// The bar shows progress inside the current level only; a level from 100 to 300
				// with score 150 gives max 200 and progress 50, and negatives are clamped to 0.
				if (levelProgressBar != null && isPlayerMy()) {
					int score = user._UserInfo.UserScoreInfo.lScore;
					GameLevelBean levelInfo = GameLevel.getGameLevelInfo(score);
					if (levelInfo != null) {
						int maxScore = levelInfo.end;
						int start = Math.max(levelInfo.start, 0);
						int curScore = Math.max(score - start, 0);
						int max = Math.max(maxScore - start, 0);
						levelProgressBar.setMax(max);
						levelProgressBar.setProgress(curScore);
						levelProgressBar.setVisibility(View.VISIBLE);
						levelName = levelInfo.name;
					}
				}
			}
		}
	}

	/**
	 * 玩家离线
	 */
	public void setOffline() {
		// Also shows a toast naming the player, so every call to this method shows one.
		if (male) {
			avatar.setImageResource(R.drawable.avatar_male_small_offline);
		} else {
			avatar.setImageResource(R.drawable.avatar_female_small_offline);
		}
		showOfflineToast();
	}

	protected void showOfflineToast() {
		String strInfo = getResources()
				.getString(R.string.offline_other, getStrNick());
		Toast toast = Toast.makeText(BasePlayer.this.getContext(), strInfo,
				Toast.LENGTH_LONG);
		// The toast is anchored 10 pixels right of and below the hand area's left and bottom
		// edges.
		int x = mahHandLayout.getLeft() + 10;
		int y = mahHandLayout.getBottom() + 10;
		toast.setGravity(Gravity.LEFT | Gravity.TOP, x, y);
		toast.show();
	}

	private void setOnline() {
		if (male) {
			avatar.setImageResource(R.drawable.avatar_male_small);
		} else {
			avatar.setImageResource(R.drawable.avatar_female_small);
		}
	}

	/**
	 * True only for the bottom seat when it holds the local user.
	 */
	private boolean isPlayerMy() {
		return getViewID() == BasePlayer.VIEWID_BOTTOM
				&& uid == PlayerInfoManager.getInstance().getMyUserID();
	}

	public void showHandMahView() {
		mahHandLayout.setVisibility(View.VISIBLE);
	}

	public abstract int getViewID();

	/**
	 * The bottom seat uses the big tile back; the other seats use the small one.
	 */
	private Drawable getWallTemplate() {
		MahImageManager manager = MahImageManager.getInstance();
		return getViewID() == VIEWID_BOTTOM ? manager.getLieTemplateBig()
				: manager.getLieTemplateSmall();
	}

	private void resetProvideMahView() {
		MahImageManager manager = MahImageManager.getInstance();
		BitmapDrawable mahd;
		if (getViewID() == VIEWID_BOTTOM) {
			mahd = manager.getLieTemplateBig();
		} else {
			mahd = manager.getStandTemplate();
		}
		provideMahView.setImageDrawable(mahd);
		provideMahView.setVisibility(View.INVISIBLE);
	}

	/**
	 * 设置庄家
	 * 
	 * @param isBanker
	 *            本用户是否为庄家
	 */
	public void setBanker(boolean isBanker) {
		banker.setVisibility(isBanker ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 设置胡牌
	 */
	public void setVictory(boolean v) {
		victory.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 设置Vip显示
	 */
	public void setVip(boolean v) {
		viewVip.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 设置听牌状态
	 */
	public void setTing(boolean isTing) {
		this.isTing = isTing;
	}

	/**
	 * 获取当前听牌状态
	 */
	public boolean isTing() {
		return isTing;
	}

	/**
	 * 显示信息弹窗
	 */
	public void showPlayerInfoPop() {
		// A new popup is created on each call; hiddenPlayerInfoPop dismisses the one last created.
		infoPopup = new PlayerInfoPopup(getContext());
		infoPopup.setUser(uid);
		infoPopup.show(avatar);
	}

	/**
	 * 设置出牌
	 * 
	 * @param mah
	 *            打出的牌
	 */
	public void setPlayingMah(short mah) {
		// Ignored while a tile is already shown. If the tile has no drawable, nothing is shown and
		// the flag stays false.
		if (!isPlayingShow) {
			Drawable mahd = MahImageManager.getInstance().getLieMahDrawable(mah);
			if (mahd != null) {
				isPlayingShow = true;
				playingView.setImageDrawable(mahd);
				playingView.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(
						getContext(), R.anim.grow_from_bottom);
				playingLayout.setVisibility(View.VISIBLE);
				playingLayout.startAnimation(animation);
				SoundManager sound = MahSoundManager.getInstance();
				if (sound != null) {
					((MahSoundManager) sound).playMah(mah, male);
				}
			}
		}
	}

	/**
	 * 隐藏打出的牌显示
	 */
	public void hiddenPlayingMah() {
		// The flag clears when the shrink starts, but the views are only hidden when it ends, and
		// only if release has not nulled them.
		if (isPlayingShow) {
			Animation animation = AnimationUtils.loadAnimation(
					getContext(), R.anim.shrink_from_top);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (!released && playingView != null
							&& playingLayout != null) {
						playingView.setVisibility(View.INVISIBLE);
						playingLayout.setVisibility(View.INVISIBLE);
					}
				}
			});
			playingLayout.startAnimation(animation);
			isPlayingShow = false;
		}
	}

	/**
	 * 隐藏弹窗信息
	 */
	public void hiddenPlayerInfoPop() {
		if (infoPopup != null) {
			infoPopup.dismiss();
			infoPopup = null;
		}
	}

	public void hiddenChatMessage() {
		if (chatMsg != null) {
			chatMsg.hidden();
		}
	}

	/**
	 * Chat bubbles are hidden when the screen pauses.
	 */
	public void onPause() {
		hiddenChatMessage();
	}

	public void onResume() {
	}

	public boolean isMale() {
		return male;
	}

	public void setChatMessage(String msg) {
		if (chatMsg != null) {
			chatMsg.setMessage(msg);
		}
	}

	public String getLevelName() {
		return levelName;
	}

	/**
	 * A seat counts as active only with a player in it. The bottom seat is inactive when it holds
	 * the local user as a spectator, the top seat is always active, and other seat ids never are.
	 */
	public boolean isActive() {
		if (uid > 0) {
			switch (getViewID()) {
			case VIEWID_BOTTOM:
				return !(uid == PlayerInfoManager.getInstance().getMyUserID() && PlayerInfoManager
						.getInstance().isMyLookon());

			case VIEWID_TOP:
				return true;
			default:
				break;
			}
		}
		return false;
	}

	private void initPlayerInfo() {
		// Nothing is read until a GameController exists. The bottom seat reads the local user;
		// other seats look up by view id, and a null result is ignored by updatePlayerInfo.
		if (GameController.getInstance() != null) {
			int viewID = getViewID();
			PlayerInfo info;

			switch (viewID) {
			case BasePlayer.VIEWID_BOTTOM:
				info = PlayerInfoManager.getInstance().getMyUserInfo();
				break;

			default:
				info = PlayerInfoManager.getInstance()
						.getUserInfoByViewID(viewID);
				break;
			}

			updatePlayerInfo(info);
		}
	}
}
