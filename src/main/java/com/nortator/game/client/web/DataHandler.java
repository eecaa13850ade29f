/*
 * Holds the state of one HTTP exchange: the request method, POST name/value pairs and a
 * caller-chosen context id, plus the parsed reply. handlerMessage decodes the reply bytes as
 * UTF-8, drops any text before the first '{', parses the rest into a JSONObject, and then sets
 * valid from "ret" and msg from "msg". The typed getters read from that parsed object. They print
 * the JSONException and return a fallback (null, -1 or false) when a key is missing or holds the
 * wrong type.
 */
package com.nortator.game.client.web;

import com.nortator.game.client.RuntimeData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataHandler {
	/**
	 * Starts as an empty object, so every getter returns its fallback until handlerMessage parses
	 * a reply.
	 */
	JSONObject data = new JSONObject();

	/**是否发送成功*/
	boolean valid = false;
	/**返回的提示信息*/
    String msg = null;
    /**http 请求的方式，POST、GET*/
    String method = "GET";
    /**如果是post方式，则可以把值加到该list中*/
    List<NameValuePair> postValues = new ArrayList<NameValuePair>();
    /**请求类型*/
    int contextId;
    /**是否后台处理,不显示进度框*/
    public boolean inBackground;
    
    /**
     * 返回的原始数据
     */
    public byte[] buffer;

    public int getContextId() {
        return contextId;
    }

    public boolean isValid() {
        return valid;
    }

    public String getMsg() {
        return msg;
    }

    /**返回JSONObject*/
    public JSONObject getData(){
    	return data;
    }

    /**获取JSONObject中key的值，String类型*/
    public String getString(String key){
    	String ret = null;
    	try {
			ret = data.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return ret;
    }
    
    /**获取JSONObject中key的值，int类型*/
    public int getInt(String key){
    	int ret = -1;
    	try {
			ret = data.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return ret;
    }
    
    /**获取JSONObject中key的值，long类型*/
    public long getLong(String key){
    	long ret = -1;
    	try {
			ret = data.getLong(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return ret;
    }
    
    /**获取JSONObject中key的值，Boolean类型*/
    public boolean getBoolean(String key){
    	boolean ret = false;
    	try {
			ret = data.getBoolean(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return ret;
    }
    
    /**获取JSONObject中key的值，Integer[]类型*/
    public Integer[] getIntegerArray(String key){
    	Integer[] ret = null;
    	JSONArray array;
		try {
			array = data.getJSONArray(key);
			// The array is allocated before its elements are read. If element 1 of [1,"x",3]
			// fails, the result is {1,null,null}, not null.
			ret = new Integer[array.length()];
			for(int i=0;i<ret.length;i++){
				ret[i] = array.getInt(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return ret;
    }

    /**
     * 存放post请求的字段，value
     * @param key
     * @param value
     */
    public void putPostKeyValue(String key,String value){
    	postValues.add(new BasicNameValuePair(key, value));
    }
    
    /**返回post请求的list表*/
    public List<NameValuePair> getPostList(){
    	return postValues;
    }
    
    /**根据key返回post请求list中对应的value*/
    public String getPostValueByKey(String key){
    	String value = null;
    	// The first pair whose name matches wins, so a repeated key returns its earliest value;
    	// key must be non-null once the list has entries.
    	if(postValues != null && postValues.size() > 0){
    		for(NameValuePair nvp : postValues){
    			if(key.equals(nvp.getName())){
    				value = nvp.getValue();
    				break;
    			}
    		}
    	}
    	return value;
    }

    /**http请求后返回的String类型数据*/
    String source;

    public String getSource(){
    	return source;
    }

    /**
     * 处理http请求后返回的数据
     * @param data	数据
     * @param offset	偏移量
     * @param length	数据长度
     */
    public void handlerMessage(byte[] data, int offset, int length) {
        if (data != null) {
            try {

                String message = new String(data, offset, length, "UTF-8");
                int i = message.indexOf("{");
                // Prefix text is cut only when '{' appears after index 0. If there is no '{'
                // (index -1), the whole text goes to the parser and fails there.
                if(i > 0){
                	message = message.substring(i);
                }
                // source and buffer are set before parsing, so on a parse failure they hold the
                // new reply while data, valid and msg keep their previous values.
                source = message;
                // This keeps the whole array, not just the offset..length slice that was decoded.
                buffer = data;
                this.data = new JSONObject(message);
                // A missing or non-numeric "ret" yields -1 through getInt, so the reply counts as
                // valid only for a positive code, e.g. {"ret":1,"msg":"ok"}.
                this.valid = getInt("ret") > 0;
                this.msg = getString("msg");
            } catch (UnsupportedEncodingException e) {
                RuntimeData.log(e);
            } catch (JSONException e) {
                RuntimeData.log(e);
            }

        }
    }

    public DataHandler(int contextId) {
        this.contextId = contextId;
    }

}
