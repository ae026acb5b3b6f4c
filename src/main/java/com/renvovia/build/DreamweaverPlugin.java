/*
 * Command-line entry point that parses options and runs every action block whose flag is present,
 * in source order, so one call can do several things. Most blocks report by writing JSON to the
 * file named by --output, and they share one api object that carries the host, app version, auth
 * token and output path. The build and buildStatus blocks talk to the remote build service: build
 * uploads a zipped project, and buildStatus keeps polling until each platform leaves "pending" or
 * the time limit is reached. The other blocks delegate to the Android and webOS helpers, or
 * download a file while writing progress to the output file.
 */
package com.renvovia.build;

import com.renvovia.build.android.Android;
import com.renvovia.build.webos.WebOsEmulator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DreamweaverPlugin extends DreamweaverBase {
	
	/**
	 * Polling limit in seconds; with the 7 second sleep between polls this allows roughly 43
	 * polls.
	 */
	private static final long MAX_TIME = 300;
	/**
	 * Platform keys looked up in the status, keys, error and download objects of an app record;
	 * their order sets the order of iteration.
	 */
	private static final String[] all_platforms = {"ios", "android", "blackberry", "symbian", "webos"};
	
	public static void main(String[] args) throws Exception {

		// A mutable copy, because the status loop removes platforms that have finished while
		// all_platforms must stay whole for the final summary.
		ArrayList<String> pluginPlatforms = new ArrayList<String>();
		for (int i = 0; i < all_platforms.length; i++) {
			pluginPlatforms.add(all_platforms[i]);
		}
		
		PhoneGapBuildApi1 api = new PhoneGapBuildApi1();
		api.host = "https://build.renvovia.com";
				
		// Options declared with withRequiredArg must be given a value; the bare ones are action
		// flags.
		OptionParser parser = new OptionParser();
		parser.accepts("host").withRequiredArg();
		parser.accepts("output").withRequiredArg();
		parser.accepts("appVersion").withRequiredArg();
		
		parser.accepts("authorize");
		parser.accepts("username").withRequiredArg();
		parser.accepts("password").withRequiredArg();
		
		parser.accepts("checkAuth");
		parser.accepts("authToken").withRequiredArg();
		
		parser.accepts("delete");
		parser.accepts("file").withRequiredArg();
		
		parser.accepts("build");
		parser.accepts("create");
		parser.accepts("projectDir").withRequiredArg();
		parser.accepts("tmpDir").withRequiredArg();
		parser.accepts("iosKey").withRequiredArg();
		parser.accepts("androidKey").withRequiredArg();
		parser.accepts("blackberryKey").withRequiredArg();
		parser.accepts("iosPass").withRequiredArg();
		parser.accepts("androidCertPass").withRequiredArg();
		parser.accepts("androidKeyStorePass").withRequiredArg();
		parser.accepts("blackberryPass").withRequiredArg();
		
		parser.accepts("checkDefaultKeys");
		parser.accepts("listsdks");
		parser.accepts("platform").withRequiredArg();
		parser.accepts("sdkPath").withRequiredArg();
		
		parser.accepts("run");
		parser.accepts("device").withRequiredArg();
		parser.accepts("appPath").withRequiredArg();
		
		parser.accepts("createAVD");
		parser.accepts("name").withRequiredArg();
		parser.accepts("target").withRequiredArg();
		parser.accepts("launchavdmanager");
	
		parser.accepts("buildStatus");
		parser.accepts("appId").withRequiredArg();
		
		
		parser.accepts("download");
		parser.accepts("url").withRequiredArg();
		parser.accepts("dest").withRequiredArg();
		parser.accepts("listApps");
		parser.accepts("listKeys");
		
		
		OptionSet options = parser.parse(args);

		if (options.has("host")){
			api.host = (String) options.valueOf("host");
		}
		
		if (options.has("appVersion")){
			api.appSource = (String) options.valueOf("appVersion");
		}
		
		// Status code starts at 401; a reply of 200 switches the message to "Authenticated", and
		// any exception becomes 404 with a generic message. Errors while writing the file are
		// ignored.
		if (options.has("checkAuth") &&
			options.hasArgument("authToken"))
		{
			int code = 401;
			String message = "Sorry, we were not able to log you in. The authentication token is invalid.";
			
			try{
				code = api.check_authentication((String) options.valueOf("authToken"));
				if (code == 200)
					message = "Authenticated";
				
				
			}catch (Exception e) {
				code = 404;
				message = "Sorry, it looks like we are having some technical issues. Please try again.";
			}
			api.json_file = (String) options.valueOf("output");
			
			HashMap<String,Object> data = new HashMap<String,Object>();
			data.put("statusCode", code);
			data.put("statusMessage", message);
			
			debug_log(api.build_json(data));
			
			try{
				api.write_json( api.json_file , api.build_json(data));
			} catch (Exception e) {
				
			}
		}
		
		// All of username, password and output must carry values; json_file is set before the
		// call, and a failure is only logged.
		if (options.has("authorize") &&
			options.hasArgument("username") &&
			options.hasArgument("password") &&
			options.hasArgument("output")){
		
			api.json_file = (String) options.valueOf("output");
			try{
				api.authenticate((String) options.valueOf("username"), (String) options.valueOf("password"));
			} catch (Exception e){
				debug_log("Failed to authenticate.");
			}
		}
		
		// list_files turns the --file value into a list of files, each of which is deleted; the
		// result of delete is not checked and any exception ends the loop quietly.
		if (options.has("delete") && options.has("file")){
			try{
				ArrayList<File> files = api.list_files((String) options.valueOf("file")); 
				for(int i=0; i < files.size(); i++){
					debug_log("deleting: " + files.get(i).getAbsolutePath());
					files.get(i).delete();
				}
			}catch (Exception e) {
			}
			
		}
		
		if (options.has("checkDefaultKeys")) {
			String jsonFile = (String) options.valueOf("output");
			api.auth_token = (String) options.valueOf("authToken");

			debug_log("entered check default keys"+jsonFile);
			JSONObject json = api.verify_default_keys();

			try {
				write_json(jsonFile, json);
			} catch (Exception e) {
				e.printStackTrace();
			}		
			
		}

		
		
		// Runs when build is given together with any one of the four options, so the others may be
		// null here.
		if (options.has("build") &&
			(options.has("authToken") ||
			options.has("projectDir") ||
			options.has("tmpDir") ||
			options.has("output"))){
			
			api.auth_token = (String) options.valueOf("authToken");
			String projectDir = (String) options.valueOf("projectDir");
			String jsonFile = (String) options.valueOf("output");
			String localZip = (String) options.valueOf("tmpDir") + File.separator + "www.zip";
			
			debug_log("Creating app");
			debug_log("Using token: " + (api.auth_token != null ? "****" : "none"));
			
			debug_log("Attempting to zip: " + projectDir);
			
			String responseString = "";
			
			try {
				// Key ids and appId are parsed as ints; a non-numeric value throws
				// NumberFormatException, which lands in the catch below and is reported as an
				// upload failure.
				responseString = api.update_application_from_file(options.has("create"), 
																null, 
																null, 
																null, 
																null, 
																true,
																options.has("iosKey") ? Integer.parseInt((String) options.valueOf("iosKey")) : null, 
																options.has("androidKey") ? Integer.parseInt((String) options.valueOf("androidKey")) : null , 
																options.has("blackberryKey") ? Integer.parseInt((String) options.valueOf("blackberryKey")) : null,
																options.has("iosPass") ? (String) options.valueOf("iosPass") : null, 
																options.has("androidCertPass") ? (String) options.valueOf("androidCertPass") : null, 
																options.has("androidKeyStorePass") ? (String) options.valueOf("androidKeyStorePass") : null, 
																options.has("blackberryPass") ? (String) options.valueOf("blackberryPass") : null,
																projectDir, 
																localZip,
																options.has("appId") ? Integer.parseInt((String) options.valueOf("appId")) : null);
				

				// Parsing the reply doubles as validation: a body that is not JSON throws and goes
				// to the error branch instead of being written out.
				JSONObject jsonObj = new JSONObject(responseString);
				
				api.write_json(jsonFile, responseString);
				
				// Only a reply that carries an app id is also saved as ProjectSettings inside the
				// project directory.
				if(jsonObj.has("id")){
					api.write_json(projectDir + File.separator + "ProjectSettings", responseString);
				}
				
			} catch (Exception e) {
				// Any failure in the upload or the writes is reported as
				// {"error":404,"message":...}; a failure in this report itself is swallowed.
				try {
					HashMap<String,Object> data = new HashMap<String,Object>();
					data.put("error", 404);
					data.put("message", "Failed to upload application. Reason:" + e.getMessage());
					String s = api.build_json(data);
					debug_log(s);
					api.write_json( jsonFile, s);
				} catch (Exception ex) {
				}
			}
		}
		
		// All four options must be present, and appId must parse as an int.
		if (options.has("buildStatus") &&
				options.has("authToken") &&
				options.has("output") &&
				options.has("appId")) {
			
			debug_log("Cheking build status");
				
			api.auth_token = (String) options.valueOf("authToken");
			String jsonFile = (String) options.valueOf("output");
			Integer appId = Integer.parseInt((String) options.valueOf("appId"));
			
			// Times are kept in whole seconds so they can be compared with MAX_TIME.
			long start_time = System.currentTimeMillis()/1000;
			long cur_time = System.currentTimeMillis()/1000;
			HashMap<String,Object> plugin_results = new HashMap<String,Object>();
			HashMap<String,Object> plugin_result = new HashMap<String,Object>();
			
			// Poll until every platform has left "pending" or MAX_TIME seconds have passed
			while ((cur_time - start_time <= MAX_TIME) && pluginPlatforms.size() > 0){
		    	// Each pass fetches the app record again and rebuilds the entry for every platform
		    	// still being watched.
		    	try{				
					JSONObject jsonObj = api.get_app(appId);
					
					for (int i=0;i<pluginPlatforms.size();i++){
						plugin_result = new HashMap<String, Object>();
						Boolean isSigned = false;
						if (jsonObj.getJSONObject("keys").has(pluginPlatforms.get(i))){
							// A platform counts as signed when its keys entry exists and does not
							// print as "null", which is how a JSON null value prints.
							isSigned = !jsonObj.getJSONObject("keys").get(pluginPlatforms.get(i)).toString().equals("null");
						}
						plugin_result.put("status", jsonObj.getJSONObject("status").get(pluginPlatforms.get(i)));
						plugin_result.put("signed", isSigned.toString());
						if (jsonObj.getJSONObject("error").has(pluginPlatforms.get(i))){
							plugin_result.put("error", jsonObj.getJSONObject("error").get(pluginPlatforms.get(i)));
						}
						if (jsonObj.getJSONObject("download").has(pluginPlatforms.get(i))){
							plugin_result.put("download", jsonObj.getJSONObject("download").get(pluginPlatforms.get(i)));
						}
						plugin_results.put(pluginPlatforms.get(i), plugin_result);
						// Removing at i-- keeps the index on the element that shifts into place:
						// with [ios, android] and ios finished, ios is removed, i goes to -1, the
						// loop raises it to 0 and android is checked next. Entries for removed
						// platforms stay in plugin_results as they were last seen.
						if (!(jsonObj.getJSONObject("status").get(pluginPlatforms.get(i)).equals("pending"))){
							pluginPlatforms.remove(i--);
						}
						
					}

					// The file is rewritten after every poll, so a reader sees status as it
					// changes.
					api.write_json(jsonFile, api.build_json(plugin_results));
					debug_log(api.build_json(plugin_results));
		    	} catch (Exception e) {
		    		// Any failure, whether network or a missing key in the record, marks every
		    		// platform as failed and returns from main, skipping all later action blocks.
		    		api.write_json(jsonFile, failAllBuilds("Could not retrieve info. The connection may have been lost."));
		    		return;
		    	}

				try { 
					Thread.sleep(7000);
				} catch (InterruptedException e) {
				}
				
				cur_time=System.currentTimeMillis()/1000;
			}
			
			// One last fetch after the loop, whether every platform finished or time ran out; it
			// has no try, so an exception here leaves main.
			JSONObject jsonObj = api.get_app(appId);
			HashMap<String,Object> data=new HashMap<String,Object>();
			String status = "";
			String error="";
			
			
			// The summary covers every platform again and overwrites its polled entry; one still
			// "pending" is reported as status "error" with a communication message.
			for(int i=0;i<all_platforms.length;i++){
				data = new HashMap<String,Object>();
				error="";	
				
				
				if(((String)jsonObj.getJSONObject("status").get(all_platforms[i])).equals("pending")){ 
					status="error";
					error="Failed to communitcate with build servers." + jsonObj.getJSONObject("status").get(all_platforms[i]);
				}
				else{
					status = (String)jsonObj.getJSONObject("status").get(all_platforms[i]);
					if (jsonObj.getJSONObject("error").has(all_platforms[i])){
						error = (String)jsonObj.getJSONObject("error").get(all_platforms[i]);
					}
				}
					
				
				Boolean isSigned = false;
				if (jsonObj.getJSONObject("keys").has(all_platforms[i])){
					isSigned = !jsonObj.getJSONObject("keys").get(all_platforms[i]).toString().equals("null");
				}
				data.put("signed", isSigned.toString());
				data.put("status", status);
				data.put("error", error);	
				if (jsonObj.getJSONObject("download").has(all_platforms[i])){
					data.put("download", jsonObj.getJSONObject("download").get(all_platforms[i]));
				}	
				
				plugin_results.put(all_platforms[i], data);
				
			}
			
			try {
				api.write_json(jsonFile, api.build_json(plugin_results)); 
				debug_log(api.build_json(plugin_results));
				debug_log("done");
				
			} catch (Exception e) {
				e.printStackTrace();
			}			
			
		}
		
		// With appId the single app record is written out whole; without it, the app list is
		// filtered.
		if (options.has("listApps") &&
			options.has("authToken") &&
			options.has("output"))
		{
			
			if(options.has("appId")){
				Integer appId = Integer.parseInt((String) options.valueOf("appId"));
				
				String jsonFile = (String) options.valueOf("output");
				api.auth_token = (String) options.valueOf("authToken");
				
				JSONObject jsonObj = api.get_app(appId);
				
				DreamweaverBase.write_json(jsonFile, jsonObj);
				
				
			}
			else{
				String jsonFile = (String) options.valueOf("output");
				api.auth_token = (String) options.valueOf("authToken");
				
				JSONObject jsonObj = null;
				try {
					jsonObj = api.get_apps();
				} catch (JSONException e) {
					// If the apps list cannot be fetched as JSON, the exception text is written as
					// the result and main returns.
					String tmp = e.getMessage();
					try {
						api.write_json(jsonFile, tmp);
					} catch (Exception e1) {}
					return;
				}			
				
				JSONArray appObj = null;
				try {
					appObj = jsonObj.getJSONArray("apps");
				} catch (JSONException e) {
					// A reply with no "apps" array, for example an error object, is written out
					// unchanged.
					String tmp = jsonObj.toString();
					try {
						api.write_json(jsonFile, tmp);
					} catch (Exception e1) {}
					return;
				}
				
				HashMap<Integer, HashMap> response = new HashMap<Integer, HashMap>() ;
				
				
				for (int i=0;i<appObj.length();i++){
					JSONObject tmp = (JSONObject) appObj.get(i);
					// isNull is true both for a missing key and for JSON null, so apps without a
					// repo are kept. Keys are indexes into the array, so they can skip numbers: if
					// only apps 0 and 2 qualify, the keys are 0 and 2.
					if(tmp.isNull("repo")){
						HashMap<String,Object> filter = new HashMap<String,Object>();
						filter.put("id",tmp.get("id"));
						filter.put("title",tmp.get("title"));
						response.put(i,filter);
					}
					
				}
				
				
				try {					
					api.write_json(jsonFile, api.build_json(response));
				} catch (Exception e) {
				}
				
			}

			
		}
		
		// Same error handling as the app list: a fetch error writes the exception text, and a
		// reply without "keys" is written out unchanged.
		if (options.has("listKeys") &&
		options.has("authToken") &&
		options.has("output"))
		{
			String jsonFile = (String) options.valueOf("output");
			api.auth_token = (String) options.valueOf("authToken");
			

			JSONObject jsonObj = null;
			try {
				jsonObj = api.get_keys();
			} catch (JSONException e) {
				String tmp = e.getMessage();
				try {
					api.write_json(jsonFile, tmp);
				} catch (Exception e1) {}
				return;
			}			
			
			JSONObject keys = null;
			try {
				keys = jsonObj.getJSONObject("keys");
			} catch (JSONException e) {
				String tmp = jsonObj.toString();
				try {
					api.write_json(jsonFile, tmp);
				} catch (Exception e1) {}
				return;
			}
			
			try {					
				api.write_json(jsonFile, keys);
			} catch (Exception e) {
			}
	
			
		}
		
	   
		// The platform value is required: a missing one is null, and calling contentEquals on it
		// throws. Any other platform value writes nothing.
		if (options.has("listsdks")) {
	    	String jsonFile = (String) options.valueOf("output");
	    	String sdkPath = (String) options.valueOf("sdkPath");
	    	String platform = (String) options.valueOf("platform");
	    	
	    	if(platform.contentEquals("android")){
	    	
	    		try {
					Android.listSDKs(sdkPath, jsonFile);
				} catch (Exception e) {
					debug_log("EX " + e.toString());
				}
	    	} else if (platform.contentEquals("webos")){
	    		try {
	    			WebOsEmulator emu = new WebOsEmulator();
	    			emu.path = sdkPath;
	    			// Found emulators are reported under status "200"; any exception becomes
	    			// status "404" with a fixed reason.
	    			HashMap<Integer, String> emus = emu.listEmulators();
	    			
	    			HashMap<String, Object> data = new HashMap<String, Object>();
	    			data.put("status","200");
	    			data.put("emulators", emus);
	    			
	    			
	    			api.write_json(jsonFile, api.build_json(data));
				} catch (Exception e) {
					
					HashMap<String, String> data = new HashMap<String, String>();
	    			data.put("status","404");
	    			data.put("reason","Could not find any valid emulators");
					api.write_json(jsonFile, api.build_json(data));
	    		}
	    		
	    	}
	    	
	    	
	    }
	      
		if (options.has("run")) {
			String jsonFile = (String) options.valueOf("output");
	    	String sdkPath = (String) options.valueOf("sdkPath");
	    	String platform = (String) options.valueOf("platform");
	    	String appPath = (String) options.valueOf("appPath");
	    	String emuName = (String) options.valueOf("device");
	    	String appId = (String) options.valueOf("target");
	    	// Android errors are ignored here, so any report has to come from Android.run itself.
	    	if(platform.contentEquals("android")){
	    		try {
					Android.run(sdkPath, appPath, emuName, jsonFile);
				} catch (Exception e) {
				}
	    	} else if (platform.contentEquals("webos")){
	    		try {
	    			WebOsEmulator emu = new WebOsEmulator();
	    			// Any argument equal to the literal string "undefined" aborts before the
	    			// emulator is touched; for webOS the target option is passed as the app id.
	    			if(platform.contentEquals("undefined") ||
	    			   sdkPath.contentEquals("undefined") ||
	    			   platform.contentEquals("undefined") ||
	    			   appPath.contentEquals("undefined") ||
	    			   emuName.contentEquals("undefined") ||
	    			   appId.contentEquals("undefined")){
	    				throw new Exception("could not launch the emulator");
	    			}
	    			
	    			emu.path = sdkPath;
	    			emu.emulator_type = emuName;
	    			emu.log_file = jsonFile;
	    			emu.start_install_and_run(appPath, appId);
				} catch (Exception e) {
					
					// Even failures are reported with status "done", with the exception message
					// placed inside the text.
					HashMap<String, String> data = new HashMap<String, String>();
	    			data.put("status","done");
	    			data.put("message","Failed to run: " + e.getMessage() + "; please try again.");
					api.write_json(jsonFile, api.build_json(data));
	    		}
	    	}
		}
		
		// Delegates to Android.createAVD with the output path, and any exception is dropped.
		if (options.has("createAVD")) {
			String jsonFile = (String) options.valueOf("output");
	    	String sdkPath = (String) options.valueOf("sdkPath");
	    	String target = (String) options.valueOf("target");
	    	String avd_name = (String) options.valueOf("name");
	    	
	    	
	    	try {
				Android.createAVD(sdkPath, target, avd_name, jsonFile);
			} catch (Exception e) {
			}
		}
		
		if (options.has("launchavdmanager")) {
			String sdkPath = (String) options.valueOf("sdkPath");
			try {
				Android.launchAVDManager(sdkPath);
			} catch (Exception e){}
		}
		
		// Exceptions are dropped because downloadFile reports its own failures to the output file.
		if (options.has("download")) {
			String jsonFile = (String) options.valueOf("output");
	    	String dest = (String) options.valueOf("dest");
	    	String url = (String) options.valueOf("url");
			try {
				downloadFile(url, dest, jsonFile);
			} catch (Exception e){}
		}
	
	}
	/**
	 * Writes its state to jsonFile as it runs: "connecting", then "downloading" with a
	 * whole-number progress percentage, then "finished" with progress 100. Returns true on
	 * success; on any exception it writes an error and returns false.
	 */
	public static Boolean downloadFile(String url, String dest, String jsonFile) throws Exception{

	    BufferedInputStream bis = null;
	    BufferedOutputStream bos = null;

	      try {
	            String state = "connecting";
	            JSONObject data = new JSONObject();
	            // JSONObject.put returns the same object, so each write sends the whole
	            // accumulated state rather than one field.
	            Android.write_json(jsonFile, data.put("state", state));

	            HttpParams httpParameters = new BasicHttpParams();

	            // Waits up to 20 s to connect and then up to 5 s between reads; a timeout is
	            // caught and reported as a failed download.
	            int timeoutConnection = 20000;
	            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

	            int timeoutSocket = 5000;
	            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	            HttpClient httpclient = new DefaultHttpClient(httpParameters);
	            HttpGet httpget = new HttpGet(url);
	            HttpResponse response = httpclient.execute(httpget);
	            // Any status of 400 or higher is turned into an exception whose message is the
	            // reason phrase.
	            if (response.getStatusLine().getStatusCode() >= 400) {
	                  throw new Exception(response.getStatusLine().getReasonPhrase());
	            }

	            Header contentLength = response.getFirstHeader("Content-Length");
	            int size=0;
	            int bytes=4096;
	            byte[] buffer = new byte[bytes];
	            // Without a Content-Length header size stays 0, so progress works out to infinity,
	            // fails the below-100 test, and no progress is written until the end.
	            if(contentLength != null){
	                  size = Integer.parseInt(contentLength.getValue());
	            }

	            bos = new BufferedOutputStream(new FileOutputStream(dest, false));
	            bis = new BufferedInputStream(response.getEntity().getContent());

	            int received =0;
	            float progress = 0;
	            int lastProgress = 0;
	            long lastTimeUpdated = 0;
	            int count = 0;

	            data.put("state", "downloading");
	            while( (count = bis.read(buffer)) != -1){
	                  bos.write(buffer, 0, count);
	                  received += count;
	                  // Example: with size 10000 and 4096 bytes received, progress is 40.96 and is
	                  // reported as 40. lastTimeUpdated starts at 0, so the first change in the
	                  // whole percentage is written at once.
	                  progress = (float)received/size*100;
	                  // Report progress at most once per second
	                  if (((int)progress != lastProgress) &&
	                        (progress < 100) &&
	                        (System.currentTimeMillis()-lastTimeUpdated) >= 1000) {
	                        lastProgress = (int)progress;
	                        Android.write_json(jsonFile, data.put("progress", lastProgress));
	                        lastTimeUpdated = System.currentTimeMillis();
	                  }
	            }
	            bos.flush();

	            data.put("progress", 100);
	            Android.write_json(jsonFile, data.put("state", "finished"));
	            
	            return true;

	      }catch(SocketTimeoutException e){

	            // Each catch writes the same error JSON through Android.error and returns false.
	            Android.error(jsonFile, ("Download failed: " + e.getMessage()));
	            return false;

	      } catch (UnknownHostException e){

	            Android.error(jsonFile, ("Download failed: " + e.getMessage()));
	            return false;

	      }catch(Exception e){

	            Android.error(jsonFile, ("Download failed: " + e.getMessage()));
	            return false;

	      }finally{
	            // The streams are null if the failure came before they were opened; the resulting
	            // exception is swallowed here.
	            try{bos.close();}catch(Exception e){}
	            try{bis.close();}catch(Exception e){}
	      }
	}
	
	
	/**
	 * Builds a status object in which every platform in all_platforms has status "error" with the
	 * given reason; the new api instance is used only for build_json.
	 */
	static String failAllBuilds(String reason){
		
		HashMap<String, Object> plugin_results = new HashMap<String, Object>();  
		HashMap<String, String> plugin_result = new HashMap<String, String>();
		PhoneGapBuildApi1 api = new PhoneGapBuildApi1();
		
		
		for (int i=0;i<all_platforms.length;i++){
			plugin_result = new HashMap<String, String>();
			plugin_result.put("status", "error");
			plugin_result.put("error", reason);
			plugin_results.put(all_platforms[i], plugin_result);
		}
		return api.build_json(plugin_results);
	}
	

}
