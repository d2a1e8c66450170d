/*
 * Tests container-id discovery by running this class's main in a child JVM with a chosen
 * environment and reading what it prints. startStub makes a TLS key pair and certificate with
 * keytool, then starts ContainerInfoStub, which answers both as the cluster agent and as the
 * Kubernetes API server; its two ports are read from its first two output lines. run strips
 * inherited container settings before it applies each test's own, and id pulls the printed id out
 * of the output. detect drives the cgroup detectors directly against a temporary file.
 */
package com.fenvetra.ee.agent.util.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Asks for the container id in a child JVM (main below), with the environment each source needs.
 * stubs/ContainerInfoStub.java plays the cluster agent and the Kubernetes API server.
 */
class ContainerIdExtractorTest {

    static final String APP = "a1".repeat(32), SIDECAR = "b2".repeat(32), LOGS = "c3".repeat(32);
    static final Path ACCOUNT = Paths.get("/var/run/secrets/kubernetes.io/serviceaccount");
    /**
     * The child JVMs and keytool come from the running JVM's own home; keytool's path is made by
     * replacing the trailing "java".
     */
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * startStub sets these once and every test shares them; tls holds the ca.crt that runKubeApi
     * copies into the service-account directory.
     */
    static Path tls;
    static Process stub;
    static String agentPort, apiPort;

    /** The child JVM. It asks twice, as the agent would on a second look; only a found id is kept. */
    public static void main(String[] args) {
        // Two calls let the tests count "Fetching container info from" in the output and so show
        // whether the second call fetched again or reused the first result.
        for (int i = 0; i < 2; i++) {
            System.out.println("container id: " + ContainerIdExtractor.getInstance().getContainerID());
        }
    }

    @BeforeAll
    static void startStub(@TempDir Path dir) throws Exception {
        tls = dir;
        String ks = dir.resolve("api.p12").toString(), keytool = JAVA.replaceAll("java$", "keytool");
        exec(keytool, "-genkeypair", "-alias", "api", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-keystore", ks, "-storepass", "secret", "-storetype", "PKCS12");
        exec(keytool, "-exportcert", "-rfc", "-alias", "api", "-keystore", ks, "-storepass", "secret",
                "-file", dir.resolve("ca.crt").toString());
        // Stub arguments: the keystore and its password, the one accepted token, then
        // namespace/pod/container=id entries for pod web-1 in namespace shop.
        stub = new ProcessBuilder(JAVA, "stubs/ContainerInfoStub.java", "--tls", ks, "secret", "good-token",
                "shop/web-1/sidecar=containerd://" + SIDECAR, "shop/web-1/app=" + APP, "shop/web-1/logs=" + LOGS)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        // The second space-separated word of each line is the port; readLine blocks, so tests run
        // only after the stub has printed both lines.
        agentPort = out.readLine().split(" ")[1];
        apiPort = out.readLine().split(" ")[1];
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    @Test
    void cgroupWhenNoServiceIsNamed() throws Exception {
        // An empty map leaves the child with no fetch service, so only the cgroup route can give
        // an id; proc joins both /proc files where they exist, and is empty on hosts without them.
        String out = run(Map.of()), id = id(out), proc = "";
        for (String f : new String[] {"/proc/self/cgroup", "/proc/self/mountinfo"}) {
            proc += Files.exists(Paths.get(f)) ? Files.readString(Paths.get(f)) : "";
        }
        // && binds tighter than ||: this passes when nothing was found ("null") or when a
        // 64-character lowercase hex id appears in the /proc text.
        assertTrue(id.equals("null") || id.matches("[0-9a-f]{64}") && proc.contains(id), out);
        assertFalse(out.contains("Fetching container info"), out);
    }

    @Test
    void cgroupIdShapes(@TempDir Path dir) throws Exception {
        String pod = "/kubepods/burstable/pod4e2f-11/";
        // The v1 pattern must find the id after a pod path, in docker-<id>.scope and in
        // cri-containerd-<id>.scope.
        assertEquals(APP, detect(dir, CGroupV1Detector.ID, "12:memory:" + pod + APP));
        assertEquals(APP, detect(dir, CGroupV1Detector.ID, "0::/system.slice/docker-" + APP + ".scope"));
        assertEquals(APP, detect(dir, CGroupV1Detector.ID, "0::/kubepods.slice/cri-containerd-" + APP + ".scope"));
        // A 32-character id and a bare "0::/" line both yield null.
        assertNull(detect(dir, CGroupV1Detector.ID, "4:memory:/user/" + "d4".repeat(16) + "\n0::/"));
        // A mountinfo line; %s is the runtime's directory, and only the docker containers path
        // gives an id.
        String mount = "1 0 254:1 /var/lib/%s/" + APP + "/hostname /etc/hostname rw - ext4 /dev/vda1 rw";
        assertEquals(APP, detect(dir, CGroupV2Detector.ID, String.format(mount, "docker/containers")));
        assertNull(detect(dir, CGroupV2Detector.ID, String.format(mount, "containerd/cri/sandboxes")));
        // A file path that does not exist gives null rather than an exception.
        assertNull(new AbstractCGroupDetector(ADLoggerFactory.getLogger("test"), dir + "/none", CGroupV1Detector.ID) {
        }.discoverContainerId());
    }

    @Test
    void clusterAgent() throws Exception {
        assertEquals(APP, id(run(agentEnv("shop", "app"))));
        assertEquals(SIDECAR, id(run(agentEnv("shop", null), "-Dappdynamics.container.name=sidecar")));
    }

    @Test
    void clusterAgentMissingPropertyListsRequirementsAndCachesInvalidId() throws Exception {
        // With no container name, the invalid id is returned and the log lists the settings that
        // are needed.
        String out = run(agentEnv("shop", null));
        assertEquals(ContainerIdExtractor.INVALID_CONTAINER_ID, id(out));
        assertTrue(out.contains("following are configured") && out.contains("(APPDYNAMICS_CONTAINER_NAME or "), out);
        // split gives one more piece than there are matches, so 2 means exactly one fetch over
        // main's two calls; the invalid id is kept.
        assertEquals(2, out.split("Fetching container info from").length, out);
    }

    @Test
    void clusterAgentForbiddenEndsRetriesAndAnErrorStatusGivesNoBody() throws Exception {
        // The stub refuses namespace elsewhere; only attempt 1 of 3 is logged, so that answer
        // stops the retries.
        String out = run(agentEnv("elsewhere", "app"));
        assertEquals(ContainerIdExtractor.INVALID_CONTAINER_ID, id(out));
        assertTrue(out.contains("attempt: 1/3") && !out.contains("attempt: 2/3"), out);
        // Container db is unknown to the stub; with a single retry, the log gives up after 1
        // attempt and never tries to parse the error body.
        out = run(agentEnv("shop", "db"), "-Dappdynamics.containerinfo.max.retry.count=1");
        assertTrue(out.contains("even after 1 attempts") && !out.contains("Unable to parse"), out);
    }

    @Test
    void kubeApi() throws Exception {
        assertEquals(APP, id(runKubeApi("good-token")));
    }

    @Test
    void kubeApiWrongToken() throws Exception {
        // The stub accepts only good-token, so a stale one gets a 401.
        String out = runKubeApi("stale-token");
        assertEquals(ContainerIdExtractor.INVALID_CONTAINER_ID, id(out));
        assertTrue(out.contains("Response code: 401"), out);
    }

    static Map<String, String> agentEnv(String namespace, String container) {
        // Copied into a HashMap because Map.of is immutable and the container name may still be
        // added; HOSTNAME web-1 is the pod name the stub's entries use.
        Map<String, String> env = new HashMap<>(Map.of("APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE",
                "127.0.0.1:" + agentPort, "HOSTNAME", "web-1", "APPDYNAMICS_POD_NAMESPACE", namespace));
        if (container != null) {
            env.put("APPDYNAMICS_CONTAINER_NAME", container);
        }
        return env;
    }

    /** Writes the service-account files where the code reads them, and removes them after. */
    static String runKubeApi(String token) throws Exception {
        // Skipped when real service-account files exist, so they are never overwritten or deleted.
        assumeFalse(Files.exists(ACCOUNT), "service-account files already present");
        // top becomes the highest missing ancestor of ACCOUNT; if only /var/run exists, top is
        // /var/run/secrets, and the finally block deletes just that tree.
        Path top = ACCOUNT;
        while (!Files.exists(top.getParent())) {
            top = top.getParent();
        }
        assumeTrue(Files.isWritable(top.getParent()), "cannot write " + ACCOUNT);
        try {
            Files.createDirectories(ACCOUNT);
            Files.writeString(ACCOUNT.resolve("namespace"), "shop\n");
            Files.writeString(ACCOUNT.resolve("token"), token + "\n");
            Files.copy(tls.resolve("ca.crt"), ACCOUNT.resolve("ca.crt"));
            // The API host and port point at the stub, and the property selects the kubeapi route
            // rather than the cluster agent.
            return run(Map.of("KUBERNETES_SERVICE_HOST", "127.0.0.1", "KUBERNETES_SERVICE_PORT", apiPort,
                    "HOSTNAME", "web-1"), "-Dappdynamics.containerinfo.fetch.service=kubeapi",
                    "-Dappdynamics.container.name=app");
        } finally {
            try (Stream<Path> files = Files.walk(top)) {
                // Reverse order puts children before their parents, so each directory is already
                // empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** Runs main above in a child JVM with only these container settings; returns its output. */
    static String run(Map<String, String> env, String... props) throws Exception {
        // The child uses this JVM's class path, so it finds main and the code under test; the
        // retry count defaults to 3, and each test's own properties come after it.
        List<String> cmd = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("java.class.path"),
                "-Dappdynamics.containerinfo.max.retry.count=3"));
        cmd.addAll(List.of(props));
        cmd.add(ContainerIdExtractorTest.class.getName());
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Inherited APPDYNAMICS_, KUBERNETES_ and HOSTNAME variables are removed so the host's own
        // environment cannot choose a route.
        pb.environment().keySet().removeIf(k -> k.startsWith("APPDYNAMICS_") || k.startsWith("KUBERNETES_") || k.equals("HOSTNAME"));
        pb.environment().putAll(env);
        // readAllBytes returns once the child closes its output, that is, when it exits; stderr is
        // merged in.
        return new String(pb.start().getInputStream().readAllBytes());
    }

    static String id(String out) {
        // find takes the first match, the id from main's first call.
        Matcher m = Pattern.compile("container id: (\\S+)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    static String detect(Path dir, Pattern id, String lines) throws Exception {
        // Each call overwrites the same file, so each detect sees only its own lines.
        Path file = Files.writeString(dir.resolve("proc"), lines + "\n");
        return new AbstractCGroupDetector(ADLoggerFactory.getLogger("test"), file.toString(), id) {
        }.discoverContainerId();
    }

    static void exec(String... cmd) throws Exception {
        assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor());
    }
}
