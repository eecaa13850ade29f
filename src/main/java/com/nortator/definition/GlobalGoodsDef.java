/*
 * Goods ID constants and two plain records, one for a goods item's attributes and one for a user's
 * holding of an item. The IDs after the section start are chained, each one more than the
 * previous, while in-game tool IDs start at their own fixed base. Each record's clone(srcdat)
 * copies every field of the argument into the receiving instance and returns that instance.
 */
package com.nortator.definition;

import com.nortator.core.util.SizeOfC;

public class GlobalGoodsDef implements SizeOfC {

	public final static int GOODS_ID_PRESENT_START = 0; // 非游戏内置礼物开始ID
	/**
	 * Evaluates to 1000, and the next four IDs follow as 1001, 1002, 1003 and 1004, so inserting a
	 * constant into this chain shifts every later ID by one.
	 */
	public final static int GOODS_ID_SECTION = GOODS_ID_PRESENT_START + 1000; // 道具ID段开关，便于管理
	public final static int GOODS_ID_SPEAK = GOODS_ID_SECTION + 1; // 喇叭
	public final static int GOODS_ID_LOTTERY = GOODS_ID_SPEAK + 1; // 抽奖卡
	public final static int GOODS_ID_ERASER = GOODS_ID_LOTTERY + 1; // 橡皮擦
	public final static int GOODS_ID_MEMBER = GOODS_ID_ERASER + 1; // 勇士卡（会员卡）
	/**
	 * Equal to GOODS_ID_SECTION, so the first tool ID is the section value itself, 1000, not the
	 * speaker ID after it.
	 */
	public final static int GOODS_ID_TOOLS_START = GOODS_ID_SECTION; // 道具ID开始
	/**
	 * A literal rather than part of the chain above, so it stays at 100000 whatever the earlier
	 * IDs become.
	 */
	public final static int GOODS_ID_GAME_TOOLS_START = 100000; // 游戏内置道具ID开始，每个游戏按游戏id和房间配置顺序依次填入

	// tagGoodsAttribute 1个物品属性
	class tagGoodsAttribute {
		public static final int SIZE = 343;
		public static final int GOODS_NAME_LEN = 32; // 礼物名称长度
		public static final int GOODS_DEPICT = 128; // 礼物介绍长度
		public static final int EXCLUDEGAMEID_LEN = 128; // 不可使用游戏列表的最大长度
		public static final int GOODS_PRIVATEATTR_LEN = 32; // 礼物私有属性的最大长度

		public int GoodsID; // 物品ID
		public String GoodsName; // 物品名称
		public int GoodsPay; // 领取需要支付的款项
		public String GoodsDepict; // 物品说明

		public boolean CanUseAllGameID; // 是否对所有的游戏ID都有效
		public String ExcludeGameID; // 不可用游戏列表

		public int LimitTime; // 物品有效使用时间（单位秒）,使用之后立即减少
		public int LimitUseCount; // 物品对一个用户有效的使用,使用之后立即减少
		public int LimitUserOwn; // 物品对一个用户可以拥有的数量
		public int LimitBuyTime; // 最短可以购买的的间隔时间（单位分钟）
		public int LimitBuyCount; // 购买间隔时间内，可以购买的数量
		public String GoodsPrivateAttr; // 物品的私有属性,不同的WORD对应不同的数据,根据不同的需求增加

		public tagGoodsAttribute() {
		
		}

		/**
		 * Overwrites this instance instead of allocating a new one; a null srcdat throws
		 * NullPointerException on the first field read, before anything is copied, and the String
		 * fields end up shared by reference.
		 */
		public tagGoodsAttribute clone(tagGoodsAttribute srcdat) {
			this.GoodsID = srcdat.GoodsID;
			this.GoodsName = srcdat.GoodsName;
			this.GoodsPay = srcdat.GoodsPay;
			this.GoodsDepict = srcdat.GoodsDepict;
			this.CanUseAllGameID = srcdat.CanUseAllGameID;
			this.ExcludeGameID = srcdat.ExcludeGameID;
			this.LimitTime = srcdat.LimitTime;
			this.LimitUseCount = srcdat.LimitUseCount;
			this.LimitUserOwn = srcdat.LimitUserOwn;
			this.LimitBuyTime = srcdat.LimitBuyTime;
			this.LimitBuyCount = srcdat.LimitBuyCount;
			this.GoodsPrivateAttr = srcdat.GoodsPrivateAttr;

			return this;
		}
	}

	// tagUserOwnGoodsItem 1个物品有效期
	class tagUserOwnGoodsItem {
		public static final int SIZE = 25;
		public int GoodsID; // 物品ID
		public int GoodsNum; // 物品数目
		public boolean UsingNow; // 此物品是否正在被使用
		public long UsingOverTime; // 此物品的使用结束时间
		public int UsingLeaveCnt; // 此物品被使用了几次(此物品对一个用户可以使用多次)
		public long LastBuyTime; // 此物品最后一次购买时间

		public tagUserOwnGoodsItem() {
		}

		/**
		 * Same field-by-field copy into this instance; because it takes an argument it does not
		 * override Object.clone.
		 */
		public tagUserOwnGoodsItem clone(tagUserOwnGoodsItem srcdat) {
			this.GoodsID = srcdat.GoodsID;
			this.GoodsNum = srcdat.GoodsNum;
			this.UsingNow = srcdat.UsingNow;
			this.UsingOverTime = srcdat.UsingOverTime;
			this.UsingLeaveCnt = srcdat.UsingLeaveCnt;
			this.LastBuyTime = srcdat.LastBuyTime;
			return this;
		}
	}

}
