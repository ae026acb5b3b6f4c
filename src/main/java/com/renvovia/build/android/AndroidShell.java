/*
 * Talks to an emulator console over telnet. The constructor connects and reads past the first
 * "OK", sendCommand writes a line and reads up to the next "OK", and disconnect closes the
 * connection. Every method prints and swallows its exceptions, so a failure shows only as a null
 * from readUntil or sendCommand.
 */
package com.renvovia.build.android;

import java.io.InputStream;
import java.io.PrintStream;

import org.apache.commons.net.telnet.TelnetClient;

public  class AndroidShell {

	private TelnetClient telnet = new TelnetClient();
	private InputStream in;
	private PrintStream out;

	private String prompt = "OK";

	public AndroidShell(String server, int port)
	{
		try 
		{
			// Connect to the specified server
			telnet.connect(server, port);

			// Get input and output stream references
			in = telnet.getInputStream();
			out = new PrintStream(telnet.getOutputStream());

			// Advance to a prompt
			readUntil(prompt);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public String readUntil(String pattern)
	{
		try
		{
			// The buffer's end is compared with the whole pattern only when a character equals the
			// pattern's last one; the returned text holds everything read during the call, pattern
			// included.
			char lastChar = pattern.charAt(pattern.length() - 1);
			StringBuffer sb = new StringBuffer();
			char ch = (char)in.read();
			while (true)
			{
				// end of stream: the console closed before the pattern came
				if (ch == (char) -1) break;
				sb.append(ch);
				if (ch == lastChar)
				{
					if (sb.toString().endsWith(pattern))
					{
						return sb.toString();
					}
				}
				ch = (char)in.read();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public void write(String value)
	{
		try 
		{
			out.println(value);
			out.flush();
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public String sendCommand(String command)
	{
		try 
		{

			write(command);
			return readUntil(prompt );
			
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}

	public void disconnect() 
	{
		try 
		{
			telnet.disconnect();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
