/*
 * Base splash screen that requires a one-time clause acceptance, loads shared game resources once
 * per process, then hands over to the game screen. onCreate runs the subclass setup hooks and
 * checks the stored acceptance flag. If the flag is missing, the clause popup is shown, and
 * accepting stores the flag. Startup then proceeds through Handler messages: INIT_GAME starts a
 * worker thread that loads resources and then sends START_GAME. START_GAME requests the player's
 * info, launches the subclass's intent and finishes this activity.
 */
package com.nortator.game.client.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.nortator.R;
import com.nortator.core.util.AndroidFileUtil;
import com.nortator.game.GameListManager;
import com.nortator.game.GameServerListManager;
import com.nortator.game.PlayerInfoManager;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.config.OnlineConfig;
import com.nortator.game.client.font.FontManager;
import com.nortator.game.client.resource.OnlineResource;

import org.json.JSONObject;

public abstract class SplashActivity extends Activity implements Handler.Callback, View.OnClickListener {

    protected static final int MSGID_INIT_GAME = 1;
    protected static final int MSGID_SHOW_CLAUSE = 2;
    protected static final int MSGID_START_GAME = 3;
    /**
     * Equals MSGID_START_GAME, the highest message id used here.
     */
    protected static final int MSGID_END = MSGID_START_GAME;

    private View btnAccept;
    private View btnCancel;

    /**
     * Created in init with this activity as callback, so handleMessage runs on the creating
     * thread's looper, even for START_GAME sent from the worker thread.
     */
    protected Handler handler;
    private View clausePopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        init();
    }

    private void init() {
        // Must exist before checkClause, because both the clause popup and initGame go through
        // delayed messages on it.
        handler = new Handler(this);
        initRuntimeData(this);
        // Installs the GameController that startGame later fetches with getInstance.
        initSDK();
        checkClause();
    }

    private void checkClause() {
        SharedPreferences sp = getSharedPreferences(RuntimeData.DB_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so the first launch shows the clause popup.
        boolean accept = sp.getBoolean("accept_clause", false);
        if (accept) {
            initGame();
        } else {
            handler.sendEmptyMessageDelayed(MSGID_SHOW_CLAUSE, 300);
        }
    }

    private void showClausePopup() {
        // The stub is inflated only once; later calls only make the popup visible again.
        if (clausePopup == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.clause_stub);
            clausePopup = stub.inflate();
            btnAccept = clausePopup.findViewById(R.id.btn_accept);
            btnCancel = clausePopup.findViewById(R.id.btn_cancel);
            btnAccept.setOnClickListener(this);
            btnCancel.setOnClickListener(this);
            // The title is optional, and the content is the first string of the "content" array. A
            // missing file leaves the layout's text, and any parse failure keeps whatever was
            // already set.
            byte[] buf = AndroidFileUtil.getApplicationFileBuffer(this, "clause.json");
            if (buf != null) {
                try {
                    JSONObject json = new JSONObject(new String(buf, "UTF-8"));
                    String text = json.optString("title");
                    if (!TextUtils.isEmpty(text)) {
                        TextView title = (TextView) clausePopup.findViewById(R.id.title);
                        title.setText(text);
                    }

                    text = json.getJSONArray("content").getString(0);
                    TextView content = (TextView) clausePopup.findViewById(R.id.content);
                    content.setText(text);
                } catch (Exception e) {
                }
            }
        }

        clausePopup.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == btnCancel) {
            // Declining ends the whole process rather than only this activity.
            System.exit(0);
        } else if (v == btnAccept) {
            clausePopup.setVisibility(View.INVISIBLE);

            SharedPreferences sp = getSharedPreferences(RuntimeData.DB_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("accept_clause", true);
            // commit writes the flag synchronously, before game initialisation starts.
            editor.commit();

            initGame();

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;// 禁用掉Splash的back事件
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        switch (msg.what) {
            case MSGID_INIT_GAME: {
                // Loading runs off the main thread, and START_GAME is sent only after
                // loadGameResource returns.
                Thread t = new Thread() {
                    public void run() {
                        loadGameResource();

                        handler.sendEmptyMessage(MSGID_START_GAME); // Next
                    };
                };
                t.start();
            }
                break;
            case MSGID_SHOW_CLAUSE:
                showClausePopup();
                break;
            case MSGID_START_GAME:
                startGame();
                break;
        }
        // Returns true for every message, including ids not handled here.
        return true;
    }

    protected void initGame() {
        Toast.makeText(this, R.string.info_initing, Toast.LENGTH_LONG).show();
        handler.sendEmptyMessageDelayed(MSGID_INIT_GAME, 300);

    }

    private void loadGameResource() {
        // This static flag lets a later splash in the same process skip all loading.
        if (!RuntimeData.isGameLoaded) {

            Context context = getApplication().getApplicationContext();
            String uid = null;
            String pwd = null;
            String account = null;
            boolean receiveAccountInfo = false;
            Intent startIntent = getIntent();
            if (startIntent != null) {
                receiveAccountInfo = startIntent.getBooleanExtra("account_info", false);
                if (receiveAccountInfo) {
                    uid = startIntent.getStringExtra("uid");
                    pwd = startIntent.getStringExtra("password");
                    account = startIntent.getStringExtra("account");
                }
            }
            initInstance(context);
            // Credentials from the launching intent are applied only after initInstance has run
            // UserInfo init, then saved.
            if (receiveAccountInfo) {
                UserInfo userInfo = UserInfo.getInstance();
                userInfo.setUid(uid);
                userInfo.setPwd(pwd);
                userInfo.setUserName(account);
                userInfo.save();
            }
            RuntimeData.recordGameLoad(this);
            RuntimeData.isGameLoaded = true;
        }
    }

    protected void startGame() {
        GameController.getInstance().requestMyInfo();
        startActivity(newGameIntent());
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RuntimeData.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        RuntimeData.onPause(this);
    }

    protected void initSDK() {
        RuntimeData.onError(this);
        GameController.initInstance(newGameController());
    }

    protected void initInstance(Context context) {
        FontManager.getInstance().init(context);
        OnlineConfig.getInstance().init(context);
        OnlineResource.getInstance().init(context);
        GameServerListManager.getInstance().init(context);
        GameListManager.getInstance().init(context);
        // The player count comes from the subclass hook.
        PlayerInfoManager.getInstance().initPlayerCount(getPlayerCount());
        UserInfo.getInstance().init(context);
    }
    
    /**
     * Called from init before initSDK and the clause check.
     */
    protected abstract void initRuntimeData(Context context);
    protected abstract int getPlayerCount();
    protected abstract GameController newGameController();
    protected abstract Intent newGameIntent();

}
