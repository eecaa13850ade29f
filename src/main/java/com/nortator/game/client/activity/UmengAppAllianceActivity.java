package com.nortator.game.client.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.nortator.R;

/**
 * Stand-in for the app-alliance ad wall (Umeng's recommended-apps screen), an outside ad service
 * that is not rebuilt here: a plain screen with one line of text; back closes it.
 */
public class UmengAppAllianceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.alliance_standin);
		setContentView(text);
	}
}
