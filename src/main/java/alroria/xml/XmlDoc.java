/*
 * Holds one W3C DOM Document made with the default DocumentBuilderFactory, which is not
 * namespace-aware, so elements are built and parsed without namespace URIs. The no-argument
 * constructor starts an empty document; the String constructor and loadString replace it by
 * parsing text. addNode and addAttribute build onto the document, doXPath queries it, and
 * toXMLString passes it to Utils.xmlToString.
 */
package alroria.xml;

import alroria.util.Utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A DOM document; text that is not well-formed XML throws IllegalArgumentException.
 */
public class XmlDoc {

	private Document doc;

	public XmlDoc() {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public XmlDoc(String xml) {
		loadString(xml);
	}

	/**
	 * If parsing fails, the assignment never happens, so an instance that already held a document
	 * keeps it. The exception message carries the whole input text.
	 */
	public void loadString(String xml) {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Not XML: " + xml, e);
		}
	}

	public Document getW3cDoc() {
		return doc;
	}

	/**
	 * The document element.
	 */
	public Node getFirstChild() {
		return doc.getDocumentElement();
	}

	/**
	 * A fresh XPath is made on each call and evaluated from the document node. An invalid
	 * expression surfaces as IllegalArgumentException carrying the expression.
	 */
	public NodeList doXPath(String xpath) {
		try {
			return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException(xpath, e);
		}
	}

	public String toXMLString() {
		return Utils.xmlToString(doc);
	}

	/**
	 * The new element is created by this document. The parent must belong to the same document, or
	 * DOM's appendChild throws WRONG_DOCUMENT_ERR.
	 */
	public Element addNode(Node parent, String name) {
		Element element = doc.createElement(name);
		parent.appendChild(element);
		return element;
	}

	public void addAttribute(Element element, String name, String value) {
		element.setAttribute(name, value);
	}
}
