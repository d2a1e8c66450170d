/*
 * Wires ADDRegistrationChannel to its sender, retry coordinator and successful pool against a
 * controller process on a local port. It then drives registration directly and through
 * AsyncExitADDRegistrar. The tests cover ids coming back, blacklisting of keys the controller
 * limits, the blacklist cap and its internal event, and the three-step retry chain. They also
 * cover the null response on HTTP, parse and connection failures. The coordinator's scheduler
 * drops every task, so retry tasks run only when a test calls run() on them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.AgentRESTRequestFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTRegistrationChannelDebugHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RestRequestFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.configuration.impl.AgentConfigurationChannel;
import com.fenvetra.ee.agent.configuration.impl.ControllerStubs;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The ADD registration part of the agent's graph, built as LifeCycleManager builds it, against
 * the controller stand-in.
 */
class ADDRegistrationChannelTest
{
    /**
     * Passed to every registerWithController call.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ADDRegistrationChannelTest");
    /**
     * Shared sentinel the channel returns when it sends nothing or gets no usable reply;
     * assertSame compares against it.
     */
    private static final ADDRegistrationResponse NULL_RESPONSE = ADDRegistrationResponse.NULL_ADD_REGISTRATION_RESPONSE;

    /**
     * Controller processes started in the current test; stop destroys each one.
     */
    private final List<Process> stubs = new ArrayList<Process>();
    private ADDRetryCoordinator coordinator;
    private ADDRegistrationChannel channel;

    @AfterEach
    void stop() {
        stubs.forEach(Process::destroy);
        // addBlacklistLimit is static, so the lowered cap from the first test would otherwise
        // carry into later tests.
        ADDRegistrationChannel.addBlacklistLimit = 500;
    }

    /**
     * The sender and the channel share one configuration channel and one RestRequestFactory. The
     * scheduler lambda ignores every task, so the coordinator's retry tasks never run on a timer.
     */
    private void join(int port) {
        AgentConfigurationChannel configChannel = ControllerStubs.registeredChannel(port);
        AgentRESTRequestFactory agentRestRequestFactory = new AgentRESTRequestFactory();
        RestRequestFactory restRequestFactory = new RestRequestFactory(agentRestRequestFactory);
        ADDRegistrationSender sender = new ADDRegistrationSender(configChannel, restRequestFactory);
        coordinator = new ADDRetryCoordinator(configChannel, sender, agentRestRequestFactory, new ADDSuccessfulPool(),
                (task, initialDelay, period, unit) -> { });
        channel = new ADDRegistrationChannel(configChannel, restRequestFactory, new BTRegistrationChannelDebugHelper(), sender, coordinator);
    }

    /**
     * Starts a controller process on a free port and records it so stop can destroy it.
     */
    private int startStub(int limit) throws Exception {
        int port = ControllerStubs.freePort();
        stubs.add(ControllerStubs.start(port, limit));
        return port;
    }

    /**
     * An async exit-call ADD whose key is the given string, so keys in the assertions read as
     * plain letters.
     */
    private static ApplicationDiagnosticData add(String key) {
        return new ApplicationDiagnosticData(ApplicationDiagnosticDataType.ASYNC_EXIT_CALL, key, "exit " + key);
    }

    @Test
    void idsComeBackToTheRegistrarAndRefusedKeysAreBlacklistedUpToTheCap() throws Exception {
        // With a limit of 1 the Java 11 ADD, registered first, gets id 1 and the later key B is
        // refused.
        join(startStub(1));
        AsyncExitADDRegistrar registrar = new AsyncExitADDRegistrar(channel);
        ADDRegistrationInfo java11 = new AsyncExitADDRegInfoRegistry().getJava11AsyncClientADDRegInfo();
        ADDRegistrationInfo limited = new ADDRegistrationInfo(add("B"));
        // The first lookup queues the info and returns null; only after run() sends the queue does
        // the same lookup return id 1.
        assertNull(registrar.getRegisteredIdOrQueueForRegistration(java11));
        registrar.run();
        assertEquals(1L, registrar.getRegisteredIdOrQueueForRegistration(java11));
        // B is queued, then refused on the next run: it lands in the blacklist and also in the
        // coordinator's first retry task.
        assertNull(registrar.getRegisteredIdOrQueueForRegistration(limited));
        registrar.run();
        assertNull(registrar.getRegisteredIdOrQueueForRegistration(limited));
        assertTrue(channel.blacklistedADDs.contains("B"));
        assertTrue(coordinator.firstTask.containsData(limited.getADD()));

        // In a direct call the known key is verified with id 1 and C comes back as
        // controller-limited, which blacklists C as well.
        ADDRegistrationResponse response = channel.registerWithController(List.of(java11.getADD(), add("C")), logger);
        assertEquals(Map.of(java11.getADD().getKey(), 1L), response.getVerifiedRegisteredADDs());
        assertEquals(List.of("C"), response.getControllerLimitedADDKeyList());

        List<String> log = ControllerStubs.captureLog();
        // A request holding only blacklisted keys returns the null response without contacting the
        // controller, so nothing is logged.
        assertSame(NULL_RESPONSE, channel.registerWithController(List.of(limited.getADD()), logger));
        assertTrue(log.isEmpty(), "a blacklisted key is not sent: " + log);

        // B and C are blacklisted, at the cap of 2: sent with a new key, B stays as it is.
        ADDRegistrationChannel.addBlacklistLimit = 2;
        channel.registerWithController(List.of(limited.getADD(), java11.getADD()), logger);
        // No new key was refused, so the limit flag stays unset even though the blacklist size
        // already equals the cap.
        assertFalse(channel.blacklistLimitHit);
        // D and E, refused, find the cap reached, and so does F.
        channel.registerWithController(List.of(add("D"), add("E")), logger);
        // Once the flag is set, even a never-seen key like F is not sent. The single internal
        // event lists the blacklist as it stood, B and C, so D and E were not added.
        assertSame(NULL_RESPONSE, channel.registerWithController(List.of(add("F")), logger));
        assertEquals(List.of("WARN Internal event AGENT_ADD_BLACKLIST_REG_LIMIT_REACHED: ADD registration blacklist limit "
                + "reached. Future ADDs will not be registered. {Blacklisted ADDs=B,C}"),
                log.stream().filter(line -> line.contains("Internal event")).collect(Collectors.toList()));
        // hotDisable clears both the blacklist and the limit flag.
        channel.hotDisable();
        assertEquals(0, channel.blacklistedADDs.size());
        assertFalse(channel.blacklistLimitHit);
    }

    @Test
    void failuresMoveDownTheRetryChainAndARetriedSuccessLeavesTheBlacklist() throws Exception {
        int port = startStub(0);
        // With a limit of 0 the controller refuses X, so X goes to the first retry task.
        join(port);
        ApplicationDiagnosticData x = add("X");
        channel.registerWithController(List.of(x), logger);
        ADDRegistrationRetryTask first = coordinator.firstTask;
        // The coordinator chains three retry tasks; the third has no successor.
        ADDRegistrationRetryTask last = first.getNextTask().getNextTask();
        assertNull(last.getNextTask());
        // While the controller still refuses X, each failed run passes X to the next task; the
        // last task keeps it.
        first.run();
        first.getNextTask().run();
        last.run();
        assertTrue(last.containsData(x));
        assertFalse(first.containsData(x));

        // With the process killed and awaited, the connection fails and the last task still holds
        // X.
        stubs.get(0).destroy();
        stubs.get(0).waitFor();
        last.run();
        assertTrue(last.containsData(x));
        // A new controller on the same port accepts X: it leaves the last task and enters the
        // successful pool, yet the channel's blacklist still holds it.
        stubs.add(ControllerStubs.start(port, 5));
        last.run();
        assertFalse(last.containsData(x));
        assertTrue(coordinator.getSuccessfulPool().contains(x));
        assertTrue(channel.blacklistedADDs.contains("X"));

        // Only a later direct registration that returns a verified id takes X out of the
        // blacklist.
        assertEquals(Map.of("X", 1L), channel.registerWithController(List.of(x), logger).getVerifiedRegisteredADDs());
        assertFalse(channel.blacklistedADDs.contains("X"));
    }

    @Test
    void anUnreachableControllerANonOkStatusAndAnUnreadableReplyGiveTheNullResponseAndAFailedRetryKeepsItsQueue() throws Exception {
        // Answers node registration with a node id and counts every other call: call 1 gets status
        // 500, call 2 a 200 body that is not XML, and call 3 onward a 200 with a FAILURE status
        // property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger calls = new AtomicInteger();
        server.createContext("/", exchange -> {
            // Node-registration calls are not counted, so the join handshake does not shift which
            // reply each ADD call gets.
            boolean node = exchange.getRequestURI().getPath().endsWith("node-registration");
            int call = node ? 0 : calls.incrementAndGet();
            byte[] body = (node ? "<r><property name=\"node-id\" value=\"7\"/></r>"
                    : call > 2 ? "<r><property name=\"status\" value=\"FAILURE\"/></r>" : "not xml").getBytes();
            exchange.sendResponseHeaders(call == 1 ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        join(server.getAddress().getPort());
        List<String> log = ControllerStubs.captureLog();
        List<ApplicationDiagnosticData> adds = List.of(add("Y"));
        // Call 1 (status 500) and call 2 (unreadable body) both give the null response.
        assertSame(NULL_RESPONSE, channel.registerWithController(adds, logger));
        assertSame(NULL_RESPONSE, channel.registerWithController(adds, logger));
        // A retry the controller answers with a failure keeps its queue.
        coordinator.retryADD(adds.get(0));
        coordinator.firstTask.run();
        assertTrue(coordinator.firstTask.containsData(adds.get(0)));
        server.stop(0);
        // With the server stopped the connection is refused. The expected log then holds, in
        // order, the non-INFO lines of all four calls.
        assertSame(NULL_RESPONSE, channel.registerWithController(adds, logger));
        assertEquals(List.of("ERROR Failed to register ADD HTTP status 500", "WARN Error has occurred during ADD registration.",
                "ERROR Error in processing response from controller",
                "ERROR Controller failed to register errors, reason :null",
                "WARN For task ADDRetry60s, ADD registration retry failed with Controller.",
                "ERROR Failed to register ADD java.net.ConnectException: Connection refused",
                "WARN Error has occurred during ADD registration."),
                log.stream().filter(line -> !line.startsWith("INFO")).collect(Collectors.toList()));
    }
}
