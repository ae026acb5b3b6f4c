/*
 * Pairs a name with a version string and renders them as JSON; callers store a target id or AVD
 * name as name and a description as version.
 */
package com.renvovia.build.android;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidTarget {
	
	public String version = "";
	public String name = "";
	
	
	public AndroidTarget(String name, String version) {
		
		this.version = version;
		this.name = name;

		
	}
	
	
	public JSONObject toJSON() throws JSONException {

		JSONObject sdk = new JSONObject();
		sdk.put("version",this.version );
		sdk.put("name", this.name);
		
		
		return sdk;
	}
	
	
}
