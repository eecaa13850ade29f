/*
 * Runs a UnionPay top-up. It shows a charge popup for a fee passed in the launching intent and
 * requests an order from the server when the user confirms. It then checks that the reply parses
 * as XML, hands it to the payment plugin and closes. When launched without "from" equal to "98pk",
 * it treats the "xml" extra as a payment response, refreshes user info on a matching code and
 * finishes at once because no fee is set. The payCanceled flag links the progress dialog's cancel
 * action to receiveData, so a reply that arrives after cancelling is dropped.
 */
package com.nortator.game.client.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.nortator.R;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.bean.UnionPayResult;
import com.nortator.game.client.font.FontManager;
import com.nortator.game.client.ui.ChargePopup;
import com.nortator.game.client.web.DataHandler;
import com.nortator.game.client.web.DataListener;
import com.nortator.game.client.web.WebInterface;
import com.unionpay.upomp.tbow.paymain;
import com.unionpay.upomp.tbow.utils.MyBaseActivity;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class UnionPayActivity extends BaseActivity implements View.OnClickListener, PopupWindow.OnDismissListener,
        DataListener {

    private static final String TAG = "UnionPay";

    /**
     * Created in getContentView, which must run before anything uses this popup.
     */
    private ChargePopup chargePopup;
    private Button btnNotice;
    private ProgressDialog dialog;
    /**
     * Set only on the "98pk" branch; it stays 0 otherwise, and any value below 1 closes the
     * activity in onCreate.
     */
    private int fee;
    /**
     * Set when the progress dialog is cancelled and cleared before each order request; receiveData
     * ignores the reply while it is true.
     */
    private boolean payCanceled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentParam();
        // A fee below 1, as on the payment-response path, leaves nothing to charge, so the
        // activity closes without showing a popup.
        if (fee < 1) {
            finish();
        } else {
            // getContentView builds chargePopup, so it must run before show().
            View view = getContentView();
            chargePopup.show();
            setContentView(view);
        }
    }

    private View getContentView() {
        View view = getLayoutInflater().inflate(R.layout.charge_popup, null);
        view.setBackgroundResource(R.drawable.translucent);

        btnNotice = (Button) view.findViewById(R.id.btn_notice);
        btnNotice.setTypeface(FontManager.getInstance().getWending());
        btnNotice.setOnClickListener(this);

        chargePopup = new ChargePopup(view);
        chargePopup.setChargeFee(fee);
        chargePopup.setOnDismissListener(this);
        return view;
    }

    private void readIntentParam() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Only "98pk" marks a charge request; any other value, including a missing one, is
                // read as a returned payment response.
                String from = bundle.getString("from");
                if ("98pk".equals(from)) {
                    // Debug builds always charge 1, whatever fee was passed.
                    if (RuntimeData.DEBUG) {
                        fee = 1;
                    } else {
                        fee = bundle.getInt("fee");
                    }
                } else {
                    // 支付接口返回数据
                    String response = bundle.getString("xml");
                    RuntimeData.log(TAG, "response=%s", response);
                    // Responses that do not contain "UpPay.Rsp" are not parsed.
                    if (response != null && response.contains("UpPay.Rsp")) {
                        UnionPayResult payResult = UnionPayResult.parse(response);
                        if (payResult != null) {
                            // Element 9 of the parsed result is the code compared below; only
                            // "0000" triggers a refresh of the player's info.
                            String code = payResult.payResult[9];
                            // update user info if paysuccess
                            if ("0000".equals(code)) {
                                GameController.getInstance().requestMyInfo();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the payment plugin with the server's order XML and this activity's class name in the
     * bundle. The package name is set on MyBaseActivity before the launch.
     */
    private void startUnionPlugin(String xml) {
        MyBaseActivity.setPackageName(getPackageName());
        Intent intent = new Intent(this, paymain.class);
        Bundle bundle = new Bundle();
        bundle.putString("xml", xml);
        bundle.putString("packageName", this.getClass().getName());
        intent.putExtras(bundle);
        ActivityUtil.startActivity(this, intent);
    }

    private String getTimeStamp() {
        // Math.random() lies in [0,1), so (r*9+1)*100000 lies in [100000, 1000000) and rand always
        // has six digits; e.g. r=0.5 gives 550000.
        int rand = (int) ((Math.random() * 9 + 1) * 100000);
        long time = System.currentTimeMillis();
        // The current milliseconds followed by the six random digits, used as the order sign; e.g.
        // time T and rand 550000 give "T550000".
        return time + "" + rand;
    }

    private void showProgressDialog(int resId) {
        String message = getString(resId);
        // Reuses an existing dialog; if showing it again throws, the dialog is dropped and a new
        // one is created below.
        if (dialog != null) {
            try {
                dialog.setMessage(message);
                dialog.show();
            } catch (Exception e) {
                dialog = null;
            }
        }
        if (dialog == null) {
            String title = GameController.getInstance().getAppName();
            // The dialog is cancelable, and cancelling only marks payCanceled; the web request
            // itself keeps running.
            dialog = ProgressDialog
                    .show(this, title, message, false, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            payCanceled = true;
                        }
                    });
        }
    }

    /**
     * Dismissal is posted with runOnUiThread, so this may be called from any thread; a failing
     * dismiss is ignored.
     */
    private void dismissProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnNotice) {
            String[] strings = getResources().getStringArray(R.array.charge_union_tip);
            // The tip strings are joined, one per line, into a single dialog message.
            String text = TextUtils.join("\n", strings);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_title_union);
            builder.setMessage(text);
            builder.setNegativeButton(R.string.btn_close, null);
            builder.show();
        }
    }

    @Override
    public void onDismiss() {
        // The popup has closed. An order is requested only if its charge button was pressed;
        // otherwise the activity ends.
        if (chargePopup.isPressedCharge()) {
            // Cleared before the request so that a cancel from an earlier dialog does not suppress
            // this reply.
            payCanceled = false;
            showProgressDialog(R.string.order_requesting);
            String uid = UserInfo.getInstance().getUid();
            // Uses the fee now held by the popup; this local shadows the field read from the
            // intent.
            int fee = chargePopup.getChargeFee();
            String orderSign = getTimeStamp();
            WebInterface.getInstance().requestUnionPay(this, uid, fee, orderSign, 0);
        } else {
            finish();
        }
    }

    @Override
    public void receiveData(DataHandler dataHandler) {
        dismissProgressDialog();
        if (!payCanceled) {
            // A null handler or an empty body shows the network error toast, and the activity
            // stays open.
            if (dataHandler == null || TextUtils.isEmpty(dataHandler.getSource())) {
                String text = getString(R.string.http_error);
                GameController.getInstance().showToast(text);
            } else {
                final String xml = dataHandler.getSource();
                RuntimeData.log(TAG, "xml=%s", xml);
                StringReader stream = new StringReader(xml);
                XmlPullParser parser = Xml.newPullParser();
                try {
                    parser.setInput(stream);
                    // Walks the whole document only to confirm it parses. Any exception shows the
                    // data error toast and returns before the plugin is launched.
                    int event = parser.next();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        event = parser.next();
                    }
                } catch (Exception e) {
                    // parser error and toast
                    String text = getString(R.string.data_error);
                    GameController.getInstance().showToast(text);
                    return;
                }

                // Launching the plugin and finishing both run on the UI thread, in that order.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startUnionPlugin(xml);
                        finish();
                    }
                });
            }
        }
    }

}
