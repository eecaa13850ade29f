/*
 * Shows five rule images in a ViewFlipper, one page per tab of a RadioGroup, and fills each page
 * from a file cached in a save directory. On creation and on each tab change, that page's file is
 * checked. If it is missing or cannot be decoded, DownloadManager fetches it in the background.
 * The listener's callbacks are posted to the UI thread, where the page whose tag is that ImageInfo
 * gets its progress text or its final image. Pages, tabs and ImageInfo entries share one index.
 */
package com.nortator.game.client.mah;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nortator.core.util.AndroidFileUtil;
import com.nortator.game.client.activity.BaseActivity;
import com.nortator.game.download.DownloadManager;
import com.nortator.game.download.DownloadManager.DownloadListener;
import com.nortator.game.download.DownloadManager.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RuleActivity extends BaseActivity implements OnClickListener,
		OnCheckedChangeListener {
	private static final String RULE_4_8 = "http://www.rules.example/hall/images/hf/2.jpg";
	private static final String RULE_1_2 = "http://www.rules.example/hall/images/hf/1.jpg";
	private static final String RULE_12_32 = "http://www.rules.example/hall/images/hf/3.jpg";
	private static final String RULE_44_88 = "http://www.rules.example/hall/images/hf/4.jpg";
	private static final String RULE_OTHER = "http://www.rules.example/hall/images/hf/5.jpg";

	/**
	 * FILES and URLS pair by index, so FILES[0] "4.jpg" is saved from RULE_44_88; tab i,
	 * imageInfoList entry i and flipper child i all refer to the same pair.
	 */
	private static final String[] FILES = {"4.jpg", "3.jpg", "2.jpg", "1.jpg", "5.jpg" };
	private static final String[] URLS = {RULE_44_88, RULE_12_32, RULE_4_8, RULE_1_2, RULE_OTHER};
	
	private static final String RULE_DIR = "rule";
	
	private ViewFlipper flipper;
	private Button backBtn;
	
	private String savePath;
	private List<Integer> itemList;
	private List<ImageInfo> imageInfoList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mah_rule);
		
		savePath = AndroidFileUtil.getSdcardSaveDir(RULE_DIR, ".NortatorGame");
		
		flipper = (ViewFlipper)findViewById(R.id.flipper);
		backBtn = (Button)findViewById(R.id.navigation_back);
		backBtn.setOnClickListener(this);
		RadioGroup tabBar = (RadioGroup)findViewById(R.id.tab_bar);
		tabBar.setOnCheckedChangeListener(this);
		
		itemList = new ArrayList<Integer>(4);
		itemList.add(R.id.tab_1);
		itemList.add(R.id.tab_2);
		itemList.add(R.id.tab_3);
		itemList.add(R.id.tab_4);
		itemList.add(R.id.tab_5);
		
		imageInfoList = new ArrayList<ImageInfo>();
		// The count 5 must match the lengths of FILES, URLS and itemList.
		for (int i = 0; i < 5; i++) {
			ImageInfo info = new ImageInfo();
			info.downloadUrl = URLS[i];
			info.fileName = FILES[i];
			imageInfoList.add(info);
		}
		
		// Pages are built before the first check so that download callbacks can find their page by
		// tag.
		updateUI();
		
		// Only the first page's image is checked at start; each of the others is checked when its
		// tab is picked.
		checkAndDownload(imageInfoList.get(0));
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (itemList == null || itemList.isEmpty()) {
			return;
		}
		// indexOf boxes checkedId and compares by value, giving -1 for an id not in itemList,
		// which is then ignored.
		int index = itemList.indexOf(checkedId);
		if (index > -1) {
			flipper.setDisplayedChild(index);
			
			checkAndDownload(imageInfoList.get(index));
		}
	}
	
	private class ImageInfo {
		String fileName;
		String downloadUrl;
	}

	private void checkAndDownload(ImageInfo imageInfo){
		boolean toDownload = false;
		String fileName = null;
		
		if (savePath != null) {
			File file = new File(savePath, imageInfo.fileName);
			fileName = file.getAbsolutePath();
			// A file that exists but fails to decode is deleted and fetched again; a good one is
			// decoded only to test it and is then recycled.
			if (!file.exists()) {
				toDownload = true;
			} else {
				Bitmap b = BitmapFactory.decodeFile(fileName);
				if (b == null) {
					file.delete();
					toDownload = true;
				} else {
					b.recycle();
				}
			}
		} else {
			// Without a save directory the download is still started, with fileName left null.
			toDownload = true;
		}
		if (toDownload) {
			downLoadImage(imageInfo,fileName);
		}
	}
	/**
	 * 下载图片
	 * @param imageInfo
	 * @param fileName
	 */
	private void downLoadImage(final ImageInfo imageInfo, final String fileName) {
		DownloadManager.getInstance().addBackgroundTask(
				new DownloadTask(imageInfo.downloadUrl, fileName , new DownloadListener() {

					@Override
					public void downloadStateNotify(DownloadTask downloadTask,
							int downloadState, final int percent) {
						// 5：下载完成
						if (downloadState == 5){
							// Both updates go through runOnUiThread so the views are touched on
							// the UI thread, whatever thread reports the state; percent is final
							// so the Runnable can capture it.
							runOnUiThread(new Runnable(){

								@Override
								public void run() {
									downLoadFinish(imageInfo);
								}
								
							});
							
						}
						// 4：下载中
						if (downloadState == 4){
							runOnUiThread(new Runnable(){

								@Override
								public void run() {
									downLoading(imageInfo,percent);
								}
								
							});
						}
						
					}
					
				}));
	}
	/**
	 * 构建UI
	 */
	private void updateUI() {
		flipper.removeAllViews();
		
		LayoutInflater inflater = LayoutInflater.from(this);
		for (ImageInfo imageInfo : imageInfoList) {
			if (imageInfo == null) {
				continue;
			}
			View view = inflater.inflate(R.layout.rule_item, null);
			ImageView image = (ImageView)view.findViewById(R.id.image);
			ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.imageDownloadProgress);
			TextView progress = (TextView)view.findViewById(R.id.downloadPercent);
			
			if (savePath != null) {
				File file = new File(savePath, imageInfo.fileName);
				if (file.exists()) {
					try {
						Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
						if (bm != null) {
							image.setImageBitmap(bm);
						}
					} catch (OutOfMemoryError e) {
					}
					
					// 已下载过
					progressBar.setVisibility(View.INVISIBLE);
					progress.setVisibility(View.INVISIBLE);
				}
			}
			
			// The tag ties the page to its ImageInfo for the lookups in downLoadFinish and
			// downLoading; clicks on the page reach onClick but do nothing there, since only
			// backBtn is handled.
			view.setOnClickListener(this);
			view.setClickable(true);
			view.setTag(imageInfo);
			
			flipper.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}

	}
	/**
	 * 下载完成
	 * @param imageInfo
	 */
	private void downLoadFinish(ImageInfo imageInfo){
		if (imageInfo != null) {
			int count = flipper.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = flipper.getChildAt(i);
				// Pages are matched by reference to the ImageInfo, and the loop stops at the first
				// match.
				if (view.getTag() == imageInfo) {
					ImageView image = (ImageView)view.findViewById(R.id.image);
					ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.imageDownloadProgress);
					TextView progress = (TextView)view.findViewById(R.id.downloadPercent);
					
					if (savePath != null) {
						File file = new File(savePath, imageInfo.fileName);
						if (file.exists()) {
							Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
							image.setImageBitmap(bm);
							
							// 已下载过
							progressBar.setVisibility(View.INVISIBLE);
							progress.setVisibility(View.INVISIBLE);
						}
					}
					break;
				}
			}
		}
	}
	/**
	 * 正在下载
	 * @param imageInfo
	 * @param progress
	 */
	private void downLoading(ImageInfo imageInfo, int progress){
		if (imageInfo != null) {
			int count = flipper.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = flipper.getChildAt(i);
				if (view.getTag() == imageInfo) {
					ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.imageDownloadProgress);
					TextView progressTxt = (TextView)view.findViewById(R.id.downloadPercent);
					
					progressBar.setVisibility(View.VISIBLE);
					progressTxt.setVisibility(View.VISIBLE);
					
					// The percent is shown as text, e.g. 42 becomes "42%"; both progress views are
					// made visible first, in case updateUI hid them for a file that was later
					// deleted.
					progressTxt.setText(progress + "%");
					break;
				}
			}
		}
	}
}
