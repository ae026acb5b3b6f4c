/*
 * Exercises the Android commands of DreamweaverPlugin: creating an AVD, listing targets, AVDs and
 * running devices, opening the AVD manager, running an APK, and reporting SDK errors. Most tests
 * call DreamweaverPluginTest.run, which passes an --output file and parses the JSON written there.
 * Emulators started by a run stay alive across tests, and each one leaves a file under
 * HOME/emulators whose first space-separated word is a process id. stopEmulators kills those
 * processes once all tests end. The SDK path is relative, so the tests must run from the project
 * folder.
 */
package com.renvovia.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The Android jobs, run through DreamweaverPlugin.main on the stand-in SDK in stubs/android-sdk;
// Surefire points ANDROID_SDK_HOME at target/android-home
public class AndroidTest {

	static final String SDK = "stubs/android-sdk";
	/**
	 * When ANDROID_SDK_HOME is unset, getenv gives null, and File(null, ".android") becomes the
	 * relative path ".android".
	 */
	static final File HOME = new File(System.getenv("ANDROID_SDK_HOME"), ".android");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@AfterClass
	public static void stopEmulators() throws Exception {
		// listFiles gives null when the folder does not exist, for example when no run started an
		// emulator; the loop guard covers that.
		File[] emulators = new File(HOME, "emulators").listFiles();
		for (int i = 0; emulators != null && i < emulators.length; i++) {
			// The process id is the text before the first space, so "123 runner" gives "123".
			String pid = new String(Files.readAllBytes(emulators[i].toPath()), "UTF-8").split(" ")[0];
			// waitFor lets each kill finish before the next one starts.
			new ProcessBuilder("kill", pid).start().waitFor();
		}
	}

	JSONObject run(String... args) throws Exception {
		return DreamweaverPluginTest.run(tmp, args);
	}

	/**
	 * Each name is followed by a space, so two targets "2" and "3" give "2 3 ", and
	 * contains("listed ") only matches a name that ends there.
	 */
	String names(JSONArray list) {
		String names = "";
		for (int i = 0; i < list.length(); i++) {
			names += list.getJSONObject(i).getString("name") + " ";
		}
		return names;
	}

	/**
	 * Builds the smallest APK the run needs: a zip whose only entry is a plain-text manifest for
	 * package com.example.hello with one MAIN activity.
	 */
	File apk() throws Exception {
		File apk = new File(tmp.getRoot(), "hello.apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
		zip.write(("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.hello\">\n"
				+ "\t<application>\n\t\t<activity android:name=\".HelloActivity\">\n"
				+ "\t\t\t<intent-filter><action android:name=\"android.intent.action.MAIN\"/></intent-filter>\n"
				+ "\t\t</activity>\n\t</application>\n</manifest>\n").getBytes("UTF-8"));
		zip.close();
		return apk;
	}

	@Test
	public void createdAvdIsListedWithTheTargets() throws Exception {
		// The target is given by its id here, and by its name "android-17" in the run test; both
		// forms are accepted.
		JSONObject created = run("--createAVD", "--sdkPath", SDK, "--target", "3", "--name", "listed");
		assertEquals("AVD created", created.getString("message"));

		JSONObject sdks = run("--listsdks", "--platform", "android", "--sdkPath", SDK);
		// android-8 has no ABIs and is left out
		assertEquals("2 3 ", names(sdks.getJSONArray("targets")));
		// Index 1 is the second listed target, the one with id 3.
		assertEquals("Android 4.2.2 - Google APIs", sdks.getJSONArray("targets").getJSONObject(1).getString("version"));
		assertTrue(names(sdks.getJSONArray("avds")).contains("listed "));
	}

	@Test
	public void launchAvdManagerOpensIt() throws Exception {
		File log = new File(HOME, "avd-manager.log");
		// Deleting the log first stops a log left by an earlier run from passing the check.
		log.delete();
		// Called without --output; the manager opens in the background, so the log appears some
		// time after main returns.
		DreamweaverPlugin.main(new String[] {"--launchavdmanager", "--sdkPath", SDK});
		// Polls up to 50 times at 100 ms each, so it waits at most about 5 seconds.
		for (int i = 0; i < 50 && !log.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("AVD Manager opened"));
	}

	@Test
	public void runStartsTheEmulatorThenFindsItRunning() throws Exception {
		run("--createAVD", "--sdkPath", SDK, "--target", "android-17", "--name", "runner");
		String apk = apk().getAbsolutePath();

		JSONObject first = run("--run", "--platform", "android", "--sdkPath", SDK, "--appPath", apk, "--device", "runner");
		assertTrue(first.getBoolean("success"));
		// Log entry 1 is the second message of the run, which tells whether an emulator was
		// started or found.
		assertEquals("Starting emulator: runner", first.getJSONArray("logs").getJSONObject(1).getString("message"));

		JSONObject sdks = run("--listsdks", "--platform", "android", "--sdkPath", SDK);
		assertTrue(names(sdks.getJSONArray("devices")).contains("runner "));

		JSONObject second = run("--run", "--platform", "android", "--sdkPath", SDK, "--appPath", apk, "--device", "runner");
		assertTrue(second.getBoolean("success"));
		assertEquals("Found running emulator", second.getJSONArray("logs").getJSONObject(1).getString("message"));

		// Appending ".missing" points at a file that does not exist, so installation fails and the
		// run reports an error.
		JSONObject missing = run("--run", "--platform", "android", "--sdkPath", SDK, "--appPath", apk + ".missing", "--device", "runner");
		assertTrue(missing.getBoolean("error"));
		JSONArray logs = missing.getJSONArray("logs");
		// The install failure is the last log entry.
		assertEquals("Could not install application", logs.getJSONObject(logs.length() - 1).getString("message"));
	}

	/**
	 * The timeout fails the test instead of letting it hang if the listing waits on the console
	 * for a prompt that never comes.
	 */
	@Test(timeout = 60000)
	public void emulatorWhoseConsoleClosesIsListedBySerial() throws Exception {
		// an emulator that is shutting down: its console closes each connection before the prompt
		ServerSocket console = new ServerSocket(0);
		// Accepts and closes connections until console.close makes accept throw; the exception is
		// swallowed, which ends the thread.
		new Thread(() -> {
			try {
				while (true) console.accept().close();
			} catch (Exception e) {}
		}).start();
		// The serial pairs "emulator-" with the console port.
		String serial = "emulator-" + console.getLocalPort();
		File emulator = new File(HOME, "emulators/" + serial);
		emulator.getParentFile().mkdirs();
		// no process of its own to stop
		Files.write(emulator.toPath(), "none closing".getBytes());
		try {
			JSONObject sdks = run("--listsdks", "--platform", "android", "--sdkPath", SDK);
			assertTrue(names(sdks.getJSONArray("devices")).contains(serial + " "));
		} finally {
			// Removing the file before stopEmulators runs keeps "none" from being passed to kill.
			emulator.delete();
			console.close();
		}
	}

	@Test
	public void sdkErrorsAreWritten() throws Exception {
		// 42 is not a known target, so creation fails.
		JSONObject unknown = run("--createAVD", "--sdkPath", SDK, "--target", "42", "--name", "nothing");
		assertTrue(unknown.getBoolean("error"));
		assertEquals("Could not create AVD", unknown.getString("message"));

		// A fresh empty folder has no platform tools, which gives the message "noplatformtools".
		JSONObject empty = run("--listsdks", "--platform", "android", "--sdkPath", tmp.newFolder().getAbsolutePath());
		assertEquals("noplatformtools", empty.getString("message"));
	}
}
