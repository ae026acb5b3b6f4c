/*
 * Runs the build-service commands of DreamweaverPlugin: authorize, checkAuth, listKeys,
 * checkDefaultKeys, build, listApps, buildStatus and download. Every call goes to a server process
 * that is started once for the class from stubs/BuildServer.java and stopped after the last test.
 * That server keeps tokens and apps in memory for the whole class, so each test logs in for its
 * own token and creates its own app. run adds --host ahead of the arguments, and
 * DreamweaverPluginTest.run then adds --output. build uploads a project folder and records the app
 * id in that folder's ProjectSettings.
 */
package com.renvovia.build;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The build server jobs, run through DreamweaverPlugin.main against stubs/BuildServer.java
public class PhoneGapBuildTest {

	static Process server;
	static String host;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// Binding port 0 lets the system pick a free port, which is then released so the server
		// can bind it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		host = "http://localhost:" + port;
		// The single source file is run directly by the java launcher, with target/lib on the
		// classpath for org.json. Merging stderr means the line read next is the server's first
		// output either way.
		server = new ProcessBuilder("java", "-cp", "target/lib/*", "stubs/BuildServer.java", "" + port).redirectErrorStream(true).start();
		// BuildServer prints its listening line only after server.start, so this read blocks until
		// the server accepts connections.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	JSONObject run(String... args) throws Exception {
		String[] all = new String[args.length + 2];
		all[0] = "--host";
		all[1] = host;
		System.arraycopy(args, 0, all, 2, args.length);
		return DreamweaverPluginTest.run(tmp, all);
	}

	String login() throws Exception {
		// Each call gives a new token, taken from the "token" field of the authorize output.
		return run("--authorize", "--username", "dev@example.com", "--password", "secret").getString("token");
	}

	File project() throws Exception {
		File dir = tmp.newFolder();
		new File(dir, "css").mkdir();
		Files.write(new File(dir, "index.html").toPath(), "<html></html>".getBytes());
		Files.write(new File(dir, "css/app.css").toPath(), "body {}".getBytes());
		return dir;
	}

	/**
	 * Extra flags such as "--create", or "--appId" with an id, go after the fixed build arguments.
	 */
	JSONObject build(String token, File dir, String... more) throws Exception {
		// the zip that is uploaded: tmp/www.zip
		String[] args = {"--build", "--projectDir", dir.getAbsolutePath(), "--tmpDir", tmp.getRoot().getAbsolutePath(), "--authToken", token};
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return run(all);
	}

	@Test
	public void authorizeAndCheckAuth() throws Exception {
		String token = login();
		JSONObject check = run("--checkAuth", "--authToken", token);
		assertEquals(200, check.getInt("statusCode"));
		assertEquals("Authenticated", check.getString("statusMessage"));
		// the check's answer is read to the end, so a later call on the same client gets the connection
		JSONObject keys = run("--checkAuth", "--authToken", token, "--listKeys");
		// A later call with --listKeys still gets both Android keys.
		assertEquals(2, keys.getJSONObject("android").getJSONArray("all").length());
	}

	@Test
	public void listKeysAndDefaultKeys() throws Exception {
		String token = login();
		JSONObject keys = run("--listKeys", "--authToken", token);
		assertEquals(2, keys.getJSONObject("android").getJSONArray("all").length());
		JSONObject defaults = run("--checkDefaultKeys", "--authToken", token);
		// With no key chosen, the defaults are the Android key with id 21 and the BlackBerry key
		// with id 31. iOS has no default, so it comes back as the string "false".
		assertEquals(21, defaults.getJSONObject("android").getInt("id"));
		assertEquals(31, defaults.getJSONObject("blackberry").getInt("id"));
		assertEquals("false", defaults.getString("ios"));
	}

	@Test
	public void buildCreatesThenUpdatesAnApp() throws Exception {
		String token = login();
		File dir = project();
		JSONObject app = build(token, dir, "--create");
		int id = app.getInt("id");
		// The build records the new app's id as JSON in ProjectSettings inside the project folder.
		assertEquals(id, new JSONObject(new String(Files.readAllBytes(new File(dir, "ProjectSettings").toPath()), "UTF-8")).getInt("id"));
		// No iOS key was chosen at creation, so the app's iOS key is null.
		assertTrue(app.getJSONObject("keys").isNull("ios"));

		// Passing --appId updates the existing app instead of creating one, and sets iOS key 11
		// with its password.
		JSONObject updated = build(token, dir, "--appId", "" + id, "--iosKey", "11", "--iosPass", "pw");
		assertEquals(id, updated.getInt("id"));
		assertEquals(11, updated.getJSONObject("keys").getJSONObject("ios").getInt("id"));

		JSONObject apps = run("--listApps", "--authToken", token);
		boolean listed = false;
		// listApps answers with an object keyed by index, so the app is found by scanning every
		// entry for its id.
		for (String index : apps.keySet()) {
			listed |= apps.getJSONObject(index).getInt("id") == id;
		}
		assertTrue(listed);
		// Given --appId, listApps returns that single app.
		assertEquals(id, run("--listApps", "--authToken", token, "--appId", "" + id).getInt("id"));
	}

	@Test
	public void buildStatusThenDownload() throws Exception {
		String token = login();
		int id = build(token, project(), "--create").getInt("id");

		// The first status read completes the builds. Android succeeds with a relative download
		// path, and iOS fails because the app has no iOS key.
		JSONObject status = run("--buildStatus", "--authToken", token, "--appId", "" + id);
		JSONObject android = status.getJSONObject("android");
		assertEquals("complete", android.getString("status"));
		assertEquals("/api/v1/apps/" + id + "/android", android.getString("download"));
		assertEquals("error", status.getJSONObject("ios").getString("status"));
		assertEquals("iOS builds need a signing key.", status.getJSONObject("ios").getString("error"));
		assertEquals("true", android.getString("signed"));
		assertEquals("false", status.getJSONObject("ios").getString("signed"));

		File dest = new File(tmp.getRoot(), "android.zip");
		// The download URL joins the server address, the relative path and the token as an
		// auth_token query.
		JSONObject download = run("--download", "--url", host + android.getString("download") + "?auth_token=" + token, "--dest", dest.getAbsolutePath());
		assertEquals("finished", download.getString("state"));
		assertEquals(100, download.getInt("progress"));
		assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "www.zip").toPath()), Files.readAllBytes(dest.toPath()));
	}

	@Test
	public void errorsFromTheServerAreWritten() throws Exception {
		assertEquals("Invalid email or password.", run("--authorize", "--username", "dev@example.com", "--password", "wrong").getString("error"));
		assertEquals(401, run("--checkAuth", "--authToken", "bad").getInt("statusCode"));

		File dir = project();
		assertEquals("Invalid authentication token.", build("bad", dir, "--create").getString("error"));
		// A build refused for its token writes no ProjectSettings.
		assertFalse(new File(dir, "ProjectSettings").exists());
		assertEquals("App 999 not found.", build(login(), dir, "--appId", "999").getString("error"));
		// An id that is not a number gives a message that ends in the number-format failure text.
		assertEquals("Failed to upload application. Reason:For input string: \"undefined\"", build(login(), dir, "--appId", "undefined").getString("message"));

		// The port is bound and then closed at once, so nothing listens there and the connection
		// fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		JSONObject failed = run("--download", "--url", "http://localhost:" + closed.getLocalPort() + "/api/v1/apps/1/android", "--dest", new File(tmp.getRoot(), "none.zip").getAbsolutePath());
		assertTrue(failed.getBoolean("error"));
		assertTrue(failed.getString("message").startsWith("Download failed: "));
		JSONObject refused = run("--download", "--url", host + "/api/v1/apps/1/android?auth_token=bad", "--dest", new File(tmp.getRoot(), "none.zip").getAbsolutePath());
		// The server answers 401, and the message carries the status text "Unauthorized".
		assertEquals("Download failed: Unauthorized", refused.getString("message"));
	}
}
