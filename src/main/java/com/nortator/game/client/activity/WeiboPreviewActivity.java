/*
 * Previews a screenshot and share text before sharing them to Sina Weibo. onCreate reads the
 * picture path and the text from the intent, blurs what lies behind the window and shows the image
 * with a rotate animation. Two other share buttons are hidden. The Sina button forwards both
 * values to ShareActivity and closes the preview.
 */
package com.nortator.game.client.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.nortator.R;

import weibo.ShareActivity;

public class WeiboPreviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The same keys are used to read the incoming extras and to pass them on to ShareActivity.
     */
    public static final String EXTRA_PIC_URI = "com.weibo.android.pic.uri";
    public static final String EXTRA_CONTENT = "com.weibo.android.content";

    private Button sina;
    private Button qq;
    private Button renren;
    private Button close;
    private String picPath;
    private String content;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent in = getIntent();
        if (in != null) {
            picPath = in.getStringExtra(EXTRA_PIC_URI);
            content = in.getStringExtra(EXTRA_CONTENT);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        setContentView(R.layout.weibo_preview);

        sina = (Button) findViewById(R.id.btn_shareToSina);
        sina.setOnClickListener(this);
        qq = (Button) findViewById(R.id.btn_shareToQQ);
        qq.setOnClickListener(this);
        qq.setVisibility(View.INVISIBLE);
        renren = (Button) findViewById(R.id.btn_shareToRenren);
        renren.setOnClickListener(this);
        renren.setVisibility(View.INVISIBLE);
        close = (Button) findViewById(R.id.btn_cancel);
        close.setOnClickListener(this);
        ImageView image = (ImageView) findViewById(R.id.share_img);
        // The image is decoded directly from the file path received in the intent.
        image.setImageBitmap(BitmapFactory.decodeFile(picPath));

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_left);
        // Keeps the view in its end pose after the animation.
        anim.setFillAfter(true);
        View rl_body = findViewById(R.id.rl_body);
        rl_body.startAnimation(anim);
    }

    @Override
    public void onClick(View v) {
        if (v == close) {
            finish();
        } else if (v == sina) {
            Intent intent = new Intent(WeiboPreviewActivity.this, ShareActivity.class);
            intent.putExtra(EXTRA_CONTENT, content);
            intent.putExtra(EXTRA_PIC_URI, picPath);
            // Marks the share source as "sina" for ShareActivity.
            intent.putExtra("com.weibo.android.source", "sina");
            ActivityUtil.startActivity(this, intent);
            // The preview closes once the share screen has been launched.
            finish();
        } else if (v == qq) {

        } else if (v == renren) {

        }
    }
}
