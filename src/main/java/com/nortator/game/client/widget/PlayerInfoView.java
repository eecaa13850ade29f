/*
 * Fills the player detail text views from the record PlayerInfoManager holds for a user ID. When
 * no record is found, it resets every view to a default string instead. onFinishInflate looks up
 * the six text views that setUser and clear write to, so it must have run before either is called.
 */
package com.nortator.game.client.widget;

import android.view.View;
import android.widget.TextView;

import com.nortator.R;
import com.nortator.game.PlayerInfoManager;
import com.nortator.game.bean.PlayerInfo;
import com.nortator.game.client.BaseViewObject;

public class PlayerInfoView extends BaseViewObject
{
	private TextView textNick;
	private TextView textLevel;
	private TextView textGender;
	private TextView textGold;
	private TextView textRecord;
	private TextView textWin;

	public PlayerInfoView(View view)
	{
		super(view);
	}

	/**
	 * Caches the text views once so setUser and clear can write to them directly.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		textNick = (TextView) findViewById(R.id.text_nick);
		textLevel = (TextView) findViewById(R.id.text_level);
		textGender = (TextView) findViewById(R.id.text_gender);
		textGold = (TextView) findViewById(R.id.text_gold);
		textRecord = (TextView) findViewById(R.id.text_record);
		textWin = (TextView) findViewById(R.id.text_win);
	}

	public void setUser(int userID)
	{
		PlayerInfo playerInfo = PlayerInfoManager.getInstance().getUserInfoByUserID(userID);
		if (playerInfo != null)
		{
			String nickName = playerInfo._UserData.szNickname;

			textNick.setText(nickName);

			String level = playerInfo._UserData.szUserLevel;

			textLevel.setText(level);

			// Only codes 0 and 1 are mapped; any other value leaves the gender view holding
			// whatever it showed before.
			switch (playerInfo._UserInfo.cbGender)
			{
			case 0x00:
				textGender.setText(R.string.gender_female);
				break;

			case 0x01:
				textGender.setText(R.string.gender_male);
				break;
			}

			long gold = playerInfo._UserInfo.UserScoreInfo.lGold;

			textGold.setText("" + gold);

			int winCount = playerInfo._UserInfo.UserScoreInfo.lWinCount;
			int lostCount = playerInfo._UserInfo.UserScoreInfo.lLostCount;

			// This check also keeps the percentage below from dividing by zero.
			if (winCount == 0 && lostCount == 0)
			{
				// 如果没有记录，规定填默认值
				textRecord.setText(R.string.no_record);
				textWin.setText(R.string.no_record);
			}
			else
			{
				String winCountString = getResources().getString(R.string.win_number, Integer.valueOf(winCount));

				textRecord.setText(winCountString);

				// Integer division truncates: 2 wins and 1 loss gives 200 / 3 = 66, shown as
				// "66%".
				int winPercent = winCount * 100 / (winCount + lostCount);

				textWin.setText(winPercent + "%");
			}
		}
		else
		{
			clear();
		}
	}

	/**
	 * Used when no record exists, so no stale values from an earlier player stay visible.
	 */
	private void clear()
	{
		int stringID = R.string.default_string;

		textNick.setText(stringID);
		textLevel.setText(stringID);
		textGender.setText(stringID);
		textGold.setText(stringID);
		textRecord.setText(stringID);
		textWin.setText(stringID);
	}
}
