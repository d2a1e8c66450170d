/*
 * Parses XML from a file or a stream into a DOM Document using the default factory. It also reads
 * two simple shapes from an element: its first direct child with a given name, and name-to-value
 * pairs taken from the attributes of same-named children.
 */
package com.fenvetra.ee.util.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads XML documents.
 */
public class XMLParseUtility
{
    public static Document getXmlDocumentFromFile(File file) throws IOException, SAXException, ParserConfigurationException {
        // Each call builds a new factory and builder. The default factory is not namespace-aware,
        // so element names are compared as written, prefix included.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    public static Document getXmlDocumentFromStream(InputStream in) throws IOException, SAXException, ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }

    /**
     * @return the first child element of parent with that name, or null
     */
    public static Element getFirstDirectChildUnderWithName(Element parent, String name) {
        // Only direct children are checked; text nodes, comments and deeper elements are passed
        // over.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * @return name to value of each child element childName of parent
     */
    public static Map<String, String> getPropertiesForElementAsMap(Element parent, String childName) {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && childName.equals(child.getNodeName())) {
                Element property = (Element) child;
                // A missing attribute gives the empty string. A repeated name keeps the later
                // value at the first one's position, so <p name="a" value="1"/><p name="a"
                // value="2"/> gives {a=2}.
                properties.put(property.getAttribute("name"), property.getAttribute("value"));
            }
        }
        return properties;
    }
}
