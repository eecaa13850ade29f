/*
 * Loads the user's honour table through WebInterface and shows it in a ColumnDragableTable, with a
 * back button and a share button. onCreate wires the views and sends the request with the user's
 * uid while a spinner shows; receiveData hides it, parses the "thead" header names and "tvalue"
 * rows of the "msg" object into string and colour arrays, and hands them to the table on the UI
 * thread. The share button screenshots the window and passes it, with an online text resource, to
 * GameController's preview.
 */
package com.nortator.game.client.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.nortator.R;
import com.nortator.core.util.ScreenShot;
import com.nortator.game.client.GameController;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.resource.OnlineResource;
import com.nortator.game.client.web.DataHandler;
import com.nortator.game.client.web.DataListener;
import com.nortator.game.client.web.WebInterface;
import com.nortator.game.client.widget.ColumnDragableTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HonorActivity extends BaseActivity implements View.OnClickListener, DataListener {
    public static final String TAG_URL = "url";

    private Button btnWeibo;
    private Button navigationBack;
    private ColumnDragableTable table;
    private String heads[];
    private String values[][];
    private int colors[][];
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.honor);

        initUI();

        requestHonor();
    }

    private void requestHonor() {
        showProgressBar(true);

        String uid = UserInfo.getInstance().getUid();
        // This activity is passed as the DataListener, so the reply arrives in receiveData.
        WebInterface.getInstance().requestHonourInfo(this, uid, 0);
    }

    protected void initUI() {
        btnWeibo = (Button) findViewById(R.id.btn_sina_weibo);
        btnWeibo.setOnClickListener(this);
        navigationBack = (Button) findViewById(R.id.navigation_back);
        navigationBack.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.waiting);
        table = (ColumnDragableTable) findViewById(R.id.honor_body);

        // LIST_DIVIDER is static, so this sets the divider for every ColumnDragableTable, not only
        // this one.
        ColumnDragableTable.LIST_DIVIDER = getResources().getDrawable(R.drawable.background_honor_item);
    }

    @Override
    public void onClick(View v) {
        if (v == navigationBack) {
            finish();
        } else if (v == btnWeibo) {
            String str = OnlineResource.getInstance().getString(2, "rongyu");
            weiboPreview(str);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retval = true;
        // Back is acted on at key up by finishing; every other key and action gets the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            finish();
        } else {
            retval = super.onKeyDown(keyCode, event);
        }
        return retval;
    }

    private void showProgressBar(final boolean show) {
        // Posted to the UI thread so it can be called from receiveData whatever thread delivers
        // the reply.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    private void weiboPreview(String content) {
        String picPath = ScreenShot.shoot(this, getWindow().getDecorView());
        // The preview opens only when shoot returns a non-empty path.
        if (!TextUtils.isEmpty(picPath)) {
            GameController.getInstance().showWeiboPreview(this, content, picPath);
        }
    }

    @Override
    public void receiveData(DataHandler dataHandler) {
        // Hidden first, so the spinner also goes away for a null, invalid or unparseable reply,
        // all of which leave the table unchanged.
        showProgressBar(false);

        if (null != dataHandler && dataHandler.isValid()) {
            try {
                final int color = getResources().getColor(R.color.yellow);
                JSONObject obj = dataHandler.getData();
                JSONObject msg = obj.getJSONObject("msg");
                JSONArray head = msg.getJSONArray("thead");
                heads = new String[head.length()];
                final int headColors[] = new int[head.length()];
                for (int i = 0; i < heads.length; i++) {
                    heads[i] = head.getString(i);
                    // The header and every cell use the same yellow colour.
                    headColors[i] = color;
                }
                JSONArray value = msg.getJSONArray("tvalue");
                // Each row is sized to the header count: with 3 heads, a row of 4 values keeps the
                // first 3, while a row of 2 makes getString throw a JSONException that ends
                // parsing before the table is updated.
                values = new String[value.length()][heads.length];
                colors = new int[value.length()][heads.length];
                for (int i = 0; i < values.length; i++) {
                    JSONArray v = value.getJSONArray(i);
                    for (int j = 0; j < values[0].length; j++) {
                        values[i][j] = v.getString(j);
                        colors[i][j] = color;
                    }
                }
                // The arrays are built on the calling thread and only the table update runs on the
                // UI thread, reading the heads, values and colors fields.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ColumnDragableTable.ColumnDragableTableModel data = new ColumnDragableTable.ColumnDragableTableModel();
                        data.setTableHeads(heads);
                        data.setValues(values);
                        data.setColors(colors);
                        table.header.setValues(heads, headColors);
                        table.simpleListAdapter.setItems(data);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
