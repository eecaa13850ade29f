/*
 * Holds an item record with price, name, description and a list of effects, and builds it from a
 * JSON object. createFromJson copies pid, name, price, agio_price and intro into fields and turns
 * each entry of the affect array into a PropsAffect of four raw numbers. The int constant groups
 * are not consulted while parsing; values are stored as received.
 */
package com.nortator.game.props;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropsInfo {
	public static final int TypeNULL = 0;
	public static final int TypeGold = 1;
	public static final int TypeFanNum = 2;
	public static final int TypeScore = 3;
	public static final int TypeGiftCoupon = 4;
	public static final int TypeDFGold = 5;

	public static final int OperateNULL = 0;
	public static final int OperateAdd = 1;
	public static final int OperateReduce = 2;
	public static final int OperateMultiply = 3;
	public static final int OperateDivide = 4;

	public static final int EffectiveNULL = 0;
	public static final int EffectiveAll = 1;
	public static final int EffectiveAllNoFlow = 2;
	public static final int EffectiveWin = 3;
	public static final int EffectiveLost = 4;
	public static final int EffectiveFlow = 5;

	private int id;
	private String price;
	private int agio_price;
	private String name;
	private String description;
	private PropsAffect[] affects;
	private int limit;
	private long validTime;

	public static PropsInfo createFromJson(JSONObject o) {
		if (o == null) {
			// Null input yields null rather than an empty object.
			return null;
		}

		PropsInfo info = new PropsInfo();
		// A missing or mistyped key ends parsing with the exception swallowed: fields read before
		// it stay set, affects stays null if the failure comes before the array is stored, and the
		// partly filled object is still returned.
		try {
			info.id = o.getInt("pid");
			info.name = o.getString("name");
			// price is read as a string while agio_price is read as an int.
			info.price = o.getString("price");
			info.agio_price = o.getInt("agio_price");
			info.description = o.getString("intro");
			JSONArray array = o.getJSONArray("affect");
			int len = array.length();
			PropsAffect[] affects = new PropsAffect[len];
			JSONObject e;
			PropsAffect affect;
			for (int i = 0; i < len; ++i) {
				affect = new PropsAffect();
				e = array.getJSONObject(i);

				affect.type = e.getInt("type");
				affect.mode = e.getInt("mode");
				// The JSON key num fills value as a double, and effective fills effect.
				affect.value = e.getDouble("num");
				affect.effect = e.getInt("effective");
				affects[i] = affect;
			}
			info.affects = affects;
		} catch (JSONException e) {
		}
		// limit and validTime are never read from JSON and stay 0 unless set through their
		// setters.
		return info;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getAgio_price() {
		return agio_price;
	}

	public void setAgio_price(int agio_price) {
		this.agio_price = agio_price;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public PropsAffect[] getAffects() {
		return affects;
	}

	public void setAffects(PropsAffect[] affects) {
		this.affects = affects;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public long getValidTime() {
		return validTime;
	}

	public void setValidTime(long validTime) {
		this.validTime = validTime;
	}

	public static class PropsAffect {
		public int type;
		public int mode;
		public double value;
		public int effect;
	}
}
