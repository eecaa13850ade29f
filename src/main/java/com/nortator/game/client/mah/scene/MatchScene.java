/*
 * Runs the match lobby screen: it wires the buttons, the rank list, the marquee and either a
 * knockout or a challenge sub-view, then reacts to server messages, commands and a web request.
 * Message and command callbacks are reposted with post and then dispatched by doMessage, doCmd or
 * doMatchCmd. Each dispatcher returns early once release has set released. matchType is set
 * through setMatchType when command 10011 arrives, and it chooses which sub-view gets player
 * updates, chat anchors and match commands. joinSuccess records whether the player has joined, and
 * that decides whether leaving first asks for confirmation.
 */
package com.nortator.game.client.mah.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nortator.core.tools.DateTool;
import com.nortator.definition.CMD_Game;
import com.nortator.definition.GlobalFrame;
import com.nortator.game.GameServerListManager;
import com.nortator.game.MatchPlayerInfoManager;
import com.nortator.game.bean.StationInfoBean;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.font.FontManager;
import com.nortator.game.client.mah.R;
import com.nortator.game.client.mah.protocol.MahController;
import com.nortator.game.client.mah.ui.MatchGoldLimitPopup;
import com.nortator.game.client.mah.ui.MatchTicketLimitPopup;
import com.nortator.game.client.mah.ui.RoomDescPopup;
import com.nortator.game.client.scene.SceneInterface;
import com.nortator.game.client.ui.ChatPopup;
import com.nortator.game.client.ui.MarqueeBar;
import com.nortator.game.client.web.DataHandler;
import com.nortator.game.client.web.DataListener;
import com.nortator.game.client.web.WebInterface;
import com.nortator.game.util.ChatUtil;
import com.nortator.game.util.Utils;

import java.text.MessageFormat;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The scene is its own click, grid-item, chat-send, web-data and radio-group listener, so each
 * callback below tells its sources apart by the view or id it receives.
 */
public class MatchScene extends BaseViewObject implements SceneInterface,
		View.OnClickListener, AdapterView.OnItemClickListener, ChatPopup.OnSendMessageListener,
		DataListener, RadioGroup.OnCheckedChangeListener {

	private static final String TAG = "MatchScene";

	private Button btnBack;
	private Button btnRule;
	private Button btnJoin;
	private Button btnChat;
	private Button btnOut;
	/**
	 * Created lazily by showRulePopup from a ViewStub, then reused; release drops the reference.
	 */
	private RoomDescPopup rulePopup;
	/**
	 * Lives inside the gold limit popup and is assigned only when that popup is first built, so it
	 * is null before then.
	 */
	private Button btnRulePop;
	private ListView listView;
	private ListAdapter listAdapter;
	private MatchTitle matchTitle;
	private MarqueeBar marqueeBar;
	/**
	 * The knockout view serves match types 1 and 3, the challenge view serves type 2; both start
	 * invisible until setMatchType shows one.
	 */
	private MatchKnockout knockout;
	private MatchChallenge challenge;
	private ChatPopup chat;

	private RadioGroup radioGroup;
	/**
	 * These values are both the nPeroid stored in rank data and the index passed to
	 * MahController.getMatchRank, and each maps to one radio button.
	 */
	private static final int RANK_PERIOD_LOW = 0;
	private static final int RANK_PERIOD_MEDIUM = 1;
	private static final int RANK_PERIOD_ADVANCE = 2;

	private boolean released; // 是否已经释放资源
	private boolean joinSuccess; // 是否成功加入比赛
	private int matchType; // 当前比赛的类型

	private MatchGoldLimitPopup goldLimitPopup;
	private MatchTicketLimitPopup ticketLimitPopup;

	/**
	 * Tags the matching-info web request so receiveData handles only the response to that request.
	 */
	private static final int CONTEXT_ID_MATCHINFO = 100;

	public MatchScene(View root) {
		super(root);
	}

	/**
	 * Guarded by released so repeated calls do nothing. It stops the marquee, releases the
	 * challenge view, dismisses chat and drops the popup references.
	 */
	private void release() {
		if (!released) {
			this.released = true;
			if (marqueeBar != null) {
				marqueeBar.release();
				marqueeBar = null;
			}
			if (challenge != null) {
				challenge.release();
				challenge = null;
			}
			if (chat != null) {
				chat.dismiss();
				chat = null;
			}
			knockout = null;
			rulePopup = null;
			goldLimitPopup = null;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Zero matches no case in setMatchType or the dispatchers, so the scene has no mode until
		// command 10011 arrives.
		matchType = 0;

		Typeface wending = FontManager.getInstance().getWending();

		btnBack = (Button) findViewById(R.id.btn_back);
		btnRule = (Button) findViewById(R.id.btn_match_rule);
		btnJoin = (Button) findViewById(R.id.btn_match_join);
		btnChat = (Button) findViewById(R.id.btn_match_chat);
		btnOut = (Button) findViewById(R.id.btn_match_out);

		btnBack.setOnClickListener(this);
		btnRule.setOnClickListener(this);
		btnJoin.setOnClickListener(this);
		btnChat.setOnClickListener(this);
		btnOut.setOnClickListener(this);

		// Join visible and Leave hidden is the not-joined state that the command handlers restore
		// on failure or exit.
		btnJoin.setVisibility(View.VISIBLE);
		btnOut.setVisibility(View.INVISIBLE);

		btnBack.setTypeface(wending);
		btnRule.setTypeface(wending);
		btnJoin.setTypeface(wending);
		btnChat.setTypeface(wending);
		btnOut.setTypeface(wending);

		radioGroup = (RadioGroup) findViewById(R.id.tab_match);
		radioGroup.setOnCheckedChangeListener(this);
		// The field is declared further down and is filled only by receiveData.
		matchingList = (ListView) findViewById(R.id.matching_list);

		View titleRoot = findViewById(R.id.title_layout);
		matchTitle = new MatchTitle(titleRoot);

		View marqueeRoot = findViewById(R.id.marquee);
		marqueeBar = new MarqueeBar(marqueeRoot);

		listAdapter = new ListAdapter();
		listView = (ListView) findViewById(R.id.list_toper);
		listView.setAdapter(listAdapter);

		View knockRoot = findViewById(R.id.knockout);
		knockout = new MatchKnockout(knockRoot);
		knockout.setVisibility(View.INVISIBLE);

		View challengeRoot = findViewById(R.id.challenge);
		challenge = new MatchChallenge(challengeRoot);
		challenge.setVisibility(View.INVISIBLE);
	}

	/**
	 * Runs only when rank data exists and no tab is checked yet. The time is read as an HHmm
	 * integer, so 14:30 becomes 1430 and is compared against nStartTime and nEndTime. Example: low
	 * valid 900–1200, medium valid 1300–1800, advance invalid. At 1430 low is kept first, then
	 * medium replaces it and breaks the loop. At 2000 medium is still chosen as the last valid
	 * period. Checking the radio fires onCheckedChanged, which fills the rank list.
	 */
	private void initRadioChecked() {
		MahController con = (MahController) MahController.getInstance();
		if (con.hasMatchRankData()) {
			int checked = radioGroup.getCheckedRadioButtonId();
			if (checked > 0) {
				return;
			}

			String current = DateTool.getCurrentDateString("HHmm");
			int[] index = { RANK_PERIOD_LOW, RANK_PERIOD_MEDIUM,
					RANK_PERIOD_ADVANCE };
			CMD_Game.CMD_GR_MatchRankTotal data = null;
			int now = Integer.parseInt(current);
			// keep the last valid period, preferring the one running now
			for (int i : index) {
				CMD_Game.CMD_GR_MatchRankTotal rank = con.getMatchRank(i);
				if (rank != null && !rank.invalid()) {
					data = rank;
					if (now >= rank.nStartTime && now <= rank.nEndTime) {
						break;
					}
				}
			}
			if (data != null) {
				switch (data.nPeroid) {
				case RANK_PERIOD_LOW:
					checked = R.id.btn_match_low;
					break;
				case RANK_PERIOD_MEDIUM:
					checked = R.id.btn_match_medium;
					break;
				case RANK_PERIOD_ADVANCE:
					checked = R.id.btn_match_advance;
					break;
				// An unknown nPeroid leaves every tab unchecked.
				default:
					return;
				}
				radioGroup.check(checked);
			}
		}
	}

	/**
	 * Only types 1 and 2 map to a request expression. Other types, including 3, return before any
	 * request is sent, so the matching list stays empty for them.
	 */
	private void requestMatchingInfo() {
		String expression = null;
		switch (matchType) {
		case 1:
			expression = "match";
			break;
		case 2:
			expression = "challenge";
			break;
		default:
			return;
		}
		String uid = UserInfo.getInstance().getUid();
		WebInterface.getInstance().requestMatchingInfo(this, uid, expression,
				RuntimeData.stationID, "json", CONTEXT_ID_MATCHINFO);
	}

	private ListView matchingList;

	@Override
	public void receiveData(DataHandler dataHandler) {
		if (dataHandler != null && dataHandler.isValid()) {
			if (dataHandler.getContextId() == CONTEXT_ID_MATCHINFO) {
				try {
					JSONObject jo;
					JSONArray ja;
					jo = dataHandler.getData();
					ja = jo.getJSONArray("msg");
					int count = ja.length();
					final String[] strings = new String[count];
					for (int i = 0; i < count; i++) {
						strings[i] = ja.getString(i) + "\n";
					}
					// The adapter is attached inside post because the strings are built in the
					// callback and the list view is updated from the queued runnable.
					post(new Runnable() {
						public void run() {
							matchingList.setAdapter(new ArrayAdapter<String>(
									getContext(), R.layout.item_matchinfo,
									strings));
						}
					});
				} catch (JSONException e) {
				}
			}
		}
	}

	/**
	 * Type 1 shows the knockout grid with 4 columns and picks a rank tab. Type 2 shows the
	 * challenge view and hides the tabs. Type 3 uses 8 columns and hides the rank title, the list
	 * and the tabs. An unknown type returns before the title refresh and the web request.
	 */
	private void setMatchType(int type) {
		this.matchType = type;
		switch (type) {
		case 1:
			if (knockout != null) {
				knockout.setOnItemClickListener(this);
				knockout.setNumColumns(4);
				knockout.show();
			}
			initRadioChecked();
			break;
		case 2:
			if (challenge != null) {
				challenge.setPlaceOnClickListener(this);
				challenge.show();
			}
			radioGroup.setVisibility(View.GONE);
			break;
		case 3:
			if (knockout != null) {
				knockout.setOnItemClickListener(this);
				knockout.setNumColumns(8);
				knockout.show();
			}
			View view = findViewById(R.id.text_toper);
			view.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
			break;
		default:
			return;
		}

		MatchPlayerInfoManager mpm = MatchPlayerInfoManager.getInstance();
		matchTitle.setLackCount(mpm.getLackCount());
		matchTitle.setMatchID(mpm.getMatchId());
		matchTitle.setMatchType(type);

		requestMatchingInfo();
	}

	/**
	 * Negative just closes the dialog. Positive clears joinSuccess and then calls
	 * GameController.back.
	 */
	private void exitAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.match_group_title);
		builder.setMessage(R.string.alert_match_joined);
		builder.setNegativeButton(R.string.back, null);
		builder.setPositiveButton(R.string.match_out,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						joinSuccess = false;
						GameController.getInstance().back();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onSendMessage(String message) {
		// Null or empty text is not sent.
		if (message != null && message.length() != 0) {
			GameController.getInstance().sendChat(message);
		}
	}

	/**
	 * The sender's view is looked up by uid in the active sub-view, and it is used as the bubble's
	 * anchor. Without an anchor, or after release, nothing is shown.
	 */
	private void showChatMessage(final String msg, int uid) {
		View anchor = null;
		switch (matchType) {
		case 1:
		case 3:
			if (knockout != null) {
				anchor = knockout.findUserView(uid);
			}
			break;
		case 2:
			if (challenge != null) {
				anchor = challenge.findUserView(uid);
			}
			break;
		default:
			return;
		}
		if (anchor != null && !released) {
			final View anchorClone = anchor;
			post(new Runnable() {
				public void run() {
					// released is checked again inside the runnable because release can run
					// between post and execution.
					if (!released) {
						final QuickAction quickAction = new QuickAction(
								(Activity) getContext(),
								1, true);
						// ChatUtil splits the text into strings and drawable resource ids, which
						// become text or icon items. An empty or null result falls back to one
						// item holding the whole message.
						List<Object> chatList = ChatUtil.parseMessage(msg);
						if (chatList == null || chatList.isEmpty()) {
							ActionItem actionItem = new ActionItem(0,
									msg);
							quickAction.addActionItem(actionItem);
						} else {
							for (Object obj : chatList) {
								ActionItem actionItem = null;
								if (obj instanceof String) {
									actionItem = new ActionItem(0,
											(String) obj);
								} else if (obj instanceof Integer) {
									Drawable icon = getResources()
											.getDrawable(
													(Integer) obj);
									actionItem = new ActionItem(
											icon);
								}
								if (actionItem != null) {
									quickAction.addActionItem(actionItem);
								}
							}
						}
						quickAction.show(anchorClone, false);
						// The bubble closes itself 5000 ms after showing, if it is still open.
						postDelayed(new Runnable() {
							public void run() {
								if (quickAction != null
										&& quickAction.isShowing()) {
									quickAction.dismiss();
								}
							}
						}, 5000);
					}
				}
			});
		}
	}

	/**
	 * Passes the text, colour and delay to the marquee; nothing happens once release has nulled
	 * it.
	 */
	private void doMarqueeData(CMD_Game.CMD_GR_Message2 message) {
		if (marqueeBar != null) {
			String text = message.szMessage;
			int color = message.dwColor;
			marqueeBar.addItem(text, color, message.nDelay);
		}
	}

	private void onReceiveChatMessage(GlobalFrame.CMD_GF_UserChat data) {
		RuntimeData.log(TAG, "receive chat,uid=%d", data.dwSendUserID);
		showChatMessage(data.szChatMessage, data.dwSendUserID);
	}

	@Override
	public void onReceiveMessage(final Object data) {
		if (!released) {
			post(new Runnable() {
				public void run() {
					doMessage(data);
				}
			});
		}
	}

	@Override
	public void onReceiveCmd(int cmdType, final int cmdValue, final Bundle cmdObj) {
		if (!released) {
			if (cmdType == 20001) {
				post(new Runnable() {
					public void run() {
						doCmd(cmdValue, cmdObj);
					}
				});
			} else if (cmdType == 20003) {
				post(new Runnable() {
					public void run() {
						doMatchCmd(cmdValue, cmdObj);
					}
				});
			}
		}
	}

	private void doMessage(Object data) {
		if (!released) {
			if (data instanceof CMD_Game.CMD_GR_Message2) {
				CMD_Game.CMD_GR_Message2 message = (CMD_Game.CMD_GR_Message2) data;
				doMarqueeData(message);
			} else if (data instanceof GlobalFrame.CMD_GF_UserChat) {
				onReceiveChatMessage((GlobalFrame.CMD_GF_UserChat) data);
			}
		}
	}

	/**
	 * Case 10010 refreshes one player by uid, defaulting to 0, in the active sub-view. Case 10011
	 * sets the match type from "match_type" and case 10012 leaves the scene. Case 10020 calls
	 * joinMatch again if already joined, otherwise it restores the Join button. Case 10021
	 * dismisses whichever limit popup is showing, gold checked first, and refreshes the room
	 * connection. Unlisted values do nothing.
	 */
	private void doCmd(int cmdValue, Bundle cmdObj) {
		if (!released) {
			switch (cmdValue) {
			case 10010:
				int uid = cmdObj.getInt("uid", 0);
				switch (matchType) {
				case 1:
				case 3:
					if (knockout != null) {
						knockout.updatePlayerInfo(uid);
					}
					break;
				case 2:
					if (challenge != null) {
						challenge.updatePlayerInfo(uid);
					}
					break;
				}
				break;
			case 10011:
				if (cmdObj != null) {
					int type = cmdObj.getInt("match_type", 0);
					setMatchType(type);
				}
				break;
			case 10012:
				exitScene();
				break;
			case 10020:
				if (joinSuccess) {
					joinMatch();
				} else {
					btnJoin.setVisibility(View.VISIBLE);
					btnOut.setVisibility(View.INVISIBLE);
				}
				break;
			case 10021:
				if (goldLimitPopup != null && goldLimitPopup.isShowing()) {
					goldLimitPopup.dismiss();
					GameController.getInstance().refreshRoomConnectInBackground();
				} else if (ticketLimitPopup != null && ticketLimitPopup.isShowing()) {
					ticketLimitPopup.dismiss();
					GameController.getInstance().refreshRoomConnectInBackground();
				}
				break;
			}
		}
	}

	/**
	 * handle decides whether the command is also forwarded to the active sub-view. Result 2 and
	 * result 7 of case 600, and every path of 605, turn forwarding off; 605 either clears it or
	 * returns early.
	 */
	private void doMatchCmd(int cmdValue, Bundle cmdObj) {
		if (!released) {
			boolean handle = true;
			switch (cmdValue) {
			case 600:
				if (cmdObj != null) {
					int ret = cmdObj.getInt("ret", -1);
					long value = cmdObj.getLong("value", 0);
					// Results 1 and 8 restore Join, then show the gold or the ticket limit popup.
					// Result 3 clears joinSuccess and is still forwarded. Result 4 acts only for
					// the player's own uid. A missing result defaults to -1, matches no case and
					// is forwarded unchanged.
					switch (ret) {
					case 1:
					case 8:
						btnJoin.setVisibility(View.VISIBLE);
						btnOut.setVisibility(View.INVISIBLE);
						if (ret == 8) {
							showTicketLimitPopup();
						} else {
							showGoldLimitPopup();
						}
						break;
					case 2:
						handle = false;
						matchTitle.setLackCount((int) value);
						break;
					case 3:
						joinSuccess = false;
						matchTitle.setLackCount((int) value);
						break;
					case 4:
						// For result 4, value carries a user id, narrowed to int before comparing
						// with getMyUserID.
						int uid = (int) value;
						if (uid == MatchPlayerInfoManager.getInstance().getMyUserID()) {
							joinSuccess = false;
							btnJoin.setVisibility(View.VISIBLE);
							btnOut.setVisibility(View.INVISIBLE);
							String msg = this.getResources().getString(R.string.match_out_success);
							GameController.getInstance().showToast(msg);
						}
						break;
					case 7:
						handle = false;
						matchTitle.setMatchID((int) value);
						break;
					}
				}
				break;
			case 607:
				String msg = this.getResources().getString(R.string.match_join_success);
				GameController.getInstance().showToast(msg);
				// Join confirmed: only Leave is shown, and back or Back now ask for confirmation.
				joinSuccess = true;
				btnJoin.setVisibility(View.INVISIBLE);
				btnOut.setVisibility(View.VISIBLE);
				break;
			case 615:
				btnJoin.setVisibility(View.VISIBLE);
				btnOut.setVisibility(View.INVISIBLE);
				break;
			case 605:
				// Selects the rank tab for the "peroid" key unless the type is 3; selecting a tab
				// fires onCheckedChanged, which reloads the list.
				handle = false;
				if (matchType != 3) {
					int period = cmdObj.getInt("peroid", -1);
					if (period >= 0) {
						MahController con = (MahController) MahController.getInstance();
						CMD_Game.CMD_GR_MatchRankTotal data = con.getMatchRank(period);
						if (data != null && !data.invalid()) {
							switch (data.nPeroid) {
							case RANK_PERIOD_LOW:
								radioGroup.check(R.id.btn_match_low);
								break;
							case RANK_PERIOD_MEDIUM:
								radioGroup.check(R.id.btn_match_medium);
								break;
							case RANK_PERIOD_ADVANCE:
								radioGroup.check(R.id.btn_match_advance);
								break;
							default:
								return;
							}
						} else {
							return;
						}
					} else {
						return;
					}
				} else {
					return;
				}
				break;
			}
			if (handle) {
				switch (matchType) {
				case 1:
				case 3:
					if (knockout != null) {
						knockout.onReceiveMatchCmd(cmdValue, cmdObj);
					}
					break;
				case 2:
					if (challenge != null) {
						challenge.onReceiveMatchCmd(cmdValue, cmdObj);
					}
					break;
				}
			}
		}
	}

	/**
	 * release runs first, so queued runnables that check released do nothing. Then the match is
	 * exited and the room-choose layout is shown.
	 */
	private void exitScene() {
		release();
		GameController gc = GameController.getInstance();
		gc.exitMatch();
		gc.forward(gc.getRoomChooseLayoutID());
	}

	@Override
	public boolean onBack() {
		if (rulePopup != null && rulePopup.isShowing()) {
			rulePopup.dismiss();
		} else if (goldLimitPopup != null && goldLimitPopup.isShowing()) {
			goldLimitPopup.dismiss();
		} else if (ticketLimitPopup != null && ticketLimitPopup.isShowing()) {
			ticketLimitPopup.dismiss();
		} else if (joinSuccess) {
			exitAlert();
		} else {
			exitScene();
		}
		return true;
	}

	@Override
	public void onDestroy() {
		release();
	}

	@Override
	public void onUpdate() {
	}

	@Override
	public void onPause() {
		// The marquee pauses on both onPause and onStop and resumes in onResume.
		if (marqueeBar != null) {
			marqueeBar.pause();
		}
	}

	@Override
	public void onResume() {
		if (marqueeBar != null) {
			marqueeBar.resume();
		}
	}

	@Override
	public void onStop() {
		if (marqueeBar != null) {
			marqueeBar.pause();
		}
	}

	@Override
	public View getSystemView() {
		return this.root;
	}

	@Override
	public Bundle getForwardParam() {
		return null;
	}

	/**
	 * Unlike onBack, the Back button calls GameController.back when not joined instead of
	 * exitScene. Any other view is offered to the challenge view only in type 2; joinMatch runs
	 * when onPlaceClick returns true.
	 */
	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			if (joinSuccess) {
				exitAlert();
			} else {
				GameController.getInstance().back();
			}
		} else if (v == btnRule) {
			showRulePopup();
		} else if (v == btnJoin) {
			joinMatch();
		} else if (v == btnOut) {
			leaveMatch();
		} else if (v == btnRulePop) {
			// This button exists only inside the gold limit popup, so that popup is closed before
			// the rules open.
			goldLimitPopup.dismiss();
			showRulePopup();
		} else if (v == btnChat) {
			// A new ChatPopup is built on each tap and replaces the stored reference.
			chat = new ChatPopup(root);
			chat.setOnSendMessageListener(this);
			chat.show();
		} else if (this.matchType == 2
				&& challenge != null) {
			if (challenge.onPlaceClick(v)) {
				joinMatch();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The knockout grid decides from the position whether the tap means joining.
		if (knockout != null) {
			if (knockout.onItemClick(position)) {
				joinMatch();
			}
		}
	}

	/**
	 * Maps the checked id to a period index. The list changes only when that period has valid rank
	 * data; otherwise the previous rows stay.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int index = -1;
		if (checkedId == R.id.btn_match_low) {
			index = RANK_PERIOD_LOW;
		} else if (checkedId == R.id.btn_match_medium) {
			index = RANK_PERIOD_MEDIUM;
		} else if (checkedId == R.id.btn_match_advance) {
			index = RANK_PERIOD_ADVANCE;
		}

		MahController con = (MahController) MahController.getInstance();
		CMD_Game.CMD_GR_MatchRankTotal data = con.getMatchRank(index);
		if (data != null && !data.invalid()) {
			listAdapter.data = data;
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows one CMD_GR_MatchRankTotal: nUserCount rows drawn from the parallel arrays szAccounts,
	 * szGift, szMedal and szGold, all indexed by position.
	 */
	private class ListAdapter extends BaseAdapter {

		CMD_Game.CMD_GR_MatchRankTotal data;
		LayoutInflater inflater = LayoutInflater.from(getContext());

		@Override
		public int getCount() {
			return data != null ? data.nUserCount : 0;
		}

		@Override
		public Object getItem(int position) {
			return data != null ? data.szAccounts[position] : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so each field, colour and medal visibility is set on every call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_toper, null);
			}
			ImageView medals = (ImageView) convertView.findViewById(R.id.medals);
			medals.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);

			TextView text1 = (TextView) convertView.findViewById(R.id.text1);
			String ranking = getChRanking(position);
			String nick = data.szAccounts[position].Accounts;
			String template = getResources().getString(R.string.ranking_no);
			String text = MessageFormat.format(template, ranking, nick);
			text1.setText(text);

			int gift = data.szGift[position];
			int medal = data.szMedal[position];
			long gold = data.szGold[position];
			// Positive rewards are joined with "+" and zero parts are skipped. Example: gift 5,
			// medal 0, gold 10000 gives "5礼券+" followed by the formatGold text and "金币". All zero
			// gives empty text.
			StringBuilder builder = new StringBuilder();
			if (gift > 0) {
				builder.append(gift).append("礼券");
			}
			if (medal > 0) {
				if (builder.length() > 0) {
					builder.append("+");
				}
				builder.append(medal).append("勋章");
			}
			if (gold > 0) {
				if (builder.length() > 0) {
					builder.append("+");
				}
				String strGold = Utils.formatGold(gold, getResources());
				builder.append(strGold).append("金币");
			}
			TextView text2 = (TextView) convertView.findViewById(R.id.text2);
			text2.setText(builder.toString());
			int color;
			// Rows 0, 1 and 2 get their own colours and the rest are white. Only row 0 shows the
			// medal image.
			switch (position) {
			case 0:
				color = getResources().getColor(R.color.gold);
				text1.setTextColor(color);
				text2.setTextColor(color);
				medals.setVisibility(View.VISIBLE);
				break;
			case 1:
				color = getResources().getColor(R.color.blue_sky);
				text1.setTextColor(color);
				text2.setTextColor(color);
				medals.setVisibility(View.INVISIBLE);
				break;
			case 2:
				color = getResources().getColor(R.color.green_grass);
				text1.setTextColor(color);
				text2.setTextColor(color);
				medals.setVisibility(View.INVISIBLE);
				break;
			default:
				color = getResources().getColor(R.color.white);
				text1.setTextColor(color);
				text2.setTextColor(color);
				medals.setVisibility(View.INVISIBLE);
				break;
			}
			return convertView;
		}

		/**
		 * Positions 0 through 10 are looked up in the number_ch array; any other value is written
		 * as plain digits.
		 */
		private String getChRanking(int ranking) {
			String s;
			if (ranking > -1 && ranking < 11) {
				String[] number = getResources()
						.getStringArray(R.array.number_ch);
				s = number[ranking];
			} else {
				s = "" + ranking;
			}
			return s;
		}
	}

	/**
	 * The ViewStub is inflated once and later calls reuse the popup. Content comes from the
	 * station info for the current stationID when it exists.
	 */
	private void showRulePopup() {
		if (rulePopup == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.match_rule);
			rulePopup = new RoomDescPopup(stub.inflate());
			StationInfoBean info = GameServerListManager.getInstance()
					.getStationInfo(RuntimeData.stationID);
			if (info != null) {
				rulePopup.setLocalContent(info.getwInfo());
			}
			rulePopup.setTitle(getResources().getString(R.string.match_rule));
		}
		rulePopup.show();
	}

	private void showGoldLimitPopup() {
		if (goldLimitPopup == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.match_gold_limit);
			// matchType is passed once, when the popup is first built.
			goldLimitPopup = new MatchGoldLimitPopup(stub.inflate(), matchType);
			btnRulePop = (Button) goldLimitPopup.findViewById(R.id.btn_match_rule);
			btnRulePop.setOnClickListener(this);
			btnRulePop.setTypeface(FontManager.getInstance().getWending());
		}
		goldLimitPopup.show();
	}
	
	private void showTicketLimitPopup() {
		if (ticketLimitPopup == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.match_ticket_limit);
			ticketLimitPopup = new MatchTicketLimitPopup(stub.inflate());
		}
		ticketLimitPopup.show();
	}

	/**
	 * Both buttons stay hidden until the server answers. Command 607 shows Leave; 615, or result 1
	 * or 8 of 600, brings Join back.
	 */
	private void joinMatch() {
		btnJoin.setVisibility(View.INVISIBLE);
		btnOut.setVisibility(View.INVISIBLE);
		GameController.getInstance().sendReadyToMatch();
	}

	/**
	 * The active sub-view is told first, then GameController. Join returns when result 4 of
	 * command 600 carries this player's uid.
	 */
	private void leaveMatch() {
		btnJoin.setVisibility(View.INVISIBLE);
		btnOut.setVisibility(View.INVISIBLE);
		switch (matchType) {
		case 1:
		case 3:
			if (knockout != null) {
				knockout.leaveMatch();
			}
			break;
		case 2:
			if (challenge != null) {
				challenge.leaveMatch();
			}
			break;
		default:
			break;
		}
		GameController.getInstance().leaveMatch();
	}

}
