/*
 * Holds the current player's identity as one shared, lazily created object: uid, login name,
 * password, tourist ids, four third-party platform uids and an avatar. It also holds profile
 * values taken from a server response. init(Context) opens the preferences store and calls load,
 * which reads a single "userinfo" string, passes it through CryptoTool.decrypt with
 * RuntimeData.SEED and parses it as JSON. The identity setters raise the changed flag only when a
 * value really differs, and save writes the record back only while that flag is set. Account,
 * nick, phone, gold, score, vip and gender are kept in memory only and are never written by save.
 */
package com.nortator.game.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.nortator.game.util.CryptoTool;
import com.nortator.game.util.Utils;

import org.json.JSONObject;

public class UserInfo {
    private static final String TAG = "UserInfo";

    private static final String USER = "user";
    private static final String PWD = "pwd";
    private static final String UID = "uid";
    private static final String TOURIST_USER = "tourist_user";
    private static final String TOURIST_UID = "tourist_uid";
    private static final String AVATAR_PATH = "avatar_path";
    private static final String SINA_UID = "sina_uid";
    private static final String A91_UID = "91_uid";
    private static final String QQ_UID = "qq_uid";
    private static final String RENREN_UID = "renren_uid";

    private static final String DEFAULT_PWD = "111111";

    /**
     * Created by getInstance and reset to null by destroyInstance, so a later getInstance returns
     * a fresh object that needs init again before load or save can use the store.
     */
    private static UserInfo instance;

    /**
     * Stays null until init runs; load and save dereference it, so init must be called first.
     */
    private SharedPreferences sp;

    private String uid;
    private String userName;
    private String account;
    private String pwd;

    private String phone;
    /**
     * Starts at -1 and keeps that value until update copies "bodygold" or setGold is called.
     */
    private long gold = -1;
    private long score;
    private int vip;

    private int gender;

    private String touristUserName;
    private String touristUid;

    private String sinaUid;
    private String a91Uid;
    private String qqUid;
    private String renrenUid;

    private String avatarPath;
    private Bitmap avatarBitmap;

    private String nick;

    /**
     * Holds the last server JSON that update accepted in full; hasUserInfoCache treats a null or
     * empty object as no cache, and clearUserInfoCache drops it.
     */
    private JSONObject dataHandler;

    /**
     * Set only by the identity setters, and cleared only by a save that actually writes a record.
     */
    private boolean changed;

    /**
     * Becomes true once load parses a stored record or save writes one; it is never reset to
     * false.
     */
    private boolean initialized;

    private UserInfo() {
    }

    public static UserInfo getInstance() {
        if (instance == null) {
            instance = new UserInfo();
        }

        return instance;
    }

    public static void destroyInstance() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }

    /**
     * Opens the private preferences file named RuntimeData.DB_NAME, then restores whatever record
     * it holds.
     */
    public void init(Context context) {
        sp = context.getSharedPreferences(RuntimeData.DB_NAME,
                Context.MODE_PRIVATE);
        load();
    }

    /**
     * Called only from destroyInstance; it nulls a subset of fields and recycles the avatar
     * bitmap, and the instance itself is dropped right after.
     */
    private void release() {
        sp = null;
        uid = null;
        userName = null;
        pwd = null;
        touristUserName = null;
        if (avatarBitmap != null) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        // TextUtils.equals is null-safe, so calling setUid("42") twice marks a change only the
        // first time, and setting null over null marks nothing.
        if (!TextUtils.equals(uid, this.uid)) {
            this.uid = uid;
            changed = true;
        }
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String user) {
        if (!TextUtils.equals(user, this.userName)) {
            this.userName = user;
            changed = true;
        }
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        if (!TextUtils.equals(pwd, this.pwd)) {
            this.pwd = pwd;
            changed = true;
        }
    }

    public String getNick() {
        return nick;
    }

    /**
     * Does not touch changed, because nick is not part of the saved record.
     */
    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setTouristUid(String touristUid) {
        this.touristUid = touristUid;
    }

    public void setTouristUserName(String touristUserName) {
        this.touristUserName = touristUserName;
    }

    public String getTouristUid() {
        return touristUid;
    }

    public String getTouristUserName() {
        return touristUserName;
    }

    public static String getDefaultPwd() {
        return DEFAULT_PWD;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getGold() {
        return gold;
    }

    public void setGold(long gold) {
        this.gold = gold;
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public int getVip() {
        return vip;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }

    public Bitmap getAvatarBitmap() {
        return avatarBitmap;
    }

    public void setAvatarBitmap(Bitmap avatarBitmap) {
        this.avatarBitmap = avatarBitmap;
    }

    public void setAvatarPath(String avatarPath) {
        if (!TextUtils.equals(avatarPath, this.avatarPath)) {
            this.avatarPath = avatarPath;
            changed = true;
        }
    }

    /**
     * Compares uid with the tourist uid, so it also returns true when both are null, for example
     * before any login.
     */
    public boolean isTourist() {
        return TextUtils.equals(uid, touristUid);
    }

    public boolean hasLoginAccount() {
        // Both the name and the password must be non-empty; a name alone does not count.
        return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(pwd);
    }

    public boolean hasUID() {
        return !TextUtils.isEmpty(uid);
    }

    public JSONObject getDataHandler() {
        return dataHandler;
    }

    public boolean hasUserInfoCache() {
        return dataHandler != null && dataHandler.length() != 0;
    }

    public void clearUserInfoCache() {
        dataHandler = null;
    }

    public String getSinaUid() {
        return sinaUid;
    }

    public void setSinaUid(String sinaUid) {
        if (!TextUtils.equals(sinaUid, this.sinaUid)) {
            this.sinaUid = sinaUid;
            changed = true;
        }
    }

    public String get91Uid() {
        return a91Uid;
    }

    public void set91Uid(String a91Uid) {
        if (!TextUtils.equals(a91Uid, this.a91Uid)) {
            this.a91Uid = a91Uid;
            changed = true;
        }
    }

    public String getQQUid() {
        return qqUid;
    }

    public void setQQUid(String qqUid) {
        if (!TextUtils.equals(qqUid, this.qqUid)) {
            this.qqUid = qqUid;
            changed = true;
        }
    }

    public String getRenrenUid() {
        return renrenUid;
    }

    public void setRenrenUid(String renrenUid) {
        if (!TextUtils.equals(renrenUid, this.renrenUid)) {
            this.renrenUid = renrenUid;
            changed = true;
        }
    }

    // Keeps only the uid of the given platform (1 sina, 2 91, 3 qq, 4 renren)
    public void clearThirdUid(int thirdId) {
        // Each branch nulls one platform uid, and a setter marks a change only if that uid was set
        // before. For example, thirdId 3 clears sina, 91 and renren and keeps qq, while 0 or any
        // value outside 1–4 clears all four.
        if (thirdId != 1) {
            setSinaUid(null);
        }

        if (thirdId != 2) {
            set91Uid(null);
        }

        if (thirdId != 3) {
            setQQUid(null);
        }

        if (thirdId != 4) {
            setRenrenUid(null);
        }

        // The avatar is reset directly rather than through setAvatarPath, so this alone does not
        // set changed; the cleared path reaches storage only if a setter above marked a change.
        avatarBitmap = null;
        avatarPath = null;
    }

    private void load() {
        // With no stored record, every field keeps its current value and initialized stays false.
        String infoString = sp.getString("userinfo", null);
        if (infoString != null) {
            try {
                // Uses the same seed as the encrypt call in save; the two must match for a saved
                // record to load back.
                infoString = CryptoTool.decrypt(RuntimeData.SEED, infoString);
                JSONObject jsonObj = new JSONObject(infoString);

                // optString with a null fallback turns missing keys into null, which is how fields
                // that save omitted come back.
                uid = jsonObj.optString(UID, null);
                userName = jsonObj.optString(USER, null);
                pwd = jsonObj.optString(PWD, null);
                touristUid = jsonObj.optString(TOURIST_UID, null);
                touristUserName = jsonObj.optString(TOURIST_USER, null);
                sinaUid = jsonObj.optString(SINA_UID, null);
                a91Uid = jsonObj.optString(A91_UID, null);
                qqUid = jsonObj.optString(QQ_UID, null);
                renrenUid = jsonObj.optString(RENREN_UID, null);
                avatarPath = jsonObj.optString(AVATAR_PATH, null);

                // The bitmap is rebuilt from the stored path only when a path was saved.
                if (!TextUtils.isEmpty(avatarPath)) {
                    avatarBitmap = Utils.creatBitmap(avatarPath);
                }

                // An exception from decrypting, parsing or building the bitmap skips this line, so
                // initialized stays false; the failure is logged only when RuntimeData.LOG_ENABLE
                // is set.
                initialized = true;
            } catch (Exception e) {

                if (RuntimeData.LOG_ENABLE) {
                    Log.d(TAG, "load error");
                }
            }
        }
    }

    public void save() {
        if (!changed) {
            if (RuntimeData.LOG_ENABLE) {
                Log.d(TAG, "can't save because not changed");
            }

            return;
        }

        try {
            JSONObject jsonObj = new JSONObject();

            // Empty values are left out of the record, so an empty string saved here reads back as
            // null after load.
            if (!TextUtils.isEmpty(uid)) {
                jsonObj.put(UID, uid);
            }

            if (!TextUtils.isEmpty(userName)) {
                jsonObj.put(USER, userName);
            }

            if (!TextUtils.isEmpty(pwd)) {
                jsonObj.put(PWD, pwd);
            }

            if (!TextUtils.isEmpty(touristUid)) {
                jsonObj.put(TOURIST_UID, touristUid);
            }

            if (!TextUtils.isEmpty(touristUserName)) {
                jsonObj.put(TOURIST_USER, touristUserName);
            }

            if (!TextUtils.isEmpty(avatarPath)) {
                jsonObj.put(AVATAR_PATH, avatarPath);
            }

            if (!TextUtils.isEmpty(sinaUid)) {
                jsonObj.put(SINA_UID, sinaUid);
            }

            if (!TextUtils.isEmpty(a91Uid)) {
                jsonObj.put(A91_UID, a91Uid);
            }

            if (!TextUtils.isEmpty(qqUid)) {
                jsonObj.put(QQ_UID, qqUid);
            }

            if (!TextUtils.isEmpty(renrenUid)) {
                jsonObj.put(RENREN_UID, renrenUid);
            }

            // If every field is empty, nothing is written: the old stored record stays in place
            // and changed remains true.
            if (jsonObj.length() != 0) {
                String infoString = jsonObj.toString();
                infoString = CryptoTool.encrypt(RuntimeData.SEED, infoString);

                SharedPreferences.Editor editor = sp.edit();
                editor.putString("userinfo", infoString);
                // commit writes synchronously, and the flags below are updated only after it
                // returns.
                editor.commit();

                initialized = true;

                changed = false;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Ignores null. getString, getLong and getInt throw when a key is missing, and the setters
     * that already ran keep their new values. For example, a response without "vip" updates phone
     * through gender but leaves the cached dataHandler unchanged.
     */
    public void update(JSONObject dataHandler) {

        if (null != dataHandler) {
            try {
                setPhone(dataHandler.getString("phone"));
                setNick(dataHandler.getString("nick"));
                setGold(dataHandler.getLong("bodygold"));
                // "mjscore" is read as an int and then widened to the long score field.
                setScore(dataHandler.getInt("mjscore"));
                setGender(dataHandler.getInt("sex"));

                setVip(dataHandler.getInt("vip"));

                this.dataHandler = dataHandler;
            } catch (Exception e) {
                RuntimeData.log(e);
            }

        }
    }
}
