/*
 * Shows one swipeable page for each currently running Huodong entry fetched from the server, and
 * caches each entry's image on external storage. onCreate builds the views and sends the request.
 * receiveData parses the reply into huodongList, then checkAndDownload queues missing or
 * unreadable images and deletes cached files that no entry names. updateUI then fills the
 * ViewScroller with one page per valid entry, each tagged with its Huodong. Download callbacks
 * find a page by comparing its tag with the same Huodong object, then update that page's progress
 * or image. Tapping a page or the top button opens a web view, and the share button sends a
 * screenshot of the current page.
 */
package com.nortator.game.client.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortator.R;
import com.nortator.core.util.AndroidFileUtil;
import com.nortator.core.util.ScreenShot;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.resource.OnlineResource;
import com.nortator.game.client.web.DataHandler;
import com.nortator.game.client.web.DataListener;
import com.nortator.game.client.web.WebInterface;
import com.nortator.game.client.widget.OnViewChangedListener;
import com.nortator.game.client.widget.ViewScroller;
import com.nortator.game.download.DownloadManager;
import com.nortator.game.util.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuodongActivity extends BaseActivity implements View.OnClickListener, DataListener, OnViewChangedListener {

    public static final String TAG_URL = HuodongActivity.class.getSimpleName();
    public static final String DIR = "huodong";
    public static final String HUODONG_FILE = "huodong.json";

    /**
     * Cache directory for entry images. It may be null; then no cache check or cleanup is done,
     * and every entry with a file name is queued for download.
     */
    private String savePath;

    /**
     * Entries in reply order, including ones not yet started or already ended. isValid filters
     * them wherever pages are built or updated.
     */
    private List<Huodong> huodongList;

    private Button navigationBack;
    private Button navigationTop;
    private Button btnWeibo;
    private ViewScroller viewScroller;

    private TextView title;
    private ProgressBar progressBar;

    private TextView noData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.huodong);

        savePath = AndroidFileUtil.getSdcardSaveDir(DIR, ".NortatorGame");
        huodongList = new ArrayList<HuodongActivity.Huodong>();

        initUI();
        // Runs after initUI because showProgressBar, and later receiveData, use the views found
        // there.
        requestHuodong();
    }

    private void requestHuodong() {
        showProgressBar(true);
        // This activity is passed as the listener, so the reply comes back through receiveData.
        WebInterface.getInstance().requestHuodong(this, UserInfo.getInstance().getUid(), 0);
    }

    protected void initUI() {

        title = (TextView) findViewById(R.id.title);
        noData = (TextView) findViewById(R.id.noData);

        btnWeibo = (Button) findViewById(R.id.btn_sina_weibo);
        // When sharing is off, the button has no listener and is hidden with INVISIBLE, so it
        // still takes its space in the layout.
        if (RuntimeData.WEIBO_SHARE_ENABLE) {
            btnWeibo.setOnClickListener(this);
        } else {
            btnWeibo.setVisibility(View.INVISIBLE);
        }
        navigationBack = (Button) findViewById(R.id.navigation_back);
        navigationBack.setOnClickListener(this);

        navigationTop = (Button) findViewById(R.id.navigation_top);
        navigationTop.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.waiting);
        viewScroller = (ViewScroller) findViewById(R.id.huodong_scroller);
        viewScroller.initWorkspace(0);
        // Each page change calls onViewChange, which updates the title.
        viewScroller.setViewChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == navigationBack) {
            finish();
        } else if (v == btnWeibo) {

            String content = OnlineResource.getInstance().getString(2, "huodong");
            weiboShare(content);
        } else if (v == navigationTop) {
            // Stays 0 when no page is shown or the page tag is not a Huodong, so the URL then
            // carries huodongid=0.
            int huodongID = 0;

            View view = viewScroller.getCurrentView();
            if (view != null) {
                Object tag = view.getTag();
                if (tag instanceof Huodong) {
                    huodongID = ((Huodong) tag).id;
                }
            }

            String uid = UserInfo.getInstance().getUid();
            // For example, uid "42" and id 7 give the path
            // /hall/jchd_index.php?uid=42&huodongid=7, which getFormatUrl receives.
            String url = WebInterface.getFormatUrl("/hall/jchd_index.php?uid=%s&huodongid=%d", uid, huodongID);
            String weibo = OnlineResource.getInstance().getString(2, "paimin");

            ActivityUtil.showWebViewActivity(this, url, weibo);
        } else if (v.getTag() instanceof Huodong) {
            String url = ((Huodong) v.getTag()).infoUrl;
            // The version is appended with the right separator. "a.php" becomes
            // "a.php?versionCode=N", while "a.php?id=3" becomes "a.php?id=3&versionCode=N".
            if (url.indexOf('?') < 0) {
                url = String.format("%s?versionCode=%d", url, RuntimeData.VERSION_CODE);
            } else {
                url = String.format("%s&versionCode=%d", url, RuntimeData.VERSION_CODE);
            }
            String weibo = OnlineResource.getInstance().getString(2, "paimin");

            ActivityUtil.showWebViewActivity(this, url, weibo);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Only a BACK event with ACTION_UP finishes here. Every other event, including BACK with
        // ACTION_DOWN, goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            finish();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Posts to the UI thread, so callers such as receiveData may invoke it from whatever thread
     * they run on.
     */
    private void showProgressBar(final boolean show) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });

    }

    private void weiboShare(String content) {
        // Nothing is shared when no page is shown. The capture is taken from the page's image
        // view, or from the whole window if the page has none, and no preview opens when
        // ScreenShot returns an empty path.
        View contentView = viewScroller.getCurrentView();
        if (contentView != null) {
            View v = contentView.findViewById(R.id.image);
            if (v == null) {
                v = getWindow().getDecorView();
            }
            String picPath = ScreenShot.shoot(this, v);
            if (!TextUtils.isEmpty(picPath)) {
                GameController.getInstance().showWeiboPreview(this, content, picPath);
            }
        }
    }

    @Override
    public void receiveData(DataHandler dataHandler) {
        showProgressBar(false);
        boolean error = false;
        // A null or invalid handler counts as an error and shows the noData text.
        if (dataHandler != null && dataHandler.isValid()) {
            try {
                JSONObject resJson = dataHandler.getData();
                // Expects {"msg":{"huodong":[...]}}. A missing key or wrong type throws, which
                // shows noData; entries added before the throw stay in the list.
                JSONObject msg = resJson.getJSONObject("msg");
                JSONArray huodongs = msg.getJSONArray("huodong");

                int count = huodongs.length();
                for (int index = 0; index < count; ++index) {
                    // An entry missing a required field comes back null and is skipped, without
                    // failing the whole reply.
                    Huodong huodong = Huodong.createHuodongFromJson(huodongs.getJSONObject(index));
                    if (huodong != null) {
                        huodongList.add(huodong);
                    }
                }
                // Runs on the calling thread before the page rebuild is posted. Images already
                // cached are therefore decoded by updateUI, and downloads that finish later reach
                // the pages through downLoadFinish.
                checkAndDownload();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateUI();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                error = true;
            }
        } else {
            error = true;
        }

        if (error) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    noData.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * For each valid entry with a file name, an existing file is checked by decoding it. A file
     * that fails to decode is deleted and downloaded again; a good bitmap is recycled at once
     * because it was only a check.
     */
    private void checkAndDownload() {
        for (Huodong huodong : huodongList) {
            if (huodong.isValid() && huodong.getFileName() != null) {
                boolean needDownload = false;
                String filePath = null;
                if (savePath != null) {
                    File file = new File(savePath, huodong.getFileName());
                    filePath = file.getAbsolutePath();
                    if (file.exists()) {
                        Bitmap b = Utils.creatBitmap(filePath);
                        if (b == null) {
                            file.delete();
                            needDownload = true;
                        } else {
                            b.recycle();
                        }
                    } else {
                        needDownload = true;
                    }
                } else {
                    needDownload = true;
                }

                if (needDownload) {
                    downLoadImage(huodong, filePath);
                }
            }
        }

        // Deletes every file in the directory whose name matches no entry's file name, ignoring
        // case. All entries count here, not only valid ones, so images of entries that have not
        // started yet are kept. A null file name never matches, since equalsIgnoreCase(null)
        // returns false.
        if (savePath != null) { // 删除不用的图片
            File dir = new File(savePath);
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    boolean find = false;
                    for (Huodong huodong : huodongList) {
                        String fileName = huodong.getFileName();
                        if (file.getName().equalsIgnoreCase(fileName)) {
                            find = true;
                        }
                    }

                    if (!find) {
                        file.delete();
                    }
                }
            }
        }
    }

    private void downLoadImage(final Huodong huodong, String file) {
        // The listener posts each state to the UI thread and passes the same Huodong object, which
        // downLoadFinish and downLoading use to find its page.
        DownloadManager.DownloadTask downloadTask = new DownloadManager.DownloadTask(huodong.getImgUrl(), file,
                new DownloadManager.DownloadListener() {

                    @Override
                    public void downloadStateNotify(DownloadManager.DownloadTask task, int state, final int percent) {
                        switch (state) {
                            case 5: // downloaded
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        downLoadFinish(huodong);
                                    }
                                });

                                break;
                            case 4: // downloading
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        downLoading(huodong, percent);
                                    }
                                });
                            default:
                                break;
                        }
                    }
                });
        DownloadManager.getInstance().addBackgroundTask(downloadTask);
    }

    /**
     * Rebuilds every page from scratch and must run on the UI thread. A page gets its image only
     * if the file is already cached; otherwise its progress views stay as the layout sets them
     * until download callbacks arrive.
     */
    private void updateUI() {
        noData.setVisibility(View.INVISIBLE);
        viewScroller.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (Huodong huodong : huodongList) {
            if (huodong.isValid()) {
                View view = inflater.inflate(R.layout.huodong_item, null);
                ImageView image = (ImageView) view.findViewById(R.id.image);
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.imageDownloadProgress);
                TextView text = (TextView) view.findViewById(R.id.downloadPercent);
                if (savePath != null && huodong.getFileName() != null) {
                    File file = new File(savePath, huodong.getFileName());
                    if (file.exists()) {
                        // The old drawable's bitmap, if any, is recycled before the new one is
                        // set.
                        Drawable old = image.getDrawable();
                        if (old instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) old).getBitmap();
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }
                        Bitmap bm = Utils.creatBitmap(file.getAbsolutePath());
                        image.setImageBitmap(bm);
                        progressBar.setVisibility(View.INVISIBLE);
                        text.setVisibility(View.INVISIBLE);
                    }
                }
                view.setOnClickListener(HuodongActivity.this);
                view.setClickable(true);
                view.setTag(huodong);
                // -1 for width and height is MATCH_PARENT, so each page fills the scroller.
                viewScroller.addView(view, new ViewGroup.LayoutParams(-1, -1));
            }
        }

        // Sets the title from the page current after the rebuild; later swipes go through
        // onViewChange.
        View view = viewScroller.getCurrentView();
        if (view != null) {
            if (view.getTag() instanceof Huodong) {
                title.setText(((Huodong) view.getTag()).name);
            }
        }

    }

    /**
     * Finds the first page whose tag is this exact Huodong object, loads the downloaded file into
     * its image, hides the progress views, and stops. An entry that has ended since the pages were
     * built is ignored.
     */
    private void downLoadFinish(Huodong huodong) {
        if (huodong != null && huodong.isValid()) {
            int count = viewScroller.getChildCount();
            for (int i = 0; i < count; ++i) {
                View view = viewScroller.getChildAt(i);
                if (view.getTag() == huodong) {
                    ImageView image = (ImageView) view.findViewById(R.id.image);
                    ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.imageDownloadProgress);
                    TextView text = (TextView) view.findViewById(R.id.downloadPercent);
                    if (savePath != null) {
                        File file = new File(savePath, huodong.getFileName());
                        if (file.exists()) {
                            Drawable old = image.getDrawable();
                            if (old instanceof BitmapDrawable) {
                                Bitmap bitmap = ((BitmapDrawable) old).getBitmap();
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            }
                            image.setImageBitmap(Utils.creatBitmap(file.getAbsolutePath()));
                            progressBar.setVisibility(View.INVISIBLE);
                            text.setVisibility(View.INVISIBLE);
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Shows the progress views on the matching page with the percent as text, for example 37
     * becomes "37%". Only the first match is updated.
     */
    private void downLoading(Huodong huodong, int percent) {
        if (huodong != null && huodong.isValid()) {
            int count = viewScroller.getChildCount();
            for (int i = 0; i < count; ++i) {
                View view = viewScroller.getChildAt(i);
                if (view.getTag() == huodong) {
                    ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.imageDownloadProgress);
                    TextView text = (TextView) view.findViewById(R.id.downloadPercent);
                    progressBar.setVisibility(View.VISIBLE);
                    text.setVisibility(View.VISIBLE);
                    text.setText(percent + "%");
                    return;
                }
            }
        }
    }

    @Override
    public void onViewLocked(boolean locked) {

    }

    @Override
    public void onViewChange(final int curIndex) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                View v = viewScroller.getCurrentView();
                if (v.getTag() instanceof Huodong) {
                    String text = ((Huodong) v.getTag()).name;
                    if (!TextUtils.isEmpty(text)) {
                        title.setText(text);
                    }
                }
            }
        });
    }

    /**
     * One entry parsed from the reply. startTime and endTime are in seconds, and fileName is
     * derived from imgUrl.
     */
    private static class Huodong {
        public int id;
        public long endTime;
        public long startTime;
        public String name;
        public String imgUrl;
        public String infoUrl;

        private String fileName;

        /**
         * The end time is exclusive. With startTime 100 and endTime 200, the entry is valid for
         * now values from 100 to 199 and invalid at 200.
         */
        public boolean isValid() {
            long now = System.currentTimeMillis() / 1000; // 单位都是S
            if (startTime <= now && now < endTime) {
                return true;
            }
            return false;
        }

        public String getFileName() {
            return fileName;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        /**
         * All six keys are required; any missing or mistyped key makes this return null.
         */
        public static Huodong createHuodongFromJson(JSONObject json) {
            Huodong huodong = new Huodong();
            try {
                huodong.id = json.getInt("id");
                huodong.startTime = json.getLong("stime");
                huodong.endTime = json.getLong("etime");
                huodong.name = json.getString("name");
                huodong.imgUrl = json.getString("image");
                huodong.infoUrl = json.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            // fileName is the last segment of the URL's file part, for example "/img/a.png" gives
            // "a.png". A malformed URL leaves it null, so the entry is never cached or shown with
            // an image.
            try {
                URL url = new URL(huodong.imgUrl);
                huodong.fileName = new File(url.getFile()).getName();
            } catch (MalformedURLException e) {
            }

            return huodong;
        }
    }
}
