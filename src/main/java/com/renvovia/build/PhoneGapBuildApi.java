package com.renvovia.build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Client for the build service's v1 REST API. One auth token and one HTTP client are shared by
 * every request this object sends.
 */
public class PhoneGapBuildApi extends DreamweaverBase {
	// Authentication token for API
	protected String auth_token;
	
	// Json file to stash responses from the server
	public String json_file = "";
		
	// HTTP Client to make requests with
	@SuppressWarnings("deprecation")
	protected HttpClient http_client;
	
	protected String host = "https://build.renvovia.com";
	protected int port = 443;
	protected String api_version = "api/v1";
	public String appSource = "dw";

	// defaults for create Update application
	final String default_title = "PhoneGap Build Project";
	final String default_package_name = "com.example.app";
	final String default_version = "1.0.0";
	final String default_description = "PhoneGap Application";
	final Boolean default_debug = false;
	final Integer default_ios_key = null;
	final Integer default_android_key = null;
	final Integer default_blackberry_key = null;
	

	public PhoneGapBuildApi() {
		auth_token = null;

		// Initialize the DefaultHttpClient (and ignore deprecated warnings)
		http_client = new DefaultHttpClient();
	}

	/**
	 * Checks to make sure the authentication token actually works
	 * 
	 * @param auth_token
	 * @return HTTP status code of the check
	 * @throws Exception
	 */
	protected int check_authentication(String auth_token) throws Exception {
		// The URL ends in "?" so the parameters appended as "&name=value" still form a valid
		// query. Every GET and POST handed to the helpers below must end the same way.
		HttpGet get = new HttpGet(host+"/"+api_version+"?");
		  
		// The token is stored before the check runs, so a rejected token still stays in
		// auth_token.
		this.auth_token = auth_token;
		
		// set auth token
		URI t = get.getURI();
		get.setURI(new URI(t.toString()+"&auth_token="+URLEncoder.encode(this.auth_token, "UTF-8")));
		
		// set app source
		URI t2 = get.getURI();
		get.setURI(new URI(t2.toString()+"&app_source="+URLEncoder.encode(this.appSource, "UTF-8")));
		
		HttpResponse response = http_client.execute(get);            
		// Reading the body releases the connection, so the shared client can send its next
		// request.
		EntityUtils.consume(response.getEntity());
		return response.getStatusLine().getStatusCode();
	}

	/**
	 * Authenticates the user's credentials, and stores the resulting auth_token
	 * 
	 * @param username
	 * @param password
	 * @throws Exception
	 */
	protected void authenticate(String username, String password) throws Exception {
		// Client for Authentication
		@SuppressWarnings("deprecation")
		DefaultHttpClient client = new DefaultHttpClient();

		// Credentials for authentication
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
				username, password);
		// These credentials apply to any host and port, and are sent when the server challenges.
		client.getCredentialsProvider().setCredentials(
				new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
				credentials);

		debug_log("Accessing: "+host+"/token");
		
		HttpPost post = new HttpPost(host+"/token?app_source="+URLEncoder.encode(appSource, "UTF-8"));
		
		String response_text; 
		
		// Any failure here overwrites json_file with the error text, including a body that is not
		// JSON. This replaces the server response written just before. Callers read json_file for
		// the outcome either way.
		try {
			HttpResponse response = client.execute(post);
			response_text = EntityUtils.toString(response.getEntity());
			
			write_json(json_file, response_text);
			
			// try to convert response to a json object
			JSONObject json_response = new JSONObject(response_text);
			
			// if we get an auth token set the auth_token
			try {
				// A response without "token" leaves auth_token at its previous value.
				this.auth_token = json_response.get("token").toString();
			} catch (Exception e) {
			}
		} catch (Exception e) {
			response_text = "{error:'Authentication Failure. Could not connect to server.'}";
			debug_log(response_text);
			write_json(json_file, response_text);
			return;
		}
	}
	
	/**
	 * Posts a json string to the server
	 * 
	 * @param post
	 * @return
	 * @throws IOException
	 */
	protected String post_json_with_auth_token(HttpPost post) throws IOException {
		// set auth token and app source
		post.setURI(URI.create(post.getURI().toString()+"&auth_token="+URLEncoder.encode(this.auth_token, "UTF-8")+"&app_source="+URLEncoder.encode(this.appSource, "UTF-8")));
		
		// The full body is read, which also releases the connection.
		String response = EntityUtils.toString(http_client.execute(post).getEntity());

		return response;
	}

	/**
	 * Gets a json object from the server
	 * 
	 * @param get
	 * @return
	 * @throws Exception
	 */
	protected String get_json_with_auth_token(HttpGet get) throws Exception {
		URI t = get.getURI();
		// auth_token must be set first; URLEncoder cannot encode null.
		get.setURI(new URI(t.toString()+"&auth_token="+URLEncoder.encode(this.auth_token, "UTF-8")));

		// set app source
		URI t2 = get.getURI();
		get.setURI(new URI(t2.toString()+"&app_source="+URLEncoder.encode(this.appSource, "UTF-8")));
		
		// log the request without the auth token
		debug_log(t.toString());

		String response = EntityUtils.toString(http_client.execute(get).getEntity());
		System.out.println(response);
		
		return response;
	}

	/**
	 * Send a json object
	 * 
	 * @param post
	 * @throws Exception
	 */
	protected void send_json(HttpPost post) throws Exception {
		// set auth token and app source
		post.setURI(URI.create(post.getURI().toString()+"&auth_token="+URLEncoder.encode(this.auth_token, "UTF-8")+"&app_source="+URLEncoder.encode(this.appSource, "UTF-8")));
		
		EntityUtils.consume(http_client.execute(post).getEntity());
	}

	/**
	 * Writes out the raw json to a file
	 * 
	 * @param file_name
	 * @param contents
	 * @throws Exception
	 */
	public void write_json(String file_name, String contents) throws Exception {
		debug_log("writing to file: "+file_name);
		
		// FileWriter replaces any existing file with the same name.
		FileWriter file_writer = new FileWriter(file_name);
		BufferedWriter buffered_writer = new BufferedWriter(
				file_writer);
		buffered_writer.write(contents);
		buffered_writer.close();
	}

	/**
	 * Check to see if a string is empty
	 * 
	 * @param String
	 * @return true if string is empty
	 */
	protected boolean string_empty(String v) {
		if (v == null) {
			return true;
		}
		
		return v.length() == 0 ? true : false;
	}
	
	/**
	 * Check to see if anything is null
	 * 
	 * @param Object
	 * @return true if null
	 */
	protected boolean is_null(Object element) {
		return element == null ? true : false;
	}

	/**
	 * Takes a dictionary and produces a json string
	 * 
	 * @param HashMap
	 * @return json string
	 */
	public String build_json(HashMap hash) {
		// setup variable to be returned
		String json = "";
		
		// setup our iterator
		Iterator<Map.Entry> iterator = hash.entrySet().iterator();
		// Nested HashMaps become nested objects. Keys are written unescaped, in HashMap iteration
		// order. An empty map gives "{}". Example: {debug=false} gives {"debug": false}.
		String delim = ",";

		// iterate over the hash
		while (iterator.hasNext()) {
			Map.Entry<Object,Object> e = iterator.next();
			
			if (e.getValue() instanceof HashMap) {
				json += "\""+e.getKey() + "\":" + build_json((HashMap) e.getValue());
				// A comma is added only when another entry follows, so there is never a trailing
				// comma.
				if (iterator.hasNext()) {json += ",";};
			} else {
				json += "\""+e.getKey()+ "\": "+ this.return_correct_type(e.getValue());
				if (iterator.hasNext()) {json += ",";};
			}
		}
		
		json = "{" + json + "}";
		
		return json;
	}

	/**
	 * Returns the input value in the correct json type
	 * 
	 * @param v
	 * @return the input value in the correct json type
	 */
	protected Object return_correct_type(Object v) {
		// is it a null type?
		if(v == null) {
			return "null";
		}
		// Is it a boolean type?
		else if (v instanceof Boolean) {
			// Only Boolean and Integer come out unquoted. A Long or Double is written as a quoted
			// string, for example 5L becomes "5".
			return Boolean.toString(((Boolean)v).booleanValue());
		}
		// is it a number type?
		else if (v instanceof Integer) {
			return Integer.toString(((Integer)v).intValue());
		}
		// anything else is quoted as a string
		else {
			return JSONObject.quote(v.toString());
		}
	}
	
	/**
	 * Walks the tree depth-first. Each directory is listed before its contents, and the starting
	 * directory itself is left out. A plain file path gives a one-element list. A path that cannot
	 * be listed and is not a file gives an empty list.
	 */
	public ArrayList<File> list_files(String file_path) {
		File d = new File(file_path);
		ArrayList<File> file_array = new ArrayList<File>();

		File[] files = d.listFiles();
		System.out.println("file "+(files == null ? 0 : files.length));
		
		// listFiles returns null for anything that is not a readable directory.
		if (files == null) {
			if (d.isFile()) {
				file_array.add(d);
			}
		}
		else {
			for (int i = 0; i < files.length; i++) {
				System.out.println(files[i].getAbsolutePath());
				file_array.add(files[i]);

				if (files[i].isDirectory()) {
					file_array.addAll(list_files(files[i].getAbsolutePath()));
				}
			}			
		}

		return file_array;
	}
	
	
	public void create_zip(String source_dir, String dest_file) throws Exception {
		ArrayList<File> file_array = this.list_files(source_dir);

		this.debug_log(file_array.toString());
		
		this._create_zip(dest_file, source_dir, file_array);
	}

	private void _create_zip(String dest_file, String zip_root, ArrayList<File> file_array) throws Exception {
		BufferedInputStream origin = null;

		// open new zip file
		FileOutputStream fos;
		fos = new FileOutputStream(dest_file);
		 		
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(fos));
		
		byte data[] = new byte[2048];

		for (int i = 0; i < file_array.size(); i++) {
			System.out.println("Adding: "+file_array.get(i).getAbsolutePath());
			
			String filepath = file_array.get(i).getAbsolutePath();
			
			File path_test = new File(filepath);
			
			// Directories are skipped because their files appear separately in the list. The zip
			// has no directory entries, so empty directories are not kept.
			if(path_test.isFile()) {
				
				// Files named ProjectSettings are left out at any depth.
				if(path_test.getName().equals("ProjectSettings")) {
					continue;
				}
				
				FileInputStream fi = new FileInputStream(file_array.get(i).getAbsolutePath());
				origin = new BufferedInputStream(fi, 2048);

				// entry name is relative to the zip root
				ZipEntry entry = new ZipEntry(relative_path(zip_root, file_array.get(i).getAbsolutePath()));
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, 2048)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
				
			}
		}
		
		// Closing the zip stream writes the archive's central directory and closes the file stream
		// too.
		out.close();
	}

	/**
	 * Builds a zip entry name for absolute_path under parent_path. Example on a Mac: parent
	 * "/Users/a/proj" and file "/Users/a/proj/www/index.html" share "/Users/a/proj/" (length 14).
	 * substring(13) gives "/www/index.html", so the result is "./www/index.html".
	 */
	public String relative_path(String parent_path, String absolute_path) {
		ArrayList<String> left = split_path(parent_path);
		ArrayList<String> right = split_path(absolute_path);
		
		ArrayList<String> rel = new ArrayList<String>();

		String temp_root_drive = "";
		
		// collect the path components both paths share
		for (int i = 0; i < left.size(); i++) {
			if (right.size() < i || !right.get(i).equals(left.get(i))) {break;};
			temp_root_drive += right.get(i)+(File.separator);
		}

		// split_path drops the root, so put it back per platform
		if(isMac()) {
			temp_root_drive = "/"+temp_root_drive;
		}

		// Only the prefix's length is used below. "c:\" stands for any three-character drive root.
		// Entry names keep the platform separator.
		if(System.getProperty("os.name").startsWith("Windows")) {
			temp_root_drive = "c:\\"+temp_root_drive;
		}
		
		String remove_path = temp_root_drive;
		
		// Subtracting 1 keeps the separator before the remainder, which produces the "./" form.
		String rel_path = "."+absolute_path.substring(remove_path.length()-1);
		return rel_path;
		
	}
	
	/**
	 * Splits a path into its components, from the top directory down to the file name
	 * 
	 * @param existing_path
	 * @return
	 */
	public ArrayList<String> split_path(String existing_path) {
		// Example: "/Users/a/x" gives [Users, a, x]. The loop stops at the parent with an empty
		// name, so the root is never included.
		File z = new File(existing_path);
		File y;
		ArrayList<String> array = new ArrayList<String>();
		
		array.add(z.getName());
		
		// walk up to the root
	    while ((y = z.getParentFile()) != null && z.getParentFile().getName().length() > 0) {
	        	array.add(y.getName());
	        	z = new File(y.getAbsolutePath());
	    }
	    
	    Collections.reverse(array);

	    return array;
	}
	
}
