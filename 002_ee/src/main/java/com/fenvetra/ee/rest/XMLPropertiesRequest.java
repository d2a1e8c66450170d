/*
 * Builds an XML document from a map, posts it over plain HTTP, and turns the reply back into a
 * map. post catches every Exception and returns it inside the response object, which read then
 * parses. read wraps any failure in ResponseReadException.
 */
package com.fenvetra.ee.rest;

import com.fenvetra.ee.util.http.HttpExecutionResponse;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import com.fenvetra.ee.util.xml.XMLWriter;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The agent's exchanges with the controller: XML documents of property elements (name, value),
 * sent by HTTP POST.
 */
public class XMLPropertiesRequest
{
    /**
     * Ten seconds, applied separately to connecting and to reading the reply.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Posts the properties under a root element of that name.
     *
     * @return the status and body of the answer, or the exception that ended the exchange
     */
    public static IHttpExecutionResponse post(String host, int port, String path, String rootName, Map<String, String> properties) {
        try {
            XMLWriter writer = new XMLWriter();
            Element root = writer.getDocument().createElement(rootName);
            writer.getDocument().appendChild(root);
            // One property child per map entry, in the map's iteration order, with the entry's
            // name and value passed as attributes.
            for (Map.Entry<String, String> property : properties.entrySet()) {
                Map<String, String> attributes = new HashMap<String, String>();
                attributes.put("name", property.getKey());
                attributes.put("value", property.getValue());
                writer.addTextNode(root, "property", attributes);
            }

            HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                XMLWriter.saveToStream(root, out);
            }
            int status = connection.getResponseCode();
            // A status of 400 or higher is read from the error stream, which may be null; that
            // case gives an empty body.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return new HttpExecutionResponse(status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8), null);
            }
        } catch (Exception e) {
            // Status 0 with a null body marks a failed exchange, and the exception is kept for the
            // caller.
            return new HttpExecutionResponse(0, null, e);
        }
    }

    /**
     * @return the properties of the answer's root element
     */
    public static Map<String, String> read(IHttpExecutionResponse response) throws ResponseReadException {
        try {
            // The body is null for a failed exchange, so the NullPointerException raised here is
            // caught and rethrown as ResponseReadException.
            InputStream in = new ByteArrayInputStream(response.getBody().getBytes(StandardCharsets.UTF_8));
            return XMLParseUtility.getPropertiesForElementAsMap(XMLParseUtility.getXmlDocumentFromStream(in).getDocumentElement(), "property");
        } catch (Exception e) {
            // The message carries the whole body as received.
            throw new ResponseReadException("Unreadable answer from the controller: " + response.getBody(), e);
        }
    }
}
