// Stand-in for the PhoneGap Build server (its /token login and the /api/v1 calls that
// PhoneGapBuildApi and PhoneGapBuildApi1 make), for runs and tests on this machine.
// Accounts and keys come from build-accounts.json beside it; apps and tokens live in memory.
// Start: java -cp "target/lib/*" stubs/BuildServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuildServer {

	static final String[] platforms = {"ios", "android", "blackberry", "symbian", "webos"};

	static JSONObject data;
	static JSONObject signing_keys;
	static Map<String, String> tokens = new HashMap<String, String>();
	static Map<Integer, JSONObject> apps = new TreeMap<Integer, JSONObject>();
	static Map<Integer, byte[]> packages = new HashMap<Integer, byte[]>();
	static int next_id = 1;

	public static void main(String[] args) throws Exception {
		File here = new File(BuildServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File accounts = new File(here.isDirectory() ? here : here.getParentFile(), "build-accounts.json");
		data = new JSONObject(new String(Files.readAllBytes(accounts.toPath()), StandardCharsets.UTF_8));
		signing_keys = data.getJSONObject("keys");

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", BuildServer::handle);
		server.start();
		System.out.println("BuildServer listening on localhost:" + args[0]);
	}

	static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
			String method = ex.getRequestMethod();
			if (path.equals("/token") && method.equals("POST")) {
				login(ex);
				return;
			}
			if (!path.startsWith("/api/v1")) {
				send(ex, 404, error("not found"));
				return;
			}
			String token = query(ex, "auth_token");
			if (token == null || !tokens.containsKey(token)) {
				send(ex, 401, error("Invalid authentication token."));
				return;
			}
			String[] parts = path.substring("/api/v1".length()).replaceFirst("^/", "").split("/");
			String resource = parts[0];
			if (resource.equals("")) {
				send(ex, 200, new JSONObject().put("user", tokens.get(token)));
			} else if (resource.equals("keys") && parts.length == 1) {
				JSONObject keys = new JSONObject();
				for (String platform : signing_keys.keySet()) {
					keys.put(platform, new JSONObject().put("all", signing_keys.getJSONArray(platform)));
				}
				send(ex, 200, new JSONObject().put("keys", keys));
			} else if (resource.equals("keys")) {
				send(ex, 200, new JSONObject().put("keys", signing_keys.has(parts[1]) ? signing_keys.getJSONArray(parts[1]) : new JSONArray()));
			} else if (resource.equals("apps") && parts.length == 1 && method.equals("GET")) {
				send(ex, 200, new JSONObject().put("apps", new JSONArray(apps.values())));
			} else if (resource.equals("apps") && parts.length == 1 && method.equals("POST")) {
				upload(ex, next_id++);
			} else if (resource.equals("apps") && !apps.containsKey(Integer.valueOf(parts[1]))) {
				send(ex, 404, error("App " + parts[1] + " not found."));
			} else if (resource.equals("apps") && parts.length == 2 && method.equals("PUT")) {
				upload(ex, Integer.parseInt(parts[1]));
			} else if (resource.equals("apps") && parts.length == 2) {
				send(ex, 200, read_app(Integer.parseInt(parts[1])));
			} else if (resource.equals("apps") && parts.length == 3) {
				send(ex, 200, "application/octet-stream", packages.get(Integer.valueOf(parts[1])));
			} else {
				send(ex, 404, error("not found"));
			}
		} catch (Exception e) {
			try {
				send(ex, 500, error(e.toString()));
			} catch (Exception ignored) {}
		}
	}

	static void login(HttpExchange ex) throws Exception {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"PhoneGap Build\"");
			send(ex, 401, error("Authentication required."));
			return;
		}
		String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		JSONArray accounts = data.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			if (account.getString("username").equals(credentials[0]) && credentials.length == 2 && account.getString("password").equals(credentials[1])) {
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, credentials[0]);
				send(ex, 200, new JSONObject().put("token", token));
				return;
			}
		}
		send(ex, 401, error("Invalid email or password."));
	}

	// POST /api/v1/apps creates app `id`, PUT /api/v1/apps/{id} replaces it: parts "data" (JSON) and "file" (zip)
	static void upload(HttpExchange ex, int id) throws Exception {
		Map<String, byte[]> form = multipart(ex);
		JSONObject sent = new JSONObject(new String(form.get("data"), StandardCharsets.UTF_8));
		JSONObject chosen = sent.optJSONObject("keys");
		JSONObject app = new JSONObject();
		app.put("id", id);
		for (String field : new String[] {"title", "package", "version", "description", "debug"}) {
			app.put(field, sent.opt(field));
		}
		app.put("repo", JSONObject.NULL);
		JSONObject keys = new JSONObject();
		JSONObject status = new JSONObject();
		for (String platform : platforms) {
			JSONObject key = null;
			JSONArray available = signing_keys.optJSONArray(platform);
			for (int i = 0; available != null && i < available.length(); i++) {
				JSONObject k = available.getJSONObject(i);
				boolean named = chosen != null && chosen.has(platform) && chosen.getJSONObject(platform).getInt("id") == k.getInt("id");
				if (named || ((chosen == null || !chosen.has(platform)) && k.getBoolean("default"))) {
					key = new JSONObject().put("id", k.get("id")).put("title", k.get("title"));
				}
			}
			keys.put(platform, key != null ? key : JSONObject.NULL);
			status.put(platform, "pending");
		}
		app.put("keys", keys);
		app.put("status", status);
		app.put("error", new JSONObject());
		app.put("download", new JSONObject());
		apps.put(id, app);
		packages.put(id, form.get("file"));
		send(ex, 200, app);
	}

	// a read after an upload finishes its builds: ios needs a key, every other platform completes
	static JSONObject read_app(int id) {
		JSONObject app = apps.get(id);
		for (String platform : platforms) {
			if (!app.getJSONObject("status").getString(platform).equals("pending")) continue;
			boolean failed = platform.equals("ios") && app.getJSONObject("keys").isNull("ios");
			app.getJSONObject("status").put(platform, failed ? "error" : "complete");
			if (failed) {
				app.getJSONObject("error").put(platform, "iOS builds need a signing key.");
			} else {
				app.getJSONObject("download").put(platform, "/api/v1/apps/" + id + "/" + platform);
			}
		}
		return app;
	}

	static Map<String, byte[]> multipart(HttpExchange ex) throws Exception {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		String body = new String(readAll(ex), StandardCharsets.ISO_8859_1);
		Map<String, byte[]> form = new HashMap<String, byte[]>();
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (split < 0 || name < 0 || name > split) continue;
			String content = part.substring(split + 4, part.length() - 2);
			form.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return form;
	}

	static byte[] readAll(HttpExchange ex) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = ex.getRequestBody().read(buffer)) != -1) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static String query(HttpExchange ex, String name) throws Exception {
		String q = ex.getRequestURI().getRawQuery();
		if (q == null) return null;
		for (String pair : q.split("&")) {
			if (pair.startsWith(name + "=")) return java.net.URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
		}
		return null;
	}

	static JSONObject error(String message) {
		return new JSONObject().put("error", message);
	}

	static void send(HttpExchange ex, int code, JSONObject body) throws Exception {
		send(ex, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] bytes) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
