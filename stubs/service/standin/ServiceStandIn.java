// Stand-in for the reader's SOAP web service (src/main/wsdl/Service.wsdl), which cannot be had:
// a small HTTP server that answers the WSDL's operations from stubs/service/data.xml, kept in memory.
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers SOAP 1.1 document/literal requests at /services/Service. Codes are the values of
 * alroria.webservices.AuthenticationResult. An operation that returns a string answers a refused
 * session key as the code in text ("10").
 */
public class ServiceStandIn implements HttpHandler {

	static final String NS = "http://alroria/service";
	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	static final int OK = 0, INVALID_SESSION = 10, INVALID_USER = 100, RESET_PASSWORD = 110,
			INVALID_CLASS_CODE = 120, SUBSCRIPTION_EXPIRED = 220, INVALID_CODE = -100, USED_CODE = -101,
			LOGIN_NAME_TAKEN = -102, UNKNOWN_ERROR = -1;

	static final int TOOLBAR = 4, PROGRESS = 1;

	/** Names of the response children, in the WSDL's order; an operation answers the first N. */
	static final String[] RESULT_NAMES = { "return", "xmlStr", "sessionKey" };

	/** Operations that need a session key, by the type of their return. */
	static final Set<String> STRING_OPS = new HashSet<String>(Arrays.asList("GetAlerts", "GetBookDataBySession",
			"GetStateByInt", "DeleteState", "GetStudentsScore", "InsertWeblink"));
	static final Set<String> INT_OPS = new HashSet<String>(Arrays.asList("AuthenticateUserSession", "EnterBook",
			"SaveState", "UpdateWeblink", "DeleteWeblink", "LogoutSession", "AssignStudentClassCode"));

	/** Login answer attributes copied from the data's Settings element. */
	static final String[] SETTINGS = { "ResourcesBasePath", "TestUrl", "UpdateUrl", "SurpriseUrl", "BBSiteUrl",
			"DictionarySiteUrl", "LmsUrl" };

	static class Session {
		int userID;
		int bookID;
	}

	private final Document data;
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	/** States by "ofUserID/stateType/pageNumber/activityIndex/contentIndex"; a list for toolbars. */
	private final Map<String, List<String>> states = new HashMap<String, List<String>>();
	private HttpServer server;

	ServiceStandIn(Document data) {
		this.data = data;
	}

	/** Reads the data file afresh and starts answering at http://localhost:port/services/Service. */
	public static ServiceStandIn start(int port, File dataFile) throws IOException {
		ServiceStandIn service;
		try (InputStream in = new FileInputStream(dataFile)) {
			service = new ServiceStandIn(parse(in));
		}
		service.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		service.server.createContext("/services/Service", service);
		service.server.start();
		return service;
	}

	/** Stops at once, freeing the port. */
	public void stop() {
		server.stop(0);
	}

	/** args: [port (8090)] [data file (stubs/service/data.xml)]; runs until killed. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		File dataFile = new File(args.length > 1 ? args[1] : "stubs/service/data.xml");
		start(port, dataFile);
		System.out.println("Stand-in service at http://localhost:" + port + "/services/Service, data " + dataFile);
	}

	// ---------------------------------------------------------------- HTTP and SOAP

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			Document request = parse(new ByteArrayInputStream(body));
			NodeList bodies = request.getElementsByTagNameNS(SOAP, "Body");
			Element operation = bodies.getLength() == 0 ? null : firstChildElement((Element) bodies.item(0));
			if (operation == null || !NS.equals(operation.getNamespaceURI()))
				throw new IllegalArgumentException("No request element in the namespace " + NS);
			Map<String, String> params = new HashMap<String, String>();
			for (Node n = operation.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					Element e = (Element) n;
					boolean nil = "true".equals(e.getAttributeNS(XSI, "nil")) || "1".equals(e.getAttributeNS(XSI, "nil"));
					params.put(e.getLocalName(), nil ? null : e.getTextContent());
				}
			}
			String name = operation.getLocalName();
			answer = envelope(name, call(name, params));
		} catch (Exception e) {
			status = 500;
			answer = fault(String.valueOf(e.getMessage()));
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The answer envelope: every response child of the operation, qualified; null as xsi:nil. */
	private String envelope(String operation, Object[] values) throws Exception {
		Document doc = newDocument();
		Element envelope = doc.createElementNS(SOAP, "soapenv:Envelope");
		doc.appendChild(envelope);
		Element body = doc.createElementNS(SOAP, "soapenv:Body");
		envelope.appendChild(body);
		Element response = doc.createElementNS(NS, "ns:" + operation + "Response");
		body.appendChild(response);
		for (int i = 0; i < values.length; i++) {
			Element child = doc.createElementNS(NS, "ns:" + RESULT_NAMES[i]);
			if (values[i] == null) {
				child.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi", XSI);
				child.setAttributeNS(XSI, "xsi:nil", "true");
			} else {
				child.setTextContent(String.valueOf(values[i]));
			}
			response.appendChild(child);
		}
		return toXml(doc);
	}

	private static String fault(String message) {
		try {
			Document doc = newDocument();
			Element envelope = doc.createElementNS(SOAP, "soapenv:Envelope");
			doc.appendChild(envelope);
			Element body = doc.createElementNS(SOAP, "soapenv:Body");
			envelope.appendChild(body);
			Element fault = doc.createElementNS(SOAP, "soapenv:Fault");
			body.appendChild(fault);
			addElement(fault, "faultcode").setTextContent("soapenv:Client");
			addElement(fault, "faultstring").setTextContent(message);
			return toXml(doc);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- operations

	/** Runs one operation; answers the values of its response children in order. */
	private Object[] call(String op, Map<String, String> p) throws Exception {
		switch (op) {
		case "Connect":
			return new Object[0];
		case "AuthenticateMachineUser":
			return authenticate(decode(p.get("username")), p.get("password"));
		case "ResetPassword":
			return resetPassword(p.get("username"), p.get("currentPassword"), p.get("newPassword"));
		case "CheckRegistrationCode":
			return checkRegistrationCode(decode(p.get("code")));
		case "UserRegistration":
			return register(decode(p.get("xmlStr")));
		}
		if (!STRING_OPS.contains(op) && !INT_OPS.contains(op))
			throw new IllegalArgumentException("Unknown operation " + op);

		Session session = p.get("sessionKey") == null ? null : sessions.get(p.get("sessionKey"));
		if (session == null)
			return one(STRING_OPS.contains(op) ? String.valueOf(INVALID_SESSION) : INVALID_SESSION);

		switch (op) {
		case "AuthenticateUserSession":
			return one(session.userID == num(p, "userID") ? OK : INVALID_SESSION);
		case "LogoutSession":
			sessions.remove(p.get("sessionKey"));
			return one(OK);
		case "EnterBook":
			return one(enterBook(session, num(p, "bookID")));
		case "AssignStudentClassCode":
			return one(assignClass(session, decode(p.get("classCode"))));
		case "SaveState":
			return one(saveState(p));
		case "GetStateByInt":
			return one(getState(p));
		case "DeleteState":
			return one(deleteState(p));
		case "InsertWeblink":
			return one(insertWeblink(session, p));
		case "UpdateWeblink":
			return one(updateWeblink(p));
		case "DeleteWeblink":
			return one(deleteWeblink(num(p, "weblinkID")));
		case "GetBookDataBySession":
			return one(bookData(num(p, "bookID")));
		case "GetStudentsScore":
			return one(studentsScore(p));
		default: // GetAlerts
			return one(alerts(num(p, "userID")));
		}
	}

	private Object[] authenticate(String loginName, String password) throws Exception {
		Element user = findBy("User", "LoginName", loginName);
		if (user == null || password == null || !password.equals(user.getAttribute("Password")))
			return failure(INVALID_USER);
		if ("1".equals(user.getAttribute("MustChangePassword")))
			return failure(RESET_PASSWORD);
		return login(user);
	}

	private Object[] resetPassword(String loginName, String currentPassword, String newPassword) throws Exception {
		Element user = findBy("User", "LoginName", loginName);
		if (user == null || currentPassword == null || !currentPassword.equals(user.getAttribute("Password")))
			return failure(INVALID_USER);
		if (newPassword == null || newPassword.isEmpty())
			return failure(UNKNOWN_ERROR);
		user.setAttribute("Password", newPassword);
		user.setAttribute("MustChangePassword", "0");
		return login(user);
	}

	/** A successful login: a new session and the login XML. */
	private Object[] login(Element user) throws Exception {
		String key = UUID.randomUUID().toString();
		Session session = new Session();
		session.userID = Integer.parseInt(user.getAttribute("ID"));
		sessions.put(key, session);
		return new Object[] { OK, loginXml(user), key };
	}

	/** The login XML that OnlineLogin.processLoginResponse and ChooseBook.loadSubs read. */
	private String loginXml(Element user) throws Exception {
		Element settings = findFirst("Settings");
		Document doc = newDocument();
		Element e = doc.createElement("User");
		doc.appendChild(e);
		e.setAttribute("UserLoginName", user.getAttribute("LoginName"));
		e.setAttribute("UserLoginPassword", user.getAttribute("Password"));
		e.setAttribute("UserID", user.getAttribute("ID"));
		e.setAttribute("UserType", user.getAttribute("Type"));
		e.setAttribute("UserFirstName", user.getAttribute("FirstName"));
		e.setAttribute("UserLastName", user.getAttribute("LastName"));
		e.setAttribute("IsMissingClassCode",
				"1".equals(user.getAttribute("Type")) && user.getAttribute("ClassID").isEmpty() ? "1" : "0");
		e.setAttribute("UserKey", user.getAttribute("UserKey"));
		e.setAttribute("HybridMaxActivityCount", number(user.getAttribute("HybridMaxActivityCount"), "1"));
		for (String name : SETTINGS)
			e.setAttribute(name, settings.getAttribute(name));
		e.setAttribute("ServiceTimeout", number(settings.getAttribute("ServiceTimeout"), "6000"));
		e.setAttribute("AppVersion", settings.getAttribute("AppVersion"));
		e.setAttribute("ServerDate", LocalDate.now().toString());
		Element subs = addElement(e, "Subscriptions");
		for (Element sub : children(user, "Subscription")) {
			Element book = findBy("Book", "ID", sub.getAttribute("BookID"));
			if (book == null)
				continue;
			Element s = addElement(subs, "Subscription");
			s.setAttribute("BookName", book.getAttribute("Name"));
			s.setAttribute("BookType", book.getAttribute("Type"));
			s.setAttribute("MultimediaName", book.getAttribute("MultimediaName"));
			s.setAttribute("BookID", book.getAttribute("ID"));
			s.setAttribute("CryptKeyValue", book.getAttribute("CryptKey"));
			s.setAttribute("BookVersion", book.getAttribute("Version"));
			s.setAttribute("SubscriptionValidTillDate", sub.getAttribute("ValidTill"));
			s.setAttribute("DisabledTabs", book.getAttribute("DisabledTabs"));
		}
		return toXml(doc);
	}

	private int enterBook(Session session, int bookID) {
		Element user = findBy("User", "ID", String.valueOf(session.userID));
		for (Element sub : children(user, "Subscription")) {
			if (sub.getAttribute("BookID").equals(String.valueOf(bookID))) {
				if (LocalDate.now().isAfter(LocalDate.parse(sub.getAttribute("ValidTill"))))
					return SUBSCRIPTION_EXPIRED;
				session.bookID = bookID;
				return OK;
			}
		}
		return UNKNOWN_ERROR;
	}

	/** The code element, or null with the failing code in result[0]. */
	private Element usableCode(String code, int[] result) {
		Element e = code == null ? null : findIgnoreCase("RegistrationCode", "Code", code);
		result[0] = e == null ? INVALID_CODE : "1".equals(e.getAttribute("Used")) ? USED_CODE : OK;
		return result[0] == OK ? e : null;
	}

	private Object[] checkRegistrationCode(String code) throws Exception {
		int[] result = new int[1];
		Element e = usableCode(code, result);
		if (e == null)
			return new Object[] { result[0], null };
		Document doc = newDocument();
		Element answer = doc.createElement("Code");
		doc.appendChild(answer);
		answer.setAttribute("TemplateID", e.getAttribute("TemplateID"));
		answer.setAttribute("HasClassCode", e.getAttribute("ClassID").isEmpty() ? "0" : "1");
		return new Object[] { OK, toXml(doc) };
	}

	/**
	 * Creates a student from a Registration element (plain password), subscribed to the code's book,
	 * in the class of the ClassCode typed, or else of the code.
	 */
	private Object[] register(String xml) throws Exception {
		Element reg = parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		int[] result = new int[1];
		Element code = usableCode(reg.getAttribute("Code"), result);
		if (code == null)
			return failure(result[0]);
		String loginName = reg.getAttribute("LoginName");
		if (loginName.isEmpty() || reg.getAttribute("Password").isEmpty())
			return failure(UNKNOWN_ERROR);
		if (findBy("User", "LoginName", loginName) != null)
			return failure(LOGIN_NAME_TAKEN);
		int id = 0;
		for (Element u : all("User"))
			id = Math.max(id, Integer.parseInt(u.getAttribute("ID")));
		Element user = data.createElement("User");
		user.setAttribute("ID", String.valueOf(id + 1));
		user.setAttribute("LoginName", loginName);
		user.setAttribute("Password", md5(reg.getAttribute("Password")));
		user.setAttribute("FirstName", reg.getAttribute("FirstName"));
		user.setAttribute("LastName", reg.getAttribute("LastName"));
		user.setAttribute("Type", "1");
		user.setAttribute("HybridMaxActivityCount", "1");
		String classID = code.getAttribute("ClassID");
		if (!reg.getAttribute("ClassCode").isEmpty()) {
			Element e = findIgnoreCase("Class", "Code", reg.getAttribute("ClassCode"));
			if (e == null)
				return failure(INVALID_CLASS_CODE);
			classID = e.getAttribute("ID");
		}
		user.setAttribute("ClassID", classID);
		user.setAttribute("UserKey", UUID.randomUUID().toString());
		Element sub = addElement(user, "Subscription");
		sub.setAttribute("BookID", code.getAttribute("BookID"));
		sub.setAttribute("ValidTill", code.getAttribute("ValidTill"));
		findFirst("Users").appendChild(user);
		code.setAttribute("Used", "1");
		return login(user);
	}

	private int assignClass(Session session, String classCode) {
		Element e = classCode == null ? null : findIgnoreCase("Class", "Code", classCode);
		if (e == null)
			return INVALID_CLASS_CODE;
		findBy("User", "ID", String.valueOf(session.userID)).setAttribute("ClassID", e.getAttribute("ID"));
		return OK;
	}

	private static String stateKey(int ofUserID, int stateType, int page, int activity, int content) {
		return ofUserID + "/" + stateType + "/" + page + "/" + activity + "/" + content;
	}

	private List<String> stateList(Map<String, String> p) {
		String key = stateKey(num(p, "ofUserID"), num(p, "stateType"), num(p, "pageNumber"),
				num(p, "activityIndex"), num(p, "contentIndex"));
		List<String> list = states.get(key);
		if (list == null) {
			list = new ArrayList<String>();
			states.put(key, list);
		}
		return list;
	}

	/** Toolbar states are appended; any other type keeps one state, replaced. */
	private int saveState(Map<String, String> p) throws Exception {
		List<String> list = stateList(p);
		if (num(p, "stateType") != TOOLBAR)
			list.clear();
		list.add(decode(p.get("xmlStr")));
		return OK;
	}

	/** The state, or "" when none; getLatest and byUserID make no difference here. */
	private String getState(Map<String, String> p) {
		List<String> list = stateList(p);
		if (list.isEmpty())
			return "";
		if (num(p, "stateType") != TOOLBAR)
			return list.get(0);
		StringBuilder sb = new StringBuilder("<ToolbarStates>");
		for (String s : list)
			sb.append(s);
		return sb.append("</ToolbarStates>").toString();
	}

	/** Removes the first state whose text holds the key; answers the key, or "-1" when none does. */
	private String deleteState(Map<String, String> p) throws Exception {
		String key = decode(p.get("key"));
		List<String> list = stateList(p);
		for (int i = 0; key != null && i < list.size(); i++) {
			if (list.get(i).contains(key)) {
				list.remove(i);
				return key;
			}
		}
		return "-1";
	}

	/** A web link of the book the session entered; answers its id, or "-1" when no book was entered. */
	private String insertWeblink(Session session, Map<String, String> p) {
		if (session.bookID == 0)
			return String.valueOf(UNKNOWN_ERROR);
		int id = 0;
		for (Element w : all("Weblink"))
			id = Math.max(id, Integer.parseInt(w.getAttribute("ID")));
		Element w = data.createElement("Weblink");
		w.setAttribute("ID", String.valueOf(id + 1));
		w.setAttribute("BookID", String.valueOf(session.bookID));
		w.setAttribute("TeacherID", String.valueOf(num(p, "teacherUserID")));
		setWeblink(w, p);
		Element weblinks = findFirst("Weblinks");
		if (weblinks == null)
			weblinks = addElement(data.getDocumentElement(), "Weblinks");
		weblinks.appendChild(w);
		return w.getAttribute("ID");
	}

	private static void setWeblink(Element w, Map<String, String> p) {
		w.setAttribute("PageNumber", String.valueOf(num(p, "pageNumber")));
		w.setAttribute("Description", p.get("description") == null ? "" : p.get("description"));
		w.setAttribute("Url", p.get("url") == null ? "" : p.get("url"));
	}

	private int updateWeblink(Map<String, String> p) {
		Element w = findBy("Weblink", "ID", String.valueOf(num(p, "weblinkID")));
		if (w == null)
			return UNKNOWN_ERROR;
		setWeblink(w, p);
		return OK;
	}

	private int deleteWeblink(int weblinkID) {
		Element w = findBy("Weblink", "ID", String.valueOf(weblinkID));
		if (w == null)
			return UNKNOWN_ERROR;
		w.getParentNode().removeChild(w);
		return OK;
	}

	private String bookData(int bookID) throws Exception {
		Document doc = newDocument();
		Element root = doc.createElement("BookData");
		doc.appendChild(root);
		Element weblinks = addElement(root, "Weblinks");
		for (Element w : all("Weblink")) {
			if (!w.getAttribute("BookID").equals(String.valueOf(bookID)))
				continue;
			Element e = addElement(weblinks, "Weblink");
			for (String name : new String[] { "ID", "PageNumber", "Description", "Url" })
				e.setAttribute(name, w.getAttribute(name));
		}
		return toXml(doc);
	}

	/** Each student of the class with his progress state at that place (empty when none). */
	private String studentsScore(Map<String, String> p) throws Exception {
		Document doc = newDocument();
		Element root = doc.createElement("StudentsScore");
		doc.appendChild(root);
		String classID = String.valueOf(num(p, "classID"));
		for (Element u : all("User")) {
			if (!"1".equals(u.getAttribute("Type")) || !classID.equals(u.getAttribute("ClassID")))
				continue;
			Element s = addElement(root, "Student");
			s.setAttribute("UserID", u.getAttribute("ID"));
			s.setAttribute("FirstName", u.getAttribute("FirstName"));
			s.setAttribute("LastName", u.getAttribute("LastName"));
			List<String> list = states.get(stateKey(Integer.parseInt(u.getAttribute("ID")), PROGRESS,
					num(p, "pageNumber"), num(p, "activityIndex"), num(p, "contentIndex")));
			if (list == null || list.isEmpty())
				continue;
			try {
				Element state = parse(new ByteArrayInputStream(list.get(0).getBytes(StandardCharsets.UTF_8)))
						.getDocumentElement();
				s.appendChild(doc.importNode(state, true));
			} catch (Exception notXml) {
				s.setTextContent(list.get(0));
			}
		}
		return toXml(doc);
	}

	private String alerts(int userID) throws Exception {
		Document doc = newDocument();
		Element root = doc.createElement("Alerts");
		doc.appendChild(root);
		Element user = findBy("User", "ID", String.valueOf(userID));
		if (user != null) {
			for (Element a : children(user, "Alert"))
				addElement(root, "Alert").setTextContent(a.getTextContent());
		}
		return toXml(doc);
	}

	// ---------------------------------------------------------------- helpers

	private static Object[] one(Object value) {
		return new Object[] { value };
	}

	/** A failed login, registration or password change: the code, no XML and no session key. */
	private static Object[] failure(int code) {
		return new Object[] { code, null, null };
	}

	private static int num(Map<String, String> p, String name) {
		String value = p.get(name);
		if (value == null)
			throw new IllegalArgumentException("Missing " + name);
		return Integer.parseInt(value.trim());
	}

	private static String number(String value, String unset) {
		return value.isEmpty() ? unset : String.valueOf(Integer.parseInt(value));
	}

	private static String decode(String value) throws Exception {
		return value == null ? null : URLDecoder.decode(value, "UTF-8");
	}

	static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private List<Element> all(String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = data.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	private Element findFirst(String tag) {
		List<Element> list = all(tag);
		return list.isEmpty() ? null : list.get(0);
	}

	private Element findBy(String tag, String attribute, String value) {
		for (Element e : all(tag)) {
			if (e.getAttribute(attribute).equals(value))
				return e;
		}
		return null;
	}

	/** Codes are typed in upper case by the reader, so they match whatever their case. */
	private Element findIgnoreCase(String tag, String attribute, String value) {
		for (Element e : all(tag)) {
			if (e.getAttribute(attribute).equalsIgnoreCase(value.trim()))
				return e;
		}
		return null;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(n.getNodeName()))
				list.add((Element) n);
		}
		return list;
	}

	private static Element firstChildElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				return (Element) n;
		}
		return null;
	}

	private static Element addElement(Element parent, String name) {
		Element e = parent.getOwnerDocument().createElement(name);
		parent.appendChild(e);
		return e;
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder();
	}

	private static Document newDocument() throws Exception {
		return builder().newDocument();
	}

	private static Document parse(InputStream in) throws IOException {
		try {
			return builder().parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Not XML: " + e.getMessage(), e);
		}
	}

	private static String toXml(Node node) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(w));
		return w.toString();
	}
}
