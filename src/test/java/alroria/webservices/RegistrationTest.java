package alroria.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import alroria.ServiceTestBase;
import alroria.UserInfo;
import alroria.frames.OnlineLogin;
import alroria.util.Utils;
import alroria.xml.XmlDoc;

import org.junit.Test;
import org.w3c.dom.Element;

public class RegistrationTest extends ServiceTestBase {

	/**
	 * The registration XML as the registration window builds it.
	 */
	private static String registration(String code, String loginName, String password) {
		// The password goes into the XML in plain text. The service hashes it itself, so a later
		// login with Utils.MD5 must produce the same digest.
		XmlDoc doc = new XmlDoc("<Registration/>");
		Element eRegisterInfo = doc.getW3cDoc().getDocumentElement();
		doc.addAttribute(eRegisterInfo, "Code", code);
		doc.addAttribute(eRegisterInfo, "FirstName", "Nora");
		doc.addAttribute(eRegisterInfo, "LastName", "New");
		doc.addAttribute(eRegisterInfo, "LoginName", loginName);
		doc.addAttribute(eRegisterInfo, "Password", password);
		doc.addAttribute(eRegisterInfo, "ClassCode", "CLASS1");
		doc.addAttribute(eRegisterInfo, "BirthDate", "2000-01-31");
		return Utils.xmlToString(eRegisterInfo);
	}

	@Test
	public void registrationMakesAnAccountThatLogsInAndUsesTheCodeUp() {
		String code = SyncAccess.CheckRegistrationCode("REG101CLASS");
		// HasClassCode "1" tells the caller that this code already carries a class.
		assertEquals("1", new XmlDoc(code).getW3cDoc().getDocumentElement().getAttribute("HasClassCode"));

		// userRegistration answers with login XML. processLoginResponse therefore logs the new
		// user in at once and sets UserInfo.userName.
		assertTrue(OnlineLogin.processLoginResponse(SyncAccess.userRegistration(registration("REG101CLASS", "nora", "secret1"))));
		assertEquals("nora", UserInfo.userName);
		assertFalse(UserInfo.getIsMissingClassCode());

		login("nora", "secret1");
		// Once one registration has used the code, both checking it and registering with it again
		// give error:-101, while an unknown code gives error:-100.
		assertEquals("error:-101", SyncAccess.CheckRegistrationCode("REG101CLASS"));
		assertEquals("error:-101", SyncAccess.userRegistration(registration("REG101CLASS", "nora2", "secret1")));
		assertEquals("error:-100", SyncAccess.CheckRegistrationCode("NOSUCHCODE"));
	}

	@Test
	public void aPasswordWithNonAsciiLettersLogsInAfterRegistration() {
		assertTrue(OnlineLogin.processLoginResponse(SyncAccess.userRegistration(registration("REG101CLASS", "nora", "contrase\u00f1a1"))));
		login("nora", "contrase\u00f1a1");
	}

	@Test
	public void studentWithoutAClassGivesAClassCode() {
		login("noclass", "noclass1");
		assertTrue(UserInfo.getIsMissingClassCode());

		// "NOCLASS" matches no class, so the first call is refused. The missing-class flag clears
		// only on the next login, which reads it afresh from the login XML.
		assertEquals(AuthenticationResult.InvalidClassCode.value, SyncAccess.AssignStudentClassCode("NOCLASS"));
		assertEquals(AuthenticationResult.OK.value, SyncAccess.AssignStudentClassCode("CLASS2"));
		login("noclass", "noclass1");
		assertFalse(UserInfo.getIsMissingClassCode());
	}

	@Test
	public void enteringABookChecksTheSubscriptionDate() {
		login("teacher", "teacher1");
		// In the data file, the teacher's subscription to book 101 is still valid and the one to
		// book 103 has expired.
		assertEquals(AuthenticationResult.OK.value, SyncAccess.enterBook(101, false));
		assertEquals(AuthenticationResult.SubscriptionExpired.value, SyncAccess.enterBook(103, false));
	}
}
