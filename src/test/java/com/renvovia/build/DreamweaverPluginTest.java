/*
 * Gives the other test classes a shared helper that runs DreamweaverPlugin.main with an --output
 * file and parses the JSON written there. It also checks that --delete empties a folder but keeps
 * the folder itself.
 */
package com.renvovia.build;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DreamweaverPluginTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// runs the program as the extension does and reads the JSON it writes to --output
	static JSONObject run(TemporaryFolder tmp, String... args) throws Exception {
		// Each call gets a fresh empty file, so every run reads only its own output.
		File output = tmp.newFile();
		String[] all = new String[args.length + 2];
		all[0] = "--output";
		all[1] = output.getAbsolutePath();
		System.arraycopy(args, 0, all, 2, args.length);
		DreamweaverPlugin.main(all);
		return new JSONObject(new String(Files.readAllBytes(output.toPath()), "UTF-8"));
	}

	@Test
	public void deleteRemovesTheFilesUnderTheFolder() throws Exception {
		File dir = tmp.newFolder("project");
		File sub = new File(dir, "css");
		sub.mkdir();
		File index = new File(dir, "index.html");
		File css = new File(sub, "app.css");
		Files.write(index.toPath(), "<html></html>".getBytes());
		Files.write(css.toPath(), "body {}".getBytes());

		// This call passes no --output, so the test checks only the files.
		DreamweaverPlugin.main(new String[] {"--delete", "--file", dir.getAbsolutePath()});

		assertFalse(index.exists());
		assertFalse(css.exists());
		// The folder itself must survive; only what is under it is removed.
		assertTrue(dir.exists());
	}
}
