package alroria.webservices;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

public final class SSLUtilities {

	public static void useDefaultTrustManagers() throws NoSuchAlgorithmException, KeyManagementException {
		// Activate a context that uses the platform's default trust managers
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, null, new SecureRandom());
		SSLContext.setDefault(sc);
	}
}
