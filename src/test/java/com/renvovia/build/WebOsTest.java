/*
 * Exercises the webOS commands of DreamweaverPlugin: listing emulator images and running an .ipk.
 * It uses the SDK folder stubs/webos, and emulator state lives under the folder named by
 * WEBOS_EMULATOR_HOME. A run that starts the emulator leaves its process id in ssh.pid, and
 * stopEmulator kills that process after all tests. The run test starts the plugin as its own JVM
 * to check that the process ends once the app runs, then checks that a second run reuses the same
 * emulator.
 */
package com.renvovia.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The webOS jobs, run through DreamweaverPlugin.main on the stand-in SDK in stubs/webos;
// Surefire points WEBOS_EMULATOR_HOME at target/webos-emulator
public class WebOsTest {

	static final String SDK = "stubs/webos";
	static final String IMAGE = "SDK 3.0.5.676 (1024x768)";
	/**
	 * If WEBOS_EMULATOR_HOME is unset, File(null) throws NullPointerException and the class fails
	 * to load.
	 */
	static final File EMULATOR = new File(System.getenv("WEBOS_EMULATOR_HOME"));

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@AfterClass
	public static void stopEmulator() throws Exception {
		File pid = new File(EMULATOR, "ssh.pid");
		if (pid.exists()) {
			// trim removes a trailing newline from the stored id.
			new ProcessBuilder("kill", new String(Files.readAllBytes(pid.toPath()), "UTF-8").trim()).start().waitFor();
		}
	}

	JSONObject run(String... args) throws Exception {
		return DreamweaverPluginTest.run(tmp, args);
	}

	@Test(timeout = 60000)
	public void listsdksWritesTheEmulatorImages() throws Exception {
		JSONObject sdks = run("--listsdks", "--platform", "webos", "--sdkPath", SDK);
		assertEquals("200", sdks.getString("status"));
		// The images are keyed "0", "1" and "2", and "0" holds IMAGE.
		assertEquals(3, sdks.getJSONObject("emulators").length());
		assertEquals(IMAGE, sdks.getJSONObject("emulators").getString("0"));

		// a tool that writes more to stderr than a pipe holds before it lists
		File sdk = tmp.newFolder();
		File tool = new File(sdk, "palm-emulator");
		// The script writes 100000 bytes of 'x' to stderr and then prints two lines. The timeout
		// catches a hang if stderr is not drained, and the first line, "header", must not become
		// an image, so "Only image" is at key "0".
		Files.write(tool.toPath(), "#!/bin/sh\nhead -c 100000 /dev/zero | tr '\\000' x >&2\necho header\necho 'Only image'\n".getBytes());
		tool.setExecutable(true);
		assertEquals("Only image", run("--listsdks", "--platform", "webos", "--sdkPath", sdk.getAbsolutePath()).getJSONObject("emulators").getString("0"));
	}

	@Test
	public void runStartsTheEmulatorThenFindsItRunning() throws Exception {
		// The file name follows the id_version_all.ipk pattern.
		File ipk = tmp.newFile("com.example.app_1.0.0_all.ipk");
		File pid = new File(EMULATOR, "ssh.pid");
		// Deleting ssh.pid means the id read below comes from this run.
		pid.delete();

		// as the extension runs it: a process of its own, which must end once the app runs
		File output = tmp.newFile();
		// The classpath holds the compiled classes and the libraries, and the process output goes
		// to run.log.
		Process plugin = new ProcessBuilder("java", "-cp", "target/classes" + File.pathSeparator + "target/lib/*", DreamweaverPlugin.class.getName(),
				"--run", "--platform", "webos", "--sdkPath", SDK, "--device", IMAGE, "--target", "com.example.app", "--appPath", ipk.getAbsolutePath(),
				"--output", output.getAbsolutePath()).redirectOutput(new File(tmp.getRoot(), "run.log")).redirectErrorStream(true).start();
		// waitFor gives false if the process is still alive after 60 seconds, which fails the
		// test.
		assertTrue(plugin.waitFor(60, TimeUnit.SECONDS));
		JSONObject first = new JSONObject(new String(Files.readAllBytes(output.toPath()), "UTF-8"));
		assertEquals("complete", first.getString("status"));
		assertEquals("running application", first.getString("message"));
		// Running the app copies the .ipk into the emulator's apps folder under its own name.
		assertTrue(new File(EMULATOR, "apps/" + ipk.getName()).exists());
		byte[] started = Files.readAllBytes(pid.toPath());

		JSONObject second = run("--run", "--platform", "webos", "--sdkPath", SDK, "--device", IMAGE, "--target", "com.example.app", "--appPath", ipk.getAbsolutePath());
		assertEquals("complete", second.getString("status"));
		// An unchanged ssh.pid shows the second run found the running emulator instead of starting
		// a new one.
		assertEquals(new String(started, "UTF-8"), new String(Files.readAllBytes(pid.toPath()), "UTF-8"));
	}

	@Test
	public void runErrorsAreWritten() throws Exception {
		JSONObject undefined = run("--run", "--platform", "webos", "--sdkPath", SDK, "--device", "undefined", "--target", "com.example.app", "--appPath", "app.ipk");
		// An image named "undefined" cannot be launched, which gives this message.
		assertEquals("Failed to run: could not launch the emulator; please try again.", undefined.getString("message"));

		String missing = new File(tmp.getRoot(), "missing_1.0.0_all.ipk").getAbsolutePath();
		JSONObject absent = run("--run", "--platform", "webos", "--sdkPath", SDK, "--device", IMAGE, "--target", "missing", "--appPath", missing);
		// A missing .ipk gives a message that names its full path.
		assertEquals("Failed to run: file " + missing + " does not exist.; please try again.", absent.getString("message"));
	}
}
