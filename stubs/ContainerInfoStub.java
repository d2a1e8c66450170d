/*
 * Stands in for the two services an agent in a Kubernetes pod can ask for its container id: the
 * cluster agent (GET /containerid?podname=&containername=&namespace=, plain HTTP) and the
 * Kubernetes API server (GET /api/v1/namespaces/NS/pods/POD, HTTPS with a bearer token).
 *
 *   java stubs/ContainerInfoStub.java [--tls KEYSTORE PASSWORD TOKEN] NS/POD/CONTAINER=ID ...
 *
 * Each NS/POD/CONTAINER=ID names one container of a pod and its id. Both servers listen on
 * 127.0.0.1 at free ports, printed first as "cluster-agent PORT" and, with --tls (the key store
 * holding the server's key pair), "kube-api PORT".
 * The cluster agent answers {"containerID":"ID"}, 403 for a namespace it holds no pod of and 404
 * for an unknown container. The API server answers 401 unless the request carries
 * "Authorization: Bearer TOKEN", 404 for an unknown pod, else the pod's document, whose
 * status.containerStatuses hold the pod's containers with ids as containerd://ID.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContainerInfoStub {

    /** namespace -> pod -> container -> id, in command-line order. */
    static final Map<String, Map<String, Map<String, String>>> PODS = new LinkedHashMap<>();
    static String token;

    public static void main(String[] args) throws Exception {
        int i = 0;
        HttpsServer api = null;
        if (args.length > 3 && args[0].equals("--tls")) {
            api = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            api.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[1], args[2].toCharArray())));
            token = args[3];
            i = 4;
        }
        for (; i < args.length; i++) {
            String[] entry = args[i].split("=", 2);
            String[] p = entry[0].split("/", 3);
            PODS.computeIfAbsent(p[0], k -> new LinkedHashMap<>())
                    .computeIfAbsent(p[1], k -> new LinkedHashMap<>()).put(p[2], entry[1]);
        }
        HttpServer agent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        agent.createContext("/containerid", ContainerInfoStub::containerId);
        agent.start();
        System.out.println("cluster-agent " + agent.getAddress().getPort());
        if (api != null) {
            api.createContext("/api/v1/namespaces/", ContainerInfoStub::pod);
            api.start();
            System.out.println("kube-api " + api.getAddress().getPort());
        }
        System.out.flush();
    }

    static void containerId(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Map<String, Map<String, String>> pods = PODS.get(q.get("namespace"));
        String id = pods == null ? null : pods.getOrDefault(q.get("podname"), Map.of()).get(q.get("containername"));
        if (pods == null) {
            reply(ex, 403, "{\"error\":\"namespace " + q.get("namespace") + " is not monitored\"}");
        } else if (id == null) {
            reply(ex, 404, "{\"error\":\"no container " + q.get("containername") + " in pod " + q.get("podname") + "\"}");
        } else {
            reply(ex, 200, "{\"containerID\":\"" + id + "\"}");
        }
    }

    static void pod(HttpExchange ex) throws IOException {
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, status(401, "Unauthorized"));
            return;
        }
        // "", api, v1, namespaces, NS, pods, POD
        String[] p = ex.getRequestURI().getPath().split("/");
        Map<String, String> containers = p.length == 7 && p[5].equals("pods")
                ? PODS.getOrDefault(p[4], Map.of()).get(p[6]) : null;
        if (containers == null) {
            reply(ex, 404, status(404, "pods \\\"" + p[p.length - 1] + "\\\" not found"));
            return;
        }
        StringBuilder statuses = new StringBuilder();
        for (Map.Entry<String, String> c : containers.entrySet()) {
            statuses.append(statuses.length() == 0 ? "" : ",").append("{\"name\":\"").append(c.getKey())
                    .append("\",\"state\":{\"running\":{}},\"ready\":true,\"containerID\":\"containerd://")
                    .append(c.getValue()).append("\"}");
        }
        reply(ex, 200, "{\"kind\":\"Pod\",\"apiVersion\":\"v1\",\"metadata\":{\"name\":\"" + p[6]
                + "\",\"namespace\":\"" + p[4] + "\"},\"status\":{\"phase\":\"Running\",\"containerStatuses\":["
                + statuses + "]}}");
    }

    static String status(int code, String message) {
        return "{\"kind\":\"Status\",\"apiVersion\":\"v1\",\"status\":\"Failure\",\"message\":\"" + message
                + "\",\"code\":" + code + "}";
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static SSLContext sslContext(String keyStore, char[] password) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(keyStore), password), password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
