/*
 * Mirrors three sound preferences into its controls, writes every control change back at once, and
 * binds a Sina Weibo account. The values live in the shared preferences file RuntimeData.DB_NAME
 * and are also pushed to SoundManager when an instance exists. The bind button starts a Weibo
 * login; on success it asks WebInterface to bind the account, tagging the request with
 * CONTEXT_WEIBO, and receiveData turns the reply into a toast.
 */
package com.nortator.game.client.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nortator.R;
import com.nortator.game.client.BasePopupView;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.SoundManager;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.font.FontManager;
import com.nortator.game.client.web.DataHandler;
import com.nortator.game.client.web.DataListener;
import com.nortator.game.client.web.WebInterface;

import weibo.sina.SinaWeibo;

public class SettingPopup extends BasePopupView implements
		SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, DataListener {
	/**
	 * Context id carried by the bind request and checked in receiveData to recognise its reply.
	 */
	private static final int CONTEXT_WEIBO = 2;
	private SeekBar volSeekBar;
	private CheckBox muteCheckBox;
	private CheckBox bgSoundCheckBox;
	private Button bindSinaWeibo;
	private Context context;
	private SharedPreferences sp;

	public SettingPopup(View layout) {
		super(layout);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		context = getContext();
		sp = context.getSharedPreferences(RuntimeData.DB_NAME, Context.MODE_PRIVATE);
		
		TextView title = (TextView) findViewById(R.id.popupTitle);
		title.setTypeface(FontManager.getInstance().getWending());
		
		volSeekBar = (SeekBar) root.findViewById(R.id.volSeekBar);
		muteCheckBox = (CheckBox) root.findViewById(R.id.muteCheckBox);
		bgSoundCheckBox = (CheckBox) root.findViewById(R.id.soundCheckBox);
		
		final View view = root.findViewById(R.id.bind_sina_weibo);
		// The button is wired only when the view really is a Button; otherwise bindSinaWeibo stays
		// null and clicks fall through to the base class.
		if (view instanceof Button) {
			bindSinaWeibo = (Button) view;
			bindSinaWeibo.setOnClickListener(this);
		}

		// The controls are filled before the listeners are attached, so this first load does not
		// fire them.
		updateUIData();

		volSeekBar.setOnSeekBarChangeListener(this);
		muteCheckBox.setOnCheckedChangeListener(this);
		bgSoundCheckBox.setOnCheckedChangeListener(this);
	}

	private void updateUIData() {
		// sound_open means sound is on, so the mute box shows its inverse; missing keys default to
		// sound on, background sound on and volume 50.
		boolean openSound = sp.getBoolean("sound_open", true);
		muteCheckBox.setChecked(!openSound);

		boolean openBgSound = sp.getBoolean("bg_sound_open", true);
		bgSoundCheckBox.setChecked(openBgSound);

		int vol = sp.getInt("sound_vol", 50);
		volSeekBar.setMax(100);
		volSeekBar.setProgress(vol);
	}

	@Override
	protected void onShow() {
		// The listeners are attached by now, so any control whose value changes here fires its
		// listener, which re-applies the value and saves it back.
		updateUIData();
	}

	@Override
	public void onClick(View v) {
		if (v == bindSinaWeibo) {
			bindSinaWeibo();
		} else {
			super.onClick(v);
		}
	}

	private void bindSinaWeibo() {
		SinaWeibo.login(new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				// A what of 1 leads to the bind request; every other value shows the failure
				// toast.
				case 1:
					String uid = UserInfo.getInstance().getUid();
					String source = "sina";
					String sourceUid = SinaWeibo.getUid();
					String accesstoken = SinaWeibo.getSessionKey();
					WebInterface wi = WebInterface.getInstance();
					wi.requestShareBind(SettingPopup.this, uid, source,
							sourceUid, accesstoken, CONTEXT_WEIBO);
					break;
				default:
					Toast.makeText(context, R.string.bind_wb_fail,
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SoundManager sm = SoundManager.getInstance();
		if (buttonView == bgSoundCheckBox) {
			// SoundManager may be absent, but the preference is saved either way.
			if (sm != null) {
				sm.setCanPlayBackgroundSound(isChecked);
				if (isChecked)
					sm.playBackgroundSound();
				else
					sm.closeBackgroundSound();
			}
			sp.edit().putBoolean("bg_sound_open", isChecked).commit();
		} else if (buttonView == muteCheckBox) {
			if (sm != null) {
				// Checking the mute box turns the sound switch off, and the saved sound_open flag
				// is inverted to match.
				sm.setSoundSwitch(!isChecked);
			}
			sp.edit().putBoolean("sound_open", !isChecked).commit();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		SoundManager sm = SoundManager.getInstance();
		if (sm != null) {
			// Progress from 0 to 100 becomes a volume from 0.0 to 1.0, so 50 gives 0.5; each step
			// is saved with commit.
			sm.setSoundVol((float) progress / 100);
		}
		sp.edit().putInt("sound_vol", progress).commit();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void receiveData(DataHandler dh) {
		String msg = dh.getMsg();

		// Replies with any other context id are ignored.
		switch (dh.getContextId()) {
		case CONTEXT_WEIBO:
			// Server text is shown as it is; only when it is empty is ret used, with 1 giving the
			// success string and anything else the failure string.
			if (TextUtils.isEmpty(msg)) {
				int ret = dh.getInt("ret");
				msg = context.getString(ret == 1 ? R.string.bind_wb_success
						: R.string.bind_wb_fail);
			}
			GameController.getInstance().showToast(msg);
			break;
		}

	}
}
