/*
 * Plays a gold egg animation and then shows the prize, with each step scheduled through one
 * Handler. 500 ms after the layout loads, the aperture spins and the big layout falls in. 2000 ms
 * later the controller is asked for the egg result, which is shown in a toast, and 500 ms after
 * that the activity finishes. Key presses are swallowed while the sequence runs.
 */
package com.nortator.game.client.mah;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortator.definition.CMD_Game;
import com.nortator.game.client.GameController;
import com.nortator.game.client.mah.protocol.MahController;

public class GoldEggActivity extends Activity implements Handler.Callback {

	private static final int MSG_START_ANI = 1;
	private static final int MSG_SHOW_RESULT = 2;
	private static final int MSG_FINISH = 3;
	private ImageView aperture;
    private View bigLayout;
	
    private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.egg_view);
		
		onFinishInflate();
	}

	private void onFinishInflate() {
		bigLayout = findViewById(R.id.big_layout);
		// Hidden until the animation starts, so it does not show before falling in.
		bigLayout.setVisibility(View.INVISIBLE);
		
		aperture = (ImageView) findViewById(R.id.aperture_big);
		handler = new Handler(this);
		handler.sendEmptyMessageDelayed(MSG_START_ANI, 500);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes every key, including back, so the sequence cannot be cut short.
		return true;
	}


	
	
	private void startAnimation() {
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.rotate_center);
		aperture.startAnimation(animation);
		
		Animation smashAnimation = AnimationUtils.loadAnimation(this, R.anim.fall_down_and_miss);
		bigLayout.setVisibility(View.VISIBLE);
		bigLayout.startAnimation(smashAnimation);
		
		handler.sendEmptyMessageDelayed(MSG_SHOW_RESULT, 2000);
	}
	
	private void showResult() {
		GameController controller = MahController.getInstance();
		CMD_Game.tagGoldEgg eggResult = ((MahController)controller).sendGainGoldEgg();
		// With no result, or with a type other than 1 or 2, the activity finishes at once and
		// shows no toast.
		if(eggResult == null) {
			finish();
			return;
		}
		
		String result = null;
		switch(eggResult.goldEggType) {
		case 1: // 金币
			result = getString(R.string.award_gold, eggResult.goldData);
			break;
		case 2: // 礼券
			result = getString(R.string.award_coupon, eggResult.goldData);
			break;
		default:
			finish();
			return;
		}
		
		LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.room_task_finish, null);
        TextView text = (TextView) layout.findViewById(R.id.mission_reword_text);
        // The toast is built only if the inflated layout has the text view; the finish message is
        // sent either way.
        if(text != null) {
        	text.setText(result);
        	Toast toast = new Toast(this);
        	toast.setDuration(Toast.LENGTH_LONG);
        	toast.setView(layout);
        	toast.show();
        }
        
        handler.sendEmptyMessageDelayed(MSG_FINISH, 500);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
		case MSG_START_ANI:
			startAnimation();
			break;
		case MSG_SHOW_RESULT:
			showResult();
			break;
		case MSG_FINISH:
			finish();
			break;
		}
		// Returns true for every message, marking it handled.
		return true;
	}
	
}
