package weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nortator.R;
import com.nortator.core.util.AndroidFileUtil;
import com.nortator.game.client.GameController;
import com.renren.api.connect.android.Renren;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import weibo.sina.SinaWeibo;

/**
 * 分享文字和截图：com.weibo.android.source 为 sina、qq 或 renren，结果以 toast 提示
 */
public class ShareActivity extends Activity implements IUiListener, Renren.RequestListener {

	public static final String EXTRA_CONTENT = "com.weibo.android.content";
	public static final String EXTRA_PIC_URI = "com.weibo.android.pic.uri";
	public static final String EXTRA_SOURCE = "com.weibo.android.source";

	private static final String QQ_APPID = "YOUR_TENCENT_APP_ID";
	private static final String RENREN_API_KEY = "YOUR_RENREN_API_KEY";
	private static final String RENREN_SECRET = "YOUR_RENREN_SECRET";
	private static final String RENREN_APPID = "YOUR_RENREN_APP_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		String content = in.getStringExtra(EXTRA_CONTENT);
		String picPath = in.getStringExtra(EXTRA_PIC_URI);
		String source = in.getStringExtra(EXTRA_SOURCE);
		if ("sina".equals(source)) {
			byte[] image = picPath != null ? AndroidFileUtil.loadFromFile(picPath) : null;
			// SinaWeibo finishes this activity and reports the outcome.
			SinaWeibo.sendFeed(this, content, image);
		} else if ("qq".equals(source)) {
			Bundle params = new Bundle();
			params.putString("summary", content);
			params.putString("imageLocalUrl", picPath);
			Tencent.createInstance(QQ_APPID, this).shareToQQ(this, params, this);
		} else if ("renren".equals(source)) {
			new Renren(RENREN_API_KEY, RENREN_SECRET, RENREN_APPID, this).publishFeed(this, content, picPath, this);
		} else {
			finish();
		}
	}

	private void showResult(boolean succ) {
		int res = succ ? R.string.share_weibo_success : R.string.share_weibo_fail;
		GameController.getInstance().showToast(getString(res));
		finish();
	}

	@Override
	public void onComplete(Object response) {
		showResult(true);
	}

	@Override
	public void onError(UiError error) {
		showResult(false);
	}

	@Override
	public void onCancel() {
		finish();
	}

	@Override
	public void onComplete(String response) {
		showResult(true);
	}
}
