/*
 * Collects progress messages for one run along with a current state and message, and renders them
 * as JSON.
 */
package com.renvovia.build.android;

import com.renvovia.build.DreamweaverBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidLog extends DreamweaverBase {

	public String state = "";
	public String message;
	public ArrayList<String> logs;
	
	public AndroidLog(String state,String message) {
		
		
		this.state = state;
		this.message = message;
		this.logs = new ArrayList<String>();
		
	}
	
	public void UpdateState(String state, String message) {
		
		this.state = state;
		this.message = message;
		
	}
	
	public void AddLog(String message) {
		
		this.logs.add(message);
		
	}
	
	/**
	 * With state "success", message "" and one log entry this gives
	 * {"success":true,"message":"","logs":[{"idx":0,"message":"..."}]}; idx is the entry's
	 * position in AddLog order.
	 */
	public JSONObject toJSON() throws JSONException {

		
		JSONObject success = new JSONObject();
		success.put(this.state, true);
		success.put("message",this.message);
		
		
		JSONArray array = new JSONArray();
		
		for (int i=0;i<this.logs.size();i++) {
			
		
			JSONObject logentry = new JSONObject();		
			logentry.put("idx",i);
			logentry.put("message",this.logs.get(i));
			
			array = array.put(logentry);			
		}
		

		success.put("logs", array);
	
	
		return success;	
	}
	
	
	
	
}
