/*
 * Runs the agent's transaction monitoring against small JAX-RS classes and checks the business
 * transactions it logs. Setup starts the agent with a do-nothing Instrumentation, takes its
 * bytecode transformer, and defines rewritten copies of Resource and Responder through Loader. It
 * also captures each "BT ended" log line. Each test calls resource methods by name through
 * reflection, then compares the lines collected since the last check, which taken() returns and
 * clears.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.bciengine.IByteCodeTransformer;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.container.TimeoutHandler;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.UriInfo;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * JAX-RS entries as the agent builds them: a resource and an AsyncResponse are instrumented by the
 * rules the transaction monitoring service applies at start, then called.
 */
class JaxRsEntryTest
{
    public static class Resource
    {
        @GET public String list(@Context HttpHeaders headers, @Context UriInfo uriInfo) { return "list"; }
        @OPTIONS public String options(@Context UriInfo uriInfo) { return "options"; }
        @GET public void later(@Suspended AsyncResponse response) { }
        @GET public void now(@Suspended AsyncResponse response) { response.resume("now"); }
        @GET public void unsuspended(AsyncResponse response) { }
    }

    /**
     * Does nothing itself; the agent observes the resume calls made on the rewritten copy defined
     * by Loader.
     */
    public static class Responder implements AsyncResponse
    {
        public boolean resume(Object response) { return true; }
        public boolean resume(Throwable response) { return true; }
        public boolean cancel() { return true; }
        public boolean cancel(int retryAfter) { return true; }
        public boolean cancel(Date retryAfter) { return true; }
        public boolean isSuspended() { return true; }
        public boolean isCancelled() { return false; }
        public boolean isDone() { return false; }
        public boolean setTimeout(long time, TimeUnit unit) { return true; }
        public void setTimeoutHandler(TimeoutHandler handler) { }
        public Collection<Class<?>> register(Class<?> callback) { return null; }
        public Map<Class<?>, Collection<Class<?>>> register(Class<?> callback, Class<?>... callbacks) { return null; }
        public Collection<Class<?>> register(Object callback) { return null; }
        public Map<Class<?>, Collection<Class<?>>> register(Object callback, Object... callbacks) { return null; }
    }

    /**
     * A W3C trace context value, expected back unchanged in the first BT's line.
     */
    private static final String TRACEPARENT = "00-4bf92f3577b34da6a3ce929d0e0e4736-00f067aa0ba902b7-01";
    /**
     * Filled by the appender and drained by taken(); it is read only after the calls that log have
     * finished.
     */
    private static final List<String> lines = new ArrayList<String>();
    private static IByteCodeTransformer transformer;
    private static Object resource;
    private static Class<?> responderClass;

    @BeforeAll
    static void startAgentAndInstrument(@TempDir Path dir) throws Exception
    {
        AgentProperties properties = AgentProperties.create("agent.runtime.dir=" + dir);
        // The proxy answers methods returning Class[] with an empty array, boolean methods with
        // false and all others with null. So getAllLoadedClasses reports nothing, and capability
        // queries such as isRetransformClassesSupported answer false.
        Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(JaxRsEntryTest.class.getClassLoader(),
                new Class<?>[] { Instrumentation.class }, (proxy, method, args) -> method.getReturnType() == Class[].class
                        ? new Class<?>[0] : method.getReturnType() == boolean.class ? false : null);
        LifeCycleManager agent = new LifeCycleManager(instrumentation, properties, new AgentInstallManager(properties));
        agent.getTransactionMonitoringService().start();
        transformer = agent.getBCIEngineService().getClassFileTransformer();
        Loader loader = new Loader();
        // One Loader defines both classes. Its parent supplies the JAX-RS interfaces, which lets
        // the rewritten Responder be cast to AsyncResponse.
        resource = loader.instrument(Resource.class.getName()).getConstructor().newInstance();
        responderClass = loader.instrument(Responder.class.getName());
        Logger.getLogger("com.fenvetra.tm").addAppender(new AppenderSkeleton()
        {
            protected void append(LoggingEvent event)
            {
                String line = event.getRenderedMessage();
                if (line.startsWith("BT ended"))
                {
                    // Ids and durations vary from run to run, so they are cut out: " id=12" and "
                    // time=5ms" vanish and the rest of the line stays as is.
                    lines.add(line.replaceAll(" id=\\d+| time=\\d+ms", ""));
                }
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                return false;
            }
        });
    }

    @Test
    void syncResourceMethodIsABTWithTheRequestsTraceContextAndCorrelation() throws Exception
    {
        // The first call carries both headers, so its BT is named from btname and reports the
        // correlation and traceparent. The second call has no headers and is named from the HTTP
        // method and path. options has no HttpHeaders parameter and is named the same way.
        call("list", headers(Map.of("traceparent", TRACEPARENT, "singularityheader", "btid=7;btname=Checkout")),
                uriInfo("/api/items"));
        call("list", headers(Map.of()), uriInfo("/api/items"));
        call("options", uriInfo("/api/items"));

        assertEquals(List.of("BT ended: name=Checkout type=HTTP entry=JAXRS correlation=[btid=7;btname=Checkout] traceparent="
                        + TRACEPARENT + " error=none",
                "BT ended: name=GET /api/items type=HTTP entry=JAXRS error=none",
                "BT ended: name=OPTIONS /api/items type=HTTP entry=JAXRS error=none"), taken());
    }

    @Test
    void asyncBTStaysOpenUntilItsSuspendedAsyncResponseIsResumed() throws Exception
    {
        // Built from the rewritten class, so resume reaches the agent.
        AsyncResponse response = (AsyncResponse) responderClass.getConstructor().newInstance();
        call("later", response);
        // later returned without resuming, so no BT has ended yet.
        assertEquals(List.of(), taken());
        Thread resumer = new Thread(() -> response.resume("done"));
        resumer.start();
        // join makes the resumer thread's logging visible here before taken() reads the list; the
        // BT ends on that other thread.
        resumer.join();
        assertEquals(List.of("BT ended: name=GET JaxRsEntryTest$Resource.later type=HTTP entry=JAXRS error=none"), taken());

        // now resumes inside the call, and unsuspended lacks @Suspended, so each ends as soon as
        // it is called. Like later, they are named by class and method because they take no
        // UriInfo.
        call("now", responderClass.getConstructor().newInstance());
        assertEquals(List.of("BT ended: name=GET JaxRsEntryTest$Resource.now type=HTTP entry=JAXRS error=none"), taken());
        call("unsuspended", responderClass.getConstructor().newInstance());
        assertEquals(List.of("BT ended: name=GET JaxRsEntryTest$Resource.unsuspended type=HTTP entry=JAXRS error=none"), taken());
    }

    @Test
    void completionRuleReachesJerseysAsyncResponseThroughItsAsyncContext() throws Exception
    {
        String name = "org/glassfish/jersey/server/ServerRuntime$AsyncResponder";
        // The bytes come from Jersey on the test classpath and are never defined; the only check
        // is that the engine rewrites them.
        byte[] bytes = ClassLoader.getSystemResourceAsStream(name + ".class").readAllBytes();
        // A ClassFileTransformer returns null for a class it leaves unchanged, so a non-null
        // result means a rule matched.
        assertNotNull(transformer.transform(new Loader(), name, null, null, bytes, null));
    }

    private static List<String> taken()
    {
        // Copy, then clear, so each assertion sees only the lines logged since the previous one.
        List<String> taken = new ArrayList<String>(lines);
        lines.clear();
        return taken;
    }

    private static void call(String method, Object... args) throws Exception
    {
        // getMethods also lists Object's methods, but each Resource name is used only once, so
        // exactly one method is invoked. A misspelt name invokes nothing and logs nothing.
        for (java.lang.reflect.Method m : resource.getClass().getMethods())
        {
            if (m.getName().equals(method))
            {
                m.invoke(resource, args);
            }
        }
    }

    private static HttpHeaders headers(Map<String, String> values)
    {
        // Every call returns the map's value for its first argument, as getHeaderString(name)
        // does; an absent header gives null.
        return (HttpHeaders) Proxy.newProxyInstance(JaxRsEntryTest.class.getClassLoader(), new Class<?>[] { HttpHeaders.class },
                (proxy, method, args) -> values.get((String) args[0]));
    }

    private static UriInfo uriInfo(String path)
    {
        return (UriInfo) Proxy.newProxyInstance(JaxRsEntryTest.class.getClassLoader(), new Class<?>[] { UriInfo.class },
                (proxy, method, args) -> URI.create("http://localhost" + path));
    }

    /** Defines the classes it is given as the engine transformed them. */
    static class Loader extends ClassLoader
    {
        Loader()
        {
            // The test's own loader is the parent, so JAX-RS and the test's other classes resolve
            // there.
            super(JaxRsEntryTest.class.getClassLoader());
        }

        Class<?> instrument(String name) throws Exception
        {
            String internal = name.replace('.', '/');
            // ClassFileTransformer takes slash-separated internal names, hence the replace; the
            // original bytes are read through the parent.
            byte[] bytes = transformer.transform(this, internal, null, null,
                    getParent().getResourceAsStream(internal + ".class").readAllBytes(), null);
            // The class defined here is distinct from the parent's class of the same name. If the
            // engine left the class unchanged, transform returned null and this line fails.
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
