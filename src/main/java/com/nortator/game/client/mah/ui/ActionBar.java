/*
 * Action bar offering chi, peng, gang, ting, hu and guo on the current tile, and sending the
 * chosen action to the room server. Each button's enabled state records whether that action is
 * allowed. Callers enable items with activeItem and register candidate tiles with addComboItem,
 * then call show, which makes only enabled buttons visible. A click, a popup choice or autoAction
 * serializes the action and tile, sends it, resets the bar and notifies the
 * OnActionFinishListener. release drops all references, after which reset does nothing.
 */
package com.nortator.game.client.mah.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.mah.R;
import com.nortator.game.client.mah.protocol.CMD_Mah;
import com.nortator.game.client.mah.protocol.MJDef;
import com.nortator.game.client.mah.protocol.MahImageManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.londatiga.android.QuickAction;

/**
 * @description 吃碰胡杠操作栏
 */
public class ActionBar extends BaseViewObject implements View.OnClickListener, QuickAction.OnActionItemClickListener
{
	/**
	 * @callback
	 * @description 完成操作
	 */
	public interface OnActionFinishListener
	{
		/**
		 * @method
		 * @description 完成某一操作(例如点击碰,数据发送完毕,或者时间到等等)
		 * @param actionId 操作的action
		 * @param operMah 操作牌
		 */
		public void onActionFinish(int actionId, 
								   short operMah);
	}
	
	private static final String TAG = "ActionBar";
	
	/**
	 * Identifiers used only by actionEnabled and activeItem; the values sent to the server are
	 * separate numbers set in addComboItem and the doAction methods.
	 */
	public static final int ACTION_CHI = 1;		// 吃
	public static final int ACTION_PENG = 2;		// 碰
	public static final int ACTION_GANG = 3;		// 杠
	public static final int ACTION_TING = 4;		// 听
	public static final int ACTION_HU = 5;			// 胡
	public static final int ACTION_GUO = 6;		// 过
	
	/// 吃碰胡杠按钮
	private Button actionChi;
	private Button actionPeng;
	private Button actionGang;
	private Button actionTing;
	private Button actionHu;
	private Button actionGuo;
	
	/**
	 * True while at least one of chi, peng, gang, ting or hu was enabled at the last show; dismiss
	 * resets only then.
	 */
	private boolean showing;
	/**
	 * Guards reset, which would otherwise touch the buttons and map that release sets to null.
	 */
	private boolean released;								///< 是否已经释放
	
	private OnActionFinishListener onActionFinishListener;
	
	private QuickAction quickAction;
	
	/**
	 * When true, activating guo leaves both ting and guo disabled.
	 */
	private boolean zimo;
	private short playingMah;								///< 操作的牌,可能是别人打出,也可能是自己在行动过程中摸到的牌
	
	/**
	 * Key 1 holds chi choices as ThreeMahItem, key 3 gang choices and key 4 ting choices; one
	 * entry is sent directly, several open a popup.
	 */
	private Map<Integer, List<OneMahItem>> comboMap;		///< 吃碰杠听胡的可操作数组
	
	public ActionBar(View root)
	{
		super(root);
	}
	
	public void reset()
	{
		if (!released)
		{
			if (quickAction != null)
			{
				// Listeners are cleared before dismiss so the closing popup cannot report a click
				// or dismissal back into this bar.
				quickAction.setOnActionItemClickListener(null);
				quickAction.setOnDismissListener((QuickAction.OnDismissListener)null);
				quickAction.dismiss();
				quickAction = null;
			}
			
			zimo = false;
			playingMah = 0;
			showing = false;
			
			comboMap.clear();
			
			// Disabling every button clears the allowed-action record, since show, autoAction and
			// doActionGuo read isEnabled rather than visibility.
			actionChi.setEnabled(false);
			actionPeng.setEnabled(false);
			actionGang.setEnabled(false);
			actionTing.setEnabled(false);
			actionHu.setEnabled(false);
			actionGuo.setEnabled(false);
			
			actionChi.setVisibility(View.INVISIBLE);
			actionPeng.setVisibility(View.INVISIBLE);
			actionGang.setVisibility(View.INVISIBLE);
			actionTing.setVisibility(View.INVISIBLE);
			actionHu.setVisibility(View.INVISIBLE);
			actionGuo.setVisibility(View.INVISIBLE);
		}
	}
	
	public void release()
	{
		released = true;
		
		if (quickAction != null)
		{
			quickAction.setOnActionItemClickListener(null);
			quickAction.setOnDismissListener((QuickAction.OnDismissListener)null);
			quickAction.dismiss();
			quickAction = null;
		}
		
		comboMap.clear();
		comboMap = null;
		
		onActionFinishListener = null;
		
		actionChi.setOnClickListener(null);
		actionPeng.setOnClickListener(null);
		actionGang.setOnClickListener(null);
		actionTing.setOnClickListener(null);
		actionHu.setOnClickListener(null);
		actionGuo.setOnClickListener(null);
		actionChi = null;
		actionPeng = null;
		actionGang = null;
		actionTing = null;
		actionHu = null;
		actionGuo = null;
		
		root = null;
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		actionChi = (Button)findViewById(R.id.action_chi);
		actionPeng = (Button)findViewById(R.id.action_peng);
		actionGang = (Button)findViewById(R.id.action_gang);
		actionTing = (Button)findViewById(R.id.action_ting);
		actionHu = (Button)findViewById(R.id.action_hu);
		actionGuo = (Button)findViewById(R.id.action_guo);
		
		actionChi.setOnClickListener(this);
		actionPeng.setOnClickListener(this);
		actionGang.setOnClickListener(this);
		actionTing.setOnClickListener(this);
		actionHu.setOnClickListener(this);
		actionGuo.setOnClickListener(this);
		
		actionChi.setVisibility(View.INVISIBLE);
		actionPeng.setVisibility(View.INVISIBLE);
		actionGang.setVisibility(View.INVISIBLE);
		actionTing.setVisibility(View.INVISIBLE);
		actionHu.setVisibility(View.INVISIBLE);
		actionGuo.setVisibility(View.INVISIBLE);
		
		actionChi.setEnabled(false);
		actionPeng.setEnabled(false);
		actionGang.setEnabled(false);
		actionTing.setEnabled(false);
		actionHu.setEnabled(false);
		actionGuo.setEnabled(false);
		
		comboMap = new HashMap<Integer, List<OneMahItem>>(4);
	}
	
	@Override
	public void onItemClick(QuickAction source, int pos, int actionId)
	{
		// The item at pos carries the tile; actionId is the value the popup reports for that item.
		OneMahItem oneMahItem = (OneMahItem)source.getActionItem(pos);
		sendAction(actionId, oneMahItem.getMah());		
		actionFinish(actionId, oneMahItem.getMah());
	}
	
	/**
	 * @method
	 * @description 设置是否是自摸时的操作
	 */
	public void setZimo(boolean zimo)
	{
		this.zimo = zimo;
	}
	
	/**
	 * @method
	 * @description 设置当前正在产生的牌(可能是别人打出,也可能是自己行动过程中摸到)
	 */
	public void setPlayingMah(short mah)
	{
		playingMah = mah;
	}
	
	/**
	 * @method
	 * @description 设置按钮点击监听器
	 */
	public void setOnActionFinishListener(OnActionFinishListener onActionFinishListener)
	{
		this.onActionFinishListener = onActionFinishListener;
	}
	
	/**
	 * @method
	 * @description 显示操作按钮,必须是enable状态时才显示
	 */
	public void show()
	{
		boolean enabled;
		
		enabled = actionChi.isEnabled();
		actionChi.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		
		enabled = actionPeng.isEnabled();
		actionPeng.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		
		enabled = actionGang.isEnabled();
		actionGang.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		
		enabled = actionTing.isEnabled();
		actionTing.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		
		enabled = actionHu.isEnabled();
		actionHu.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		
		// Guo is shown only alongside another enabled action, and then only if it is enabled
		// itself; with nothing else enabled the bar counts as not showing.
		if (actionChi.isEnabled() || actionPeng.isEnabled() || 
				actionGang.isEnabled() || actionTing.isEnabled() || 
				actionHu.isEnabled())
		{
			enabled =  actionGuo.isEnabled();
			actionGuo.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
			showing = true;
		}
		else
		{
			actionGuo.setVisibility(View.INVISIBLE);
			showing = false;
		}
	}
	
	/**
	 * @method
	 * @description 有碰,杠,听,胡时,条下栏就不隐藏了,点击时按钮消失前要执行dismiss
	 */
	public void dismiss()
	{
		if (showing)
		{
			reset();
		}
	}
	
	public boolean isShowing()
	{
		return showing;
	}
	
	/**
	 * @method
	 * @description 自动执行操作,操作优先级为胡>过;若只有过显示,也需要执行此操作
	 */
	public void autoAction()
	{
		// Hu is sent if enabled, otherwise guo runs, which finishes the turn even when it sends
		// nothing.
		if (actionHu.isEnabled())
		{
			doActionHu();
		}
		else
		{
			doActionGuo();
		}
	}
	
	/**
	 * @return boolean 某一项是否可以点击
	 * @method
	 * @description 吃碰胡杠听过是否enable
	 */
	public boolean actionEnabled(int actionId)
	{
		boolean enabled = false;
		switch (actionId)
		{
			case ACTION_CHI:
				enabled = actionChi.isEnabled();
				break;
			case ACTION_PENG:
				enabled = actionPeng.isEnabled();
				break;
			case ACTION_GANG:
				enabled = actionGang.isEnabled();
				break;
			case ACTION_TING:
				enabled = actionTing.isEnabled();
				break;
			case ACTION_HU:
				enabled = actionHu.isEnabled();
				break;
			case ACTION_GUO:
				enabled = actionGuo.isEnabled();
				break;
		}
		return enabled;
	}
	
	/**
	 * @method
	 * @description 激活某一项
	 */
	public void activeItem(int actionId)
	{
		// Order matters: enabling ting disables guo, and activating guo disables ting, so the
		// later call wins; with zimo set, activating guo disables both.
		switch (actionId)
		{
			case ACTION_CHI:
				actionChi.setEnabled(true);
				break;
			case ACTION_PENG:
				actionPeng.setEnabled(true);
				break;
			case ACTION_GANG:
				actionGang.setEnabled(true);
				break;
			case ACTION_TING:
				actionTing.setEnabled(true);				
				// 若是听牌操作,则不能有过(否则点过时,便是放过了听,需要再摸一张)
				actionGuo.setEnabled(false);
				break;
			case ACTION_HU:
				actionHu.setEnabled(true);
				break;
			case ACTION_GUO:
				// 若是自摸,则不应有过
				if (zimo)
				{
					actionTing.setEnabled(false);
					actionGuo.setEnabled(false);
				}
				else
				{
					actionTing.setEnabled(false);	// 选择了过后则当做放过了听
					actionGuo.setEnabled(true);
				}
				break;
		}
	}
	
	/**
	 * @method
	 * @description 添加一组吃杠听
	 */
	public void addComboItem(MJDef.ComboMah comboMah)
	{
		MahImageManager mahImageManager = MahImageManager.getInstance();		
		int actionId;
		Drawable icon;
		// enFlag 1 to 3 are chi variants and 5 to 7 gang variants; every other value is treated as
		// a ting candidate.
		switch (comboMah.enFlag)
		{
			// 吃
			case 1:
			case 2:
			case 3:
				{
					short operationMah;
					// The variant picks the action value and the operated tile: enFlag 1 gives 1
					// and bMahs[0], 2 gives 2 and bMahs[1], and 3 gives 4 and bMahs[2].
					actionId = 1;
					operationMah = comboMah.bMahs[0];				
					if (comboMah.enFlag == 2)
					{
						actionId = (1 << 1);
						operationMah = comboMah.bMahs[1];
					}
					else if (comboMah.enFlag == 3)
					{
						actionId = (1 << 2);
						operationMah = comboMah.bMahs[2];
					}
					
					Drawable chi0 = mahImageManager.getStandMahDrawable(comboMah.bMahs[0]);
					Drawable chi1 = mahImageManager.getStandMahDrawable(comboMah.bMahs[1]);
					Drawable chi2 = mahImageManager.getStandMahDrawable(comboMah.bMahs[2]);
					// An entry whose tile images cannot be found is logged and left out, so it
					// never becomes a choice.
					if ((chi0 == null) || (chi1 == null) || (chi2 == null))
					{
						RuntimeData.log(TAG, "吃牌出错,mah0=%d,mah1=%d,mah2=%d", comboMah.bMahs[0], comboMah.bMahs[1], comboMah.bMahs[2]);
					}
					else
					{
						List<OneMahItem> chiArray = comboMap.get(1);
						if (chiArray == null)
						{
							chiArray = new ArrayList<OneMahItem>(4);
							comboMap.put(1, chiArray);
						}
						chiArray.add(new ThreeMahItem(actionId, null, chi0, chi1, chi2, operationMah));
					}
				}				
				break;
				
			// 杠
			case 5:
			case 6:
			case 7:
				{
					// enFlag 5, 6 and 7 map to action values 16, 32 and 64, and the item keeps
					// bMahs[0] as its tile.
					actionId = (1 << 4);
					if (comboMah.enFlag == 6)
					{
						actionId = (1 << 5);
					}
					else if (comboMah.enFlag == 7)
					{
						actionId = (1 << 6);
					}
					
					String title = mahImageManager.getMahName(comboMah.bMahs[0]);
					icon = mahImageManager.getStandMahDrawable(comboMah.bMahs[0]);
					if ((title == null) || (icon == null))
					{
						RuntimeData.log(TAG, "杠牌出错,mah=%d", comboMah.bMahs[0]);
					}
					else
					{
						List<OneMahItem> chiArray = comboMap.get(3);
						if (chiArray == null)
						{
							chiArray = new ArrayList<OneMahItem>(4);
							comboMap.put(3, chiArray);
						}
						chiArray.add(new OneMahItem(actionId, title, icon, comboMah.bMahs[0]));
					}
				}
				break;
				
			default:				// 听牌
				{
					// Every ting entry uses action value 512 and differs only by tile.
					actionId = (1 << 9);
					String title = mahImageManager.getMahName(comboMah.bMahs[0]);
					icon = mahImageManager.getStandMahDrawable(comboMah.bMahs[0]);
					if ((title == null) || (icon == null))
					{
						RuntimeData.log(TAG, "听牌出错,mah=%d", comboMah.bMahs[0]);
					}
					else
					{
						List<OneMahItem> chiArray = comboMap.get(4);
						if (chiArray == null)
						{
							chiArray = new ArrayList<OneMahItem>(10);
							comboMap.put(4, chiArray);
						}
						chiArray.add(new OneMahItem(actionId, title, icon, comboMah.bMahs[0]));
					}
				}
				break;
		}
	}
	
	@Override
	public void onClick(View view)
	{
		if (view == actionChi)
		{
			RuntimeData.log(TAG, "click 吃");
			doActionChi();
		}
		else if (view == actionPeng)
		{
			RuntimeData.log(TAG, "click 碰");
			doActionPeng();
		}
		else if (view == actionGang)
		{
			RuntimeData.log(TAG, "click 杠");
			doActionGang();
		}
		else if (view == actionTing)
		{
			RuntimeData.log(TAG, "click 听");
			doActionTing();
		}
		else if (view == actionHu)
		{
			RuntimeData.log(TAG, "click 胡");
			doActionHu();
		}
		else if (view == actionGuo)
		{
			RuntimeData.log(TAG, "click 过");
			doActionGuo();
		}
	}
	
	private void doActionChi()
	{
		// With one chi choice the action goes out at once. With several, an MJQuickAction using
		// the chi layout lists them, and onItemClick sends the picked one. The cast to
		// ThreeMahItem holds because addComboItem stores only ThreeMahItem under key 1. A present
		// but empty list does nothing.
		if (comboMap.containsKey(1))
		{
			List<OneMahItem> chiList  = comboMap.get(1);
			switch (chiList.size())
			{
				case 0:				// 错误
					break;
				
				case 1:
					ThreeMahItem mahItem = (ThreeMahItem)chiList.get(0);
					sendAction(mahItem.getActionId(), mahItem.getMah());
					actionFinish(mahItem.getActionId(), mahItem.getMah());
					break;
					
				default:			// 大于1个,依次列出候选
					quickAction = new MJQuickAction(getContext(), 0, R.layout.combo_item_chi);
					quickAction.setAlpha(128);
					for (OneMahItem oneMahItem : chiList)
					{
						quickAction.addActionItem(oneMahItem);
					}
					quickAction.setOnActionItemClickListener(this);
					quickAction.show(actionChi);
					break;
			}
		}
	}
	
	private void doActionPeng()
	{
		// Peng and hu send fixed action values 8 and 256 with playingMah, set through
		// setPlayingMah. If sendAction rejects the tile it only logs, yet actionFinish still runs.
		sendAction(8);
		actionFinish(8, playingMah);
	}
	
	private void doActionGang()
	{
		if (comboMap.containsKey(3))
		{
			List<OneMahItem> gangList  = comboMap.get(3);
			switch (gangList.size())
			{
				case 0:				// 错误
					break;
					
				case 1:
					OneMahItem mahItem = gangList.get(0);
					sendAction(mahItem.getActionId(), mahItem.getMah());
					actionFinish(mahItem.getActionId(), mahItem.getMah());
					break;
					
				default:			// 大于1个,依次列出候选
					// Gang and ting choices use a plain QuickAction, so the chi-specific image
					// filling in MJQuickAction does not apply to them.
					quickAction = new QuickAction(getContext(), 0, true);
					quickAction.setAlpha(128);
					for (OneMahItem oneMahItem : gangList)
					{
						quickAction.addActionItem(oneMahItem);
					}
					quickAction.setOnActionItemClickListener(this);
					quickAction.show(actionGang);
					break;
			}
		}
	}
	
	private void doActionTing()
	{
		if (comboMap.containsKey(4))
		{
			List<OneMahItem> tingList  = comboMap.get(4);
			switch (tingList.size())
			{
				case 0:				// 错误
					break;
					
				case 1:
					OneMahItem mahItem = tingList.get(0);
					sendAction(mahItem.getActionId(), mahItem.getMah());
					actionFinish(mahItem.getActionId(), mahItem.getMah());
					break;
					
				default:			// 大于1个,依次列出候选
					quickAction = new QuickAction(getContext(), 0, true);
					quickAction.setAlpha(128);
					for (OneMahItem oneMahItem : tingList)
					{
						quickAction.addActionItem(oneMahItem);
					}
					quickAction.setOnActionItemClickListener(this);
					quickAction.show(actionTing);
					break;
			}
		}
	}
	
	private void doActionHu()
	{
		sendAction(256);
		actionFinish(256, playingMah);
	}
	
	private void doActionGuo()
	{
		// Guo sends action 0 with playingMah when chi, peng or hu was possible. Otherwise, if gang
		// was possible, it sends 0 with the tile of the first gang entry whose value is 16;
		// otherwise nothing is sent. The listener is told of action 0 in every case.
		if (actionChi.isEnabled() || actionPeng.isEnabled() || actionHu.isEnabled())
		{
			sendAction(0);
		}
		else if (actionGang.isEnabled() && comboMap.containsKey(3))
		{			
			List<OneMahItem> gangList  = comboMap.get(3);
			// 有(1 << 4)类型的杠时,过需要带上该杠牌发送
			for (OneMahItem oneMahItem : gangList)
			{
				if (oneMahItem.getActionId() == (1 << 4))
				{
					sendAction(0, oneMahItem.getMah());
					break;
				}
			}
		}
		actionFinish(0, playingMah);
	}
	
	/**
	 * @method
	 * @description 发送操作
	 */
	private void sendAction(int actionId)
	{
		sendAction(actionId, playingMah);
	}
	
	private void sendAction(int actionId, short mah)
	{
		// A tile failing MJDef.IS_VALID_MAH is logged and nothing is sent; callers still call
		// actionFinish.
		if (!MJDef.IS_VALID_MAH(mah))
		{
			RuntimeData.log(TAG, "invalid mah=%d, action=%d", mah, actionId);
		}
		else
		{
			// The action and tile are serialized into a fixed 5-byte buffer, and the whole array
			// is sent with main command 100 and sub command 52.
			ByteBuffer buffer = ByteBuffer.allocate(5);
			CMD_Mah.CMD_C_Action action = new CMD_Mah.CMD_C_Action();
			action.dwAction = actionId;
			action.bMah = mah;
			action.serialize(buffer);
			int mainCmd = 100;
			int subCmd = 52;
			byte[] data = buffer.array();
			int length = 5;
			GameController.getInstance().sendToRoom(mainCmd, subCmd, data, length);
		}		
	}
	
	/**
	 * @method
	 * @description 完成操作
	 */
	private void actionFinish(int actionId, short operMah)
	{
		// reset runs before the listener, so the listener sees a cleared bar and can activate and
		// show it again without old state.
		reset();
		if (onActionFinishListener != null)
		{
			onActionFinishListener.onActionFinish(actionId, operMah);
		}
	}
}
