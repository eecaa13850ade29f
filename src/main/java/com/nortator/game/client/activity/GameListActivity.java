/*
 * Shows the game list and an advert banner from GameListManager, and lets the user download,
 * pause, resume, install or start each game. The activity registers as the manager's download
 * listener in onCreate and clears it in onDestroy; callbacks post their view work through
 * runOnUiThread. Both the row and its button act on the GameBean's numeric state, which getView
 * also uses to choose the button text and whether progress shows. Adverts already loaded go
 * straight into the flipper, missing ones are fetched and added when their callback arrives, and a
 * Handler message rotates them every five seconds.
 */
package com.nortator.game.client.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nortator.R;
import com.nortator.game.GameListManager;
import com.nortator.game.bean.GameBean;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;
import com.nortator.game.util.Utils;

import java.util.ArrayList;

public class GameListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener, GameListManager.GameDownloadListener, Handler.Callback  {
	private static final int MSGID_ADVERT_FLIPPER = 1;

	private ListAdapter adapter;

	private ListView listView;

	private Button btnBack;

	private ViewFlipper flipper;

	/**
	 * Set once the rotation message is first queued, so scheduleFlipper starts only one chain;
	 * after that handleMessage re-posts the message itself.
	 */
	private boolean scheduleFlipper;

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.game_list);

		GameListManager.getInstance().setDownloadListener(this);

		handler = new Handler(this);

		adapter = new ListAdapter();
		adapter.data = GameListManager.getInstance().getMoreList();

		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		flipper = (ViewFlipper) findViewById(R.id.flipper);

		initAdvertData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		GameListManager.getInstance().setDownloadListener(null);

		// Dropping pending messages and nulling handler stops handleMessage and scheduleFlipper
		// from touching the flipper after destruction, since both check handler for null first.
		handler.removeMessages(MSGID_ADVERT_FLIPPER);
		handler = null;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (handler != null) {
			switch (msg.what) {
			case MSGID_ADVERT_FLIPPER:
				// Re-posting here keeps a five-second cycle going for as long as the flipper holds
				// more than one image.
				if (flipper.getChildCount() > 1) {
					flipper.showNext();

					handler.sendEmptyMessageDelayed(MSGID_ADVERT_FLIPPER, 5000);
				}
				break;
			}
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			finish();
		} else {
			// getView tags the inflated row, which is the button's parent, with its GameBean, so
			// the bean is read from there.
			View parent = (View) v.getParent();
			GameBean bean = (GameBean) parent.getTag();
			// States follow the labels set in getView: 1 (download) and 3 (update) start a
			// download, 2 (installed) starts the game, 4 pauses, 5 resumes and 6 installs the
			// saved APK. Pause and resume change the state and redraw at once instead of waiting
			// for a callback.
			switch (bean.state) {
			case 1:
			case 3:
				GameListManager.getInstance().downloadGameApk(bean);
				break;
			case 2:
				startGame(bean);
				break;
			case 4:
				GameListManager.getInstance().pauseDownloadApk(bean);
				bean.state = 5;
				adapter.notifyDataSetChanged();
				break;
			case 5:
				GameListManager.getInstance().contiuneDownloadApk(bean);
				bean.state = 4;
				adapter.notifyDataSetChanged();
				break;
			case 6:
				Utils.installApk(this, bean.getGameSavePath());
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GameBean bean = adapter.data.get(position);
		// A row tap differs from its button: state 3 starts the installed game instead of
		// updating, and states 4 and 5 do nothing.
		switch (bean.state) {
		case 1:
			GameListManager.getInstance().downloadGameApk(bean);
			break;
		case 2:
		case 3:
			startGame(bean);
			break;
		case 6:
			Utils.installApk(this, bean.getGameSavePath());
			break;
		}
	}

	@Override
	public void downloadStateNotify(int id, final GameBean gameData, int msg) {
		// id picks the action: 1000000 and 10000 both redraw the list, 10 adds the bean's advert
		// to the flipper; other ids and msg are ignored.
		switch (id) {
		case 1000000:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
			break;
		case 10000:
			downloadIconFinish();
			break;
		case 10:
			downloadAdvertFinish(gameData);
			break;
		}
	}

	private void scheduleFlipper() {
		// Runs after the initial adverts and after each advert callback; e.g. the first image
		// arriving gives one child and nothing is queued, the second gives two and starts the
		// chain.
		if (handler != null && !scheduleFlipper && flipper.getChildCount() > 1) {
			scheduleFlipper = true;
			handler.sendEmptyMessageDelayed(MSGID_ADVERT_FLIPPER, 5000);
		}
	}

	private void downloadAdvertFinish(GameBean gameData) {
		final Drawable drawable = gameData.getAdvert();
		// A bean still without an advert after its callback adds nothing.
		if (drawable != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageView imageView = new ImageView(GameListActivity.this);
					imageView.setImageDrawable(drawable);
					flipper.addView(imageView);
					scheduleFlipper();
				}
			});
		}
	}

	private void downloadIconFinish() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void initAdvertData() {
		GameListManager glm = GameListManager.getInstance();
		ArrayList<GameBean> list = glm.getAdvertList();

		if (list != null && !list.isEmpty()) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				GameBean bean = list.get(i);
				Drawable drawable = bean.getAdvert();
				// Missing images are requested and appended later by downloadAdvertFinish, so the
				// banner order follows arrival, not list order.
				if (drawable == null) {
					glm.downloadGameAdvert(bean);
				} else {
					ImageView imageView = new ImageView(this);
					imageView.setImageDrawable(drawable);
					flipper.addView(imageView);
				}
			}

			scheduleFlipper();
		} else {
			flipper.setVisibility(View.GONE);
		}
	}

	private void startGame(GameBean gameData) {
		try {
			PackageManager pm = getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(gameData.packageName);
			UserInfo userInfo = UserInfo.getInstance();
			// the account goes only to a game signed like this one
			if (pm.checkSignatures(getPackageName(), gameData.packageName) == PackageManager.SIGNATURE_MATCH) {
				intent.putExtra("account", userInfo.getAccount());
				intent.putExtra("password", userInfo.getPwd());
				intent.putExtra("uid", userInfo.getUid());
				intent.putExtra("account_info", true);
			}
			startActivity(intent);
			// Launching a game ends this client: the activity finishes and the process exits.
			finish();
			System.exit(0);
		} catch (Exception e) {
			RuntimeData.log(e);
		}
	}

	private class ListAdapter extends BaseAdapter {
		/**
		 * Set once in onCreate from getMoreList; a null list shows as empty through getCount.
		 */
		ArrayList<GameBean> data;

		@Override
		public int getCount() {
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return data != null ? data.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view below is reset on each call: background, listener,
			// icon, text and progress visibility.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_game, null);
			}

			GameBean bean = data.get(position);

			ImageView icon = (ImageView) convertView.findViewById(R.id.game_icon);
			TextView name = (TextView) convertView.findViewById(R.id.game_name);
			Button btn = (Button) convertView.findViewById(R.id.game_state);
			btn.setBackgroundResource(R.drawable.btn_default_orange);
			btn.setOnClickListener(GameListActivity.this);

			Drawable iconDrawable = bean.getIcon(GameListActivity.this);
			if (iconDrawable == null) {
				icon.setImageResource(R.drawable.icon_default);
				// Until the icon exists a default image shows and a download is requested; the
				// icon callback then redraws the list.
				GameListManager.getInstance().downloadGameIcon(bean);
			} else {
				icon.setImageDrawable(iconDrawable);
			}

			name.setText(bean.name);
			boolean showProgress = false;
			switch (bean.state) {
			case 1:
				btn.setText(R.string.download);
				break;
			case 3:
				btn.setText(R.string.update);
				break;
			case 4:
				btn.setText(R.string.pause);
				showProgress = true;
				break;
			case 2:
				btn.setText(R.string.installed);
				// Installed games show plain text with no button background.
				btn.setBackgroundDrawable(null);
				break;
			case 5:
				btn.setText(R.string.goon);
				showProgress = true;
				break;
			case 6:
				btn.setText(R.string.install);
				showProgress = true;
				break;
			}

			ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.download_progress);
			// downloadPercent is drawn against this maximum, so it is read as 0 to 100.
			progressBar.setMax(100);
			if (showProgress) {
				progressBar.setProgress(bean.downloadPercent);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.INVISIBLE);
			}

			// Background alternates by position, e.g. row 0 uses the even drawable, row 1 the odd
			// one.
			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.drawable.game_item_even);
			} else {
				convertView.setBackgroundResource(R.drawable.game_item_odd);
			}

			convertView.setTag(bean);
			return convertView;
		}
	}
}
