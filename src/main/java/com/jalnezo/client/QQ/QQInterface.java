/*
 * Keeps one process-wide QQ login helper that gets an openid and access token from the QQ SDK and
 * hands them to Platform.thirdSdkLogin. Init must run first, because it creates mTencent and
 * stores the Activity that QQLogin and onComplete both use. QQLogin starts the SDK login UI only
 * while IsLogined is false, and passes this object as the callback listener. onComplete sends the
 * credentials on and sets IsLogined, so later QQLogin calls resend credentials without the UI.
 * QQLoginOut only clears that flag.
 */
package com.jalnezo.client.QQ;

import android.app.Activity;
import android.content.Context;

import cn.syrerel.platform.Platform;
import cn.pelletia.nanive.crossplatform.UnitedPlatform;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QQInterface implements IUiListener {
    public static final String APPID = "YOUR_TENCENT_APP_ID";
    /**
     * Set to true only after ThirdLogin has been called from onComplete, and cleared only by
     * QQLoginOut.
     */
    private boolean IsLogined = false;
    private static QQInterface instance = null;
    private Tencent mTencent = null;
    private Activity mActivity = null;
    /**
     * These two fields are filled only from the JSON branch of onComplete, not when the SDK
     * session was already valid.
     */
    private String lastLoginOpenId;
    private String lastLoginAccessToken;

    /**
     * Builds the single instance lazily on the first call, and Init must still be called on it
     * before any login.
     */
    public static QQInterface GetInstance() {
        if (instance == null) {
            instance = new QQInterface();
        }

        return instance;
    }

    private QQInterface() {
    }

    /**
     * ctx must be an Activity, because the cast throws ClassCastException for any other Context.
     */
    public void Init(Context ctx) {
        mTencent = Tencent.createInstance(APPID, ctx);
        mActivity = (Activity) ctx;
    }

    public void onCancel() {

    }

    @Override
    public void onComplete(Object arg0) {
        // If the SDK already holds a valid session, its own openid and token are forwarded and the
        // JSON payload is ignored.
        if (mTencent.isSessionValid()) {
            ThirdLogin(mTencent.getOpenId(), mTencent.getAccessToken());
            IsLogined = true;
            return;
        }

        if (arg0 != null && arg0 instanceof JSONObject) {
            JSONObject valueJsonObject = (JSONObject) arg0;
            try {
                // getString throws JSONException when a key is absent, so a response without
                // either field ends in the catch and IsLogined stays false.
                String OpenId = valueJsonObject.getString("openid");
                String AccessToken = valueJsonObject.getString("access_token");
                if (OpenId != null && AccessToken != null) {
                    lastLoginOpenId = OpenId;
                    lastLoginAccessToken = AccessToken;
                    ThirdLogin(OpenId, AccessToken);
                    IsLogined = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void onError(UiError arg0) {

    }


    public void ThirdLogin(String openID, String TokenID) {
        HashMap<String, String> mhMap = new HashMap<String, String>();
        mhMap.put("openid", openID);
        mhMap.put("token", TokenID);

        // Registers the UnitedPlatform listener again on each call, before asking the platform to
        // log in with the constant 100 and the two credentials.
        Platform.getInstance().registerLoginProcessListener(UnitedPlatform.getInstance());
        Platform.getInstance().thirdSdkLogin(100, mhMap);
    }


    public void QQLogin() {
        // Order matters: a live session wins over the cached pair, and only a caller with neither
        // logged-in state gets the login dialog.
        if(mTencent.isSessionValid() && IsLogined){
            ThirdLogin(mTencent.getOpenId(), mTencent.getAccessToken());
        }else if(IsLogined){
            ThirdLogin(lastLoginOpenId, lastLoginAccessToken);
        }else{
            String cScope = "get_user_info,get_simple_userinfo";
            mTencent.login(mActivity, cScope, this);
        }
    }

    /**
     * Only clears the local flag, so the next QQLogin opens the login UI again even if the SDK
     * session is still valid.
     */
    public void QQLoginOut() {
        IsLogined = false;
    }

    public boolean QQInstalled() {
        return true;
    }
}
