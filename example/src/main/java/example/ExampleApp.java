package example;

import HTTPClient.HTTPConnection;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The application the agent is run on: embedded Tomcat with an echo servlet on /echo, a servlet on
 * /call that calls /echo through three HTTP clients, a servlet answering the status its path names
 * on /status/*, the JAX-RS ItemsResource on /api/* and the files of example/static on /static/*.
 *
 *     java -cp ... example.ExampleApp [PORT]     (run from the project root; port 8080 by default)
 */
public class ExampleApp
{
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("example-tomcat").toString());
        tomcat.setPort(port);
        tomcat.getConnector();

        Context context = tomcat.addContext("", new File("example").getAbsolutePath());
        Tomcat.addServlet(context, "echo", new EchoServlet());
        context.addServletMappingDecoded("/echo", "echo");
        Tomcat.addServlet(context, "call", new CallServlet(port));
        context.addServletMappingDecoded("/call", "call");
        Tomcat.addServlet(context, "status", new StatusServlet());
        context.addServletMappingDecoded("/status/*", "status");
        Tomcat.addServlet(context, "jaxrs", new ServletContainer(new ResourceConfig(ItemsResource.class)))
                .setAsyncSupported(true);
        context.addServletMappingDecoded("/api/*", "jaxrs");
        Tomcat.addServlet(context, "static", new DefaultServlet());
        context.addServletMappingDecoded("/static/*", "static");

        tomcat.start();
        System.out.println("Example listening on http://localhost:" + port + "/");
        tomcat.getServer().await();
    }

    /**
     * Answers with the request line and the headers that arrived.
     */
    public static class EchoServlet extends HttpServlet
    {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.println(request.getMethod() + " " + request.getRequestURI());
            // A lambda: the JVM defines its hidden class at the first request.
            Collections.list(request.getHeaderNames()).forEach(name -> out.println(name + ": " + request.getHeader(name)));
        }
    }

    /**
     * Calls /echo?user=bob through Apache HttpClient 4, HTTPClient's HTTPConnection and the Java 11
     * HttpClient (send and sendAsync), and answers with what each call got back.
     */
    public static class CallServlet extends HttpServlet
    {
        private final String echo;
        private final int port;

        CallServlet(int port) {
            this.port = port;
            this.echo = "http://localhost:" + port + "/echo?user=bob";
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            try (CloseableHttpClient apache = HttpClients.createDefault()) {
                out.println("== Apache HttpClient 4\n" + EntityUtils.toString(apache.execute(new HttpGet(echo)).getEntity()));
                out.println("== HTTPClient\n" + new HTTPConnection("localhost", port).Get("/echo?user=bob").getText());
                HttpClient java11 = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
                HttpRequest get = HttpRequest.newBuilder(URI.create(echo)).build();
                out.println("== Java 11 send\n" + java11.send(get, HttpResponse.BodyHandlers.ofString()).body());
                out.println("== Java 11 sendAsync\n" + java11.sendAsync(get, HttpResponse.BodyHandlers.ofString()).join().body());
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Answers with the status its path names: /status/404 gives 404, /status/500 gives 500.
     */
    public static class StatusServlet extends HttpServlet
    {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.sendError(Integer.parseInt(request.getPathInfo().substring(1)));
        }
    }
}
