/*
 * Stand-in for China Mobile MM's billing SDK (mm.purchasesdk.Purchase): only the members this program calls.
 * Billing is not rebuilt: init reports done, every order answers unpaid.
 */
package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;

public class Purchase {
	public static final String INIT_OK = "100";
	/** the answer to every order: not paid */
	public static final String BILLING_UNPAID = "1030001";

	private static Purchase instance;

	public static synchronized Purchase getInstance() {
		if (instance == null) {
			instance = new Purchase();
		}
		return instance;
	}

	public void setAppInfo(String appId, String appKey) {
	}

	public void init(Context context, OnPurchaseListener listener) {
		listener.onInitFinish(INIT_OK);
	}

	public void order(Context context, String paycode, int count, String tradeId, boolean isAsyn,
			OnPurchaseListener listener) {
		listener.onBillingFinish(BILLING_UNPAID, new HashMap<String, Object>());
	}

	public static String getReason(String code) {
		return INIT_OK.equals(code) ? "初始化成功" : "未支付";
	}
}
