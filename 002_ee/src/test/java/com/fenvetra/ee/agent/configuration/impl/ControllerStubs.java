/*
 * Helpers for tests that talk to a controller stub: pick a free local port, start the stub in a
 * child JVM and wait until it accepts connections, build a registered configuration channel
 * pointed at it, and capture root-logger output as text. start must return before
 * registeredChannel is called, since registration connects to the port.
 */
package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationContext;
import com.fenvetra.ee.agent.commonservices.eventgeneration.AgentEventHandler;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs stubs/ControllerStub.java in a child JVM, and registers the agent's controller channel.
 */
public class ControllerStubs
{
    /**
     * Port 0 asks the system for a free port; the socket closes on return, leaving the port
     * unbound for the stub.
     */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * @return the stand-in, once it listens on port
     */
    public static Process start(int port, int addLimit) throws Exception {
        // The java launcher from java.home runs the single source file directly, with the path
        // relative to the working directory; inheritIO sends the child's output to the test's
        // console.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ControllerStub.java", String.valueOf(port), String.valueOf(addLimit)).inheritIO().start();
        // Tries to connect up to 121 times, sleeping 250 ms between tries, so about 30 seconds,
        // then rethrows the last connection failure.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (java.io.IOException e) {
                if (i == 120) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
    }

    /**
     * @return the channel of a node registered with the controller at 127.0.0.1:port
     */
    public static AgentConfigurationChannel registeredChannel(int port) {
        AgentEventHandler events = new AgentEventHandler();
        AgentConfigurationChannel channel = new AgentConfigurationChannel(
                AgentProperties.create("controller.host=127.0.0.1,controller.port=" + port), new ConfigurationContext(() -> events));
        channel.registerNode();
        return channel;
    }

    /**
     * @return "LEVEL message" of each line logged from now on
     */
    public static List<String> captureLog() {
        List<String> lines = new CopyOnWriteArrayList<String>();
        // The appender stays on the root logger; the copy-on-write list lets appends from logging
        // threads and the caller's reads not interfere.
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                // Each line is the level then the rendered message, for example "WARN failed".
                lines.add(event.getLevel() + " " + event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        return lines;
    }
}
