/*
 * Empty subclass; all WeChat callback handling comes from WXCallbackActivity.
 */
package com.nortator.game.client.mah.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
