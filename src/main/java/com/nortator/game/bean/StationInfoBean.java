/*
 * Holds one station's settings parsed from JSON by createFromJson and exposes them through
 * read-only getters. The KEY_ constants are the JSON field names. Integer fields are read through
 * getIntValue and the gold limit through the long reader. The info, winfo and notice texts pass
 * through getFilterString, so escaped line breaks sent by the server display as real line breaks.
 */
package com.nortator.game.bean;

import com.nortator.core.util.JSONGetUtil;

import org.json.JSONObject;

public class StationInfoBean {
	public static final int STATION_TYPE_GOLD = 1;			//金币站
	public static final int STATION_TYPE_MATCH = 2;			//海选赛
	public static final int STATION_TYPE_CHALLENGE = 3;		//赛原创
	public static final int STATION_TYPE_WEEK_MATCH = 4;	//周赛事
	
	
	private static final String KEY_GAMENAME = "gameName";
	private static final String KEY_STATION = "stationid";
	private static final String KEY_STATIONTYPE = "stationtype";
	private static final String KEY_GOLDLIMIT = "goldlimit";
	private static final String KEY_SCORELIMIT = "scorelimit";
	/**
	 * JSON key lookup is case-sensitive, so this key and the one below must keep their capital
	 * letters.
	 */
	private static final String KEY_BASEBET = "BaseBet";
	private static final String KEY_BASEBETNAME = "BaseBetName";
	private static final String KEY_INFO = "info";
	private static final String KEY_WINFO = "winfo"; 
	private static final String KEY_NAME = "name";
	private static final String KEY_NOTICE = "notice";
	
	private String gameName;
	private int stationid;		//场次ID
	private int stationType;	//场次类型
	private long goldLimit;		//限制金币
	private int scoreLimit;		//最低积分限制
	private int baseBet;		//最低投注
	private String baseBetName;	//最低投注名称
	private String info;		//场次介绍
	private String task;		//场次任务
	private String daily;		//每日任务
	private String wInfo;
    private String wTask;
    private String wDaily;
    private int heat;			//热度
    private String name;
    private String notice;		//公告(类似跑马灯之类)
	
	public StationInfoBean() {
		super();
	}
	public int getStationid() {
		return stationid;
	}
	public long getGoldLimit() {
		return goldLimit;
	}
	public int getScoreLimit() {
		return scoreLimit;
	}
	public int getBaseBet() {
		return baseBet;
	}
	public String getBaseBetName() {
		return baseBetName;
	}
	public String getInfo() {
		return info;
	}
	public int getStationType() {
		return stationType;
	}
	public String getTask() {
		return task;
	}
	public String getDaily() {
		return daily;
	}
	public String getwInfo() {
		return wInfo;
	}
	public String getwTask() {
		return wTask;
	}
	public String getwDaily() {
		return wDaily;
	}
	public int getHeat() {
		return heat;
	}
	public String getName() {
		return name;
	}
	public String getNotice() {
		return notice;
	}
	public String getGameName() {
		return gameName;
	}
	public static StationInfoBean createFromJson(JSONObject stationJsonObject){
		StationInfoBean result = null;
		// A null or empty object yields null rather than a default bean, so callers must check the
		// result.
		if(stationJsonObject!=null&&stationJsonObject.length()>0){
			result = new StationInfoBean();
			result.gameName = JSONGetUtil.getStringValue(stationJsonObject, KEY_GAMENAME);
			result.stationid = JSONGetUtil.getIntValue(stationJsonObject, KEY_STATION);
			result.stationType = JSONGetUtil.getIntValue(stationJsonObject, KEY_STATIONTYPE);
			// The gold limit is read as a long, unlike the other numeric fields.
			result.goldLimit = JSONGetUtil.getLonggValue(stationJsonObject, KEY_GOLDLIMIT);
			result.scoreLimit = JSONGetUtil.getIntValue(stationJsonObject, KEY_SCORELIMIT);
			result.name = JSONGetUtil.getStringValue(stationJsonObject, KEY_NAME);
			result.baseBet = JSONGetUtil.getIntValue(stationJsonObject, KEY_BASEBET);
			result.baseBetName = JSONGetUtil.getStringValue(stationJsonObject, KEY_BASEBETNAME);
			result.wInfo = getFilterString(JSONGetUtil.getStringValue(stationJsonObject, KEY_WINFO));
			result.info = getFilterString(JSONGetUtil.getStringValue(stationJsonObject, KEY_INFO));
			result.notice = getFilterString(JSONGetUtil.getStringValue(stationJsonObject, KEY_NOTICE));
		}
		return result;
	}
	
	/**
	 * Turns the two characters backslash and n into a real newline. Example: the text a\nb
	 * received as four characters becomes "a", a line break, "b". Null is returned unchanged.
	 */
	private static String getFilterString(String src) {
		return src!=null&&src.contains("\\n") ? src.replace("\\n", "\n") : src;
	}
}
