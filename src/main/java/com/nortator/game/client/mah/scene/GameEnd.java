/*
 * Drives the end-of-game popup, whose root is a ViewFlipper with a draw page at child 0 and a
 * settlement page at child 1. setGameEnd fills the settlement page from the server's end message:
 * meld and hand tiles in 14 image slots, gang markers, winner avatar and nickname, fan list, tax,
 * total gold, firework drawables and share text. onShow then picks the page from endType, starts
 * the fireworks and posts either an automatic dismiss or a delayed screenshot preview. onDismiss
 * resets every view and flag for the next round, and release frees the tile drawables, after which
 * the guarded methods do nothing.
 */
package com.nortator.game.client.mah.scene;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nortator.core.util.ScreenShot;
import com.nortator.game.GameServerListManager;
import com.nortator.game.bean.PlayerInfo;
import com.nortator.game.bean.StationInfoBean;
import com.nortator.game.client.BasePopupView;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.SoundManager;
import com.nortator.game.client.font.FontManager;
import com.nortator.game.client.mah.R;
import com.nortator.game.client.mah.protocol.CMD_Mah;
import com.nortator.game.client.mah.protocol.GameFanType;
import com.nortator.game.client.mah.protocol.MJDef;
import com.nortator.game.client.mah.protocol.MahImageManager;
import com.nortator.game.client.mah.protocol.MahSoundManager;
import com.nortator.game.client.resource.OnlineResource;
import com.nortator.game.util.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 游戏结束面板
 */
public class GameEnd extends BasePopupView {

	private static final String TAG = "GameEnd";
	/**
	 * Right padding in pixels added after the third tile of each meld, so melds appear as separate
	 * groups.
	 */
	private static final int PADDING_H = 2;
	/** 留局时结算窗口类型 */
	private static final int END_WINDOW_LIUJU = 0;
	/** 结算窗口类型 */
	private static final int END_WINDOW_JIESHUAN = 1;

	/** 截屏时间 */
	private static final long SHOT_TIME = 1500L;
	/** 自动关闭时间 */
	private static final long AUTO_DISMISS_TIME = 4000L;
	/** 留局关闭时间 */
	private static final long DISMISS_TIME = 2000L;

	/**
	 * Checked by reset, onShow and setGameEnd, which become no-ops once it is set; this matters
	 * because release nulls both view lists.
	 */
	private volatile boolean released;

	/**
	 * Holds 14 tile slots in layout order, with melds taking three slots each from index 0 and
	 * hand tiles following.
	 */
	private ArrayList<ImageView> mahList;
	/**
	 * Holds one slot per meld index, shown only when that meld is a gang.
	 */
	private ArrayList<ImageView> comboList;
	/** 麻将盘切换窗口 */
	private ViewFlipper flipper;

	private GridView fanGrid;
	private Button btnAgain;
	private TextView textTotalGold;
	private TextView textTax;
	private ImageView winnerPhoto;
	private TextView winnerNick;
	private ImageView winnerFlag;

	private Button btnWeiboSina;
	private Button btnWeiboQQ;
	private Button btnWeiboRR;

	private ImageView fireworkLeft;
	private ImageView fireworkRight;
	private ImageView fireworkCenter;

	private String weiboContent;
	private String weiboPic;

	/**
	 * Stores end.endType unchanged: 2 selects the draw page, 0 and 2 skip filling the settlement
	 * page, and 3 and 4 select share-text keys.
	 */
	private int endType;

	private boolean autoDismiss;
	private boolean needCamera;
	private boolean cameraEnable;
	/** 截屏预览序号，每次重置后递增 */
	private int shotSerial;

	protected GameEnd(View root) {
		super(root);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The layout root must be a ViewFlipper, because it is cast directly.
		flipper = (ViewFlipper) root;
		endType = END_WINDOW_LIUJU;

		mahList = new ArrayList<ImageView>(14);
		comboList = new ArrayList<ImageView>(4);
		int[] id = { R.id.mah_1, R.id.mah_2, R.id.mah_3, R.id.mah_4,
				R.id.mah_5, R.id.mah_6, R.id.mah_7, R.id.mah_8, R.id.mah_9,
				R.id.mah_10, R.id.mah_11, R.id.mah_12, R.id.mah_13, R.id.mah_14 };

		for (int i = 0; i < id.length; i++) {
			ImageView mahView = (ImageView) findViewById(id[i]);
			mahList.add(mahView);
		}

		int[] combo_id = { R.id.combo_1, R.id.combo_2, R.id.combo_3,
				R.id.combo_4 };

		for (int i = 0; i < combo_id.length; i++) {
			ImageView comboView = (ImageView) findViewById(combo_id[i]);
			// Gang markers start hidden and are shown only by setComboMah.
			comboView.setVisibility(View.INVISIBLE);
			comboList.add(comboView);
		}

		btnAgain = (Button) findViewById(R.id.btn_again);
		btnAgain.setOnClickListener(this);

		textTotalGold = (TextView) findViewById(R.id.text_total_gold);
		textTax = (TextView) findViewById(R.id.text_tax);
		fanGrid = (GridView) findViewById(R.id.fan_grid);
		winnerPhoto = (ImageView) findViewById(R.id.avatar_winner);
		winnerFlag = (ImageView) findViewById(R.id.winner_flag);
		winnerNick = (TextView) findViewById(R.id.text_winner);
		winnerNick.setText("");

		btnWeiboSina = (Button) findViewById(R.id.btn_weibo_sina);
		btnWeiboQQ = (Button) findViewById(R.id.btn_weibo_qq);
		btnWeiboRR = (Button) findViewById(R.id.btn_weibo_rr);
		btnWeiboSina.setOnClickListener(this);
		btnWeiboQQ.setOnClickListener(this);
		btnWeiboRR.setOnClickListener(this);
		// Only the Sina share button is visible at first, and nothing in this class shows the
		// other two.
		btnWeiboQQ.setVisibility(View.INVISIBLE);
		btnWeiboRR.setVisibility(View.INVISIBLE);

		fireworkLeft = (ImageView) findViewById(R.id.firework_left);
		fireworkRight = (ImageView) findViewById(R.id.firework_right);
		fireworkCenter = (ImageView) findViewById(R.id.firework_center);
		fireworkLeft.setVisibility(View.INVISIBLE);
		fireworkRight.setVisibility(View.INVISIBLE);
		fireworkCenter.setVisibility(View.INVISIBLE);
		
		TextView title = (TextView)findViewById(R.id.title);
		setTitle(title);
	}

	/**
	 * Repeat calls are ignored through the released flag. The weibo button listeners stay
	 * attached.
	 */
	protected void release() {
		if (!released) {
			released = true;
			for (ImageView comboView : comboList) {
				comboView.setImageDrawable(null);
			}

			for (ImageView mahView : mahList) {
				mahView.setImageDrawable(null);
			}
			comboList.clear();
			mahList.clear();
			comboList = null;
			mahList = null;
			btnAgain.setOnClickListener(null);
		}
	}

	private void reset() {
		if (!released) {
			needCamera = false;
			autoDismiss = false;
			cameraEnable = false;
			weiboContent = null;
			weiboPic = null;
			// Bumping the serial invalidates any screenshot runnable still pending from onShow.
			shotSerial++;
			endType = END_WINDOW_LIUJU;
			// Every slot gets the same placeholder drawable, and padding is cleared because
			// setComboMah adds right padding to some slots.
			Drawable tmpl = MahImageManager.getInstance()
					.getLieTemplateSmall();
			for (ImageView comboView : comboList) {
				comboView.setImageDrawable(tmpl);
				comboView.setVisibility(View.INVISIBLE);
			}
			for (ImageView mahView : mahList) {
				mahView.setImageDrawable(tmpl);
				mahView.setPadding(0, 0, 0, 0);
			}
			Drawable left = fireworkLeft.getDrawable();
			if (left != null) {
				// The cast relies on setFireworkDrawable being the only code that sets these
				// drawables; each one is stopped and its callback detached before the view drops
				// it.
				AnimationDrawable animationDrawable = (AnimationDrawable) left;
				animationDrawable.stop();
				animationDrawable.setCallback(null);
			}
			fireworkLeft.setImageDrawable(null);
			fireworkLeft.setVisibility(View.INVISIBLE);

			Drawable right = fireworkRight.getDrawable();
			if (right != null) {
				AnimationDrawable animationDrawable = (AnimationDrawable) right;
				animationDrawable.stop();
				animationDrawable.setCallback(null);
			}
			fireworkRight.setImageDrawable(null);
			fireworkRight.setVisibility(View.INVISIBLE);

			Drawable center = fireworkCenter.getDrawable();
			if (center != null) {
				AnimationDrawable animationDrawable = (AnimationDrawable) center;
				animationDrawable.stop();
				animationDrawable.setCallback(null);
			}
			fireworkCenter.setImageDrawable(null);
			fireworkCenter.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnWeiboSina) {
			weiboShare("sina");
		} else if (v == btnWeiboQQ) {
			weiboShare("qq");
		} else if (v == btnWeiboRR) {
			weiboShare("renren");
		} else if (v == btnAgain) {
			dismiss();
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected void onShow() {
		if (!released) {
			super.onShow();
			SoundManager sm = MahSoundManager.getInstance();
			if (sm != null) {
				((MahSoundManager) sm).playGameEnd();
			}
			// A draw shows child 0 and always closes after DISMISS_TIME, whatever autoDismiss is
			// set to.
			if (endType == 2) {
				if (flipper.getDisplayedChild() != END_WINDOW_LIUJU) {
					flipper.setDisplayedChild(END_WINDOW_LIUJU);
				}
				postDelayed(new Runnable() {
					@Override
					public void run() {
						GameEnd.this.dismiss();
					}
				}, DISMISS_TIME);
			} else {
				// Every other endType shows the settlement page; for endType 0 setGameEnd filled
				// nothing, so the page keeps what reset or earlier rounds left.
				flipper.setDisplayedChild(END_WINDOW_JIESHUAN);
				startFireworkAnimation();
				// Auto-dismiss takes precedence. A screenshot needs needCamera, which only a win
				// at or above RuntimeData.FAN sets, plus cameraEnable and a non-debug build.
				if (autoDismiss) {
					postDelayed(new Runnable() {
						@Override
						public void run() {
							GameEnd.this.dismiss();
						}
					}, AUTO_DISMISS_TIME);
				} else if (needCamera && cameraEnable && !RuntimeData.DEBUG) {
					// The serial is captured so a dismissal inside SHOT_TIME cancels the preview.
					// For example, if the popup is shown at serial 5 and dismissed after 1 s,
					// reset makes it 6 and the runnable skips.
					final int serial = shotSerial;
					postDelayed(new Runnable() {
						@Override
						public void run() {
							if (serial == shotSerial) {
								weiboPreview();
							}
						}
					}, SHOT_TIME);
				}
			}
		}
	}

	/**
	 * Only views that setFireworkDrawable gave an AnimationDrawable are made visible; views left
	 * with null by reset stay hidden.
	 */
	private void startFireworkAnimation() {
		final Drawable d = fireworkLeft.getDrawable();
		if (d instanceof AnimationDrawable) {
			fireworkLeft.setVisibility(View.VISIBLE);
			((AnimationDrawable) d).start();
		}

		final Drawable d1 = fireworkRight.getDrawable();
		if (d1 instanceof AnimationDrawable) {
			fireworkRight.setVisibility(View.VISIBLE);
			((AnimationDrawable) d1).start();
		}

		final Drawable d2 = fireworkCenter.getDrawable();
		if (d2 instanceof AnimationDrawable) {
			fireworkCenter.setVisibility(View.VISIBLE);
			((AnimationDrawable) d2).start();
		}
	}

	/**
	 * 设置结束数据
	 * 
	 * @param end
	 */
	protected void setGameEnd(CMD_Mah.CMD_S_GameEnd end, CMD_Mah.CMD_S_Tax tax) {
		if (!released) {
			endType = end.endType;
			// For endType 0 or 2, only endType is stored, and all settlement views keep their
			// current content.
			if (endType != 2 && endType != 0) {
				// Melds are laid out first so that setHandMah can start after 3 × nComboCount
				// slots.
				setComboMah(end.comboMah, end.nComboCount);
				int handCount = end.nHandCount;
				RuntimeData.log(TAG, "handCount=%d", handCount);
				if (handCount > 0) {
					short[] handMah = new short[handCount];
					// bHandMah must hold at least nHandCount entries, or arraycopy throws.
					System.arraycopy(end.bHandMah, 0, handMah, 0, handCount);
					setHandMah(handMah, end.nComboCount);
				}
				PlayerInfo info = end.info;
				if (info != null) {
					// Gender value 1 selects the male avatar, and any other value selects the
					// female avatar.
					if (info._UserInfo.cbGender == 1) {
						winnerPhoto.setImageResource(R.drawable.avatar_male);
					} else {
						winnerPhoto.setImageResource(R.drawable.avatar_female);
					}
					winnerNick.setText(info._UserData.szNickname);
				} else {
					winnerNick.setText("");
				}

				/* 设置番数 */
				final int winner = end.nWinner;
				// "camera" is the share-text key for any endType other than 3 or 4.
				String key = "camera";
				List<GameFanType.FanStruct> list = end.fanList;
				// An empty fan list gives an empty grid, with no total line either.
				if (list.isEmpty()) {
					fanGrid.setAdapter(new ArrayAdapter<String>(getContext(),
							R.layout.fan_item_h, new String[0]));
				} else {
					final int size = list.size();
					// The extra capacity is for the total-fan line appended after the per-fan
					// entries.
					final ArrayList<String> temp = new ArrayList<String>(
							size + 1);
					final String template = getResources().getString(
							R.string.fan_item);
					for (int i = 0; i < size; i++) {
						final GameFanType.FanStruct struct = list.get(i);
						// Fills the fan_item template's placeholders with the fan name and its
						// multiplier.
						final String fanText = MessageFormat.format(template,
								struct.strName, struct.nMul);
						temp.add(fanText);
					}

					final String totalFan = getResources().getString(
							R.string.total_fan, end.nFanNum[winner]);
					temp.add(totalFan);
					final String[] item = new String[temp.size()];
					temp.toArray(item);
					fanGrid.setAdapter(new ArrayAdapter<String>(getContext(),
							R.layout.fan_item_h, item));
				}
				RuntimeData.log(TAG, "总番数=%d", end.nFanNum[winner]);

				// Tax is optional, and a null tax clears the text.
				if (tax != null) {
					final String taxGold = Utils.formatGold(
							tax.nTaxGold[winner], getResources());
					textTax.setText(getResources().getString(R.string.tax,
							taxGold));
					RuntimeData.log(TAG, "茶水费=%s", taxGold);
				} else {
					textTax.setText("");
				}

				RuntimeData.log(TAG, "总计赢=%d", end.nWinLoseGold[winner]);
				final String text = Utils.formatGold(end.nWinLoseGold[winner],
						getResources());
				textTotalGold.setText(text);

				// When set, the fan names are substituted into the share text further down.
				boolean getFanName = false;
				winnerFlag.setVisibility(View.VISIBLE);
				switch (endType) {
				case 3:
					// 设置烟花动画
					setFireworkDrawable(end.nFanNum[winner]);
					// At or above RuntimeData.FAN, a win enables the screenshot and uses the
					// "win130" text; below it, "win64" is used and no screenshot is taken.
					if (end.nFanNum[winner] >= RuntimeData.FAN) {
						needCamera = true;
						key = "win130";
					} else {
						needCamera = false;
						key = "win64";
					}
					getFanName = true;
					break;
				case 4:
					key = "lose";
					getFanName = true;
					break;
				default:
					winnerFlag.setVisibility(View.INVISIBLE);
					break;
				}

				weiboContent = OnlineResource.getInstance().getString(2, key);
				// The fan names are joined with trailing spaces, so fans "A" and "B" give "A B ",
				// which is formatted into the text's single argument; an empty text from
				// OnlineResource is left as is.
				if (!TextUtils.isEmpty(weiboContent) && getFanName) {
					final StringBuilder builder = new StringBuilder();
					for (GameFanType.FanStruct struct : list) {
						builder.append(struct.strName).append(" ");
					}
					weiboContent = String.format(weiboContent,
							builder.toString());
				}
			}
		}
	}

	/**
	 * 根据玩家的番数获取烟花特效
	 * 
	 * @param fanNumber玩家的番数
	 */
	private void setFireworkDrawable(int fanNumber) {
		// The fireworks are tiered: at 11 or more fans the left one, at 22 or more the right one
		// too, and at 44 or more all three. For example, 30 fans sets left and right, while center
		// stays null from reset.
		if (fanNumber >= 44) {
			final AnimationDrawable drawable = Utils
					.createAnimationDrawableFromXml(getResources(),
							R.anim.firework_center);
			if (drawable != null) {
				fireworkCenter.setImageDrawable(drawable);
			}
		}

		if (fanNumber >= 22) {
			final AnimationDrawable drawable = Utils
					.createAnimationDrawableFromXml(getResources(),
							R.anim.firework_right);
			if (drawable != null) {
				fireworkRight.setImageDrawable(drawable);
			}
		}

		if (fanNumber >= 11) {
			final AnimationDrawable drawable = Utils
					.createAnimationDrawableFromXml(getResources(),
							R.anim.firework_left);
			if (drawable != null) {
				fireworkLeft.setImageDrawable(drawable);
			}
		}
	}

	private void setComboMah(MJDef.ComboMah[] mah, int count) {
		// A null array, a count of zero or less, or a count above the array length leaves the
		// slots untouched.
		if (mah != null && count > 0 && count <= mah.length) {
			final MahImageManager im = MahImageManager.getInstance();
			int index = 0;
			for (int i = 0; i < count; i++) {
				MJDef.ComboMah combo = mah[i];
				// Each meld shows exactly three tiles, even a gang; the gang is marked by the
				// comboList slot at the same meld index, which therefore needs count of at most 4.
				for (int j = 0; j < 3; j++) {
					final ImageView item = mahList.get(index);
					item.setImageDrawable(im.getLieMahDrawable(combo.bMahs[j]));
					/** 第三张牌右侧留空 */
					if (j == 2) {
						item.setPadding(0, 0, PADDING_H, 0);
					}
					RuntimeData.log(TAG, "ComboMah=%d, index=%d, resId=%d",
							combo.bMahs[j], index, combo.bMahs[j]);
					index++;
				}

				if (MJDef.IS_GANG_FLAG(combo.enFlag)) /* i个杠牌 */{
					final ImageView item = comboList.get(i);
					item.setImageDrawable(im.getLieMahDrawable(combo.bMahs[0]));
					item.setVisibility(View.VISIBLE);
					RuntimeData.log(TAG, "GangMah=%d, i=%d, resId=%d",
							combo.bMahs[0], i, combo.bMahs[0]);
				}
			}
			RuntimeData.log(TAG, "index=%d", index);
		}
	}

	private void setHandMah(short[] mah, int comboCount) {
		RuntimeData.log(TAG, "comboCount=%d", comboCount);
		// 明牌个数
		final MahImageManager im = MahImageManager.getInstance();
		// Hand tiles start right after the melds; with 2 melds the hand begins at slot 6, and
		// comboCount × 3 + mah.length must not exceed 14.
		int index = comboCount * 3;
		for (int i = 0; i < mah.length; i++, index++) {
			final ImageView item = mahList.get(index);
			item.setImageDrawable(im.getLieMahDrawable(mah[i]));
			RuntimeData.log(TAG, "HandMah=%d, index=%d, resId=%d", mah[i],
					index, mah[i]);
		}
	}

	@Override
	protected void onDismiss() {
		reset();
	}

	/**
	 * Sets the flag and hides root directly rather than going through dismiss().
	 */
	protected void forceDismiss() {
		isShowing = false;
		root.setVisibility(View.INVISIBLE);
	}

	private void weiboPreview() {
		if (RuntimeData.WEIBO_SHARE_ENABLE) {
			// 截屏分享
			final Context context = getContext();
			// The screenshot is taken once and cached in weiboPic until reset, so the preview and
			// the share buttons reuse the same image. The context must be an Activity.
			if (TextUtils.isEmpty(weiboPic)) {
				weiboPic = ScreenShot.shoot((Activity) context, root);
			}
			if (!TextUtils.isEmpty(weiboPic)) {
				// If no share text came from setGameEnd, the fixed weibo_content string is used.
				if (TextUtils.isEmpty(weiboContent)) {
					weiboContent = getResources().getString(
							R.string.weibo_content);
				}
				GameController.getInstance().showWeiboPreview(getContext(),
						weiboContent, weiboPic);
			}
		}
	}

	private void weiboShare(String weiboSource) {
		if (RuntimeData.WEIBO_SHARE_ENABLE) {
			// 截屏分享
			final Context context = getContext();
			if (TextUtils.isEmpty(weiboPic)) {
				weiboPic = ScreenShot.shoot((Activity) context, root);
			}

			if (!TextUtils.isEmpty(weiboPic)) {
				if (TextUtils.isEmpty(weiboContent)) {
					weiboContent = getResources().getString(
							R.string.weibo_content);
				}
				GameController.getInstance().quickShareWeibo(context,
						weiboContent, weiboPic, weiboSource);
			}
		}
	}
	
	/**
	 * The station is looked up once at inflate time from RuntimeData.stationID, and the title is
	 * hidden when no station info is found.
	 */
	private void setTitle(TextView title){
		title.setTypeface(FontManager.getInstance().getWending());
    	StationInfoBean info = GameServerListManager.getInstance().getStationInfo(RuntimeData.stationID);
    	if(info != null){
    		String name = info.getBaseBetName();
    		title.setText(name);
    		title.setVisibility(View.VISIBLE);
    	}else{
    		title.setVisibility(View.INVISIBLE);
    	}
	}

	/**
	 * 设置是否启用截图分享功能
	 * 
	 * @param enable
	 */
	protected void setCameraEnable(boolean enable) {
		// onShow reads this flag, and reset clears it, so it has to be set again before each show.
		this.cameraEnable = enable;
	}

	/**
	 * 是否自动关闭窗口
	 * 
	 * @param auto
	 */
	protected void setAutoDismiss(boolean auto) {
		// onShow reads this flag, and reset clears it back to false after every dismissal.
		this.autoDismiss = auto;
	}
}
