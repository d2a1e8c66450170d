/*
 * Runs the packaged agent jar inside the example application in a child JVM that points at a
 * controller stub, then checks the agent's work from outside: HTTP answers, lines in agent.log and
 * a JMX operation. Child processes are destroyed after each test. Paths such as
 * target/fenvetra-agent.jar are relative, so the test must run from the module directory once
 * packaging is done.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.classloader.Post9AgentClassLoader;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentServiceNames;
import com.fenvetra.ee.agent.configuration.impl.ControllerStubs;
import com.sun.tools.attach.VirtualMachine;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the packaged agent on the example, as the README's start command does.
 */
class AgentStartIT
{
    @TempDir
    Path runtimeDir;

    private final List<Process> processes = new ArrayList<Process>();

    @AfterEach
    void stopProcesses() {
        processes.forEach(Process::destroy);
    }

    private Process start(String name, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // Uses the java binary of the running installation, so the child runs the same JDK.
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout and both go to <name>.out in the temporary directory, so
        // the child never blocks on a pipe that nobody reads.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(runtimeDir.resolve(name + ".out").toFile()).start();
        processes.add(process);
        return process;
    }

    /**
     * @return the body of GET path, retried until the server answers
     */
    private static String get(int port, String path) throws Exception {
        // Tries 121 times, half a second apart, giving the example about a minute to start. A
        // refused connection or an error status both throw IOException and are retried; after the
        // last try the IOException is rethrown.
        for (int i = 0; ; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (java.io.IOException e) {
                if (i == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @Test
    void theBootExtensionGivesNoStreamForAMissingLogDTD() {
        assertNull(new JavaAgentBootExtension().getDTDInputStream());
    }

    @Test
    void theAgentStartsInTheExampleAndRegistersItsNodeWithTheController() throws Exception {
        int controllerPort = ControllerStubs.freePort();
        processes.add(ControllerStubs.start(controllerPort, Integer.MAX_VALUE));
        Path rules = runtimeDir.resolve("conf/node-it/bcirules.xml");
        Files.createDirectories(rules.getParent());
        // The rules file goes under conf/<node name> before the example starts, because a log
        // check below expects the agent to report reading it.
        Files.writeString(rules, "<rules><instrumentation-properties/></rules>");

        int appPort = ControllerStubs.freePort();
        // -javaagent loads the jar before main. The properties point the agent at the stub, the
        // temporary runtime directory and the node name node-it. The classpath is the test classes
        // plus the list stored in target/example.classpath, and the last argument is the port the
        // example listens on.
        Process example = start("example", "-javaagent:target/fenvetra-agent.jar", "-Dfenvetra.controller.host=127.0.0.1",
                "-Dfenvetra.controller.port=" + controllerPort, "-Dfenvetra.agent.runtime.dir=" + runtimeDir,
                "-Dfenvetra.node.name=node-it",
                "-cp", "target/test-classes" + File.pathSeparator + Files.readString(Path.of("target/example.classpath")).trim(),
                "example.ExampleApp", String.valueOf(appPort));

        assertTrue(get(appPort, "/echo").startsWith("GET /echo"));
        assertEquals("Hello from the example's static files.", get(appPort, "/static/hello.txt").trim());
        String version;
        try (JarFile agentJar = new JarFile("target/fenvetra-agent.jar")) {
            version = agentJar.getManifest().getMainAttributes().getValue("Implementation-Version");
        }
        String log = Files.readString(runtimeDir.resolve("logs/agent.log"));
        assertTrue(log.contains("Starting agent version " + version + ", kernel loaded by " + Post9AgentClassLoader.class.getName()), log);
        assertTrue(log.contains("Registered node node-it with the controller at 127.0.0.1:" + controllerPort
                + ": machine id 1, node id 1"), log);
        assertTrue(log.contains("Started service " + AgentServiceNames.BCI_ENGINE_SERVICE_NAME), log);
        // /echo above answered through the example's lambda, defined through the instrumented JDK method.
        assertTrue(log.contains("Adding lambda rule: MethodArgumentReplacementRule[NAME java.lang.System$2 method defineClass("), log);
        assertTrue(log.contains("Started service " + AgentServiceNames.AGENT_DIAGNOSTIC_SERVICE), log);
        // The /echo request must appear as one ended servlet transaction with id 1, and no line
        // may name /static.
        assertTrue(log.contains("BT ended: name=/echo id=1 type=SERVLET entry=SERVLET") && !log.contains("name=/static"), log);
        // toRealPath resolves any symbolic link in the temporary directory path, and the expected
        // text uses that resolved form.
        assertTrue(log.contains("Reading current dynamic rules from [" + rules.toRealPath() + "]"), log);

        // A class loaded long before is retransformed through the engine, asked over JMX.
        VirtualMachine vm = VirtualMachine.attach(String.valueOf(example.pid()));
        String jmxAddress;
        try {
            // Starts the JMX agent inside the example through the Attach API and returns its local
            // connector address. Detach runs in finally, so the attachment is released even if
            // starting fails.
            jmxAddress = vm.startLocalManagementAgent();
        } finally {
            vm.detach();
        }
        try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL(jmxAddress))) {
            // Calls forceRetransform with the binary name of the nested servlet class and a String
            // signature, and expects true back.
            assertEquals(true, jmx.getMBeanServerConnection().invoke(new ObjectName("com.fenvetra:type=BCIEngineInfoProvider"),
                    "forceRetransform", new Object[] {"example.ExampleApp$EchoServlet"}, new String[] {String.class.getName()}));
        }
    }
}
