package com.renvovia.build;

import java.io.File;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Version 1 API calls. Most getters turn failures into {"error": message} instead of throwing.
 */
public class PhoneGapBuildApi1 extends PhoneGapBuildApi {
	/**
	 * This field hides the parent's api_version. Methods in this class use this value, while
	 * check_authentication uses the parent's.
	 */
	protected String api_version = "api/v1";
	
    private static final String[] signing_platforms = {"ios", "android", "blackberry"}; 	

	/**
	 * Gets json object of avaliable keys
	 * 
	 * @return json object of avaliable keys
	 * @throws JSONException 
	 */
	public JSONObject get_keys() throws JSONException {
		// create the URL
		HttpGet get = new HttpGet(host+"/"+api_version+"/keys/?");

		try {
			return new JSONObject(this.get_json_with_auth_token(get));
		} catch (Exception e) {
			// String.valueOf keeps the "error" key present when the message is null, because
			// JSONObject.put with a null value removes the key.
			return new JSONObject().put("error", String.valueOf(e.getMessage()));
		}
	}
	
	/**
	 * Returns keys for a single platform
	 * 
	 * @param platform
	 * @return keys
	 * @throws JSONException 
	 */
	public JSONObject get_keys(String platform) throws JSONException {
		// create the URL
		HttpGet get = new HttpGet(host+"/"+api_version+"/keys/"+platform+"/?");

		try {
			return new JSONObject(this.get_json_with_auth_token(get));
		} catch (Exception e) {
			return new JSONObject().put("error", String.valueOf(e.getMessage()));
		}
	}

	/** 
	 * Gets the user's applications from the server
	 * 
	 * @return list of applications
	 * @throws JSONException
	 */
	public JSONObject get_apps() throws JSONException {
		// create URL
		HttpGet get = new HttpGet(host+"/"+api_version+"/apps/?");
		JSONObject o;
		
		try {
			// return json object
			o = new JSONObject(this.get_json_with_auth_token(get));
		} catch (Exception e) {
			// Unlike the other getters, get_apps throws on failure.
			throw new JSONException("{'error':'"+e.getMessage()+"'}");
		}
			
		return o;
	}
	
	
	/**
	 * Returns the key associated with the signing platform
	 * 
	 * @param platform
	 * @return
	 * @throws JSONException
	 */
	private JSONObject verify_default_key_platform(String platform) throws JSONException {
		// getJSONArray throws if the response has no "keys", as with an error object.
		// verify_default_keys catches that.
		JSONArray keys = this.get_keys(platform).getJSONArray("keys");

		JSONObject o;
		
		for(int i = 0; i < keys.length(); i++) {
			o = (JSONObject) keys.get(i);

			// Comparing the string form matches both a boolean true and the string "true".
			if (o.get("default").toString().equals("true")) {
				return o;
			}
		}

		// null means no key for this platform is marked default.
		return null;
	}
	
	/**
	 * Returns an array of all defaults that we have
	 * 
	 * @return
	 * @throws JSONException
	 */
	public JSONObject verify_default_keys() throws JSONException {
		// Each platform maps either to a summary of its default key or to the string "false".
		JSONObject main = new JSONObject();
		
		for(int i = 0; i < signing_platforms.length; i++) {
			try {
				JSONObject k = verify_default_key_platform(signing_platforms[i]);
				
				if (k != null) {
					
					JSONObject sub = new JSONObject();
					sub.put("id", k.get("id"));
					sub.put("default", k.get("default"));
					sub.put("locked", k.get("locked"));
					sub.put("title", k.get("title"));
					
					main.put(signing_platforms[i], sub);
				}
				else {
					main.put(signing_platforms[i], "false");
				}
			} catch (Exception ex) {
				// The same "false" marks a failed request, so it cannot be told apart from having
				// no default key.
				main.put(signing_platforms[i], "false");
			}
		}
		
		return main;
	}
	
	/**
	 * Gets info from the server on a single application
	 * 
	 * @param app_id identifier of application
	 * @return application info
	 * @throws JSONException
	 */
	public JSONObject get_app(int app_id) throws JSONException {
		// create URL
		HttpGet get = new HttpGet(host+"/"+api_version+"/apps/"+app_id+"?");
		JSONObject o;
		
		try {
			// return json object
			o = new JSONObject(this.get_json_with_auth_token(get));
		} catch (Exception e) {
			o = new JSONObject().put("error", String.valueOf(e.getMessage()));
		}
			
		return o;
	}
	/**
	 * Creates or updates an application from a zipped directory.<br><br>
	 * 
	 * @param update_or_create true to create a new application, false to update App_Id
	 * @param title title of application
	 * @param package_name package name of application
	 * @param version version of application
	 * @param description description of application
	 * @param debug debug mode on the server
	 * @param parent_dir directory whose contents are zipped
	 * @param zip_path path of the zip file to create and upload
	 * @param App_Id application to update
	 */
	public String update_application_from_file(boolean update_or_create,
			String title, String package_name, String version, String description,
			Boolean debug, Integer ios_key_id, Integer android_key_id,
			Integer blackberry_key_id, String ios_key_pw,
			String android_key_pw, String android_keystore_pw,
			String blackberry_key_pw, String parent_dir,
			String zip_path, Integer App_Id) throws Exception {
		// validate title
		if (string_empty(title)) {title = default_title;}
		
		// validate package name
		if (string_empty(package_name)) {package_name = default_package_name;}
		
		// validate version
		if (string_empty(version)) {version = default_version;}
		
		// validate description
		if (string_empty(description)) {description = default_description;}
				
		// is debug null?
		if (is_null(debug)) {debug = default_debug;}
		
		// is ios_key_id null?
		if (is_null(ios_key_id)) {ios_key_id = default_ios_key;}
		
		// is android key_id null?
		if (is_null(android_key_id)) {android_key_id = default_android_key;}
		
		// is default_blackberry key_id null?
		if (is_null(blackberry_key_id)) {blackberry_key_id = default_blackberry_key;}
		
		// Tells the server the app source arrives as an uploaded file.
		String _create_method = "file";		
		
		HashMap phonegap_hash = new HashMap();
		phonegap_hash.put("title", title); // string
		phonegap_hash.put("create_method", _create_method); // string
		phonegap_hash.put("package", package_name);
		phonegap_hash.put("version", version); // string
		phonegap_hash.put("description", description); // string
		phonegap_hash.put("debug", debug); // boolean
		
		// The "keys" object is added only if at least one id is neither null nor 0. Inside it,
		// every non-null id is sent, 0 included. Example: ios 0 with android 5 sends both an ios
		// and an android entry.
		if (!(is_null(ios_key_id) || ios_key_id == 0) || !(is_null(android_key_id) || android_key_id == 0) || !(is_null(blackberry_key_id) || blackberry_key_id == 0)) {
			HashMap k = new HashMap();
			
			if (!is_null(ios_key_id)) {
				HashMap sub_hash = new HashMap();
				sub_hash.put("id", ios_key_id); // integer
				// Passwords that were not supplied are written as JSON null.
				sub_hash.put("password", ios_key_pw);
				k.put("ios", sub_hash);
			}

			if (!is_null(android_key_id)) {
				HashMap sub_hash = new HashMap();
				sub_hash.put("id", android_key_id); // integer
				sub_hash.put("key_pw", android_key_pw);
				sub_hash.put("keystore_pw", android_keystore_pw);
				k.put("android", sub_hash);
			}
			
			if (!is_null(blackberry_key_id)) {
				HashMap sub_hash = new HashMap();
				sub_hash.put("id", blackberry_key_id); // integer
				sub_hash.put("password", blackberry_key_pw);
				k.put("blackberry", sub_hash);
			}
			
			// put keys in with json
			phonegap_hash.put("keys", k);
		}

		// get the json string from the hash
		String build_json = build_json(phonegap_hash);
		
		// create the zip of the application directory
		try {
			this.debug_log("Attempting to create zip:"+zip_path);
			this.debug_log("Zipping contents of: "+parent_dir);
			
			// The zip is built before any request. On failure a locally built error object is
			// returned and nothing is sent.
			this.create_zip(parent_dir, zip_path);
		} catch(Exception e) {
			HashMap outside_error = new HashMap();
			
			outside_error.put("error", 404);
			outside_error.put("message", "Failed to upload application. Unable to create zip file. Reason: "+e.getMessage());

			String k = this.build_json(outside_error);

			this.debug_log(k);
			
			return k;
		}

	    // The multipart body carries the app settings as "data" and the archive as "file".
	    MultipartEntity post_body = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

	    // Add app data
	    post_body.addPart("data", new StringBody(build_json));

	    // Add the zip file
	    post_body.addPart("file", new FileBody(new File(zip_path)));
        
	    if (update_or_create) {
		    // Creating posts to apps, while updating PUTs to apps/App_Id. Here the token goes into
		    // the URL as it stands, without URL encoding and without app_source.
		    HttpPost post = new HttpPost(host+"/"+api_version+"/"+"apps"+"?auth_token="+auth_token);
	        
		    // Logged without the token.
		    this.debug_log(host+"/"+api_version+"/"+"apps");
		    
		    post.setEntity(post_body);
	        
	        String result = EntityUtils.toString((http_client.execute(post)).getEntity());
	        this.debug_log("result is "+result);	    
		    
			return result;
	    }
	    else {
	        HttpPut put_json = new HttpPut(host+"/"+api_version+"/"+"apps"+"/"+App_Id+"?auth_token="+auth_token);
	        this.debug_log(host+"/"+api_version+"/"+"apps"+"/"+App_Id);
	        
	        put_json.setEntity(post_body);
	        	        
			return EntityUtils.toString((http_client.execute(put_json).getEntity()));
	    }
	}
}
