/*
 * Wraps either a client connection or a bare control marker that has no socket. For a connection,
 * the constructor reads the first request line, strips the leading slash, and sets the request
 * type: a cross-domain file, a session-prefixed books path, or a session-prefixed fscommand POST.
 * For fscommand, it reads the whole body, parses it as XML, and takes the event name, callback and
 * ordered arguments from it. The same XML document is later reused by getReturn to build the
 * reply. Any failure leaves the type Unknown.
 */
package alroria.server;

import alroria.Main;
import alroria.net.AlroRiaRemoteReset;
import alroria.system.MySystem;
import alroria.util.Utils;
import alroria.xml.XmlDoc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.LinkedList;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FlashSocket {

    /**
     * Null for the marker instances created by FlashSocket(RequestType).
     */
    private Socket socket;
    private RequestType requestType = RequestType.Unknown;
    private String path;
    private String eventName;
    private String callback;
    private XmlDoc paramXML;
    private LinkedList<String> parameters;

    //Create FlashSocket with requestType
    public FlashSocket(RequestType requestType) {
        // Marker instance with no socket: close does nothing and isClosed returns false.
        this.requestType = requestType;
    }

    //Create FlashSocket from socket
    public FlashSocket(Socket csocket) {
        // Parsing runs here in the constructor, so the object is fully typed once it is built.
        socket = csocket;
        initRequestType();
    }

    /**
     * determine the request type of the given socket, before parsing need to do
     * some parsing to know whet type it will be
     */
    private void initRequestType() {
        BufferedReader dataInput = null;
        String line = "";

        //Read Header
        try {
            // ISO-8859-1 maps each byte to exactly one char, so the body length counted in chars
            // below equals the byte count given by Content-Length.
            dataInput = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            line = dataInput.readLine();

        } catch (SSLHandshakeException sslHEx) {
            // no proper ssl connection, handled as an empty request below
        } catch (SSLException sslInput) {
            MySystem.out.println("SSLExeption, Exit. " + sslInput);
            return;
        } catch (IOException e) {
            MySystem.err.println("Header IOException.");
            return;
        }

        //break the header, get the path  
        if (line == null || line.isEmpty()) {
            MySystem.out.println("empty/null get");
            return;
        }

        // break the path, get the GET paramter, if present, otherwise it is the flashvet crossdomain.xml
        // so remove all parameters from the path
        String[] parts = null;
        // For "GET /abc HTTP/1.1", the split gives ["", "/abc HTTP/1.1"]; cutting at the first
        // space gives "/abc", and substring(1) leaves "abc".
        if (line.contains("GET")) {
            parts = line.split("GET ");
        } else if (line.contains("POST")) {
            parts = line.split("POST ");
        }

        if (parts == null || parts.length <= 1) {
            MySystem.err.println("Root get !!!!");
            //Plugin Get Root
            return;
        }

        path = parts[1];

        path = path.split(" ")[0];
        path = path.substring(1);

        // A path equal to AlroRiaRemoteReset.restKey ends the process through MySystem.exit with
        // status 5.
        if (AlroRiaRemoteReset.restKey.equals(path)) {
            MySystem.out.println("GET RESET");
            MySystem.exit(5);
            return;
        } else if ("crossdomain.xml".equals(path)) {
            setRequestType(RequestType.CrossDomain);
        }// sessionID was found in path
        else if (path.indexOf(Main.sessionUUID) == 0) {
            path = path.substring(Main.sessionUUID.length() + 1);
            if (path.indexOf("?") != -1) {
                path = path.split("\\?")[0];
            }//post request
            if (path.indexOf("books") == 0) {
                //this may take a file
                setRequestType(RequestType.FileLoad);
            } else if (path.indexOf("fscommand") == 0) {
                char[] ch = new char[300000];
                StringBuilder sb = new StringBuilder();
                // -10 is only a sentinel that lets the loop make its first read.
                int count = -10;
                String[] headAndBody = null;
                int contentLength = -1;
                while (count > 0 || count == -10) {
                    try {
                        // The body must come from this same BufferedReader, because it may already
                        // hold bytes read past the request line.
                        count = dataInput.read(ch, 0, ch.length);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    if (count <= 0) {
                        break;
                    }
                    sb.append(ch, 0, count);
                    // The limit of 2 splits only at the first blank line, so a blank line inside
                    // the body stays part of headAndBody[1].
                    headAndBody = sb.toString().split("\r\n\r\n", 2);

                    //Could have a broken pipe if read from a norm browser and have no content
                    if (headAndBody.length <= 1) {
                        continue;
                    }

                    if (contentLength == -1) {
                        // The (?i) flag matches the header name in any letter case; it is looked
                        // up only once, while contentLength is still -1.
                        String[] contentLengthParts = headAndBody[0].split("(?i)Content-Length: ");
                        if (contentLengthParts.length == 2) {
                            String lengthValue = contentLengthParts[1].split("\r\n")[0].trim();
                            try {
                                contentLength = Integer.parseInt(lengthValue);
                            } catch (NumberFormatException e) {
                                MySystem.err.println("Invalid Content-Length: " + lengthValue);
                                return;
                            }
                            if (contentLength < 0) {
                                MySystem.err.println("Invalid Content-Length: " + lengthValue);
                                return;
                            }
                        }
                    }

                    // For example, with "Content-Length: 12", reading stops once 12 or more body
                    // chars are held. Without that header, contentLength stays -1 and reading goes
                    // on until read returns 0 or less.
                    if (contentLength >= 0 && headAndBody[1].length() >= contentLength) {
                        break;
                    }
                }

                // no body was received
                if (headAndBody == null || headAndBody.length <= 1) {
                    return;
                }

                initFSCommandType(headAndBody[1]);                
                return;
            }
        } else {
            MySystem.err.println("SessionUUID not found: " + path);
            return;
        }
    }

    // fscommand init called form initRequest
    private void initFSCommandType(String xmlString) {
        // The root element's name attribute, lower-cased, selects the request type, and its
        // callBack attribute is kept for the reply. Each arg element's value is stored in document
        // order.
        paramXML = new XmlDoc(xmlString);
        Node node;
        node = paramXML.getFirstChild().getAttributes().getNamedItem("name");
        eventName = node != null ? node.getNodeValue() : "";
        eventName = eventName.toLowerCase();

        node = paramXML.getFirstChild().getAttributes().getNamedItem("callBack");
        setCallback(node != null ? node.getNodeValue() : "");

        parameters = new LinkedList<>();
        NodeList args = paramXML.doXPath("//arg");
        for (int i = 0; i < args.getLength(); i++) {
            parameters.add(args.item(i).getAttributes().getNamedItem("value").getNodeValue());
            // The arg elements are removed, so when getReturn reuses this document the reply
            // carries only the arg it appends.
            args.item(i).getParentNode().removeChild(args.item(i));
        }

		//search in eventList, get request type for the given event
        //Prevent NullPointerException by setting the default value to Unknown
        setRequestType(RequestType.Unknown);
        // The match ignores letter case: the name "SaveState" becomes "savestate", which equals
        // RequestType.SaveState lowered; with no match the type stays Unknown.
        for (int x = 0; x < RequestType.values().length; x++) {
            if (eventName.equals(RequestType.values()[x].name().toLowerCase())) {
                setRequestType(RequestType.values()[x]);
                break;
            }
        }
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public Socket getSocket() {
        return socket;
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    private void setRequestType(RequestType rt) {
        requestType = rt;
    }

    public String getPath() {
        return path;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public String getEventName() {
        return eventName;
    }

    private void setCallback(String callback) {
        this.callback = callback;
    }

    public String getCallback() {
        return callback;
    }

    /**
     * The index follows the order of the arg elements in the fscommand body; parameters is null
     * for any other kind of request.
     */
    public String getParam(int index) {
        return parameters.get(index);
    }

    /**
     * Requires a socket parsed from an fscommand body, since paramXML is null otherwise. The root
     * is renamed to the callback and one arg is appended on every call. The XML string is returned
     * unless there is no callback or the value is FLASH_NO_CALLBACK.
     */
    public String getReturn(String retValueType, String retValue, String arg) {
        ((Element) paramXML.getFirstChild()).setAttribute("name", callback);

        Element newNode = paramXML.getW3cDoc().createElement("arg");
        paramXML.getFirstChild().appendChild(newNode);
        newNode.setAttribute("type", retValueType);
        newNode.setAttribute("value", retValue);
        newNode.setAttribute("name", arg);

        if (callback.isEmpty() || retValue.equals(Main.FLASH_NO_CALLBACK)) {
            return Main.FLASH_NO_CALLBACK;
        }

        return "params_str=<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + Utils.xmlToString(paramXML.getFirstChild());
    }

    public int getParamCount() {
        return parameters.size();
    }

    /**
     * A marker with no socket reports false, so it is never treated as closed.
     */
    public Boolean isClosed() {
        if (socket == null) {
            return false;
        }
        return socket.isClosed();
    }
}
