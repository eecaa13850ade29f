/*
 * Registration screen: onFinishInflate binds the account, password, confirmation and nickname
 * fields, the gender radio group and two buttons. On commit, checkInput reports the first failing
 * rule as a centered toast; on success, the trimmed values and a gender code go to GameController,
 * which starts signup. Committing with the literal debug account text opens a dialog of check
 * boxes that toggle RuntimeData flags instead. The back button calls GameController.back, while
 * system back (onBack) forwards to the home map layout.
 */
package com.nortator.game.client.scene;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.nortator.R;
import com.nortator.game.GameServerListManager;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;

/**
 * 用户注册
 * 
 */
public class RegisterScene extends BaseViewObject implements View.OnClickListener, SceneInterface,
        RadioGroup.OnCheckedChangeListener {

    private EditText pwdEdit;
    private EditText confirmPwdEdit;
    private EditText nickEdit;
    private EditText userEdit;

    private Button backBtn;
    private Button commitBtn;

    /**
     * Id of the checked gender button; RadioGroup gives -1 when none is checked, which fails the
     * gender check.
     */
    private int radioId;

    private static final String TAG = "RegisterScene";

    public RegisterScene(View root) {
        super(root);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.userEdit = (EditText) findViewById(R.id.edit_account);
        this.pwdEdit = (EditText) findViewById(R.id.edit_pwd);
        this.confirmPwdEdit = (EditText) findViewById(R.id.edit_pwd_confirm);
        this.nickEdit = (EditText) findViewById(R.id.edit_nick);

        RadioGroup group = (RadioGroup) findViewById(R.id.gender_radio);
        group.setOnCheckedChangeListener(this);

        // Read once here because onCheckedChanged fires only on later changes; a button checked by
        // default would otherwise go unrecorded.
        radioId = group.getCheckedRadioButtonId();

        this.backBtn = (Button) findViewById(R.id.btn_back);
        this.commitBtn = (Button) findViewById(R.id.btn_commit);

        this.backBtn.setOnClickListener(this);
        this.commitBtn.setOnClickListener(this);
    }

    private void setWarningWord(int messageId) {
        Toast toast = Toast.makeText(getContext(), messageId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 检查输入合法性
     * 
     * @return true:合法
     */
    private boolean checkInput() {
        // Checks run in order, and only the first failure is shown. The debug shortcut also
        // returns false, so no signup follows it.
        boolean flag = false;
        if (TextUtils.equals(userEdit.getText(), "@1517")) {
            showDebugDialog();
        } else if (userEdit.length() == 0) {
            setWarningWord(R.string.warn_account_empty);
        } else if (pwdEdit.length() == 0) {
            setWarningWord(R.string.warn_pwd_empty);
        } else if (confirmPwdEdit.length() == 0) {
            setWarningWord(R.string.warn_confirm_pwd_empty);
        } else if (confirmPwdEdit.length() != pwdEdit.length()
                || !TextUtils.equals(confirmPwdEdit.getText(), pwdEdit.getText())) {
            // Reached when the lengths or the texts differ. This compares the raw text, while
            // onClick trims before sending.
            setWarningWord(R.string.warn_pwd_conflict);
        } else if (nickEdit.length() == 0) {
            setWarningWord(R.string.warn_nick_empty);
        } else if (radioId != R.id.radio_male && radioId != R.id.radio_female) {
            // Gender must be one of the two known buttons.
            setWarningWord(R.string.warn_gender_empty);
        } else {
            flag = true;
        }
        return flag;
    }

    private void showDebugDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());

        dialog.setTitle("调试窗口");
        dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK just leaves the scene; each toggle has already been applied as it was
                // clicked.
                GameController.getInstance().back();
            }
        });

        // Order must match R.array.debug_items and the switch indices 0 to 4.
        boolean[] checkedItems = {
                RuntimeData.LOG_ENABLE,
                RuntimeData.CONNECT_TO_TEST,
                RuntimeData.addressIP,
                RuntimeData.WEIBO_SHARE_ENABLE,
                RuntimeData.LOG_CATCH_ENABLE
        };
        dialog.setMultiChoiceItems(R.array.debug_items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                switch (which) {
                    case 0:
                        RuntimeData.LOG_ENABLE = isChecked;
                        break;
                    case 1:
                        // All four cached server lists are cleared before logout, so nothing from
                        // the previous server set remains.
                        RuntimeData.CONNECT_TO_TEST = isChecked;
                        GameServerListManager gslm = GameServerListManager.getInstance();
                        gslm.clearDomains();
                        gslm.clearServers();
                        gslm.clearStations();
                        gslm.clearServerMapList();

                        // 重新拉域名,端口
                        GameController.getInstance().logoutHall();
                        break;
                    case 2:
                        RuntimeData.addressIP = isChecked;
                        break;
                    case 3:
                        RuntimeData.WEIBO_SHARE_ENABLE = isChecked;
                        break;
                    case 4:
                        RuntimeData.LOG_CATCH_ENABLE = isChecked;
                        break;
                    default:
                        break;
                }
            }
        });

        // The dialog only changes RuntimeData flags and cached server data.
        dialog.create().show();
    }

    @Override
    public void onClick(View v) {
        if (v == commitBtn) {
            // Logged before validation, so failed attempts are counted too.
            RuntimeData.onEvent(getContext(), "register_btnCommit");
            if (checkInput()) {
                final String account = userEdit.getText().toString().trim();
                final String password = pwdEdit.getText().toString().trim();
                final String nickName = nickEdit.getText().toString().trim();
                // Male gives 1; otherwise 0, which checkInput has already limited to female.
                final int gender = radioId == R.id.radio_male ? 1 : 0;
                GameController netCenter = GameController.getInstance();
                // The user data is stored on the controller before signupForWeb is called.
                netCenter.setRegisterUser(account, password, nickName, gender);
                netCenter.signupForWeb();
            }
        } else if (v == backBtn) {
            RuntimeData.onEvent(getContext(), "register_btnBack");
            GameController.getInstance().back();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public boolean onBack() {
        RuntimeData.log(TAG, "onBack");
        final GameController gc = GameController.getInstance();
        // Returning true marks the back press as handled; it goes to the home map layout rather
        // than calling back().
        gc.forward(gc.getHomeMapLayoutID());
        return true;
    }

    @Override
    public void onUpdate() {
        RuntimeData.log(TAG, "onUpdate");
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public Bundle getForwardParam() {
        return null;
    }

    @Override
    public void onReceiveMessage(Object msg) {
        RuntimeData.log(TAG, "onReceiveMessage");
    }

    @Override
    public void onReceiveCmd(int cmd, int param, Bundle p) {
    }

    @Override
    public View getSystemView() {
        // The root view passed to the constructor and held by BaseViewObject.
        return root;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Keeps radioId current for checkInput and for the gender code.
        this.radioId = checkedId;
    }
}
