/*
 * Holds one entry from adb devices, with its serial, display name and whether it is a physical
 * device, and renders these as a JSON object.
 */
package com.renvovia.build.android;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidDevice {
	
	public String serial = "";
	public String name = "";
	public Boolean isDevice = false;
	
	public AndroidDevice(String name, String serial, Boolean isDevice ) {
		
		this.serial = serial;
		this.name = name;
		this.isDevice = isDevice;
		
		
	}
	
	public JSONObject toJSON() throws JSONException {

		JSONObject product = new JSONObject();
		product.put("serial",this.serial );
		product.put("name", this.name);
		product.put("isDevice",this.isDevice);	

		return product;
	}
	
	

}
