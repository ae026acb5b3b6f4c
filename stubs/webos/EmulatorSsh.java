// Stand-in for the webOS emulator's SSH service, started by the stand-in palm-emulator: an SSH server on
// localhost:5522 that lets in user root with an empty password, as WebOsEmulator logs in to see that the
// emulator has booted. Its RSA host key is kept in the emulator's folder.
// Start: java -cp "target/lib/*" stubs/webos/EmulatorSsh.java EMULATOR_DIR
import java.io.File;

import org.apache.sshd.SshServer;
import org.apache.sshd.server.PasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;

public class EmulatorSsh {

	public static void main(String[] args) throws Exception {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("localhost");
		server.setPort(5522);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(args[0], "hostkey.ser").getPath(), "RSA"));
		server.setPasswordAuthenticator(new PasswordAuthenticator() {
			public boolean authenticate(String username, String password, ServerSession session) {
				return username.equals("root") && password.isEmpty();
			}
		});
		server.start();
		System.out.println("emulator SSH service listening on localhost:5522");
		Thread.currentThread().join();
	}
}
