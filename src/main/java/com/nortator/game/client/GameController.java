/*
 * Base controller that ties one game activity to a GameCenter network session and to the scene on
 * screen. User actions go out through GameCenter: login, signup, tourist and third-party login,
 * entering rooms, moves and chat. GameCenter's callbacks come back here through the Game interface
 * and are passed to the current scene as onReceiveCmd(20001, code, bundle). Web requests for
 * profile, friends, gold and third-party login carry a context id and return through receiveData,
 * which switches on that id. Subclasses supply the scenes and layout ids, and dialogs and scene
 * changes are posted to the UI thread.
 */
package com.nortator.game.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.nortator.R;
import com.nortator.core.tools.DateTool;
import com.nortator.core.util.InetAddressUtil;
import com.nortator.core.util.ToastUtil;
import com.nortator.definition.CMD_Game;
import com.nortator.definition.GlobalDef;
import com.nortator.definition.GlobalFrame;
import com.nortator.game.Game;
import com.nortator.game.GameCenter;
import com.nortator.game.GameServerListManager;
import com.nortator.game.PlayerInfoManager;
import com.nortator.game.client.activity.ActivityUtil;
import com.nortator.game.client.activity.WeiboPreviewActivity;
import com.nortator.game.client.bean.UserBean;
import com.nortator.game.client.resource.OnlineResource;
import com.nortator.game.client.scene.SceneInterface;
import com.nortator.game.client.web.DataHandler;
import com.nortator.game.client.web.DataListener;
import com.nortator.game.client.web.WebInterface;
import com.nortator.net.MessageClient;
import com.renren.api.connect.android.Renren;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import weibo.ShareActivity;
import weibo.sina.SinaWeibo;

/**
 * 游戏控制中心：驱动GameCenter（大厅、房间），切换场景，把网络回调转成场景命令(20001, 100xx)，
 * 并通过WebInterface处理好友、金币、第三方登录。
 */
public abstract class GameController implements Game, ActivityUtil.OnActivityBackground, DataListener {
	/**
	 * Serves as the log tag and also as the notification channel id.
	 */
	private static final String TAG = "GameController";
	/**
	 * One fixed id, so a new notification replaces the last one shown.
	 */
	private static final int NOTIFICATION_ID = 20121517;
	/** web请求的contextId */
	private static final int CONTEXT_MYINFO = 1, CONTEXT_FRIENDS = 2, CONTEXT_FRIEND = 3, CONTEXT_FRIEND_TOAST = 4,
			CONTEXT_ALMS = 5, CONTEXT_SALARY = 6, CONTEXT_SHARE = 7, CONTEXT_THIRD_LOGIN = 8;
	/** 连上大厅后要做的事 */
	private static final int HALL_LOGIN = 1, HALL_SIGNUP = 2;

	/**
	 * Set only by initInstance, not by the constructor; getInstance returns null before that call
	 * and after destroyInstance.
	 */
	private static GameController instance;

	/**
	 * Replaced by onCreat; every dialog, string lookup and UI-thread post goes through it.
	 */
	protected Activity activity;
	protected SceneInterface currentScene;
	protected int currentLayoutId;
	/** 当前连接：0 无，2 普通房间，3 比赛房间 */
	protected int currentConn;
	/** 比赛类型：1 日赛，2 挑战赛，3 周赛 */
	protected int currentMatchType;
	/**
	 * Volatile so that a write made by release is seen by any thread that later calls sendCmd or
	 * receiveData.
	 */
	protected volatile boolean released;

	private GameCenter gameCenter;
	/**
	 * Set by connectHall and reset to 0 in onHallConnected, so a hall connection that connectHall
	 * did not start sends neither login nor signup.
	 */
	private int hallAction;
	/**
	 * Kept after login; pwd is also sent when logging into a room.
	 */
	private String account, pwd, nick;
	private int sex;
	/**
	 * Marks a signup started by touristLogin, so that onLoginResult stores the new account as the
	 * tourist account.
	 */
	private boolean touristSignup;
	private volatile boolean logined;
	/**
	 * Set by onStop only while RuntimeData.recordLifeCycle is true; cleared by onStart and
	 * onResume.
	 */
	private boolean background;
	/**
	 * The last room target, kept so that refreshRoomConnect can reconnect to the same host and
	 * port.
	 */
	private int currentRoomID;
	private String roomHost;
	private int roomPort;
	/**
	 * Created and cleared only inside UI-thread runnables, so at most one wait dialog exists at a
	 * time.
	 */
	private ProgressDialog waitDialog;
	/**
	 * Replaced by a new list on each friend reply rather than edited, so a list that getFriendList
	 * returned earlier does not change.
	 */
	private ArrayList<UserBean> friendList = new ArrayList<UserBean>();

	public GameController(Activity activity) {
		this.activity = activity;
		// This controller is GameCenter's callback target, so every hall and room event arrives in
		// the Game methods below.
		gameCenter = new GameCenter(this);
	}

	public static void initInstance(GameController controller) {
		instance = controller;
	}

	public static GameController getInstance() {
		return instance;
	}

	public static void destroyInstance() {
		instance = null;
	}

	protected abstract SceneInterface getScene(int layoutId);

	public abstract String getAppName();

	public abstract int getNotificationIcon();

	public abstract int getRegisterLayoutID();

	public abstract int getHomeMapLayoutID();

	public abstract int getRoomChooseLayoutID();

	public abstract int getGameLayoutID();

	public abstract int getMatchLayoutID();

	// ---------------------------------------------------------------- 生命周期

	public void onCreat(Activity activity) {
		this.activity = activity;
	}

	public void onStart(Activity activity) {
		background = false;
	}

	public void onResume(Activity activity) {
		background = false;
		// Re-arms recordLifeCycle, so the next onStop marks the app as in the background unless
		// the flag is cleared before then.
		RuntimeData.recordLifeCycle = true;
		if (currentScene != null) {
			currentScene.onResume();
		}
		if (SoundManager.getInstance() != null) {
			SoundManager.getInstance().onResume();
		}
	}

	public void onPause(Activity activity) {
		if (currentScene != null) {
			currentScene.onPause();
		}
		if (SoundManager.getInstance() != null) {
			SoundManager.getInstance().onPause();
		}
	}

	/** 不是因为打开自己的界面而停止时，程序就到了后台 */
	public void onStop(Activity activity) {
		if (RuntimeData.recordLifeCycle) {
			background = true;
		}
		if (currentScene != null) {
			currentScene.onStop();
		}
	}

	public void onDestroy(Activity activity) {
		if (currentScene != null) {
			currentScene.onDestroy();
			// Cleared so that commands from late callbacks find no scene and are dropped by
			// sendCmd.
			currentScene = null;
		}
		release();
	}

	public boolean isLifeCycleBackground() {
		return background;
	}

	/** 从网页回来：金币、资料可能变了 */
	@Override
	public void onActivityBackground() {
		requestMyInfo();
	}

	protected void release() {
		// Set before teardown, so callbacks that arrive meanwhile are ignored by sendCmd and
		// receiveData.
		released = true;
		closeWait();
		gameCenter.release();
	}

	// ---------------------------------------------------------------- 场景

	public void forward(int layoutId) {
		forward(layoutId, null);
	}

	public void forward(int layoutId, Bundle param) {
		log(TAG, "forward %d", layoutId);
		// The old scene is destroyed before the new one is built. This touches views, so callers
		// off the UI thread use forwardOnUiThread.
		if (currentScene != null) {
			currentScene.onDestroy();
		}
		SceneInterface scene = getScene(layoutId);
		activity.setContentView(scene.getSystemView());
		currentScene = scene;
		currentLayoutId = layoutId;
		if (param != null) {
			// The parameters reach the scene as command 10011, and only after its view is set and
			// it is current.
			scene.onReceiveCmd(20001, 10011, param);
		}
		afterForward();
	}

	protected void forwardOnUiThread(final int layoutId, final Bundle param) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				forward(layoutId, param);
			}
		});
	}

	protected void afterForward() {
	}

	public boolean back() {
		// Returns false when there is no scene, so the caller handles back itself.
		return currentScene != null && currentScene.onBack();
	}

	public SceneInterface getCurrentScene() {
		return currentScene;
	}

	public int getCurrentLayoutId() {
		return currentLayoutId;
	}

	public Context getContext() {
		return activity;
	}

	private void sendCmd(int cmd, Bundle bundle) {
		// The scene is read once into a local, so a concurrent forward or onDestroy cannot change
		// it between the check and the call. Commands are dropped while no scene exists and after
		// release.
		SceneInterface scene = currentScene;
		if (scene != null && !released) {
			scene.onReceiveCmd(20001, cmd, bundle);
		}
	}

	private void sendCmd(int cmd, String key, int value) {
		Bundle bundle = new Bundle();
		bundle.putInt(key, value);
		sendCmd(cmd, bundle);
	}

	// ---------------------------------------------------------------- 大厅：登录、注册

	public void setLoginUser(String account, String pwd) {
		// Only stores the credentials; nothing is sent until login98PK or signupForWeb connects to
		// the hall.
		this.account = account;
		this.pwd = pwd;
	}

	public void setRegisterUser(String account, String pwd, String nick, int sex) {
		setLoginUser(account, pwd);
		this.nick = nick;
		this.sex = sex;
	}

	public void login98PK() {
		connectHall(HALL_LOGIN);
	}

	/** 注册（大厅的注册命令），成功即登录 */
	public void signupForWeb() {
		connectHall(HALL_SIGNUP);
	}

	/** 游客：有游客帐号就登录，否则先注册一个 */
	public void touristLogin() {
		UserInfo info = UserInfo.getInstance();
		if (!TextUtils.isEmpty(info.getTouristUserName())) {
			setLoginUser(info.getTouristUserName(), UserInfo.getDefaultPwd());
			login98PK();
		} else {
			// The new tourist name is "yk" plus the current time in base 36, so a time of 1296 ms
			// would give "yk100"; it signs up with sex 1.
			setRegisterUser("yk" + Long.toString(System.currentTimeMillis(), 36), UserInfo.getDefaultPwd(), "游客", 1);
			touristSignup = true;
			signupForWeb();
		}
	}

	private void connectHall(int action) {
		// Stored before connecting, because onHallConnected reads it to choose between login and
		// signup.
		hallAction = action;
		showWait();
		gameCenter.connectToHall();
	}

	public void logoutHall() {
		logined = false;
		gameCenter.disconnectHall();
	}

	public boolean isLogined() {
		return logined;
	}

	public void requestMyInfo() {
		String uid = UserInfo.getInstance().getUid();
		// Skipped while no uid is known, as before a first login.
		if (!TextUtils.isEmpty(uid)) {
			WebInterface.getInstance().userinfo(this, uid, CONTEXT_MYINFO);
		}
	}

	public void loginSina() {
		SinaWeibo.login(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only message 1 goes on to the game login; other results are ignored.
				if (msg.what == 1) {
					thirdLogin(1, "sina", SinaWeibo.getUid());
				}
			}
		});
	}

	public void loginQQ() {
		Tencent.createInstance("YOUR_APP_ID", activity).login(activity, "all", new IUiListener() {
			@Override
			public void onComplete(Object response) {
				// The QQ openid becomes the third-party uid; errors are shown as a toast and a
				// cancel does nothing.
				thirdLogin(3, "qq", ((JSONObject) response).optString("openid"));
			}

			@Override
			public void onError(UiError error) {
				showToast(error.errorMessage);
			}

			@Override
			public void onCancel() {
			}
		});
	}

	public void loginRenRen() {
		new Renren("YOUR_API_KEY", "YOUR_SECRET", "YOUR_APP_ID", activity).authorize(activity, new Renren.AuthListener() {
			@Override
			public void onComplete(Bundle values) {
				// The Renren uid from the returned bundle becomes the third-party uid.
				thirdLogin(4, "renren", values.getString("uid"));
			}
		});
	}

	/** 第三方帐号在web接口换成游戏帐号，再照常登录大厅 */
	private void thirdLogin(int thirdId, String source, String sourceUid) {
		UserInfo info = UserInfo.getInstance();
		// Clears the stored uid for this id before storing the new one. Ids 1 and 3 are Sina and
		// QQ, and any other id is saved as Renren.
		info.clearThirdUid(thirdId);
		if (thirdId == 1) {
			info.setSinaUid(sourceUid);
		} else if (thirdId == 3) {
			info.setQQUid(sourceUid);
		} else {
			info.setRenrenUid(sourceUid);
		}
		// The reply comes back in receiveData under CONTEXT_THIRD_LOGIN, which then logs into the
		// hall with the returned account.
		WebInterface.getInstance().thirdLogin(this, source, sourceUid, CONTEXT_THIRD_LOGIN);
	}

	@Override
	public void onHallConnected() {
		if (hallAction == HALL_LOGIN) {
			gameCenter.loginHall(account, pwd);
		} else if (hallAction == HALL_SIGNUP) {
			gameCenter.signup(account, pwd, nick, sex);
		}
		// Reset so that a later reconnect does not repeat the login or signup.
		hallAction = 0;
	}

	@Override
	public void onHallConnectFail() {
		closeWait();
		showToast(activity.getString(R.string._98_toast_network_error));
		// Sends command 10001 with no bundle, the same command a failed login sends.
		sendCmd(10001, null);
	}

	@Override
	public void onLoginResult(boolean bsuccess, String szInfo) {
		closeWait();
		logined = bsuccess;
		// Read and cleared before the success check, so a failed tourist signup does not leave the
		// flag set for the next login.
		boolean tourist = touristSignup;
		touristSignup = false;
		if (!bsuccess) {
			showToast(szInfo);
			sendCmd(10001, null);
			return;
		}
		UserInfo info = UserInfo.getInstance();
		if (tourist) {
			// The tourist uid is taken from whatever UserInfo holds at this point.
			info.setTouristUid(info.getUid());
			info.setTouristUserName(account);
		}
		info.setUserName(account);
		info.setPwd(pwd);
		info.save();
		// Only the register screen moves on to the home map; every scene still gets command 10017.
		if (currentLayoutId == getRegisterLayoutID()) {
			forwardOnUiThread(getHomeMapLayoutID(), null);
		}
		sendCmd(10017, null);
		requestMyInfo();
		requestFriendList();
	}

	@Override
	public void onReceiveServerList() {
		sendCmd(10018, null);
	}

	@Override
	public void onReceiveServerDomain(int serverId) {
		sendCmd(10004, "serverid", serverId);
	}

	// ---------------------------------------------------------------- 房间、桌子

	public void enterNormalRoom(int stationId) {
		// The connection type is set before enterStation, so enterRoom keeps it instead of
		// defaulting to 2.
		currentConn = 2;
		enterStation(stationId);
	}

	public void enterMatchRoom(int stationId, int matchType) {
		currentConn = 3;
		currentMatchType = matchType;
		enterStation(stationId);
	}

	private void enterStation(int stationId) {
		RuntimeData.stationID = stationId;
		GameServerListManager manager = GameServerListManager.getInstance();
		GlobalDef.tagGameServer server = manager.findGameServer(RuntimeData.GAME_KIND_ID, stationId);
		// When no server matches, the user gets a toast and no connection is attempted.
		if (server == null) {
			showToast(activity.getString(R.string._98_toast_network_error));
			return;
		}
		String host = server.szDomain;
		// The host is the server's numeric address when RuntimeData.addressIP is set; otherwise it
		// is the server's domain, or a domain looked up by server id when that domain is empty.
		if (RuntimeData.addressIP) {
			host = InetAddressUtil.convertIpaddr2String(server.dwServerAddr);
		} else if (TextUtils.isEmpty(host)) {
			host = manager.getDomainByServerID(RuntimeData.GAME_KIND_ID, server.wServerID);
		}
		enterRoom(host, server.wServerPort, server.wServerID);
	}

	public void enterRoom(String host, int port, int serverId) {
		// A direct call with no connection type counts as a normal room.
		if (currentConn == 0) {
			currentConn = 2;
		}
		currentRoomID = serverId;
		roomHost = host;
		roomPort = port;
		refreshRoomConnect();
	}

	public int getCurrentRoomID() {
		return currentRoomID;
	}

	public void refreshRoomConnect() {
		showWait();
		refreshRoomConnectInBackground();
	}

	public void refreshRoomConnectInBackground() {
		// Connects without showing the wait dialog.
		gameCenter.connectToRomm(roomHost, roomPort);
	}

	public void exitRoom() {
		// Resets the connection type, so the next enterRoom defaults to a normal room.
		currentConn = 0;
		gameCenter.disconnectRoom();
		PlayerInfoManager.getInstance().clearTable();
	}

	public void exitMatch() {
		leaveMatch();
		exitRoom();
	}

	public void leaveMatch() {
		// Every send here holds MessageClient.SEND_LOCK, so other code that holds the same lock
		// cannot slip its own sends in between.
		synchronized (MessageClient.SEND_LOCK) {
			gameCenter.requestToLeaveMatch();
		}
	}

	public void sendReadyToMatch() {
		synchronized (MessageClient.SEND_LOCK) {
			gameCenter.sendReadToMatch();
		}
	}

	public void sendReady() {
		synchronized (MessageClient.SEND_LOCK) {
			gameCenter.sendReady();
		}
	}

	/** 起立，再坐到别的桌子 */
	public void changeTable() {
		synchronized (MessageClient.SEND_LOCK) {
			// Both requests go out under one hold of the lock, so the leave and the sit stay back
			// to back.
			gameCenter.requestToLeaveTable();
			gameCenter.requestToSit();
		}
	}

	public void sendKick(int uid) {
		synchronized (MessageClient.SEND_LOCK) {
			gameCenter.sendKick(uid);
		}
	}

	public void sendChat(String text) {
		synchronized (MessageClient.SEND_LOCK) {
			gameCenter.sendChat(text);
		}
	}

	public void sendToRoom(int mainCmd, int subCmd, byte[] data, int len) {
		synchronized (MessageClient.SEND_LOCK) {
			gameCenter.sendToRoom(mainCmd, subCmd, data, len);
		}
	}

	@Override
	public void onRoomConnected() {
		// The stored uid must be numeric or parseInt throws; the room login reuses the hall
		// password.
		gameCenter.loginRoom(Integer.parseInt(UserInfo.getInstance().getUid()), pwd);
	}

	@Override
	public void onRoomDisconnected() {
		closeWait();
		sendCmd(10020, null);
	}

	@Override
	public void onRoomEnterSuccess() {
		closeWait();
		// The scene update is posted to the UI thread, and currentScene is read there when the
		// runnable runs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (currentScene != null) {
					currentScene.onUpdate();
				}
			}
		});
	}

	@Override
	public void onReceiveValidServer(int serverId) {
		sendCmd(10005, "serverid", serverId);
	}

	/** 坐下了就进入游戏界面 */
	@Override
	public void onSitResult(boolean bsuccess) {
		closeWait();
		// A failed sit only closes the wait dialog.
		if (bsuccess) {
			onGameStart();
		}
	}

	@Override
	public void onGameStart() {
		Bundle param = new Bundle();
		param.putInt("game_type", 1);
		// putAll runs after game_type is set, so a game_type in the scene's forward parameters
		// overrides it.
		Bundle forwardParam = currentScene != null ? currentScene.getForwardParam() : null;
		if (forwardParam != null) {
			param.putAll(forwardParam);
		}
		forwardOnUiThread(getGameLayoutID(), param);
	}

	@Override
	public void onUpdateUserInfo(GlobalDef.tagUserInfoHead uh) {
		updateUser(uh.wChairID, uh.dwUserID);
	}

	@Override
	public void onUpdateUserInfo(CMD_Game.CMD_GR_UserStatus uh) {
		updateUser(uh.wChairID, uh.dwUserID);
	}

	@Override
	public void onUpdateUserInfo(int userID) {
		// This overload sends only the uid; the other two also send the chair id.
		sendCmd(10010, "uid", userID);
	}

	private void updateUser(int chairId, int uid) {
		Bundle bundle = new Bundle();
		bundle.putInt("chairid", chairId);
		bundle.putInt("uid", uid);
		sendCmd(10010, bundle);
	}

	@Override
	public void onReceivedOnlinePlayer() {
		sendCmd(10016, null);
	}

	@Override
	public void onReceiveChatMessage(GlobalFrame.CMD_GF_UserChat userChat) {
		if (currentScene != null) {
			currentScene.onReceiveMessage(userChat);
		}
	}

	@Override
	public void onReceiveBroadcast(CMD_Game.CMD_GR_Message2 message) {
		if (currentScene != null) {
			currentScene.onReceiveMessage(message);
		}
	}

	@Override
	public void onReceiveMessage(Object msg) {
		// Only these two message types show a toast; any other object is ignored.
		if (msg instanceof CMD_Game.CMD_GR_Message) {
			showToast(((CMD_Game.CMD_GR_Message) msg).szContent);
		} else if (msg instanceof GlobalFrame.CMD_GF_Message) {
			showToast(((GlobalFrame.CMD_GF_Message) msg).szContent);
		}
	}

	@Override
	public void onReceiveTip(String szTipMsg) {
		showToast(szTipMsg);
	}

	@Override
	public void setGiftPoolInof(CMD_Game.CMD_GR_GiftPoolInfo pGiftPoolInfo) {
		// Gift pool data is only logged here.
		log(TAG, "gift pool");
	}

	@Override
	public void setGiftPoolWinner(CMD_Game.CMD_GR_GiftPoolWinner pGiftPoolWinner) {
		log(TAG, "gift pool winner");
	}

	// ---------------------------------------------------------------- 好友、金币（web接口）

	public void requestFriendList() {
		WebInterface.getInstance().requestFriendList(this, UserInfo.getInstance().getUid(), CONTEXT_FRIENDS);
	}

	public ArrayList<UserBean> getFriendList() {
		return friendList;
	}

	public void addFriend(String uid, boolean showTip) {
		// showTip picks the context id, which decides whether the reply is shown as a toast; with
		// either id, receiveData then refreshes the friend list.
		WebInterface.getInstance().addFriend(this, UserInfo.getInstance().getUid(), uid,
				showTip ? CONTEXT_FRIEND_TOAST : CONTEXT_FRIEND);
	}

	public void delFriend(String uid, boolean showTip) {
		WebInterface.getInstance().delFriend(this, UserInfo.getInstance().getUid(), uid,
				showTip ? CONTEXT_FRIEND_TOAST : CONTEXT_FRIEND);
	}

	/** 救济金 */
	public void getAlms() {
		WebInterface.getInstance().requestAlms(this, UserInfo.getInstance().getUid(), CONTEXT_ALMS);
	}

	/** 存钱罐 */
	public void getSalary() {
		WebInterface.getInstance().requestSalary(this, UserInfo.getInstance().getUid(), CONTEXT_SALARY);
	}

	public void requestShareWeibo(String type, String name, String token) {
		WebInterface.getInstance().requestShareWeibo(this, UserInfo.getInstance().getUid(), type, name, token,
				CONTEXT_SHARE);
	}

	@Override
	public void receiveData(DataHandler handler) {
		JSONObject data = handler.getData();
		if (released || data == null) {
			// After release or when data is missing, only a third-party login shows a network
			// error; other replies are dropped silently.
			if (handler.getContextId() == CONTEXT_THIRD_LOGIN) {
				showToast(activity.getString(R.string._98_toast_network_error));
			}
			return;
		}
		switch (handler.getContextId()) {
		case CONTEXT_MYINFO:
			if (handler.isValid()) {
				sendCmd(10002, null);
			}
			break;
		case CONTEXT_FRIENDS:
			if (handler.isValid()) {
				ArrayList<UserBean> list = new ArrayList<UserBean>();
				JSONArray array = data.optJSONArray("msg");
				// A missing "msg" array gives an empty list, and entries that UserBean.make turns
				// into null are skipped.
				for (int i = 0; array != null && i < array.length(); i++) {
					UserBean bean = UserBean.make(array.optJSONObject(i));
					if (bean != null) {
						list.add(bean);
					}
				}
				friendList = list;
				sendCmd(10015, null);
			}
			break;
		case CONTEXT_FRIEND_TOAST:
			showToast(handler.getMsg());
			// 接着刷新好友列表
		case CONTEXT_FRIEND:
			requestFriendList();
			break;
		case CONTEXT_ALMS:
			// Alms bookkeeping is saved whether or not the reply is valid: the date as MM-dd, the
			// uid, and count and maxcount, each 0 when absent.
			SharedPreferences.Editor editor = activity.getSharedPreferences(RuntimeData.DB_NAME, Context.MODE_PRIVATE).edit();
			editor.putString("alms_fetch_date", DateTool.getCurrentDateString("MM-dd"));
			editor.putString("alms_fetch_uid", UserInfo.getInstance().getUid());
			editor.putInt("alms_fetch_count", data.optInt("count"));
			editor.putInt("alms_fetch_maxcount", data.optInt("maxcount"));
			editor.commit();
			gainGold(handler, 10008);
			break;
		case CONTEXT_SALARY:
			gainGold(handler, 10019);
			break;
		case CONTEXT_SHARE:
			showToast(handler.getMsg());
			break;
		case CONTEXT_THIRD_LOGIN:
			if (handler.isValid()) {
				// The account and password from the web reply replace the stored ones before the
				// hall login.
				setLoginUser(data.optString("account"), data.optString("pwd"));
				login98PK();
			} else {
				showToast(handler.getMsg());
			}
			break;
		}
	}

	/** 领到金币：提示，更新缓存的金币，通知场景 */
	private void gainGold(DataHandler handler, int cmd) {
		// The message is shown as a toast even when the request failed.
		showToast(handler.getMsg());
		JSONObject data = handler.getData();
		int gold = data.optInt("gold");
		// Gold is only credited when the reply is valid and the amount is positive. For example,
		// gold 500 sends the command with gold=500, while bodygold becomes the cached balance.
		if (handler.isValid() && gold > 0) {
			UserInfo info = UserInfo.getInstance();
			info.setGold(data.optLong("bodygold"));
			try {
				// Keeps the cached JSON in step with the new balance; a failure to write it is
				// ignored.
				if (info.getDataHandler() != null) {
					info.getDataHandler().put("bodygold", info.getGold());
				}
			} catch (Exception e) {
			}
			sendCmd(cmd, "gold", gold);
		}
	}

	// ---------------------------------------------------------------- 界面

	public void showToast(String msg) {
		// Null or empty messages are skipped, so callers can pass server messages unchecked.
		if (!TextUtils.isEmpty(msg)) {
			ToastUtil.showToast(activity, msg);
		}
	}

	protected void runOnUiThread(Runnable action) {
		activity.runOnUiThread(action);
	}

	private void showWait() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A second call while a dialog is showing does not stack another one.
				if (waitDialog == null) {
					// The dialog is indeterminate, and the user can cancel it.
					waitDialog = ProgressDialog.show(activity, null, activity.getString(R.string.loading), true, true);
				}
			}
		});
	}

	/** 和showWait一样放到UI线程上，顺序不乱 */
	protected void closeWait() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Nulling it lets the next showWait create a fresh dialog.
				if (waitDialog != null) {
					waitDialog.dismiss();
					waitDialog = null;
				}
			}
		});
	}

	protected void showAlert(final String msg, final DialogInterface.OnClickListener listener) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The app name is the title, and a null listener lets the button just close the
				// dialog.
				new AlertDialog.Builder(activity).setTitle(getAppName()).setMessage(msg)
						.setPositiveButton(R.string.btn_ok, listener).create().show();
			}
		});
	}

	/** 公告（在线资源 notice：{title, content:[...]}） */
	public void showAnnouncement() {
		JSONObject notice = OnlineResource.getInstance().getJsonObject(OnlineResource.RESID_NOTICE);
		JSONArray content = notice != null ? notice.optJSONArray("content") : null;
		StringBuilder text = new StringBuilder();
		// Each content item becomes one line; with no notice or no content the message is empty.
		for (int i = 0; content != null && i < content.length(); i++) {
			text.append(content.optString(i)).append('\n');
		}
		// Shown directly rather than posted, so this must be called on the UI thread.
		new AlertDialog.Builder(activity).setTitle(R.string.item_notice).setMessage(text.toString().trim())
				.setPositiveButton(R.string.btn_ok, null).create().show();
	}

	public void showCharge() {
		// Nothing opens while charging is disabled; a second flag chooses the native or the web
		// charge page.
		if (RuntimeData.chargeEnable) {
			if (RuntimeData.showChargeWithActivity) {
				ActivityUtil.showChargeActivity(activity);
			} else {
				ActivityUtil.showWebChargeActivity(activity);
			}
		}
	}

	public void showNotification(String ticker, String title, String content) {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel that already exists does not duplicate it, so this call is safe to
		// repeat each time.
		manager.createNotificationChannel(new NotificationChannel(TAG, getAppName(), NotificationManager.IMPORTANCE_DEFAULT));
		Intent intent = new Intent(activity, activity.getClass());
		// SINGLE_TOP reuses the activity if it is already on top instead of starting another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification notification = new Notification.Builder(activity, TAG).setSmallIcon(getNotificationIcon())
				.setTicker(ticker).setContentTitle(title).setContentText(content).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE)).build();
		manager.notify(NOTIFICATION_ID, notification);
	}

	public void showWeiboPreview(Context context, String content, String picPath) {
		Intent intent = new Intent(context, WeiboPreviewActivity.class);
		intent.putExtra(WeiboPreviewActivity.EXTRA_CONTENT, content);
		intent.putExtra(WeiboPreviewActivity.EXTRA_PIC_URI, picPath);
		ActivityUtil.startActivity(context, intent);
	}

	/** 直接分享，source 为 sina、qq、renren */
	public void quickShareWeibo(Context context, String content, String picPath, String source) {
		Intent intent = new Intent(context, ShareActivity.class);
		// Uses the preview activity's extra keys, plus the source name.
		intent.putExtra(WeiboPreviewActivity.EXTRA_CONTENT, content);
		intent.putExtra(WeiboPreviewActivity.EXTRA_PIC_URI, picPath);
		intent.putExtra("com.weibo.android.source", source);
		ActivityUtil.startActivity(context, intent);
	}

	protected void log(String tag, String msg) {
		RuntimeData.log(tag, msg);
	}

	protected void log(String tag, String format, Object... args) {
		RuntimeData.log(tag, format, args);
	}
}
