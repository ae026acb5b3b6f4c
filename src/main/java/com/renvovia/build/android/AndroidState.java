/*
 * Gathers what the SDK reports into three lists: targets and AVDs parsed from the android tool's
 * list output, and devices parsed from adb devices, with emulator names fetched from each
 * emulator's console. GetCurrent fills all three, while Android.run makes an empty state and only
 * calls updateDevices. Targets and AVDs are both stored as AndroidTarget, with the id or AVD name
 * as name and a built description as version; toJSON turns each list into an array.
 */
package com.renvovia.build.android;

import com.renvovia.build.DreamweaverBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidState extends DreamweaverBase {

	
	public ArrayList<AndroidDevice> devices = new ArrayList<AndroidDevice>();
	public ArrayList<AndroidTarget> targets = new ArrayList<AndroidTarget>();
	public ArrayList<AndroidTarget> avds = new ArrayList<AndroidTarget>();
	
	
	public static AndroidState GetCurrent(String location) throws AndroidException {

		Boolean isMac = isMac();


	    String androidBin = location + File.separator + "tools" + File.separator + "android" + (isMac ? "" : ".bat");
	    String adbBin = location + File.separator + "platform-tools" + File.separator + "adb" + (isMac ? "" : ".exe");

	    debug_log("Listing sdks");
		
		debug_log(androidBin);
		debug_log(adbBin);

		File adbTestLocation = new File(adbBin);
		// Only adb's presence is checked, and without it nothing is run.
		if (!adbTestLocation.exists())
		{
			throw new AndroidException("noplatformtools");

		}
		AndroidState state = new AndroidState();
		
		Runtime r = Runtime.getRuntime();
		String[] args = {androidBin,"list"};
		// Any exception while listing or parsing is swallowed, keeping whatever targets and AVDs
		// were added, and devices are still listed afterwards.
		try {

		Process p = r.exec(args);
	    StringBuilder targetsoutput = new StringBuilder();
	    StringBuilder avdsoutput = new StringBuilder();
	    
	    Boolean startToParseTargets = false;
	    
	    
	    String tmp;
	      BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
	      // Lines before the targets header, and from the AVD header on, go to the AVD text, while
	      // lines in between go to the target text; the first line with "could not be loaded:"
	      // stops reading for both.
	      while ((tmp = in.readLine()) != null) {
	      	 tmp = tmp + "\n";
	    	  
	    	    if (tmp.contains("Available Android targets:"))
	    	    {
	    	        startToParseTargets = true;
	    	    }
	    	    if (tmp.contains("Available Android Virtual Devices:"))
	    	    {
	    	        startToParseTargets = false;
	    	    }

	    	    if (tmp.contains("could not be loaded:"))
	    	    {
	    	        break;
	    	    }

	    	    if (startToParseTargets)
	    	    {
	    	        targetsoutput.append(tmp);
	    	    }
	    	    else
	    	    {
	    	        avdsoutput.append(tmp);
	    	    }

	      }
		      in.close();
		      p.waitFor();
		      
		      debug_log("Parsing sdks");
    	    debug_log("----------------");

		      
		      Pattern idp = Pattern.compile("id: ([0-9]*)",Pattern.MULTILINE );

		      Pattern namep = Pattern.compile("Name: (.*)",Pattern.MULTILINE );
		      Pattern baseOnp = Pattern.compile("Based on (.*)\\(.*?",Pattern.MULTILINE );
		      Pattern targetp = Pattern.compile("Target: (.*)\\(.*?",Pattern.MULTILINE );

		      String t = targetsoutput.toString();

		      
		      // Splitting before each "\nid:" leaves one target per chunk; text before the first
		      // id line is skipped when it holds no id.
		      String [] targetssearch = t.split("(?=\nid:)");
		      
		      
		      
		      for (int idx=0;idx<targetssearch.length;idx++) {
		    	  
		    	    tmp = "";
		    	    String description = "";
		    	  
		    	    if (targetssearch[idx].contains("no ABIs."))
		    	    {
		    	        continue;
		    	    }

		    	    
		    	    // A chunk with "id: 3", "Name: Android 4.4" and "Based on Google APIs
		    	    // (vendor)" yields name "3" and version "Google APIs - Android 4.4"; chunks
		    	    // with "no ABIs." or no id are dropped.
		    	    Matcher m = idp.matcher(targetssearch[idx]);
		    	    if (!m.find()){
		    	        continue;
		    	    }

		    	    tmp = m.group(1).trim();
		    	    
		    	    m = namep.matcher(targetssearch[idx]);
		    	    if (m.find()){
		    	        description = m.group(1).trim();
		    	    }
		    	    
		    	    m = baseOnp.matcher(targetssearch[idx]);
		    	    if (m.find()){
		    	        description = m.group(1).trim() + " - " + description;
		    	    }
		    	    
		    	    debug_log(tmp + " = " + description);
		    	    state.targets.add(new AndroidTarget(tmp, description));
		    	
		    	  
		      }

		      debug_log(" = ");
		      
		      String a = avdsoutput.toString();

		      
		      // Each chunk starts at a Name line; the version comes from the Target line, with any
		      // Based on value put in front, each cut at the last "(" on its line.
		      String [] avdssearch = a.split("(?=Name:)");
		      
		      
		      
		      for (int idx=0;idx<avdssearch.length;idx++) {
		    	  
		    	    tmp = "";
		    	    String description = "";
		    	  
		    	    Matcher m = namep.matcher(avdssearch[idx]);
		    	    if (!m.find()){
		    	        continue;
		    	    }

		    	    tmp = m.group(1).trim(); 
		    	    
		    	    m = targetp.matcher(avdssearch[idx]);
		    	    if (m.find()){
		    	        description = m.group(1).trim();
		    	    }
		    	    
		    	    m = baseOnp.matcher(avdssearch[idx]);
		    	    if (m.find()){
		    	        description = m.group(1).trim() + " - " + description;
		    	    }
		    	    

		    	    debug_log(tmp + " = " + description);
		    	    state.avds.add(new AndroidTarget(tmp, description));
		    	  
		      }



		} catch (Exception e){
			
		}

		
		// Get devices 
		
		state.updateDevices(adbBin);
		
		debug_log("Returning result");

		return state;
		
		
	}
	
	
	/**
	 * Appends one AndroidDevice for each line of adb devices output, skipping blank lines, lines
	 * starting with "*" and the "List of" header. The list is never cleared, so repeated calls add
	 * up, and a failure to run adb adds nothing.
	 */
	public void updateDevices(String adbBin) {
		
		Runtime r = Runtime.getRuntime();
		
		debug_log("Listing devices");

		String[] pargs = {adbBin,"devices"};
		String tmp;

		ArrayList<String> names = new ArrayList<String>();
		  try {
				Process p = r.exec(pargs);
			    // Firstly, get the list of devices ...
			    BufferedReader din = new BufferedReader(new InputStreamReader(p.getInputStream()));
			      while ((tmp = din.readLine()) != null) {

			    	    if (!tmp.trim().contentEquals("") && !tmp.startsWith("*") && !tmp.startsWith("List of")) {
			      	        names.add(tmp);
			    	    }
			    	    
			    	    
			      }
			      din .close();
			
			  } catch (Exception e){
		
			}
		
		    //Next, check each of the device and retrieve its name ...
		    // Parse the output ...
		    debug_log("Parsing devices");

		    for (int n=0;n<names.size();n++) {

		        String deviceName = names.get(n);
		        
		        // An emulator serial such as emulator-5554 gives console port 5554. The name is
		        // the trimmed second line of the reply to "avd name", and on any failure the
		        // serial stays as the name.
		        if ((deviceName.startsWith("emulator"))) {
		            // Get the name of the emulator ...
		        	String serial = deviceName.split("\\s+")[0];
		        	String name = serial;
		            try {
		            	      int telnetPort = Integer.parseInt(deviceName.split("\\s+")[0].split("-")[1]);
		            	      AndroidShell telnet = new AndroidShell("localhost",telnetPort);
		            			String result = telnet.sendCommand("avd name");
		            			telnet.disconnect();
		            			name = result.split("\n")[1].trim();


		            } catch (Exception e) {
		            	
		            }
		            
		            
		            devices.add(new AndroidDevice(name, serial,false));    
		            
		        } else {
		        	
		        	String device = deviceName.split("\\s+")[0];
		            
		            devices.add(new AndroidDevice(device, device, true));
		           
		        }

		    }
		
		
	}
	
	/**
	 * Each array keeps its list's order under the keys targets, avds and devices.
	 */
	public JSONObject toJSON() throws JSONException {

		JSONObject product = new JSONObject();

		JSONArray targetsArray = new JSONArray();
		for (int i=0;i<this.targets.size();i++){		
			targetsArray.put(this.targets.get(i).toJSON());

		}
		
		
		JSONArray avdsArray = new JSONArray();
		for (int i=0;i<this.avds.size();i++){		
			avdsArray.put(this.avds.get(i).toJSON());
		}
		
		JSONArray devicesArray = new JSONArray();
		for (int i=0;i<this.devices.size();i++){		
			devicesArray.put(this.devices.get(i).toJSON());
		}
		
		
		product.put("targets",targetsArray);
		product.put("avds", avdsArray);
		product.put("devices", devicesArray);

		return product;
	}
	
	
}
