/*
 * Keeps a cache of server-supplied JSON resources, keyed by numeric resource id and mirrored in
 * app-private files. init stores the context, loads any saved files into the map and, if online,
 * starts an update. updateResource sends one request per resource, carrying the cached "ver" value
 * and passing this object as listener. Replies come back through receiveData, which parses them
 * and, for a known id, stores them in memory and on disk. IDS, FILES and REQ_CMD are matched by
 * index, so a new resource needs an entry at the same position in all three.
 */
package com.nortator.game.client.resource;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nortator.core.util.AndroidFileUtil;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.web.DataHandler;
import com.nortator.game.client.web.DataListener;
import com.nortator.game.client.web.WebInterface;
import com.nortator.game.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线资源下载到本地,各个游戏客户端维护
 *
 */
public class OnlineResource implements DataListener {

    // 目标资源id
    public static final int RESID_VIP_LEVEL = 4;
    public static final int RESID_GAME_LEVEL = 3;
    public static final int RESID_NOTICE = 1;
    public static final int RESID_WEIBO = 2;
    public static final int RESID_CLAUSE = 5;

    public static final String FILE_CLAUSE = "clause.json";
    private static final String FILE_VIP_LEVEL = "viplevel.json";
    private static final String FILE_GAME_LEVEL = "gamelevel.json";
    private static final String FILE_NOTICE = "notice.json";
    private static final String FILE_WEIBO = "weibo.json";

    /**
     * Request command names, index-aligned with IDS and FILES.
     */
    private static final String[] REQ_CMD = { "viplevel", "gamelevel", "gonggao", "weibo", "clause" };

    private static final int[] IDS = { RESID_VIP_LEVEL, RESID_GAME_LEVEL, RESID_NOTICE, RESID_WEIBO, RESID_CLAUSE };
    private static final String[] FILES = { FILE_VIP_LEVEL, FILE_GAME_LEVEL, FILE_NOTICE, FILE_WEIBO, FILE_CLAUSE
    };

    /**
     * 更新频率
     */
    private static final long UPDATE_INTERVAL = 10 * 60 * 1000;

    private static OnlineResource INSTANCE;

    /**
     * Created on first call; after destroyInstance the next call builds a fresh instance that
     * needs init again.
     */
    public static OnlineResource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new OnlineResource();
        }
        return INSTANCE;
    }

    public static void destroyInstance() {
        if (INSTANCE != null) {
            INSTANCE.release();
            INSTANCE = null;
        }
    }

    // Config名,Json数据
    private Map<Integer, JSONObject> jsonMap = new HashMap<Integer, JSONObject>(4);

    /**
     * Wall-clock milliseconds of the last update pass; 0 means none yet, or that requestUpdate
     * forced the next pass.
     */
    private long lastUpdate;

    /**
     * Number of update passes sent. When repeat updates are off, one pass blocks all later ones
     * until requestUpdate resets it.
     */
    private int updateCount;
    private Context context;

    private OnlineResource() {

    }

    /**
     * Setting the map and context to null makes receiveData drop late replies and makes
     * getJsonObject return null.
     */
    private void release() {
        this.jsonMap.clear();
        this.jsonMap = null;
        this.context = null;
    }

    public void init(Context context) {
        this.context = context;

        // Cached files are loaded before the network update so their "ver" values go into the
        // requests; without this, every request would send version 0.
        loadResourcceFile();

        if (Utils.hasInternet(context)) {
            updateResource();
        }
    }

    @Override
    public void receiveData(DataHandler dataHandler) {

        // Drops invalid replies and replies that arrive after release.
        if (dataHandler == null || !dataHandler.isValid() || jsonMap == null || context == null) {
            return;
        }

        final String content = dataHandler.getMsg();
        if (TextUtils.isEmpty(content)) {
            return;
        }

        JSONObject json = null;
        try {
            // Surrounding whitespace is trimmed. A parse failure is logged and the reply dropped,
            // so the cached copy stays.
            json = new JSONObject(content.trim());
        } catch (JSONException e) {
            RuntimeData.log(e);
            return;
        }

        // 判断是否要存入文件
        saveConfigFile(json, dataHandler.getContextId());
    }

    /**
     * 从本地加载更新完的配置文件
     */
    private void loadResourcceFile() {
        // A missing file (null buffer) is skipped silently, and an unreadable or malformed one is
        // logged and skipped, so one bad file does not stop the rest from loading.
        final int len = FILES.length;
        for (int i = 0; i < len; i++) {
            final String strPath = FILES[i];
            try {
                byte[] buffer = AndroidFileUtil.getApplicationFileBuffer(context, strPath);
                if (buffer == null) {
                    continue;
                }
                String jsonContent = new String(buffer, "UTF-8");
                JSONObject jsonObject = new JSONObject(jsonContent);
                // FILES[i] belongs to IDS[i].
                final int rid = IDS[i];
                jsonMap.put(rid, jsonObject);
            } catch (IOException e) {
                RuntimeData.log(e);
            } catch (JSONException e) {
                RuntimeData.log(e);
            }
        }
    }

    /**
     * WEB的文件需要更新时,将最新文件存储到本地
     *
     * @param jsonObject
     */
    private void saveConfigFile(JSONObject jsonObject, int resId) {
        // 获取文件名
        int index = -1;
        // Linear search for the id's position. An unknown id leaves index at -1, and its reply is
        // discarded.
        for (int i = 0, size = IDS.length; i < size; i++) {
            if (resId == IDS[i]) {
                index = i;
                break;
            }
        }
        if (index >= 0) {

            // 如果更新了新的“用户协议”,需要重新“阅读并接受用户协议”
            if (resId == RESID_CLAUSE) {
                // A new clause resource clears the stored accept flag, so the user must accept
                // again; commit writes it synchronously.
                SharedPreferences sp = context.getSharedPreferences(RuntimeData.DB_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("accept_clause", false);
                editor.commit();
            }

            String file = FILES[index];
            // 存储解析过的key-value
            jsonMap.put(resId, jsonObject);
            // 存储json
            try {
                // Saved as re-serialized UTF-8 JSON, the form loadResourcceFile decodes. A save
                // failure is only logged; the in-memory copy is already replaced.
                byte[] buf = jsonObject.toString().getBytes("UTF-8");
                AndroidFileUtil.saveApplicationFile(context, file, buf);
            } catch (IOException e) {
                RuntimeData.log(e);
            }
        }
    }

    /**
     * 外部因素触发更新
     */
    public void requestUpdate() {
        // Sends nothing by itself; it only clears the gates so the next updateResource runs.
        // Example: a pass 3 minutes ago (180000 < 600000 ms) resets lastUpdate to 0.
        if (!RuntimeData.RESOURCE_UPDATE_REPEAT) {
            updateCount = 0;
        }
        if (System.currentTimeMillis() - lastUpdate < UPDATE_INTERVAL) {
            lastUpdate = 0;
        }
    }

    /**
     * Runs at most once per 10 minutes: with a pass made 300000 ms ago it returns early. When
     * repeat updates are off, it also returns after the first pass.
     */
    public void updateResource() {
        // 如果重复更新已关闭,请求次数大于零时,退出
        if (!RuntimeData.RESOURCE_UPDATE_REPEAT && updateCount > 0) {
            return;
        }

        // 更新时间间隔:10分钟
        if (System.currentTimeMillis() - lastUpdate < UPDATE_INTERVAL) {
            return;
        }

        // The timestamp is set before sending, so a call made before any reply arrives is already
        // throttled.
        lastUpdate = System.currentTimeMillis();

        WebInterface web = WebInterface.getInstance();
        JSONObject json;
        final int len = IDS.length;
        for (int i = 0; i < len; i++) {
            json = getJsonObject(IDS[i]);
            // Sends version 0 when there is no cached copy, or the copy has no integer "ver".
            final int version = getVersion(json);
            web.requestResource(this, version, REQ_CMD[i], IDS[i]);
        }

        // 更新自增
        updateCount++;
    }

    public JSONObject getJsonObject(int key) {
        // Returns null after release, or for an id with no loaded or received data.
        return jsonMap == null ? null : jsonMap.get(key);
    }

    /**
     * 以{@link #RESID_WEIBO}中的为例
     *
     * <pre>
     * 配置文件:
     * "content":
     * {
     *     "title":"红人推荐",
     *     "text":"..."
     * }
     *
     * 使用:
     * OnlineResource resource = OnlineResource.getInstance();
     * 对于这里的string,我们使用key-value中的value
     * String title = resource.getString(OnlineResource.RESID_WEIBO, "title");
     * </pre>
     *
     * @param resId
     *            资源id,如{@link #RESID_WEIBO}
     * @param jsonKey
     *            配置文件中的key,如资源id为RESID_WEIBO,json中的key为title,text
     * @return 对于key-value中的"content"按key取value
     */
    public String getString(int resId, String jsonKey) {
        String str = null;
        JSONObject json = getJsonObject(resId);
        if (json != null) {
            JSONObject content = json.optJSONObject("content");
            if (content != null) {
                // Returns null if the resource is absent, has no "content" object, or lacks the
                // key.
                str = content.optString(jsonKey, null);
            }
        }
        return str;
    }

    /**
     * 获取对应json的版本号
     *
     * @param jsonObject
     * @return 本地json中的版本号(默认/异常返回0)
     */
    private int getVersion(JSONObject jsonObject) {
        int version = 0;
        // has() is checked first so a missing "ver" gives 0 without an exception; a non-integer
        // "ver" is logged and also gives 0.
        if (jsonObject != null && jsonObject.has("ver")) {
            try {
                version = jsonObject.getInt("ver");
            } catch (JSONException e) {
                RuntimeData.log(e);
            }
        }
        return version;
    }

    /**
     * 视频
     */
    public static final String KEY_CAMERA = "camera";
    /**
     * 礼物
     */
    public static final String KEY_BOX = "box";
    /**
     * 排麦
     */
    public static final String KEY_PAIMIN = "paimin";
    /**
     * 荣誉
     */
    public static final String KEY_RONGYU = "rongyu";
    /**
     * 麦上
     */
    public static final String KEY_ONBIND = "onbind";
    /**
     * 赢
     */
    public static final String KEY_WIN = "win64";
    /**
     * 超级赢
     */
    public static final String KEY_WIN_SUPER = "win130";
    /**
     * 输
     */
    public static final String KEY_LOSE = "lose";
    /**
     * 分享图片
     */
    public static final String KEY_SHAREPIC = "sharepic";
    /**
     * 获取活动地址
     */
    public static final String KEY_HUODONG = "huodong";
}
