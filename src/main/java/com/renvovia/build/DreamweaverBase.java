/*
 * Static helpers that the command handlers build on: debug printing to stdout, a platform check,
 * running an external program and collecting its output, and writing JSON result files.
 * commandLine hands back a ProcessResult whose stdOut and errOut are filled line by line, while
 * success and error wrap a message in a small JSON object and pass it to write_json, which
 * replaces the named file's contents.
 */
package com.renvovia.build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DreamweaverBase {
	
	/**
	 * When true, every call to debug_log prints; commandLine uses it to echo each output line and
	 * the exit code.
	 */
	private static final boolean DEBUG = true;
	
	protected static void debug_log(Object line){
		if(DEBUG){
			System.out.println("debug:\t" + line.toString());
		}
	}
	
	/**
	 * Returns true for any OS name that does not contain "windows", so Linux counts as Mac here.
	 */
	protected static boolean isMac(){
		String os = System.getProperty("os.name").toLowerCase();
		return(os.indexOf("windows") < 0);
	}
	
	/**
	 * With detach set, returns as soon as the process starts, leaving its streams unread and not
	 * waiting for exit; otherwise blocks until the process ends.
	 */
	protected static ProcessResult commandLine(String[] command, Boolean detach, String stdinput) throws Exception {
				
		ProcessResult r = new ProcessResult();
		r.process = Runtime.getRuntime().exec(command);
		
		if(detach){
			return r;
		}
		
		BufferedReader procOut = new BufferedReader(new InputStreamReader(r.process.getInputStream()));
		BufferedReader procErr = new BufferedReader(new InputStreamReader(r.process.getErrorStream()));
		String s = null;
		
		// Input is sent only when it is not blank, followed by a newline; closing the stream gives
		// the child end-of-file, and the one-argument overload passes "" so nothing is sent.
		if(stdinput != null && !stdinput.trim().contentEquals("")){		
			OutputStream stdin = r.process.getOutputStream();
			stdin.write((stdinput + "\n").getBytes());
			stdin.flush();
			stdin.close();
		}
		
		// read stderr while stdout is read, so that neither pipe fills up and blocks the process
		Thread errReader = new Thread(() -> {
			try {
				String line;
				while((line = procErr.readLine()) != null){
					r.errOut += line + "\r\n";
					debug_log("[ERR] " + line);
				}
			} catch (Exception e) {}
		});
		errReader.start();
		
		while((s = procOut.readLine()) != null){
			r.stdOut += s + "\r\n";
			debug_log("[STD] " + s);
		}
		// Joining before waitFor makes sure errOut holds all of stderr when the result is
		// returned.
		errReader.join();
		
		procOut.close();
		procErr.close();
		r.process.waitFor();
		debug_log("[EXIT] " + r.process.exitValue());
		
		return r;
	}
	
	protected static ProcessResult commandLine(String[] command) throws Exception{
		return commandLine(command, false, "");
	}
	
	/**
	 * FileWriter is opened without append, so each call overwrites the file with the whole object.
	 */
	protected static void write_json( String filename, JSONObject data) throws Exception{
    	
    	debug_log("output = " + data);
        FileWriter fstream = null;
        BufferedWriter out = null;
        
        try {
                fstream = new FileWriter(filename);
                out = new BufferedWriter(fstream);
                data.write(out);
        }
        finally{
                if(out != null) out.close();
                if(fstream != null) fstream.close();
        }
	}
	
	protected static void success(String outfile, String message) throws Exception{
		JSONObject json = new JSONObject();
		try{
			json.put("success", true);
			json.put("message", message);
		} catch (JSONException e){
		}
		write_json(outfile, json);
	}
	
	protected static void error(String outfile, String message) throws Exception{
		error(outfile, message, "");
	}
	
	/**
	 * The "details" key is added only when genericMessage is non-null and non-blank.
	 */
	protected static void error(String outfile, String message, String genericMessage) throws Exception{
		JSONObject json = new JSONObject();
		json.put("error", true);
		json.put("message", message);
		if(genericMessage != null && !genericMessage.trim().contentEquals("")){
			json.put("details", genericMessage);
		}
		write_json(outfile, json);
	}

}
