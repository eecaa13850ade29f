/*
 * Drives a match header whose root is a ViewSwitcher. Page 0 shows the title image for match types
 * 1 and 2, and page 1 is the weekly page for type 3. setMatchType stores the type, which decides
 * what the history button opens and whether the remaining-count and match-ID texts are updated.
 * The clock pointer animation starts at most once per instance, guarded by isClockRun. The two
 * buttons open web pages in the web view activity.
 */
package com.nortator.game.client.mah.scene;

import android.graphics.Typeface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.activity.ActivityUtil;
import com.nortator.game.client.font.FontManager;
import com.nortator.game.client.mah.R;
import com.nortator.game.client.web.WebInterface;

public class MatchTitle extends BaseViewObject implements View.OnClickListener {

    private ViewSwitcher switcher;
    private ImageView title;
    private TextView textLackCount;
    private TextView textMatchID;
    private Button btnMatchHis;
    private Button btnMatchScore;
    private int matchType;

    private boolean isClockRun;

    protected MatchTitle(View root) {
        super(root);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        FontManager fm;
        fm = FontManager.getInstance();
        Typeface wending = fm.getWending();

        switcher = (ViewSwitcher) root;

        title = (ImageView) findViewById(R.id.match_title_img);

        textLackCount = (TextView) findViewById(R.id.text_lack_count);
        textLackCount.setTypeface(wending);
        textLackCount.setVisibility(View.INVISIBLE);

        textMatchID = (TextView) findViewById(R.id.text_match_count);
        textMatchID.setTypeface(wending);
        textMatchID.setVisibility(View.INVISIBLE);

        btnMatchHis = (Button) findViewById(R.id.btn_match_his);
        btnMatchHis.setOnClickListener(this);
        btnMatchHis.setTypeface(wending);

        btnMatchScore = (Button) findViewById(R.id.btn_match_week_score);
        btnMatchScore.setOnClickListener(this);
        btnMatchScore.setTypeface(wending);

        TextView text;
        text = (TextView) findViewById(R.id.match_title_text);
        text.setTypeface(wending);
        text = (TextView) findViewById(R.id.match_week_start);
        text.setTypeface(wending);
        text = (TextView) findViewById(R.id.match_week_limit);
        text.setTypeface(wending);
    }

    @Override
    public void onClick(View v) {
        // The history page receives "act" and the user's uid; any type other than 1 or 2,
        // including the unset 0, ignores the click.
        if (v == btnMatchHis) {
            String action;
            switch (matchType) {
            case 1:
                action = "match";
                break;
            case 2:
                action = "challenge";
                break;
            default:
                return;
            }
            String uid = UserInfo.getInstance().getUid();
            String params = "act=%s&uid=%s";
            String url = WebInterface.getFormatUrl(
                    "/hall/match.php?" + params, action, uid);
            ActivityUtil.showWebViewActivity(getContext(), url);
        } else if (v == btnMatchScore) {
            // params is empty, so the weekly score URL is the bare path.
            String params = "";
            String url = WebInterface.getFormatUrl(
                    "/hall/week_match.php" + params);
            ActivityUtil.showWebViewActivity(getContext(), url);
        }
    }

    protected void setMatchType(int matchType) {
        switch (matchType) {
        case 1:
            // normal match
            title.setImageResource(R.drawable.match_title_normal);
            startClockAnimation(R.id.clock_pointer);
            break;
        case 2:
            // challenge match
            title.setImageResource(R.drawable.match_title_challenge);
            startClockAnimation(R.id.clock_pointer);
            break;
        case 3:
            // weekly match uses the second page of the switcher
            if (switcher.getDisplayedChild() != 1) {
                switcher.setDisplayedChild(1);

                startClockAnimation(R.id.clock_pointer_week);
            }
            break;
        }
        // Stored even for unrecognised values, which change no view but make the history button do
        // nothing.
        this.matchType = matchType;
    }

    protected void setLackCount(int lackCount) {
        // Weekly matches skip this text, and a negative count leaves the previous text and
        // visibility unchanged.
        if (matchType != 3) {
            if (lackCount >= 0) {
                String text = getResources().getString(R.string.last_count,
                        lackCount);
                textLackCount.setText(text);
                textLackCount.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setMatchID(int matchID) {
        if (matchType != 3) {
            // IDs below 1 are ignored, so the text stays hidden until a valid ID arrives.
            if (matchID >= 1) {
                String text = getResources().getString(R.string.match_count,
                        matchID);
                textMatchID.setText(text);
                textMatchID.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startClockAnimation(int viewId) {
        // isClockRun is never reset, so later calls do nothing, whatever view id they pass.
        if (!isClockRun) {
            Animation animation;
            animation = AnimationUtils.loadAnimation(getContext(),
                    R.anim.clock_pointer);
            View view = findViewById(viewId);
            view.startAnimation(animation);

            isClockRun = true;
        }
    }

}
