/*
 * Shows another user's profile card and reports the actions chosen on it. The owner fills it with
 * setUserBean, which hides the action buttons again, and then calls activeAction for each action
 * that applies. A click on an action is passed to the OnActionListener along with the parent view
 * object given at construction, while the close button simply hides the card. A uid of 0 marks an
 * empty card, and actions are ignored until a user with a positive uid is set.
 */
package com.nortator.game.client.ui;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortator.R;
import com.nortator.definition.GlobalDef;
import com.nortator.game.GameServerListManager;
import com.nortator.game.bean.StationInfoBean;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.VipLevel;
import com.nortator.game.client.bean.UserBean;
import com.nortator.game.client.bean.VipLevelBean;
import com.nortator.game.util.Utils;

import java.text.MessageFormat;

/**
 * 用户名片
 * 
 */
public class UserCard extends BaseViewObject implements View.OnClickListener {
	/**
	 * Used both as the action passed to OnActionListener and as the argument of activeAction and
	 * unactiveAction.
	 */
	public static final int ACTION_ADD = 1; // 添加好友
	public static final int ACTION_DEL = 2; // 删除好友
	public static final int ACTION_LETTER = 3; // 发私信
	public static final int ACTION_CHALLENGE = 4; // 挑战
	/**
	 * Handed back as the sender in onAction, next to the card itself.
	 */
	private BaseViewObject parent;
	private ImageView avatar;
	private TextView userLoacl;
	private TextView userNick;
	private TextView userGold;
	private TextView userLevel;
	private TextView userRecord;
	private TextView userGift;
	
	private Button btnClose;
	private TextView btnAdd;
	private TextView btnDel;
	private TextView btnLetter;
	private TextView btnChallenge;

	private ImageView vip;
	private OnActionListener onActionListener;
	/**
	 * Copy of the shown user's uid; it is 0 after resetUI, and onClick ignores actions while it is
	 * 0 or less.
	 */
	private int uid;
	private UserBean userBean;
	public UserCard(View root, BaseViewObject parent) {
		super(root);
		this.parent = parent;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		avatar = (ImageView) findViewById(R.id.user_avatar);
		vip = (ImageView) findViewById(R.id.user_vip);
		userLoacl = (TextView) findViewById(R.id.user_loacl);
		userNick = (TextView) findViewById(R.id.user_nick);
		userGold = (TextView) findViewById(R.id.user_gold);
		userGift = (TextView) findViewById(R.id.user_gift);
		userLevel = (TextView) findViewById(R.id.user_level);
		userRecord = (TextView) findViewById(R.id.user_record);
		btnAdd = (TextView) findViewById(R.id.btn_add);
		// Each action button is optional in the layout, so every use is null-checked, and all of
		// them start hidden.
		if(btnAdd != null) {
			btnAdd.setVisibility(View.INVISIBLE);
			btnAdd.setOnClickListener(this);
		}
		btnDel = (TextView) findViewById(R.id.btn_del);
		if(btnDel != null) {
			btnDel.setVisibility(View.INVISIBLE);
			btnDel.setOnClickListener(this);
		}
		btnChallenge = (TextView) findViewById(R.id.btn_challenge);
		if(btnChallenge != null) {
			btnChallenge.setVisibility(View.INVISIBLE);
			btnChallenge.setOnClickListener(this);
			// The h1 separator line belongs to the challenge button and is hidden along with it.
			findViewById(R.id.btn_sep_line_h1).setVisibility(View.INVISIBLE);
		}
		btnLetter = (TextView) findViewById(R.id.btn_letter);
		if(btnLetter != null) {
			btnLetter.setVisibility(View.INVISIBLE);
			btnLetter.setOnClickListener(this);
		}
		btnClose = (Button) findViewById(R.id.btn_close);
		if(btnClose != null) {
			btnClose.setOnClickListener(this);
		}
	}

	/**
	 * 将名片值设为默认值
	 */
	private void resetUI() {
		Resources res = getResources();
		// Clearing uid is what disables the action buttons in onClick; the userBean field is left
		// as it was, so getUserBean still returns the previous user.
		uid = 0;
		vip.setVisibility(View.INVISIBLE);
		userLoacl.setVisibility(View.INVISIBLE);
		userNick.setText(res.getString(R.string.user_card_nick, ""));
		userGold.setText(res.getString(R.string.user_card_gold, ""));
		userLevel.setText(res.getString(R.string.user_card_level, ""));
		// Record and gift are formatted with 0, while nick, gold and level get an empty string.
		userRecord.setText(res.getString(R.string.user_card_record,
				Integer.valueOf(0)));
		if(userGift != null){
			userGift.setText(res.getString(R.string.user_card_gift,
				Integer.valueOf(0)));
		}
		resetActionBtn();
	}

	private void resetActionBtn() {
		if(btnAdd != null) {
			btnAdd.setVisibility(View.INVISIBLE);
		}
		if(btnDel != null) {
			btnDel.setVisibility(View.INVISIBLE);
		}
		if(btnLetter != null) {
			btnLetter.setVisibility(View.INVISIBLE);
		}
		if(btnChallenge != null) {
			btnChallenge.setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_sep_line_h1).setVisibility(View.INVISIBLE);
		}
	}

	public void setUserBean(UserBean userBean) {
		setUserBean(userBean, true);
	}

	public void setUserBean(UserBean userBean, boolean showLoacl) {
		// A null bean or a uid of 0 or less clears the card and returns without changing its
		// visibility or the stored bean.
		if(null == userBean || userBean.uid <= 0) {
			resetUI();
			return;
		}
		
		// Every call hides the action buttons again, so activeAction has to be called after this
		// method, not before it.
		resetActionBtn();

		Resources res = getResources();

		// uid
		uid = userBean.uid;
		// 设置头像
		
		avatar
				.setImageResource(userBean.sex == 1 ? R.drawable.avatar_male
						: R.drawable.avatar_female);
		// 昵称
		userNick.setText(res.getString(R.string.user_card_nick, userBean.nick));
		// 金币
		String gold = Utils.formatGold(userBean.bodyGold, res);

		userGold.setText(res.getString(R.string.user_card_gold, gold));
		// 等级
		userLevel.setText(res
		 .getString(R.string.user_card_level, userBean.levelName));
		// The record line shows winCount.
		userRecord.setText(res.getString(R.string.user_card_record,
				userBean.winCount));
		// 礼券
		if(userGift != null){
			userGift.setText(res.getString(R.string.user_card_gift,userBean.giftCoupon));
		}
		// 设置VIP
		 VipLevelBean vipBean = VipLevel.getVipLevelInfo(userBean.vip);
		 if(vipBean == null) {
			 this.vip.setVisibility(View.INVISIBLE);
		 } else {
			 this.vip.setVisibility(View.VISIBLE);
			 switch (vipBean.type) {
			case 1:
				this.vip.setImageResource(R.drawable.vip);
				break;
			case 2:
				this.vip.setImageResource(R.drawable.diamond);
				break;
			case 3:
				this.vip.setImageResource(R.drawable.crown);
				break;
			default:
				this.vip.setVisibility(View.INVISIBLE);
			}
		 }

		// 设置本地位置
		if(showLoacl) {
			// isInGame packs the game id and station id as gid * 1000 + sid, so 12003 gives game
			// 12 and station 3; a value of 0 or less shows the idle text.
			int lgid = userBean.isInGame;
			if(lgid > 0) {
				int gid = lgid / 1000;
				int sid = lgid - gid * 1000;
				setUserLoaclGame(gid, sid);
			} else {
				userLoacl.setText(R.string.local_free);
			}
			userLoacl.setVisibility(View.VISIBLE);
		} else {
			userLoacl.setVisibility(View.INVISIBLE);
		}
		// The bean is stored, and the card made visible, only on this path with a valid uid.
		this.userBean = userBean;
		setVisibility(View.VISIBLE);
	}

	private void setUserLoaclGame(int gameid, int sid) {
		GameServerListManager gm = GameServerListManager.getInstance();
		// With station info, the local_ingame pattern is filled by MessageFormat with the base bet
		// name as argument 0 and the game name as argument 1, and nulls become empty strings.
		// Without station info only the game kind name is shown, or nothing if the kind is
		// unknown.
		StationInfoBean info = gm.getStationInfo(gameid, sid);
		String gameName;
		if (info != null) {
			gameName = getResources().getString(R.string.local_ingame);
			String baseName = info.getBaseBetName();
			String kindGame = info.getGameName();
			if (baseName == null) {
				baseName = "";
			}
			if (kindGame == null) {
				kindGame = "";
			}
			gameName = MessageFormat.format(gameName, baseName, kindGame);
		} else {
			GlobalDef.tagGameKind kindInfo = gm.getGameKind(gameid);
			if (kindInfo != null) {
				gameName = kindInfo.szKindName;
			} else {
				gameName = "";
			}
		}
		userLoacl.setText(gameName);
	}

	@Override
	public void onClick(View v) {
		// Close works even on an empty card; the other buttons need a positive uid.
		if(v == btnClose) {
			setVisibility(View.INVISIBLE);
			return;
		}
		if(uid <= 0) {
			return;
		}
		int action = 0;
		if(v == btnAdd) {
			action = ACTION_ADD;
		} else if(v == btnDel) {
			action = ACTION_DEL;
		} else if(v == btnChallenge) {
			action = ACTION_CHALLENGE;
		} else if(v == btnLetter) {
			action = ACTION_LETTER;
		}
		if(onActionListener != null && action > 0) {
			onActionListener.onAction(parent, this, action);
		}
	}

	public void activeAction(int action) {
		// ADD and DEL exclude each other, so showing one hides the other. LETTER and CHALLENGE
		// also show their separator lines; unknown actions are ignored.
		switch (action) {
		case ACTION_ADD:
			if(btnAdd != null) {
				btnAdd.setVisibility(View.VISIBLE);
			}
			if(btnDel != null) {
				btnDel.setVisibility(View.INVISIBLE);
			}
			break;
		case ACTION_DEL:
			if(btnDel != null) {
				btnDel.setVisibility(View.VISIBLE);
			}
			if(btnAdd != null) {
				btnAdd.setVisibility(View.INVISIBLE);
			}
			break;
		case ACTION_LETTER:
			if(btnLetter != null) {
				btnLetter.setVisibility(View.VISIBLE);
				findViewById(R.id.btn_sep_line_h2).setVisibility(View.VISIBLE);
			}
			break;
		case ACTION_CHALLENGE:
			if(btnChallenge != null) {
				btnChallenge.setVisibility(View.VISIBLE);
				findViewById(R.id.btn_sep_line_h1).setVisibility(View.VISIBLE);
			}
			break;
		default:
		}
	}

	/**
	 * Hides only the named button, plus its separator line for LETTER and CHALLENGE; unknown
	 * actions are ignored.
	 */
	public void unactiveAction(int action) {
		switch (action) {
		case ACTION_ADD:
			if(btnAdd != null) {
				btnAdd.setVisibility(View.INVISIBLE);
			}
			break;
		case ACTION_DEL:
			if(btnDel != null) {
				btnDel.setVisibility(View.INVISIBLE);
			}
			break;
		case ACTION_LETTER:
			if(btnLetter != null) {
				btnLetter.setVisibility(View.INVISIBLE);
				findViewById(R.id.btn_sep_line_h2).setVisibility(View.INVISIBLE);
			}
			break;
		case ACTION_CHALLENGE:
			if(btnChallenge != null) {
				btnChallenge.setVisibility(View.INVISIBLE);
				findViewById(R.id.btn_sep_line_h1).setVisibility(View.INVISIBLE);
			}
			break;
		default:
		}
	}
	public UserBean getUserBean(){
		return this.userBean;
	}
	public void setOnActionListener(OnActionListener onActionListener) {
		this.onActionListener = onActionListener;
	}

	/**
	 * 用户名片操作事件侦听器
	 * 
	 */
	public static interface OnActionListener {
		/**
		 * 指定动作响应
		 * 
		 * @param sender
		 *            事件发送者
		 * @param card
		 *            用户名片
		 * @param action
		 *            动作类型
		 */
		public void onAction(BaseViewObject sender, UserCard card, int action);
	}
}
