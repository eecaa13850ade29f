/*
 * Shows the update prompt built from the extras AppUpdate passes in. Confirming hides the dialog
 * content and hands the URL and file name to AppForcedUpdate, which reports back through the
 * listener methods at the bottom. Cancel, back and a cancelled download all go through the same
 * cancel path. In forced mode that path shows a notice and schedules the process to exit two
 * seconds later.
 */
package com.jalnezo.lib.game.update;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaMobile.MobileAgent;
import com.nortator.game.client.mah.R;

public class AppUpdateActivity extends Activity implements View.OnClickListener, AppDownloadUtil.DownloadTaskListener, AppForcedUpdate.AppForcedUpdateListener {

    private Button btnOk;
    private Button btnCancel;
    private String url;
    private String fileName;
    private boolean forceUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_update);
        // Reads the extras written by AppUpdate.showUpdateActivity under the same keys.
        Bundle bundle = getIntent().getExtras();
        url = bundle.getString(AppUpdate.KEY_URL);
        fileName = bundle.getString(AppUpdate.KEY_FILE);
        forceUpdate = bundle.getBoolean(AppUpdate.KEY_FORCE);
        String msg = bundle.getString(AppUpdate.KEY_MSG);
        if (!TextUtils.isEmpty(msg)) {
            TextView contentView = (TextView) findViewById(R.id.content_update);
            contentView.setText(msg);
        }

        // In forced mode the cancel button is labelled as an exit, because pressing it ends the
        // app.
        int cancelTxtRes = forceUpdate ? R.string.btn_exit : R.string.btn_cancel;
        btnCancel = (Button) findViewById(R.id.btn_update_cancel);
        btnCancel.setText(cancelTxtRes);
        btnCancel.setOnClickListener(this);
        btnOk = (Button) findViewById(R.id.btn_update_ok);
        btnOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (btnOk == v) {
            // INVISIBLE keeps the view's space in the layout, so the rest of the screen does not
            // shift.
            View content = findViewById(R.id.custom_dialog_content);
            if (content != null) {
                content.setVisibility(View.INVISIBLE);
            }
            startDownloadTask();

        } else if (btnCancel == v) {
            // 强更情况下，需要退出游戏
            if (forceUpdate) {
                Toast.makeText(this, R.string.info_app_update_force, Toast.LENGTH_LONG).show();
                exitAppDelay();
            }
            // finish runs in both modes; in forced mode the exit that was already posted still
            // fires, because the handler is tied to the main looper and not to this activity.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled like cancel, so in forced mode it also schedules the exit.
        onClick(btnCancel);
    }

    private void startDownloadTask() {
        AppDownloadUtil.ApkDownloadTask task = new AppDownloadUtil.ApkDownloadTask();
        task.appName = getString(R.string.app_name);
        task.apkName = fileName;
        task.downloadUrl = url;
        // getInstance may return null, and then no download is started.
        AppForcedUpdate updata = AppForcedUpdate.getInstance(this,this);
        if (updata != null) {
            updata.Beginning(url,fileName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            MobileAgent.onResume(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            MobileAgent.onPause(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** <延时退出应用> **/
    private void exitAppDelay () {
        // The handler is created on the main thread, where onClick runs, and the 2000 ms delay
        // leaves time for the long toast to appear before System.exit(0).
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        };
        handler.postDelayed(runnable, 2000);
    }

    @Override
    public void onTaskCanceld() {
        finish();
    }

    @Override
    public void onTaskBackground() {
        finish();
    }

    @Override
    public void downLoadCancel() {
        onClick(btnCancel);
    }
}
