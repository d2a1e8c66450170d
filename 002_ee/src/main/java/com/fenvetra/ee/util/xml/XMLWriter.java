/*
 * Builds a DOM document element by element and writes a chosen element and its subtree, indented,
 * to a file or a stream. Each instance owns one new empty document, and addTextNode adds elements
 * under parents from that same document. Writing is static, accepts any element and reports every
 * failure as an XMLWriteException.
 */
package com.fenvetra.ee.util.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.File;
import java.io.OutputStream;
import java.util.Map;

/**
 * Builds an XML document and writes it out.
 */
public class XMLWriter
{
    private final Document document;

    public XMLWriter() throws ParserConfigurationException {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Appends a child element carrying the attributes.
     */
    public Element addTextNode(Element parent, String childName, Map<String, String> attributes) {
        // The child gets only attributes, no text, and goes after any existing children. A parent
        // from another document makes appendChild throw a DOMException.
        Element child = document.createElement(childName);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            child.setAttribute(attribute.getKey(), attribute.getValue());
        }
        parent.appendChild(child);
        return child;
    }

    public static void saveToFile(Element root, File file) throws XMLWriteException {
        write(root, new StreamResult(file), file);
    }

    public static void saveToStream(Element root, OutputStream out) throws XMLWriteException {
        write(root, new StreamResult(out), "the stream");
    }

    private static void write(Element root, StreamResult result, Object target) throws XMLWriteException {
        try {
            newTransformer().transform(new DOMSource(root), result);
        } catch (Exception e) {
            throw new XMLWriteException("Unable to write " + target, e);
        }
    }

    private static Transformer newTransformer() throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        return transformer;
    }
}
