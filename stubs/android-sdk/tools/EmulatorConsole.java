// Stand-in for the Android emulator's console, started by the stand-in tools/emulator: a TCP server on
// localhost:PORT that greets as the console does and answers `avd name` with the AVD's name.
// Start: java EmulatorConsole.java PORT AVD_NAME
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EmulatorConsole {

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		while (true) {
			try (Socket client = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
				Writer out = new OutputStreamWriter(client.getOutputStream(), "ISO-8859-1");
				out.write("Android Console: type 'help' for a list of commands\r\nOK\r\n");
				out.flush();
				String line;
				while ((line = in.readLine()) != null) {
					// telnet option bytes are not printable: drop them
					line = line.replaceAll("[^ -~]", "").trim();
					if (line.equals("avd name")) {
						out.write(args[1] + "\r\nOK\r\n");
					} else if (!line.isEmpty()) {
						out.write("KO: unknown command, try 'help'\r\n");
					}
					out.flush();
				}
			} catch (IOException e) {
			}
		}
	}
}
