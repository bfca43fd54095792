package alroria.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import alroria.Hybrid;
import alroria.Main;
import alroria.ServiceTestBase;
import alroria.UserInfo;
import alroria.util.Utils;
import alroria.xml.XmlDoc;

import java.io.File;

import org.junit.Test;

public class LoginTest extends ServiceTestBase {

	@Test
	public void onlineLoginFillsUserInfoAndWritesTheHybridConfig() {
		login("student", "student1");

		assertEquals(1, UserInfo.userID);
		assertEquals("Sam", UserInfo.firstName);
		assertEquals("Student", UserInfo.getStringType());
		assertTrue(UserInfo.getIsHybrid());
		assertFalse(UserInfo.getIsMissingClassCode());
		assertEquals("http://localhost/lms.html", SyncAccess.LmsUrl);
		assertTrue(new File("hybriddata/users/1/hybrid.config").exists());
		assertEquals("student", Hybrid.getUserList()[0]);
	}

	@Test
	public void hybridUserLogsInFromTheHybridConfigWhileTheServiceIsDown() throws InterruptedException {
		login("student", "student1");
		// This login only works because the earlier online login wrote
		// hybriddata/users/1/hybrid.config. Without it there is nothing to answer from while the
		// service is down.
		service.stop();

		String response = SyncAccess.authenticateUser("student", Utils.MD5("student1"));
		assertTrue(Main.isOffline());
		assertEquals("1", new XmlDoc(response).getW3cDoc().getDocumentElement().getAttribute("UserID"));
		assertEquals("error:100", SyncAccess.authenticateUser("student", Utils.MD5("wrong")));

		// The offline login starts a reconnect in the background: let it end while the service is
		// down, so that it does not run into the next test.
		Thread.sleep(200);
		// After the first 200 ms, the loop polls at most 100 times, 100 ms apart, so it waits
		// about 10 more seconds at most.
		for (int i = 0; i < 100 && SyncAccess.isHybridReconnecting; i++)
			Thread.sleep(100);
	}

	@Test
	public void userWhomTheServiceAsksChangesThePassword() {
		assertEquals("error:110", SyncAccess.authenticateUser("resetme", Utils.MD5("resetme1")));

		// The failed attempt must leave the password unchanged, which the next call proves by
		// succeeding with the old one.
		assertNull(SyncAccess.resetPassword(Utils.MD5("wrong"), Utils.MD5("newpass1"), "resetme"));
		String response = SyncAccess.resetPassword(Utils.MD5("resetme1"), Utils.MD5("newpass1"), "resetme");
		assertEquals("resetme", new XmlDoc(response).getW3cDoc().getDocumentElement().getAttribute("UserLoginName"));

		login("resetme", "newpass1");
		assertEquals(3, UserInfo.userID);
		// After the reset, the old password is refused with error:100.
		assertEquals("error:100", SyncAccess.authenticateUser("resetme", Utils.MD5("resetme1")));
	}
}
