/*
 * Stands in for the controller, the server that configures and commands the agents, so that the
 * agent can be run and tested without it. A single-file JDK program:
 *
 *     java stubs/ControllerStub.java PORT [LIMIT]
 *
 * It answers the agent's requests, XML documents of <property name=".." value=".."/> elements
 * sent by HTTP POST, with a document of the same shape computed from the request:
 *
 *   /controller/node-registration  (application, tier, node, host)
 *       machine-id: one id per host name, node-id: one id per application/tier/node,
 *       each given in the order first seen, from 1.
 *   /controller/add-registration  (node-id, machine-id, add.TYPE.KEY = name of each ADD)
 *       add.TYPE.KEY: the ADD's id, one per TYPE.KEY in the order first seen, from 1; once LIMIT
 *       ADDs (no limit by default) are registered, -3 for new ones. status: FAILURE when the
 *       request names no node, else SUCCESS; message: how many were registered and refused;
 *       contextual-logging: true when some were refused.
 *   /controller/netviz-configuration  (machine-id)
 *       machine-id: the one asked about; enabled: whether that machine registered a node.
 *
 * Every request is printed with its answer.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ControllerStub
{
    private static final Map<String, Integer> machineIds = new HashMap<>();
    private static final Map<String, Integer> nodeIds = new HashMap<>();
    private static final Map<String, Integer> addIds = new HashMap<>();
    private static int addLimit = Integer.MAX_VALUE;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        if (args.length > 1) {
            addLimit = Integer.parseInt(args[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/controller/node-registration", exchange -> answer(exchange, ControllerStub::registerNode));
        server.createContext("/controller/add-registration", exchange -> answer(exchange, ControllerStub::registerADDs));
        server.createContext("/controller/netviz-configuration", exchange -> answer(exchange, ControllerStub::netVizConfiguration));
        server.start();
        System.out.println("Controller stand-in listening on port " + port);
    }

    private static synchronized Map<String, String> registerNode(Map<String, String> request) {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("machine-id", String.valueOf(idFor(machineIds, request.get("host"))));
        answer.put("node-id", String.valueOf(idFor(nodeIds,
                request.get("application") + "/" + request.get("tier") + "/" + request.get("node"))));
        return answer;
    }

    private static synchronized Map<String, String> registerADDs(Map<String, String> request) {
        Map<String, String> answer = new LinkedHashMap<>();
        String nodeId = request.get("node-id");
        if (nodeId == null || nodeId.isEmpty()) {
            answer.put("status", "FAILURE");
            answer.put("message", "the request names no node");
            return answer;
        }
        int registered = 0;
        int refused = 0;
        for (String name : request.keySet()) {
            if (name.startsWith("add.")) {
                if (addIds.containsKey(name) || addIds.size() < addLimit) {
                    answer.put(name, String.valueOf(idFor(addIds, name)));
                    registered++;
                } else {
                    answer.put(name, "-3");
                    refused++;
                }
            }
        }
        answer.put("status", "SUCCESS");
        answer.put("message", registered + " ADDs registered, " + refused + " refused past the limit of " + addLimit);
        answer.put("contextual-logging", String.valueOf(refused > 0));
        return answer;
    }

    private static synchronized Map<String, String> netVizConfiguration(Map<String, String> request) {
        String machineId = request.get("machine-id");
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("machine-id", machineId);
        answer.put("enabled", String.valueOf(machineIds.values().stream().anyMatch(id -> String.valueOf(id).equals(machineId))));
        return answer;
    }

    private static int idFor(Map<String, Integer> ids, String key) {
        return ids.computeIfAbsent(key, k -> ids.size() + 1);
    }

    /**
     * Reads the request's properties, answers the handler's properties, or HTTP 400 when the
     * request cannot be read.
     */
    private static void answer(HttpExchange exchange, Function<Map<String, String>, Map<String, String>> handler) {
        try (exchange) {
            Map<String, String> request;
            try (InputStream in = exchange.getRequestBody()) {
                request = readProperties(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
            } catch (Exception e) {
                System.out.println(exchange.getRequestURI() + " unreadable request: " + e);
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            Map<String, String> answer = handler.apply(request);
            System.out.println(exchange.getRequestURI() + " " + request + " -> " + answer);
            byte[] body = writeProperties("response", answer);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            System.out.println(exchange.getRequestURI() + " failed: " + e);
        }
    }

    private static Map<String, String> readProperties(Document document) {
        Map<String, String> properties = new LinkedHashMap<>();
        NodeList elements = document.getDocumentElement().getElementsByTagName("property");
        for (int i = 0; i < elements.getLength(); i++) {
            Element property = (Element) elements.item(i);
            properties.put(property.getAttribute("name"), property.getAttribute("value"));
        }
        return properties;
    }

    private static byte[] writeProperties(String rootName, Map<String, String> properties) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement(rootName);
        document.appendChild(root);
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            Element property = document.createElement("property");
            property.setAttribute("name", entry.getKey());
            property.setAttribute("value", entry.getValue());
            root.appendChild(property);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }
}
