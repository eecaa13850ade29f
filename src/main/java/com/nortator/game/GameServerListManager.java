/*
 * Holds one shared in-memory registry of game types, kinds, servers, stations, server-to-domain
 * records and domains, filled and reset by add and clear calls. It also holds a station catalogue
 * loaded from the room.json asset. Servers, stations and server-info records are grouped in
 * Hashtables keyed by wKindID. addGameServer replaces any server with the same wServerID and
 * adjusts that station's online count by the difference. A domain is found by going from kind to
 * server-info record to domain ID to domain string, falling back to the record whose wServerID is
 * 0.
 */
package com.nortator.game;

import android.content.Context;

import com.nortator.definition.CMD_Plaza.CMD_GP_Domain;
import com.nortator.definition.CMD_Plaza.CMD_GP_ListConfig;
import com.nortator.definition.CMD_Plaza.CMD_GP_ServerInfo2;
import com.nortator.definition.CMD_Plaza.CMD_GP_ServerInfoEx;
import com.nortator.definition.GlobalDef;
import com.nortator.definition.GlobalDef.tagGameKind;
import com.nortator.definition.GlobalDef.tagGameServer;
import com.nortator.definition.GlobalDef.tagGameStation;
import com.nortator.definition.GlobalDef.tagGameType;
import com.nortator.game.bean.StationInfoBean;
import com.nortator.game.client.RuntimeData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServerListManager {
	
	
	/* << config data */
	private CMD_GP_ListConfig listConfig;
	/**
	 * Within one kind, addGameServer keeps wServerID unique.
	 */
	private Hashtable<Integer, Vector<tagGameServer>> servers = new Hashtable<Integer, Vector<tagGameServer>>();
	private Hashtable<Integer, Vector<tagGameStation>> stations = new Hashtable<Integer, Vector<tagGameStation>>();
	/**
	 * Server-info records per kind, used only for domain lookups. The same server may appear more
	 * than once, since additions are not deduplicated.
	 */
	private Hashtable<Integer, Vector<CMD_GP_ServerInfo2>> infoList = new Hashtable<Integer, Vector<CMD_GP_ServerInfo2>>();
	private Vector<CMD_GP_Domain> domainList = new Vector<CMD_GP_Domain>();
	/**
	 * Filled only by createStationInfoFromJson and searched linearly by the StationInfoBean
	 * getters.
	 */
	private ArrayList<StationInfoBean> stationInfoList = new ArrayList<StationInfoBean>();

	/* >> config data */

	/* << control data */
	private Vector<tagGameType> gameTypeList = new Vector<tagGameType>();
	private Vector<tagGameKind> gameKindList = new Vector<tagGameKind>();
	
	/* >> control data */
	
	
	
	private static GameServerListManager instance;
	private GameServerListManager(){
		
	}
	
	public static GameServerListManager getInstance(){
		if(instance ==null){
			instance = new GameServerListManager();
		}
		return instance;
	}
	
	/**
	 * 读取文本文件中的系统房间列表
	 */
	public void init(Context context){
		// The buffer is sized from available() and filled by one read. new String(buffer) decodes
		// with the platform's default charset. IO or JSON errors are logged and leave the
		// catalogue as it was.
		InputStream is = null;
		try {
			is = context.getAssets().open("room.json");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			String jString  = new String(buffer);
			
			JSONArray stationInfoJson = new JSONArray(jString);
			createStationInfoFromJson(stationInfoJson);
		} catch (IOException e) {
			RuntimeData.log(e);
		} catch (JSONException e) {
			RuntimeData.log(e);
		}
		
	}
	
	/**
	 * 从json创建房间列表
	 * @param roomListJson
	 */
	public void createStationInfoFromJson(JSONArray roomListJson){
		// Clearing first makes a repeated load replace the catalogue instead of appending to it.
		// Array entries that are not JSON objects are skipped.
		stationInfoList.clear();
		
		int length = roomListJson.length();
		for(int i=0;i<length;i++){
			JSONObject roomJson = roomListJson.optJSONObject(i);
			if(roomJson!=null){
				StationInfoBean station = StationInfoBean.createFromJson(roomJson);
				stationInfoList.add(station);
			}
		}
	}

	
	public CMD_GP_ListConfig getListConfig() {
		return listConfig;
	}

	public void setListConfig(CMD_GP_ListConfig listConfig) {
		this.listConfig = listConfig;
	}



	public void clearServerMapList(){
		infoList.clear();
	}
	
	public void clearGameType(){
		gameTypeList.clear();
	}
	
	public void clearGameKind(){
		gameKindList.clear();
	}
	
	public void clearServers(){
		servers.clear();
	}
	
	public void clearStations(){
		stations.clear();
	}
	
	public void clearDomains(){
		domainList.clear();
	}
	
	public void addGameType(tagGameType gameType){
		int gameTypeID = gameType.wTypeID;
		for(tagGameType type:gameTypeList){
			if(type.wTypeID==gameTypeID){
				return;
			}
		}
		gameTypeList.add(gameType);
	}
	
	public void addGameKind(tagGameKind gameKind){
		int gameKindID = gameKind.wKindID;
		for(tagGameKind kind:gameKindList){
			if(kind.wKindID==gameKindID){
				return;
			}
		}
		gameKindList.add(gameKind);
	}
	
	public void addGameDomain(CMD_GP_Domain domain){
		// No deduplication. Lookups use the first domain with a matching wDomainID.
		domainList.add(domain);
	}
	
	public void addServerInfo(CMD_GP_ServerInfo2 serverInfo2){
		int gameKindID = serverInfo2.wKindID;
		Vector<CMD_GP_ServerInfo2> sInfo = infoList.get(gameKindID);
		if(sInfo==null){
			sInfo = new Vector<CMD_GP_ServerInfo2>();
			infoList.put(gameKindID, sInfo);
		}
		sInfo.add(serverInfo2);
	}
	
	/**
	 * No deduplication. findGameStation returns the first station with a given wStationID.
	 */
	public void addGameStation(tagGameStation gameStation){
		int gameKindID = gameStation.wKindID;
		Vector<tagGameStation> sList = stations.get(gameKindID);
		if(sList==null){
			sList = new Vector<GlobalDef.tagGameStation>();
			stations.put(gameKindID, sList);
		}
		
		sList.add(gameStation);
	}
	
	public void addGameServer(tagGameServer server){
		int gameKindID = server.wKindID;
		Vector<tagGameServer> sList = servers.get(gameKindID);
		if(sList==null){
			sList = new Vector<GlobalDef.tagGameServer>();
			servers.put(gameKindID, sList);
		}
		
 		// lastCount is the replaced server's online count, or 0 for a new server. The station
 		// therefore gains only the difference. Example: server 7 stored with 40 and re-added with
 		// 55 adds 15. If the station has not been added yet, the count is not applied anywhere.
 		int lastCount = 0;
 		int listIndex = findIndexByServerID(server.wServerID, sList);
 		if(listIndex < 0){//不存在，直接增加
 			sList.add(server);
 		}else{
 			tagGameServer lastServer = sList.get(listIndex);
 			lastCount = lastServer.dwOnLineCount;
 			//存在，替换
 			sList.set(listIndex, server);
 		}
 		
		//更新房间的在线人数
		tagGameStation station = findGameStation(gameKindID, server.wStationID);
		if(station!=null){
			station.dwOnLineCount += (server.dwOnLineCount - lastCount);
		}
	}

	/**
	 * 通过游戏id获取游戏类型
	 * @param Gid
	 * @return
	 */
	public tagGameKind getGameKind(int Gid){
		for(tagGameKind gameKind:gameKindList){
			if(gameKind.wKindID==Gid){
				return gameKind;
			}
		}
		
		return null;
	}

	public Vector<tagGameServer> getGameServerList(int gameKindID){
		Vector<tagGameServer> gameServerList = servers.get(gameKindID); 
		if(gameServerList==null){
			return null;
		}
		// Sorts the stored vector in place by wSortID and returns that live vector. Changes made
		// by the caller affect the registry.
		Collections.sort(gameServerList, new Comparator<tagGameServer>(){

			@Override
			public int compare(tagGameServer object1, tagGameServer object2) {
				return object1.wSortID - object2.wSortID;
			}});
		return gameServerList;
	}
	
	/**
	 * 根据游戏kindID 返回房间列表
	 */
	public Vector<tagGameStation> getGameStationList(int gameKindID){
		Vector<tagGameStation> gameStationList = stations.get(gameKindID);
		if(gameStationList==null){
			return null;
		}
		
		Collections.sort(gameStationList, new Comparator<tagGameStation>(){

			@Override
			public int compare(tagGameStation object1, tagGameStation object2) {
				return object1.wSortID - object2.wSortID;
			}
		});
		
		return gameStationList;
	}
	
	/**
	 * 根据StationID 查找房间
	 * @param stationID
	 * @return
	 */
	public tagGameStation findGameStation(int gameKindID,int stationID){

		Vector<tagGameStation> gameStationList = stations.get(gameKindID);
		
		if(gameStationList == null || gameStationList.isEmpty()){
			return null;
		}
		
		for(tagGameStation gameStation:gameStationList){
			if(gameStation.wStationID==stationID){
				return gameStation;
			}
		}
		return null;
	}
	
	/**
	 * 根据StationID 查找服务器
	 */
	public tagGameServer findGameServer(int gameKindID,int stationID){
		Vector<tagGameServer> serverList = servers.get(gameKindID);
		
		if(serverList==null||serverList.isEmpty()){
			return null;
		}
		
		for(tagGameServer server:serverList){
			if(server.wStationID == stationID){
				return server;
			}
		}
		return null;
	}
	
	/**
	 * 根据gameKindID和serverID 来查询对应的域名
	 */
	public String getDomainByServerID(int gameKindID,int serverID){
		// Example: records {server 0 → domain 1, server 5 → domain 2}. ServerID 5 returns domain
		// 2's string. ServerID 8, or a missing domain 2, falls back to domain 1's string. A kind
		// with no records returns null.
		Vector<CMD_GP_ServerInfo2> serverInfoList = infoList.get(gameKindID);
		if(serverInfoList==null||serverInfoList.isEmpty()){
			return getDefaultDomain(serverInfoList);
		}
		
		for(CMD_GP_ServerInfo2 serverInfo2 :serverInfoList){
			if(serverInfo2.wServerID==serverID){
				for(CMD_GP_Domain domain:domainList){
					if(domain.wDomainID==serverInfo2.wDomainID){
						return domain.szDomain;
					}
				}
			}
		}
		
		return getDefaultDomain(serverInfoList);
	}
	
	
	
	/**
	 * 默认域名(serverid = 0)
	 * @param gameKindID
	 * @return
	 */
	public String getDefaultDomain(int gameKindID){
		Vector<CMD_GP_ServerInfo2> serverInfoList = infoList.get(gameKindID);
		return getDefaultDomain(serverInfoList);
	}
	
	
	/**
	 * 默认域名
	 * @param serverInfoList
	 * @return
	 */
	private String getDefaultDomain(Vector<CMD_GP_ServerInfo2> serverInfoList){
		// Returns null when the list is empty, when no record has wServerID 0, or when that
		// record's domain ID has no domain.
		if(serverInfoList==null||serverInfoList.isEmpty()){
			return null;
		}
		
		//对应ServerID == 0 ,就是默认域名(list中没有的域名)
		for(CMD_GP_ServerInfo2 serverInfo2 :serverInfoList){
			if(serverInfo2.wServerID==0){
				for(CMD_GP_Domain domain:domainList){
					if(domain.wDomainID==serverInfo2.wDomainID){
						return domain.szDomain;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 根据serverID查询index
	 */
	private static int findIndexByServerID(int serverID,Vector<tagGameServer> gameServerList){
		if(gameServerList==null||gameServerList.isEmpty()){
			return -1;
		}
		for(int i = 0;i<gameServerList.size();i++){
			tagGameServer server = gameServerList.get(i);
			if(server.wServerID==serverID){
				return i;
			}
		}
		return -1;
	}

	
	public tagGameServer findServerByServerID(int gameKindID,int serverID){
		Vector<tagGameServer> serverList = servers.get(gameKindID);
		if(serverList == null || serverList.isEmpty()){
			return null;
		}
		for(tagGameServer server :serverList){
			if(server.wServerID == serverID){
				return server;
			}
		}
		return null;
	}

	/**
	 * 更新节点服务
	 * @param info
	 */
	protected void updateServerDomain(CMD_GP_ServerInfoEx info) {
		// The info carries no kind ID, so every kind is scanned. Only the first server found with
		// this ID gets the new domain.
		int serverID = info.wServerID;
		
		Enumeration<Integer> keys = servers.keys();
		while(keys.hasMoreElements()){
			int gameKindID = keys.nextElement();
			Vector<tagGameServer> serverList = servers.get(gameKindID);
			if(serverList==null||serverList.isEmpty()){
				continue;
			}
			for(int i = 0 ;i<serverList.size();i++){
				tagGameServer server = serverList.get(i);
				if(server.wServerID==serverID){
					server.szDomain = info.szDomain;
					return;
				}
			}
		}
	}
	
	/**
	 * 查找游戏总房间数
	 * @param gameKindID
	 * @return
	 */
	public int getGameServerCount(int gameKindID){
		Vector<tagGameServer> serverList = servers.get(gameKindID);
		return serverList ==null? 0 : serverList.size();
	}
	
	public boolean hasStationInfo(){
		return stationInfoList!=null && stationInfoList.size()>0;
	}
	
	/**
	 * Goes from server to its wStationID to the catalogue entry. Returns null if either lookup
	 * fails.
	 */
	public StationInfoBean getStationInfo(int kindID,int serverID){
		StationInfoBean stationinfo = null;
		tagGameServer server = findServerByServerID(kindID,serverID);
		if(server!=null){
			stationinfo = getStationInfo(server.wStationID);
		}
		return stationinfo;
	}
	
	public StationInfoBean getStationInfo(int stationid){
		StationInfoBean result = null;
		for(StationInfoBean b:stationInfoList){
			if(b.getStationid() == stationid){
				result = b;
				break;
			}
		}
		return result;
	}

	public List<StationInfoBean> getStationInfoList(int stationtype){
		List<StationInfoBean> result = new ArrayList<StationInfoBean>();
		for(StationInfoBean b:stationInfoList){
			if(b.getStationType() == stationtype){
				result.add(b);
			}
		}
		return result;
	}
	
	/**
	 * Both bounds are inclusive: start 2 and end 4 match types 2, 3 and 4.
	 */
	public List<StationInfoBean> getStationInfoList(int stationtypeStart,int stationtypeEnd){
		List<StationInfoBean> result = new ArrayList<StationInfoBean>();
		for(StationInfoBean b:stationInfoList){
			int type = b.getStationType();
			if( type >= stationtypeStart && type <= stationtypeEnd){
				result.add(b);
			}
		}
		return result;
	}
	
}
