package alroria;

import static org.junit.Assert.assertTrue;

import alroria.frames.OnlineLogin;
import alroria.util.Utils;
import alroria.webservices.SyncAccess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;

import standin.ServiceStandIn;

/**
 * Runs each test against a fresh stand-in web service at the WSDL's address, with no hybrid data
 * left from another test.
 */
public abstract class ServiceTestBase {

	/**
	 * When the basedir property is unset, the path is taken from ../.. relative to the working
	 * directory.
	 */
	protected static final File DATA = new File(System.getProperty("basedir", "../.."), "stubs/service/data.xml");

	protected ServiceStandIn service;

	@Before
	public void startService() throws IOException {
		File hybridData = new File("hybriddata");
		if (hybridData.exists()) {
			try (Stream<Path> paths = Files.walk(hybridData.toPath())) {
				// Reverse order deletes children before their folders, because File.delete does
				// not remove a folder that is not empty.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		service = ServiceStandIn.start(8090, DATA);
		SyncAccess.connect();
	}

	@After
	public void stopService() {
		service.stop();
	}

	/**
	 * Logs in online as the login window does; answers the login XML.
	 */
	protected static String login(String userName, String password) {
		String response = SyncAccess.authenticateUser(userName, Utils.MD5(password));
		// An answer starting with "error:" counts as a failed login; the assertion message shows
		// the answer.
		assertTrue(response, !response.startsWith("error:") && OnlineLogin.processLoginResponse(response));
		return response;
	}
}
