/*
 * Bundles a process with text captured from its standard output and error streams.
 */
package com.renvovia.build;

public class ProcessResult {
	public Process process = null;
	/**
	 * Starts empty rather than null, so reading before any capture yields "".
	 */
	public String stdOut = "";
	public String errOut = "";
}
