import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the tool as a process against the stand-in domain manager, as an operator would. */
public class SonicMfContainerToolTest {
    private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    private static final String CLASS_PATH = System.getProperty("java.class.path");

    private static Process domainManager;
    private static BufferedReader domainManagerOut;
    private static String url;

    @BeforeClass
    public static void startDomainManager() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        url = "tcp://localhost:" + port;
        // Arguments are port, user, password, then one Domain.Container name per agent; the ping
        // test expects DOM.ct2 to count for domain Dom and Dom2.x not to.
        domainManager = new ProcessBuilder(JAVA, "-cp", CLASS_PATH, "StandInDomainManager", String.valueOf(port), "admin", "secret",
                "Dom.ct1", "DOM.ct2", "Dom2.x").redirectErrorStream(true).start();
        domainManagerOut = new BufferedReader(new InputStreamReader(domainManager.getInputStream(), "UTF-8"));
        String ready = domainManagerOut.readLine();
        assertTrue(ready, ready != null && ready.startsWith("READY"));
    }

    @AfterClass
    public static void stopDomainManager() {
        domainManager.destroy();
    }

    /** Runs the tool, checks its exit code and returns what it printed on stdout and stderr. */
    private static String run(final int exit, final String envPassword, final String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-cp", CLASS_PATH, "SonicMfContainerTool"));
        cmd.addAll(Arrays.asList(args));
        File out = File.createTempFile("tool", ".out");
        out.deleteOnExit();
        // Output goes to a temp file instead of a pipe, so waitFor cannot stall on a full pipe
        // buffer, and ERROR lines on stderr are captured as well.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
        // With a non-null envPassword the password reaches the tool through the environment
        // instead of --password.
        if (envPassword != null) pb.environment().put("ESB_SONIC_PASSWORD", envPassword);
        int code = pb.start().waitFor();
        String printed = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertEquals(printed, exit, code);
        return printed;
    }

    @Test
    public void pingCountsOnlyTheDomainsAgents() throws Exception {
        String out = run(0, null, "ping", "--domain", "Dom", "--url", url, "--user", "admin", "--password", "secret");
        // Two agents are expected here, ct1 and ct2 under Dom and DOM, and not Dom2.x.
        assertTrue(out, out.contains("OK:MfApiPing domain=Dom agents=2"));
    }

    @Test
    public void listPrintsTheDomainsContainersAndWarnsWhenThereAreNone() throws Exception {
        String out = run(0, null, "list", "--domain", "Dom", "--url", url, "--user", "admin", "--password", "secret");
        assertTrue(out, out.contains("ct1\n") && out.contains("ct2\n") && out.contains("OK:List count=2"));
        out = run(0, null, "list", "--domain", "None", "--url", url, "--user", "admin", "--password", "secret");
        // A domain with no agents still exits 0, after a warning and a count of 0.
        assertTrue(out, out.contains("WARN:KeineAgentContainer Domain=None") && out.contains("OK:List count=0"));
    }

    @Test(timeout = 60000)
    public void restartFindsTheContainerIgnoringCase() throws Exception {
        String out = run(0, null, "restart", "--domain", "Dom", "--container", "Dom.CT1", "--url", url, "--user", "admin", "--password", "secret");
        // The tool is given Dom.CT1, and the expected line reports container=CT1, but the restart
        // must reach the MBean registered as Dom.ct1.
        assertTrue(out, out.contains("OK:RestartInvoked container=CT1 domain=Dom stateBefore=Online"));
        assertEquals("RESTART Dom.ct1", domainManagerOut.readLine());
    }

    @Test
    public void invalidArgumentsEndWithUsageOrError() throws Exception {
        assertTrue(run(2, null).contains("ERROR:Usage: SonicMfContainerTool"));
        assertTrue(run(2, null, "ping", "--url", url, "--user", "admin").contains("ERROR:domain, url und user sind Pflicht."));
        assertTrue(run(2, null, "restart", "--domain", "Dom", "--url", url, "--user", "admin").contains("ERROR:restart erfordert --container."));
    }

    @Test
    public void passwordAndContainerAreCheckedByTheDomain() throws Exception {
        assertTrue(run(2, null, "ping", "--domain", "Dom", "--url", url, "--user", "admin", "--password", "wrong").contains("ERROR:SecurityException"));
        assertTrue(run(0, "secret", "ping", "--domain", "Dom", "--url", url, "--user", "admin").contains("agents=2"));
        // An unknown container fails only when its agent proxy is first used, as
        // InstanceNotFoundException.
        assertTrue(run(2, null, "restart", "--domain", "Dom", "--container", "nope", "--url", url, "--user", "admin", "--password", "secret")
                .contains("ERROR:InstanceNotFoundException"));
    }
}
