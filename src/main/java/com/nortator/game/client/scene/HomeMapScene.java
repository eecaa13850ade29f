/*
 * Drives the home map screen: it wires the building buttons, the title bar, the marquee and a grid
 * of recently played games, then reacts to clicks, menu picks and controller commands. Each
 * building button requires a login; without one the login popup opens. Popups are created lazily
 * from view stubs on first use and kept in fields, so onBack and the lifecycle methods can check
 * and close them. Remote icons for the two top games are read from an SD card cache or downloaded
 * in the background, and the download callback applies them on the UI thread. Login is started
 * only after the item list's entrance animation ends.
 */
package com.nortator.game.client.scene;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortator.R;
import com.nortator.core.tools.DateTool;
import com.nortator.core.util.AndroidFileUtil;
import com.nortator.game.GameListManager;
import com.nortator.game.bean.GameBean;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.SoundManager;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.activity.ActivityUtil;
import com.nortator.game.client.activity.GameDownloadActivity;
import com.nortator.game.client.bean.UserBean;
import com.nortator.game.client.config.OnlineConfig;
import com.nortator.game.client.receiver.ClientRestartReceiver;
import com.nortator.game.client.resource.OnlineResource;
import com.nortator.game.client.ui.BindMobilePopup;
import com.nortator.game.client.ui.FriendPanel;
import com.nortator.game.client.ui.LoginPopup;
import com.nortator.game.client.ui.MarqueeBar;
import com.nortator.game.client.ui.PiggyPopup;
import com.nortator.game.client.ui.ServiceCenterPopup;
import com.nortator.game.client.ui.SettingPopup;
import com.nortator.game.client.ui.TitleUserInfo;
import com.nortator.game.client.ui.UserCard;
import com.nortator.game.client.update.AppUpdater;
import com.nortator.game.download.DownloadManager;
import com.nortator.game.util.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

//首页地图
public class HomeMapScene extends BaseViewObject implements SceneInterface, View.OnClickListener,
        TitleUserInfo.OnTitleItemClickListener, AdapterView.OnItemClickListener,
        UserCard.OnActionListener, Animation.AnimationListener,
        DownloadManager.DownloadListener {

    /**
     * Download IDs tagging icon downloads for the first and second top-game slots, so
     * downloadStateNotify knows which ImageView to update.
     */
    private static final int CONTEXTID_TOP1 = 1, CONTEXTID_TOP2 = 2;
    private static final String TAG = "HomeMapScene";
    /**
     * Popup and panel fields stay null until first shown; every user must null-check them, as
     * onBack and the lifecycle methods do.
     */
    protected LoginPopup loginPopup;
    protected ServiceCenterPopup serviceCenterPopup;
    protected SettingPopup setting;
    protected BindMobilePopup bindMobilePopup;
    protected FriendPanel friendPanel;
    protected PiggyPopup piggyPopup;
    protected MarqueeBar marqueeBar;

    protected TitleUserInfo titleUserInfo;

    /**
     * The two recommended-game views carry their GameBean as the view tag, set in activeTopGame
     * and read back in startTopGame.
     */
    protected ImageView itemMarket, itemCenter, itemGameMain, itemMore, itemGameR1, itemGameR2;
    private Button btnAlliance;

    public HomeMapScene(View root) {
        super(root);
    }

    /**
     * Builds the scene once its views are inflated; initTitleUserInfo runs first so the title bar
     * exists before any command reaches doCmd.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        initTitleUserInfo();

        View marqueeRoot = findViewById(R.id.marqueeBar);
        marqueeBar = new MarqueeBar(marqueeRoot);
        // version
        TextView text = (TextView) findViewById(R.id.clientInfo);
        // Builds a label made of V, the version name, then the source in parentheses.
        String clientInfo = String.format("V%s(%s)", RuntimeData.VERSION_NAME, RuntimeData.SOURCE);
        text.setText(clientInfo);
        // forward
        itemMarket = (ImageView) findViewById(R.id.houseMarket);
        itemMarket.setOnClickListener(this);

        itemCenter = (ImageView) findViewById(R.id.houseCenter);
        itemCenter.setOnClickListener(this);

        itemGameMain = (ImageView) findViewById(R.id.houseGameMain);
        itemGameMain.setOnClickListener(this);

        itemGameR1 = (ImageView) findViewById(R.id.houseGameRecommend1);
        itemGameR1.setOnClickListener(this);

        itemGameR2 = (ImageView) findViewById(R.id.houseGameRecommend2);
        itemGameR2.setOnClickListener(this);

        itemMore = (ImageView) findViewById(R.id.houseGameMore);
        itemMore.setOnClickListener(this);

        // The layout animation listener is this scene, so onAnimationEnd, which starts auto-login,
        // fires after the item list has faded in.
        ViewGroup vg = (ViewGroup) findViewById(R.id.item_list);
        vg.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getContext(),
                R.anim.layout_random_fade_in));
        vg.setLayoutAnimationListener(this);

        btnAlliance = (Button) findViewById(R.id.btn_alliance);
        // The alliance button gets a listener only when the online config value is "on" in any
        // letter case; otherwise it is GONE and takes no layout space.
        String show = OnlineConfig.getString("recommend_app");
        if ("on".equalsIgnoreCase(show)) {
            btnAlliance.setOnClickListener(this);
        } else {
            btnAlliance.setVisibility(View.GONE);
        }

        playBackgroundSound();

        initGameUI();
        // At inflate time the guest-nickname prompt shows only if a login already exists; after a
        // later login, doCmd runs the same check again.
        checkTourist();
    }

    /**
     * Fills the top-game slots, the more button and the recent-games grid from GameListManager and
     * the load record; the top slots start INVISIBLE and become visible only once they have an
     * icon.
     */
    protected void initGameUI() {

        itemGameR1.setVisibility(View.INVISIBLE);
        itemGameR2.setVisibility(View.INVISIBLE);
        // load remote icon
        GameListManager glm = GameListManager.getInstance();

        ArrayList<GameBean> topList = glm.getTopList();
        if (topList != null && !topList.isEmpty()) {
            int size = topList.size();
            for (int i = 0; i < size; i++) {
                // At most two top games are shown: index 0 fills the first slot, index 1 the
                // second, and the loop stops at index 2.
                if (i > 1) {
                    // only load two game
                    break;
                }
                GameBean bean = topList.get(i);
                switch (i) {
                    case 0:
                        activeTopGame(bean, itemGameR1);
                        break;
                    case 1:
                        activeTopGame(bean, itemGameR2);
                        break;
                }
            }
        }

        // active '更多'
        ArrayList<GameBean> moreList = glm.getMoreList();
        // The more button is visible only if the more list has at least one entry.
        if (moreList != null && !moreList.isEmpty()) {
            itemMore.setVisibility(View.VISIBLE);
        } else {
            itemMore.setVisibility(View.INVISIBLE);
        }

        // recent games
        ArrayList<JSONObject> list = RuntimeData.getGameLoadRecord();
        // 除开自身
        JSONObject find = null;
        // Removes this game's own entry, matched on gid against GAME_KIND_ID, so the grid lists
        // only other games; at most one match is removed.
        for (JSONObject jsonObject : list) {
            int gid = jsonObject.optInt("gid");
            if (gid == RuntimeData.GAME_KIND_ID) {
                find = jsonObject;
                break;
            }
        }
        if (find != null) {
            list.remove(find);
        }
        // With no other game left, the recent-games label is hidden and no adapter is set on the
        // grid.
        if (list.isEmpty()) {
            findViewById(R.id.text_recent_games).setVisibility(View.INVISIBLE);
        } else {
            GridAdapter adapter = new GridAdapter(list);
            GridView gridView = (GridView) findViewById(R.id.grid_recent_games);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tag is the package name that GridAdapter.getView stored on the cell.
                    String packageName = view.getTag().toString();
                    startGame(packageName);
                }
            });
        }
    }

    /**
     * Gids 101 and 204 use bundled drawables and are shown at once; any other gid shows a generic
     * image with a remote icon as background, and stays invisible until that icon is available.
     */
    private void activeTopGame(GameBean bean, ImageView imageView) {
        switch (bean.gid) {
            case 101:
                imageView.setImageResource(R.drawable.btn_house_niu);
                imageView.setVisibility(View.VISIBLE);
                break;
            case 204:
                imageView.setImageResource(R.drawable.btn_house_mah);
                imageView.setVisibility(View.VISIBLE);
                break;
            default:
                imageView.setImageResource(R.drawable.btn_house);
                // The slot decides the download ID, so a later download completion is matched back
                // to the same ImageView.
                int contextId = imageView == itemGameR1 ? CONTEXTID_TOP1 : CONTEXTID_TOP2;
                Drawable bg = getScaledDrawable(bean.iconUrl, contextId);
                imageView.setBackgroundDrawable(bg);
                imageView.setVisibility(bg == null ? View.INVISIBLE : View.VISIBLE);
                break;
        }

        // The bean is stored for every gid so a click can recover it in startTopGame.
        imageView.setTag(bean);
    }

    /**
     * Takes the file name from the URL path, for example a path ending in /games/icon.png gives
     * icon.png, and looks for it in the icon cache dir on the SD card. A cached file is decoded at
     * once; otherwise a background download is queued and null is returned, leaving the slot to be
     * filled by downloadStateNotify. A malformed URL or a null cache dir also yields null.
     */
    private Drawable getScaledDrawable(String iconUrl, int contextId) {
        Drawable result = null;
        try {
            URL url = new URL(iconUrl);
            String fileName = new File(url.getFile()).getName();
            String dir = AndroidFileUtil.getSdcardSaveDir("icon", ".NortatorGame");
            if (dir != null) {
                File file = new File(dir, fileName);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    result = decode(filePath);
                } else {
                    DownloadManager.DownloadTask task = new DownloadManager.DownloadTask(iconUrl,
                            filePath, this);
                    task.downloadID = contextId;
                    DownloadManager.getInstance().addBackgroundTask(task);
                }
            }
        } catch (MalformedURLException e) {
        }

        return result;
    }

    private Drawable decode(String file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file);
        if (bitmap == null) {
            return null;
        }
        // Marking the bitmap as density 240 makes BitmapDrawable scale it from that density to the
        // screen density, so the icon size does not depend on the file's pixel size alone.
        bitmap.setDensity(240);
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the game is not installed, which switches
     * from launching to the install or download dialog.
     */
    private void startTopGame(View v) {
        GameBean bean = (GameBean) v.getTag();
        if (bean != null) {
            Context context = getContext();
            PackageManager pm = context.getPackageManager();
            try {
                pm.getPackageInfo(bean.packageName, 0);
                startGame(bean.packageName);
            } catch (PackageManager.NameNotFoundException e) {
                if (!AndroidFileUtil.isSDCardMounted()) {
                    Toast.makeText(getContext(), R.string.alert_nosdcard, Toast.LENGTH_LONG).show();
                } else {
                    final String url = bean.gameUrl;
                    String apkName = AndroidFileUtil.getUrlFileName(url);
                    final String filePath = GameListManager.getApkPath(bean.gid, apkName);
                    // An empty APK path skips the dialog entirely, so the click does nothing.
                    if (!TextUtils.isEmpty(filePath)) {
                        final boolean isExist = AndroidFileUtil.isFileExists(filePath);
                        // The positive button reads install if the APK file is already on disk,
                        // otherwise download; isExist is captured when the dialog is built.
                        int i = isExist ? R.string.btn_install : R.string.btn_download;
                        AlertDialog.Builder build = new AlertDialog.Builder(context);
                        build.setTitle(R.string.tip_title);
                        build.setMessage(getResources().getString(R.string.alert_install_game,
                                bean.name));
                        build.setPositiveButton(i, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The SD card is checked again on click because it may be removed
                                // while the dialog is open.
                                if (!AndroidFileUtil.isSDCardMounted()) {
                                    Toast.makeText(getContext(), R.string.alert_nosdcard,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    if (isExist) {
                                        Utils.installApk(getContext(), filePath);
                                    } else {
                                        Intent intent = new Intent(getContext(),
                                                GameDownloadActivity.class);
                                        intent.putExtra("url", url);
                                        intent.putExtra("path", filePath);
                                        ActivityUtil.startActivity(getContext(), intent);
                                    }
                                }
                            }
                        });
                        build.setNegativeButton(R.string.btn_cancel, null);
                        build.create().show();
                    }
                }
            }
        }
    }

    /**
     * Only state 5 is handled; tasks with any other download ID, such as those not started by
     * getScaledDrawable, are ignored.
     */
    @Override
    public void downloadStateNotify(DownloadManager.DownloadTask task, int state, int percent) {
        if (state == 5) {
            final ImageView view;
            switch (task.downloadID) {
                case CONTEXTID_TOP1:
                    view = itemGameR1;
                    break;
                case CONTEXTID_TOP2:
                    view = itemGameR2;
                    break;
                default:
                    return;
            }

            // Decoding happens on the calling thread, while applying the drawable is posted to the
            // view's thread since views must be touched on the UI thread.
            final Drawable d = decode(task.savePath);
            post(new Runnable() {
                @Override
                public void run() {
                    view.setBackgroundDrawable(d);
                    view.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    /**
     * Every button requires a login; without one, any click only opens the login popup, whichever
     * view was tapped.
     */
    public void onClick(View v) {
        GameController con = GameController.getInstance();
        if (!con.isLogined()) {
            // not login, show login popup
            showLoginPopup();
        } else {
            if (v == itemCenter) {
                showServiceCenterPopup();
            } else if (v == itemMarket) {
                ActivityUtil.showExchangeActivity(getContext());
            } else if (v == itemGameMain) {
                con.forward(con.getRoomChooseLayoutID());
            } else if (v == itemGameR1 || v == itemGameR2) {
                startTopGame(v);
            } else if (v == itemMore) {
                ActivityUtil.showMoreAppActivity(getContext());
            } else if (v == btnAlliance) {
                ActivityUtil.showAppAllianceActivity(getContext());
            }
        }
    }

    @Override
    public void onTitleItemClick(View item, int id) {
        switch (id) {
            case 2:
                showFriendPanel();
                break;
            case 7:
                showPiggyPopup();
                break;
            case 9:
                /** 判断是否有免费金币入口 */
                if ("on".equals(OnlineConfig.getString("freeGold"))) {
                    ActivityUtil.showFreeGoldActivity(getContext());
                } else {
                    showPiggyPopup();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int itemId = (int) id;
        switch (itemId) {
            case 1:// 个人中心
                ActivityUtil.showUserCenterActivity(getContext());
                RuntimeData.onEvent(getContext(), "room_btnCenter");
                break;
            case 2:// 邀请好友
            case 4:
                showBindMobilePopup();
                break;
            case 3:
                BindMobilePopup.friendRecommend(getContext());
                break;
            case 5:// 设置
                showSettingPopup();
                break;
            case 6:// 切换账号
                switchAccount();
                RuntimeData.onEvent(getContext(), "center_change_account");
                break;
            case 7:
                ActivityUtil.showFeedbackActivity(getContext());
                RuntimeData.onEvent(getContext(), "center_feedback");
                break;
            case 8:
                GameController.getInstance().showAnnouncement();
                break;
            case 9:
                ActivityUtil.showExchangeActivity(getContext());
                RuntimeData.onEvent(getContext(), "center_exchange");
                break;
            case 10:
                ActivityUtil.showTaskActivity(getContext());
                RuntimeData.onEvent(getContext(), "center_task");
                break;
            case 11:
            {
                // Opens this app's own store page; ActivityNotFoundException is thrown when no
                // installed app handles the market scheme, and a failure toast plus a separate
                // event are sent instead.
                Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getContext().startActivity(intent);
                    RuntimeData.onEvent(getContext(), "center_rating");
                } catch (ActivityNotFoundException e) {
                    String text = getContext().getString(R.string.rating_fail);
                    GameController.getInstance().showToast(text);
                    RuntimeData.onEvent(getContext(), "center_rating_fail");
                }
            }
                break;
            case 15:// 重启app
                // The restart task is registered before the process exits with status 10; the
                // one-second delay gives the restart toast time to appear first.
                ClientRestartReceiver.setRestartTask(getContext());
                String msg = getResources().getString(R.string.toast_restart);
                GameController.getInstance().showToast(msg);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        System.exit(10);
                    }
                }, 1000);
                break;
            case 16:// 版本更新
                // The service center popup is closed before the update check so it does not cover
                // the updater's output.
                if (serviceCenterPopup != null) {
                    serviceCenterPopup.dismiss();
                }
                requestUpdateApp(false);
                break;
            case 17:// 帮助中心
                ActivityUtil.showHelpCenterActivity(getContext());
                break;
        }
    }

    @Override
    public void onAction(BaseViewObject parent, UserCard userCard, int action) {
        UserBean bean = userCard.getUserBean();
        switch (action) {
            case 1:
                GameController.getInstance().addFriend(bean.uidString, true);
                break;
            case 2:
                GameController.getInstance().delFriend(bean.uidString, true);
                break;
        }
    }

    /**
     * Closes the service center, opens the login popup and asks OnlineResource to refresh.
     */
    protected void switchAccount() {
        if (serviceCenterPopup != null) {
            serviceCenterPopup.dismiss();
        }
        showLoginPopup();
        OnlineResource.getInstance().requestUpdate();
    }

    /**
     * Does nothing when already logged in; with a stored account it logs in with the saved name
     * and password, otherwise it shows the login popup.
     */
    protected void autoLogin() {
        RuntimeData.log(TAG, "autoLogin");
        GameController con = GameController.getInstance();
        if (!con.isLogined()) {
            if (!UserInfo.getInstance().hasLoginAccount()) {
                showLoginPopup();
            } else {
                String name = UserInfo.getInstance().getUserName();
                String pwd = UserInfo.getInstance().getPwd();
                con.setLoginUser(name, pwd);
                con.login98PK();
            }
        }
    }

    /**
     * Overridable factories, so a subclass can supply its own login or service center popup while
     * reusing the show logic.
     */
    protected LoginPopup makeLoginPopup(View root) {
        return new LoginPopup(root);
    }

    protected ServiceCenterPopup makeServiceCenterPopup(View root) {
        return new ServiceCenterPopup(root);
    }

    /**
     * Creates the popup on first use from the loginPopup view and returns it, already shown.
     */
    protected LoginPopup showLoginPopup() {
        if (loginPopup == null) {
            View root = findViewById(R.id.loginPopup);
            loginPopup = makeLoginPopup(root);
        }
        loginPopup.show();

        return loginPopup;
    }

    /**
     * Returns silently when the package has no launch intent. After starting the game the process
     * exits with status 0, so nothing after startActivity in this scene runs.
     */
    private void startGame(String packageName) {
        Context context = getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }

        UserInfo userInfo = UserInfo.getInstance();
        // the account goes only to a game signed like this one
        if (userInfo != null && context.getPackageManager().checkSignatures(context.getPackageName(),
                packageName) == PackageManager.SIGNATURE_MATCH) {
            intent.putExtra("account", userInfo.getAccount());
            intent.putExtra("password", userInfo.getPwd());
            intent.putExtra("uid", userInfo.getUid());
            intent.putExtra("account_info", true);
        }

        context.startActivity(intent);
        System.exit(0);
    }

    /**
     * A ViewStub can be inflated only once, because it removes itself from the hierarchy; the null
     * check keeps later calls on the stored popup.
     */
    private void showServiceCenterPopup() {
        if (serviceCenterPopup == null) {
            ViewStub serviceStub = (ViewStub) findViewById(R.id.serviceCenter);
            serviceCenterPopup = makeServiceCenterPopup(serviceStub.inflate());
            serviceCenterPopup.setOnItemClickListener(this);
        }
        serviceCenterPopup.show();
    }

    /**
     * Same lazy pattern: the setting stub is inflated on the first call and the popup is reused
     * afterwards.
     */
    private void showSettingPopup() {
        if (setting == null) {
            ViewStub setStub = (ViewStub) findViewById(R.id.setting);
            setting = new SettingPopup(setStub.inflate());
        }
        setting.show();
    }

    private void showBindMobilePopup() {
        if (bindMobilePopup == null) {
            ViewStub bindStub = (ViewStub) findViewById(R.id.bindMobile);
            bindMobilePopup = new BindMobilePopup(bindStub.inflate());
        }
        bindMobilePopup.show();
    }

    private void initTitleUserInfo() {
        if (titleUserInfo == null) {
            ViewGroup root = (ViewGroup) findViewById(R.id.titleUserInfo);
            titleUserInfo = new TitleUserInfo(root);
            titleUserInfo.setOnItemClickListener(this);
        }
    }

    /**
     * On first creation the friend panel gets this scene as its action listener, which routes add
     * and delete requests to onAction, and is allowed to issue challenges.
     */
    private void showFriendPanel() {
        if (friendPanel == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.friend_stub);
            friendPanel = new FriendPanel(stub.inflate());
            friendPanel.setOnFriendActionListener(this);
            friendPanel.setChallengeAble(true);
        }
        friendPanel.show();
    }

    private void showPiggyPopup() {
        if (piggyPopup == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.piggy);
            piggyPopup = new PiggyPopup(stub.inflate());
        }
        piggyPopup.show();
    }

    protected void dismissFriendPanel() {
        if (friendPanel != null) {
            friendPanel.dismiss();
        }
    }

    /**
     * Closes at most one layer per back press, in a fixed priority: bind mobile, setting, service
     * center, piggy; only when none of these is showing does the friend panel decide. Returns true
     * when the press was consumed.
     */
    @Override
    public boolean onBack() {
        boolean back = false;

        if (bindMobilePopup != null && bindMobilePopup.isShowing()) {
            bindMobilePopup.dismiss();
            back = true;
        } else if (setting != null && setting.isShowing()) {
            setting.dismiss();
            back = true;
        } else if (serviceCenterPopup != null && serviceCenterPopup.isShowing()) {
            serviceCenterPopup.dismiss();
            back = true;
        } else if (piggyPopup != null && piggyPopup.isShowing()) {
            piggyPopup.dismiss();
            back = true;
        } else {
            if (friendPanel != null) {
                back = friendPanel.onBack();
            }
        }
        return back;
    }

    @Override
    public void onUpdate() {
        RuntimeData.log(TAG, "onUpdate");
    }

    /**
     * Pause and stop both close the login popup and pause the marquee; resume only restarts the
     * marquee, so the login popup must be shown again explicitly.
     */
    @Override
    public void onPause() {
        if (loginPopup != null) {
            loginPopup.dismiss();
        }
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
        if (loginPopup != null) {
            loginPopup.dismiss();
        }
        if (marqueeBar != null) {
            marqueeBar.pause();
        }
    }

    @Override
    public void onDestroy() {
        // Nulling the marquee after release makes later onPause, onResume or onStop calls skip it.
        if (marqueeBar != null) {
            marqueeBar.release();
            marqueeBar = null;
        }
        if (loginPopup != null) {
            loginPopup.dismiss();
        }
        if (serviceCenterPopup != null) {
            serviceCenterPopup.dismiss();
        }
    }

    @Override
    public View getSystemView() {
        return root;
    }

    @Override
    public Bundle getForwardParam() {
        // This scene passes no parameters when forwarding.
        return null;
    }

    /**
     * Only command type 20001 is handled; the work is posted to the view's thread because doCmd
     * updates views and the caller's thread is not assumed.
     */
    @Override
    public void onReceiveCmd(int cmdType, final int cmdValue, final Bundle cmdObj) {
        if (cmdType == 20001) {
            post(new Runnable() {
                @Override
                public void run() {
                    doCmd(cmdValue, cmdObj);
                }
            });
        }
    }

    @Override
    public void onReceiveMessage(Object data) {
    }

    /**
     * Dispatches controller commands by value on the UI thread; values not listed are ignored.
     * titleUserInfo is used without a null check, relying on onFinishInflate having created it.
     */
    private void doCmd(int cmd, Bundle bundle) {
        switch (cmd) {

            case 10001:
                showLoginPopup();
                break;
            case 10002:
                titleUserInfo.update();

                // Alms are checked only for a logged-in user holding under 1000 gold.
                if (UserInfo.getInstance().getGold() < 1000
                        && GameController.getInstance().isLogined()) {
                    SharedPreferences sp = getContext().getSharedPreferences(RuntimeData.DB_NAME,
                            Context.MODE_PRIVATE);
                    String fetchDate = sp.getString("alms_fetch_date", "");
                    String fatchUid = sp.getString("alms_fetch_uid", "");
                    int fetchCount = sp.getInt("alms_fetch_count", -1);
                    int fetchMaxCount = sp.getInt("alms_fetch_maxcount", 0);

                    String date = DateTool.getCurrentDateString("MM-dd");
                    String uid = UserInfo.getInstance().getUid();
                    // Requests alms unless the stored uid and day both match and the fetch count
                    // has reached the max. Example: same uid and day with count 3 and max 3 skips
                    // the request; count 2 and max 3 requests. With nothing stored the defaults -1
                    // and 0 differ, so a request is made.
                    if (!(TextUtils.equals(fatchUid, uid) && TextUtils
                            .equals(fetchDate, date))
                            || fetchCount != fetchMaxCount) {
                        GameController.getInstance().getAlms();
                    }
                }
                break;
            case 10003:
                titleUserInfo.updateAvator();
                break;
            case 10009:
                if (loginPopup != null) {
                    loginPopup.dismiss();
                }
                break;
            // Runs after a login completes: it closes the login popup, refreshes the title,
            // repeats the guest-nickname check and starts one background update check unless one
            // was already done.
            case 10017:
                if (loginPopup != null) {
                    loginPopup.dismiss();
                }
                titleUserInfo.update();
                // 是否添加引导窗口
                checkTourist();
                if (!RuntimeData.isCheckedAppUpdate) {
                    requestUpdateApp(true);
                }
                break;
            case 10008:
            case 10019:
                // The gold title is refreshed only when the bundle reports a positive gold value;
                // a missing key reads as 0 and is ignored.
                int gold = bundle.getInt("gold", 0);
                if (gold > 0) {
                    titleUserInfo.updateGold();
                }
                break;
            case 10015:
                if (friendPanel != null) {
                    friendPanel.updateFriend();
                }
                break;
        }
    }

    /**
     * Prompts a logged-in user whose nickname is still the default guest name to change it; OK
     * opens the user center and cancel just closes the dialog.
     */
    private void checkTourist() {
        // 检验是否显示“用户名修改提示”对话框
        final GameController con = GameController.getInstance();
        if (con.isLogined()) {
            String nick = UserInfo.getInstance().getNick();
            if (!TextUtils.isEmpty(nick) && TextUtils.equals(nick, "游客")) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(con.getContext());
                builder.setTitle(con.getAppName());
                builder.setMessage(R.string.nick_tourist);
                builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityUtil.showUserCenterActivity(con.getContext());
                    }
                });
                builder.setNegativeButton(R.string.btn_cancel, null);
                builder.create().show();
            }
        }
    }

    /**
     * Background music plays unless the sound_open preference is false; a missing preference
     * counts as on, and nothing plays when SoundManager has no instance.
     */
    private void playBackgroundSound() {
        boolean openSound = getContext().getSharedPreferences(RuntimeData.DB_NAME,
                Context.MODE_PRIVATE).getBoolean("sound_open", true);
        if (openSound && SoundManager.getInstance() != null) {
            SoundManager.getInstance().playBackgroundSound();
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        if (RuntimeData.professionalVer) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    View cloud = findViewById(R.id.cloud);
                    cloud.startAnimation(AnimationUtils.loadAnimation(getContext(),
                            R.anim.cloud_move));
                }
            }, 500);
        }

        autoLogin();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * The background flag is true for the automatic check after login and false when the user
     * picks version update from the service center.
     */
    protected void requestUpdateApp(boolean background) {
        AppUpdater updater = new AppUpdater(RuntimeData.GAME_KIND_ID, RuntimeData.SOURCE,
                background);
        updater.updateApp();
    }

    /**
     * Adapts the recent-game records for the grid; each cell is a single ImageView showing the
     * installed app's icon.
     */
    private class GridAdapter extends BaseAdapter {
        ArrayList<JSONObject> dataList;
        LayoutInflater inflater;

        private GridAdapter(ArrayList<JSONObject> dataList) {
            this.dataList = dataList;
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public int getCount() {
            return dataList != null ? dataList.size() : 10;
        }

        @Override
        public Object getItem(int position) {
            return dataList != null ? dataList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_recent_game, null);
            }
            // The package name comes from the record's "package" key; if it is not installed, the
            // icon lookup fails and the cell shows no image, but the tag is still set so a tap can
            // still try to launch it.
            String pk = dataList.get(position).optString("package");
            Drawable drawable = null;
            try {
                drawable = context.getPackageManager().getApplicationIcon(pk);
            } catch (PackageManager.NameNotFoundException e) {
            }

            ImageView img = (ImageView) convertView;
            img.setImageDrawable(drawable);
            img.setTag(pk);

            return convertView;
        }
    }
}
