package zeyt.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers: direct child elements by tag name, and writing a tree out as XML.
 */
public class XmlUtil {

	private static final int ELEMENT_NODES = 1 << Node.ELEMENT_NODE;

	private XmlUtil() {
	}

	/**
	 * The first direct child of parent with the tag name, or null (also for a null parent).
	 */
	public static Element getFirstChildElement(Element parent, String tag) {
		if (parent == null)
			return null;
		return nextChildElement(parent, parent.getFirstChild(), tag);
	}

	/**
	 * The direct children of parent with the tag name, in document order (none for a null
	 * parent).
	 */
	public static Enumeration<Element> getChildrenElements(Element parent, String tag) {
		List<Element> children = new ArrayList<Element>();
		Element el = getFirstChildElement(parent, tag);
		while (el != null) {
			children.add(el);
			el = nextChildElement(parent, XmlTreeUtil.getNext(el, parent, false, ELEMENT_NODES, false), tag);
		}
		return Collections.enumeration(children);
	}

	// nd itself or its first following sibling that is an element with the tag name
	private static Element nextChildElement(Element parent, Node nd, String tag) {
		while (nd != null && !(nd instanceof Element && tag.equals(((Element) nd).getTagName())))
			nd = XmlTreeUtil.getNext(nd, parent, false, ELEMENT_NODES, false);
		return (Element) nd;
	}

	/**
	 * Writes node as XML (UTF-8) to out, which is left open.
	 */
	public static void printXML(Node node, OutputStream out) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(node), new StreamResult(out));
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}
}
