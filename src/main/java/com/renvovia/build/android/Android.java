/*
 * Drives the Android SDK command-line tools to list targets, AVDs and attached devices, open the
 * AVD manager, create an AVD, and install and launch an app on a named device or emulator. Tool
 * paths are built from sdk_path, with .bat or .exe added unless isMac() holds. The public methods
 * report to result_file as JSON: an AndroidException becomes an error or log entry, while other
 * exceptions propagate. The private run does the device work and feeds the caller's AndroidLog,
 * which is written out at each step so the file shows progress.
 */
package com.renvovia.build.android;

import com.renvovia.build.DreamweaverBase;
import com.renvovia.build.ProcessResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Android extends DreamweaverBase {


	/**
	 * AndroidState.GetCurrent throws AndroidException("noplatformtools") when adb is absent, and
	 * that message is what reaches the error output.
	 */
	public static void listSDKs(String sdk_path, String result_file) throws Exception {

		try {
		
			AndroidState result = AndroidState.GetCurrent(sdk_path);
			write_json(result_file, result.toJSON());
			
		} catch (AndroidException e) {
			
			error(result_file, e.getMessage());
			
		}
		
	}
	
	public static void launchAVDManager(String sdk_path) throws Exception {

		String androidBat = sdk_path + File.separator + "tools" + File.separator + "android" + (isMac() ? "" : ".bat");

		debug_log("Launching AVD manager");		
		
		try {
			
			// An IOException from starting the tool is swallowed, so a missing tool gives the
			// caller no error.
			commandLine(new String[] { androidBat, "avd"}, true, null);

		} catch (IOException e) {}
		
		
		
	}
	

	public static void run(String sdk_path, String app_path, String device_name, String result_file) throws Exception{
		
		// The log starts in state "running" and ends as "success" or "error"; its JSON uses the
		// state as a key set to true.
		AndroidLog log = new AndroidLog("running", "");
		
		
		try {
			
			Android.run(log, sdk_path, app_path, device_name, result_file);
			
			log.UpdateState("success", "");
			writeAndroidLog(result_file, log, "Application running");
			
		} catch (AndroidException e){
			
			log.UpdateState("error", "");
			writeAndroidLog(result_file, log, e.getMessage());
			
		}
		
		
	}
	
	public static void createAVD(String sdk_path, String target_id, String avd_name, String result_file) throws Exception {
		
		try {
			
			// Only AndroidException becomes an error result; other exceptions from createAVD
			// propagate.
			createAVD(sdk_path, target_id, avd_name);
			
			success(result_file, "AVD created");
			
		} catch (AndroidException e) {
			
			error(result_file, e.getMessage());

			
		}
		
	
		
	}
	
	
	
	/**
	 * Writes the whole log, with every message added so far, each time one message is appended.
	 */
	private static void writeAndroidLog(String result_file,  AndroidLog log,  String message) throws Exception {
		
		log.AddLog(message);
		write_json(result_file, log.toJSON());
		
		
	}
	

	private static void run(AndroidLog log, String sdk_path, String app_path, String device_name, String result_file) throws Exception {

		
		String emulatorBin = sdk_path + File.separator + "tools" + File.separator + "emulator" + (isMac() ? "" : ".exe");	
		String adbBin = sdk_path + File.separator + "platform-tools" + File.separator + "adb" + (isMac() ? "" : ".exe");	
		
		String aaptBin = sdk_path + File.separator + "platform-tools" + File.separator + "aapt" + (isMac() ? "" : ".exe");	
		
		writeAndroidLog(result_file,  log,  "Finding device/emulator ...");
		

		// updateDevices names emulators by AVD name and physical devices by serial, so device_name
		// can match either; the loop does not break, so among equal names the last one wins.
		AndroidState state = new AndroidState();
		state.updateDevices(adbBin);

		ArrayList<AndroidDevice> devices = state.devices;
		
		debug_log("Finding device/emulator");
		AndroidDevice device = null;
		for (int x=0;x<devices.size();x++){
			if (devices.get(x).name.contentEquals(device_name)) {
				device = devices.get(x);
				debug_log("Found running device");
				
				if (device.isDevice) {
					
					writeAndroidLog(result_file,  log,  "Found device");					
					
				} else {

					writeAndroidLog(result_file,  log,  "Found running emulator");										
				}
			}
		}
		
		
		if (device == null )
		{
			
			writeAndroidLog(result_file,  log,  "Starting emulator: " + device_name);						
				
		
			// Need to start the emulator.
			debug_log("Running emulator: " + device_name);
			try {
				commandLine(new String[] { emulatorBin, "-avd", device_name,"-memory","256" }, true, "");
			} catch (Exception e) {
				debug_log(e.toString());
				
				throw new AndroidException("Cannot start emulator");
			}
				
			Thread.sleep(2000);

			try {
				commandLine(new String [] {adbBin, "kill-server"}, false, null);
			} catch (Exception e) {}

			try {
				commandLine(new String [] { adbBin, "start-server"}, false, null);
			} catch (Exception e){}
					
				
			
			debug_log("Get serial");

			// Now we need to wait for the emulator to boot ...
		    Boolean foundEmulator = false;
		    int retry = 0;
		    // Polls adb every 5 seconds, up to 12 tries or about 60 seconds. updateDevices appends
		    // to the same list on each pass, so the first match in list order is taken.
		    while((retry < 12) && (device == null))
		    {
		        Thread.sleep(5000);
		    	state.updateDevices(adbBin);			
				devices = state.devices;
				for (int x=0;x<devices.size();x++){
					if (devices.get(x).name.contentEquals(device_name)) {
						device = devices.get(x);
						foundEmulator = true;
						break;
					}
				}				

				retry ++;
		    }

		    if (foundEmulator == false) {
		    	
				throw new AndroidException("Cannot find emulator");

		    }
		    
            // If we get here, then we found the device. We need to wait till we can get a response back.
			debug_log("Wait for device");
            writeAndroidLog(result_file,  log,  "Waiting for emulator ..."); 

		    
            debug_log("Wait for package manager");
            // At this point, the device is online but we need to wait a bit.
		    Thread.sleep(10000);

		    
		    // When the device has booted, we need to have the android package manager return a response.
		    foundEmulator = false;
		    Boolean emuOn = false;
		    
		    retry = 0;
		    // Asks the package manager for the android package every 5 seconds, up to 60 tries or
		    // about 5 minutes. Exit code 0 marks the emulator responsive, and output starting with
		    // "package" means it is ready; a non-zero exit after a zero one aborts at once.
		    while (retry < 60)
		    {
		        // every 5 seconds, wait
		        Thread.sleep(5000);
		        
		        ProcessResult result = commandLine(new String[] { adbBin, "-s",device.serial,"shell","pm","path", "android" });
		        if (result.process.exitValue() == 0)
		        {
		            // Since the emulator is now responsive, we don't want to throw an exception ...
		            emuOn = true;

		            if (result.stdOut.startsWith("package"))
		            {
		                foundEmulator = true;
		                break;
		            }
		        }
		        else if (emuOn)
		        {
		            // We have seen a command response already but no longer do
		            throw new AndroidException("Cannot find emulator");
		            
		        }
		        
		        retry ++;
		    }
		
		    if (foundEmulator == false) {
		    	
				throw new AndroidException("Cannot find emulator");
		    	
		    }		    
			
		} 

		//Now there is a device, so we need to install and run.
		// First unlock the device
		debug_log("Unlocking emulator");
		commandLine(new String[] { adbBin, "-s", device.serial,"shell","input","keyevent","82"});
		debug_log("Emulator unlocked");
		
		debug_log("Install app");		
        writeAndroidLog(result_file,  log,  "Installing application ..."); 
		// -r lets install replace an app already present; any positive exit code counts as
		// failure.
		ProcessResult installResult = commandLine(new String[] { adbBin, "-s", device.serial, "install", "-r", app_path });
		if (installResult.process.exitValue() > 0)
		{
			throw new AndroidException("Could not install application");
			
		}
		
		debug_log("App installed");		

		
		debug_log("Run app");
        writeAndroidLog(result_file,  log,  "Running application ..."); 

        // If aapt's badging output has no launchable-activity line, app_id stays empty and am
        // start is given an empty component.
        ProcessResult aaptResult = commandLine(new String[] { aaptBin, "dump", "badging", app_path });
        Pattern p = Pattern.compile("launchable-activity: name='(.*?)'",Pattern.MULTILINE);
        Matcher m = p.matcher(aaptResult.stdOut);
        String app_id = "";

        if (m.find())
        {
        	    app_id = m.group(1).trim();
        }

        // The last dot becomes "/.", e.g. com.example.app.MainActivity turns into
        // com.example.app/.MainActivity for am start -n.
        String run = replaceLast(app_id,".","/.");
        debug_log(run);
		ProcessResult runResult = commandLine(new String[] { adbBin, "-s", device.serial,"shell", "am" , "start", "-a", "android.intent.action.MAIN", "-n",run});
		if (runResult.process.exitValue() > 0)
		{
			throw new AndroidException("Could not run application");
			
		}
		
		
		debug_log("App running");
		
	}


	
	/**
	 * Both a positive exit code and an IOException become AndroidException("Could not create
	 * AVD"); other exceptions propagate.
	 */
	private static void createAVD(String sdk_path,String target_id,String avd_name) throws Exception {
		
		String androidBat = sdk_path + File.separator + "tools" + File.separator + "android" + (isMac() ? "" : ".bat");
		
		debug_log("Creating avd: " + avd_name + " (id=" + target_id + ")");
		
		try {
			ProcessResult avdResult = commandLine(new String[] { androidBat, "create", "avd", "-n", avd_name, "-t",target_id , "-f" }, false, "no");
			if (avdResult.process.exitValue() > 0)
			{
				throw new AndroidException("Could not create AVD");	
			}
		} catch (IOException e) {
			throw new AndroidException("Could not create AVD");	

			
		}
	}
	
	

	/**
	 * The position comes from lastIndexOf, which treats the argument as plain text, while
	 * replaceFirst on the tail treats it as a pattern; for "." the tail begins with that dot, so
	 * only it is replaced. Text without a match is returned unchanged.
	 */
	private static String replaceLast(String text, String regex, String replacement) {
	    int pos = text.lastIndexOf(regex);
	    if (pos < 0) {
	        return text;
	    }
	    String tail = text.substring(pos).replaceFirst(regex, replacement);
	    return text.substring(0, pos) + tail;
	}
	
}
