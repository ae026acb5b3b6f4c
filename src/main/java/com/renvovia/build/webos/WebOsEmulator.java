/*
 * Drives a webOS emulator through the SDK command-line tools and an SSH probe, so that it can
 * install and launch an application package. start_install_and_run first tries a two-second
 * install. If that fails, it launches the emulator, retries the install with the longer MAX_TIME
 * wait, and then calls run. install polls the emulator over SSH with password authentication until
 * a session authenticates or the time budget runs out, and only then calls the install tool.
 * Progress goes to log_file as small JSON status objects, and path and emulator_type must be set
 * before any tool is called.
 */
package com.renvovia.build.webos;

import com.renvovia.build.DreamweaverBase;
import com.renvovia.build.ProcessResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.sshd.SshClient;
import org.apache.sshd.client.future.AuthFuture;
import org.apache.sshd.client.future.ConnectFuture;
import org.json.JSONObject;

public class WebOsEmulator extends DreamweaverBase{
    public String host = "localhost";
    public int    port = 5522;
    String user       = "root";
    String password   = "";
    /**
     * Time budget in seconds that the single-argument install passes on.
     */
    long MAX_TIME     = 420; // 7 minutes
    public String path;
    public String emulator_type;
    public String log_file = null;

    /**
     * Static, so it switches console output from debug_log on or off for every instance at once.
     */
    static boolean DEBUG  = true;

    // tool names differ between OSX and windows (.bat wrappers)
    public String palm_install = null;
    public String palm_emulator = null;
    public String palm_launch = null;

    /**
     * Sample run with fixed paths; any exception is reduced to its message and printed through
     * debug_log.
     */
    public static void main(String[] args) throws Exception {
        WebOsEmulator me = new WebOsEmulator();
        me.path = "/opt/PalmSDK/0.1/bin";
        me.emulator_type = "SDK 3.0.5.676 (1024x768)";
        me.log_file = "/Users/someuser/webos_log.txt";
        String path_to_ipk = "/Users/someuser/Downloads/com.example.app_1.0.0_all.ipk";
        String app_id = "com.example.app";
        try {
            me.start_install_and_run(path_to_ipk, app_id);
            debug_log("complete");
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
    }


    /**
     * The tool names are chosen once here, but they are public fields, so callers can still
     * replace them afterwards.
     */
    public WebOsEmulator() {
        if (isMac()) {
            this.palm_emulator = "palm-emulator";
            this.palm_install  = "palm-install";
            this.palm_launch   = "palm-launch";
        } else {
            this.palm_emulator = "palm-emulator.bat";
            this.palm_install  = "palm-install.bat";
            this.palm_launch   = "palm-launch.bat";
        }
    }
    /**
     * Joins with a slash on Mac and a backslash elsewhere, e.g. "/opt/PalmSDK/0.1/bin" and
     * "palm-install" give "/opt/PalmSDK/0.1/bin/palm-install".
     */
    static String buildCommand(String dir, String file) throws Exception {
        String command;
        if (isMac()) {
            command = dir + "/" + file;
        } else {
            command = dir + "\\" + file;
        }
        return command;
    }

    public void launchEmulator() throws Exception {
        String[] command = new String[]{buildCommand(this.path, this.palm_emulator), "--start", this.emulator_type};
        ProcessResult result = commandLine(command);
        // Only a positive exit code counts as failure, and CRLF pairs are removed so the stderr
        // text becomes a one-line message.
        if (result.process.exitValue() > 0) {
            throw new Exception(result.errOut.replaceAll("\r\n", ""));
        }
    }


    public HashMap<Integer, String> listEmulators() throws Exception {
        String[] command = new String[]{buildCommand(this.path, this.palm_emulator), "--list"};
        ProcessResult result = commandLine(command);
        // The pattern accepts both LF and CRLF endings, so the listing parses the same on either
        // platform.
        String[] contents = result.stdOut.split("\\r?\\n");
        // A single line means only the header came back, with no emulator images.
        if (contents.length < 2 ) throw new Exception("No valid images found" );

        // first line of the listing is a header
        HashMap emulators = new HashMap();
        // Keys are shifted to start at zero, e.g. a three-line listing yields keys 0 and 1 for its
        // second and third lines.
        for (int i = 1; i < contents.length; i++) {
            emulators.put(i - 1, contents[i]);
        }
        return emulators;
    }

    public void install(String path_to_ipk, long MAX_TIME_TRY) throws Exception { // seconds to wait for emulator to boot
        SshClient client = null;
        ConnectFuture connecting = null;
        boolean sessioncreated = false;
        boolean connected = false;
        // try creating the client
        try {
            client = SshClient.setUpDefaultClient();
            debug_log("starting client");
            client.start();
        } catch (Throwable t) {
            throw new Exception(t.getMessage());
        }

        // Time is kept in whole seconds, so with MAX_TIME_TRY of 2 the loop keeps trying while the
        // current second is below start plus 2.
        long start = System.currentTimeMillis() / 1000;
        long time = start;

        debug_log("connecting to emulator.");
        debug_log("waiting a total of " + MAX_TIME_TRY + " seconds ...");
        // Each pass connects, then tries password authentication; the loop ends on success or once
        // the deadline second is reached.
        while ( time < start + MAX_TIME_TRY) {
            debug_log("current time " + time + " waiting until " + (start + MAX_TIME_TRY) );
            connecting = null;
            try {
                // await blocks until the connect attempt settles, and an exception here ends the
                // method at once instead of retrying.
                connecting = client.connect(this.host, this.port).await();
            } catch (Exception e) {
                throw new Exception("failed to connect to the emulator");
            }
            try {
                if (connecting.isConnected()) {
                    debug_log("current times " + time + " waiting until " + (start + MAX_TIME_TRY) );
                    // Records that some connection reached the emulator; together with connected
                    // it decides whether to install.
                    sessioncreated = true;
                    AuthFuture auth =   connecting.getSession().authPassword(this.user, this.password).await();
                    connected = auth.isSuccess();
                    if (connected) break;
                    // The rejected session is closed before the next pass opens a new one.
                    connecting.getSession().close(true);
                }
            } catch (Exception e) {
                debug_log(e.getMessage());
                throw new Exception("failed to authenticate with the emulator: " + e.getMessage());
            }
            time = System.currentTimeMillis() / 1000;
        }

        // The SSH session only proves the emulator is up; the package itself is installed by the
        // external install tool.
        if (sessioncreated && connected) {
            // emulator has responded to the connect request, run palm-install command
            String[] command = new String[]{buildCommand(this.path, this.palm_install), path_to_ipk};
            ProcessResult result = commandLine(command);
            // The client is stopped before the tool's stderr is rethrown, so no SSH client is left
            // running on that path.
            if (result.process.exitValue() > 0) {
                // palm-install errored
                client.stop();
                throw new Exception(result.errOut.replaceAll("\r\n", ""));
            }
            try {
                // On the success path, errors from stopping the client are ignored, so they cannot
                // turn a finished install into a failure.
                client.stop();
            } catch (Throwable t) {}
        } else {
            client.stop();
            throw new Exception("failed to connect to the emulator");
        }
    }

    public void install(String path_to_ipk) throws Exception { // waits up to MAX_TIME seconds for emulator to boot
        this.install(path_to_ipk, this.MAX_TIME);
    }


    public void run(String app_id) throws Exception {
        String[] command = new String[]{buildCommand(this.path, this.palm_launch), app_id};
        ProcessResult result = commandLine(command);
        if (result.process.exitValue() > 0) {
            throw new Exception(result.errOut.replaceAll("\r\n", ""));
        }
    }

    public boolean start_install_and_run(String path_to_ipk, String app_id) throws Exception {
        // The path is checked before the emulator is touched, so a missing file never triggers an
        // emulator launch.
        File file = new File(path_to_ipk);
        if (!file.exists()) {
            debug_log("file does not exist");
            throw new Exception("file " + path_to_ipk + " does not exist.");
        }
        log(build_json("pending","trying to install application"));
        try {
            // Any exception from this short probe leads to the launch branch, whether it comes
            // from connecting, authenticating or the install tool.
            install(path_to_ipk, 2);
            log(build_json("pending", "installed: " + app_id));
        } catch (Exception e) {
            log(build_json("pending", "emulator not running. launching emulator: " + emulator_type));
            launchEmulator();
            log(build_json("pending", "trying to install application once emulator has booted"));
            // A failure here is not caught, so it propagates to the caller.
            install(path_to_ipk); // retry with the longer default timeout
        }
        log(build_json("pending", "attempting to run application"));
        run(app_id);
        log(build_json("complete", "running application"));
        return true;
    }

    /**
     * Produces e.g. {"status": "pending","message": "installed: x"}, with key order following
     * HashMap iteration.
     */
    public static String build_json(String status, String message) {
        HashMap m = new HashMap();
        m.put("status", status);
        m.put("message", message);
        return build_json(m);
    }


    /**
     * Nested HashMap values recurse into inner objects, and a comma is added only while the
     * iterator has more entries; keys are inserted without escaping.
     */
    public static String build_json(HashMap h) {
        String s = "";
        for (Iterator i = h.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Object k = entry.getKey();
            Object o = entry.getValue();
            if (o instanceof HashMap) {
                s += "\"" + k + "\":" + build_json((HashMap) o) + (i.hasNext() ? "," : "");
            } else {
                s += "\"" + k + "\": " + return_correct_type(o) + (i.hasNext() ? "," : "");
            }
        }
        return "{" + s + "}";
    }


    /**
     * null becomes the bare word null, and Boolean and Integer stay unquoted; anything else,
     * including Long or Double, is quoted and escaped by JSONObject.quote.
     */
    static Object return_correct_type(Object o) {
        if (o == null)
            return "null";
        if (o instanceof Boolean)
            return Boolean.toString(((Boolean) o).booleanValue());
        if (o instanceof Integer)
            return Integer.toString(((Integer) o).intValue());
        return JSONObject.quote(o.toString());
    }



    public static void debug_log(Object message) {
        if (WebOsEmulator.DEBUG)
            System.out.println("debug:\t" + message.toString());
    }

    public void log(String logstr) throws Exception {
        debug_log("writing to file: " + this.log_file + " \n\twith contents => " + logstr);
        // The append flag is false, so each call overwrites the file and it holds only the most
        // recent status object.
        FileWriter fstream = new FileWriter(this.log_file, false);
        BufferedWriter out = new BufferedWriter(fstream);
        out.write(logstr);
        //Close the output stream
        out.close();
    }

}
