/*
 * Command-line tool that connects to a management connector over JMS and runs one of three
 * commands against the agent MBeans of a domain: ping counts them, list prints their container
 * names, and restart calls restart on one container's agent proxy. main parses the arguments,
 * checks the required options, connects, dispatches the command and disconnects in a finally
 * block. Agents are found by querying ObjectNames matching "*:ID=AGENT" and keeping those whose
 * JMX domain begins with the given domain plus a dot, ignoring case. The rest of that JMX domain
 * is the container name.
 */
import com.sonicsw.mf.jmx.client.JMSConnectorAddress;
import com.sonicsw.mf.jmx.client.JMSConnectorClient;
import com.sonicsw.mf.mgmtapi.runtime.IAgentProxy;
import com.sonicsw.mf.mgmtapi.runtime.MFProxyFactory;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.ObjectName;

public final class SonicMfContainerTool {
    public static void main(String[] argv) {
        try {
            Args a = Args.parse(argv);
            if (a.command == null) {
                fail("Usage: SonicMfContainerTool ping|list|restart --domain D --url U --user U [--password P] [--container C] [--timeout SEC]");
                return;
            }
            if (isBlank(a.domain) || isBlank(a.url) || isBlank(a.user)) {
                fail("domain, url und user sind Pflicht.");
                return;
            }
            if ("restart".equals(a.command) && isBlank(a.container)) {
                fail("restart erfordert --container.");
                return;
            }

            // Seconds become milliseconds with a floor of 5000: --timeout 2 gives 5000 and the
            // default 120 gives 120000.
            long timeoutMs = Math.max(5000L, a.timeoutSec * 1000L);
            JMSConnectorClient c = connect(a.url, a.user, a.password, timeoutMs);
            try {
                if ("ping".equals(a.command)) ping(c, a.domain);
                else if ("list".equals(a.command)) list(c, a.domain);
                else if ("restart".equals(a.command)) restart(c, a.domain, a.container);
                else fail("Unbekannter Befehl: " + a.command);
            } finally {
                // Disconnect errors are swallowed so they cannot replace an exception thrown by
                // the command.
                try { c.disconnect(); } catch (Exception ignore) { /* no-op */ }
            }
        } catch (Throwable t) {
            // Any throwable from parsing, connecting or a command ends as a single ERROR line and
            // exit status 2.
            fail(t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * A null password is sent as an empty string, and connect waits at most timeoutMs.
     */
    private static JMSConnectorClient connect(final String url, final String user, final String password, final long timeoutMs) throws Exception {
        Hashtable env = new Hashtable();
        env.put("ConnectionURLs", url);
        env.put("DefaultUser", user);
        env.put("DefaultPassword", password == null ? "" : password);
        JMSConnectorAddress addr = new JMSConnectorAddress(env);
        JMSConnectorClient conn = new JMSConnectorClient();
        conn.connect(addr, timeoutMs);
        System.out.println("INFO:Connected url=" + url + " user=" + user);
        return conn;
    }

    private static void ping(final JMSConnectorClient conn, final String domain) throws Exception {
        // The query spans all JMX domains, so agents are counted only when extractContainer
        // accepts the domain.
        Set names = conn.queryNames(new ObjectName("*:ID=AGENT"), null);
        int count = 0;
        if (names != null) {
            Iterator it = names.iterator();
            while (it.hasNext()) {
                ObjectName on = (ObjectName) it.next();
                if (belongsToDomain(on, domain)) count++;
            }
        }
        System.out.println("OK:MfApiPing domain=" + domain + " agents=" + count);
    }

    private static void list(final JMSConnectorClient conn, final String domain) throws Exception {
        Set names = conn.queryNames(new ObjectName("*:ID=AGENT"), null);
        int count = 0;
        if (names != null) {
            Iterator it = names.iterator();
            while (it.hasNext()) {
                ObjectName on = (ObjectName) it.next();
                // A null result means the agent belongs to another domain, so it is neither
                // printed nor counted.
                String cn = extractContainer(on, domain);
                if (cn != null) {
                    System.out.println(cn);
                    count++;
                }
            }
        }
        // An empty result only warns, and the OK line still follows, so the exit status is not 2.
        if (count == 0) System.out.println("WARN:KeineAgentContainer Domain=" + domain);
        System.out.println("OK:List count=" + count);
    }

    private static void restart(final JMSConnectorClient conn, final String domain, final String containerInput) throws Exception {
        // Text up to the first dot is dropped, so "Dom.Ct1" becomes "Ct1".
        String container = shortContainer(containerInput);
        ObjectName on = resolveAgentObjectName(conn, domain, container);
        System.out.println("INFO:ObjectName=" + on);
        IAgentProxy ap = MFProxyFactory.createAgentProxy(conn, on);
        // The state is read before restart and shows "?" when it cannot be read.
        String before = safeState(ap);
        System.out.println("INFO:StateBefore=" + before);
        ap.restart();
        System.out.println("OK:RestartInvoked container=" + container + " domain=" + domain + " stateBefore=" + before);
    }

    /**
     * An exact name query is tried first, then a case-insensitive scan. If neither finds the
     * agent, the exact name is still returned, so the failure surfaces later when the proxy is
     * created or restart is called.
     */
    private static ObjectName resolveAgentObjectName(final JMSConnectorClient conn, final String domain, final String container) throws Exception {
        ObjectName exact = new ObjectName(domain + "." + container + ":ID=AGENT");
        Set exactNames = conn.queryNames(exact, null);
        if (exactNames != null && !exactNames.isEmpty()) {
            return (ObjectName) exactNames.iterator().next();
        }

        Set all = conn.queryNames(new ObjectName("*:ID=AGENT"), null);
        if (all != null) {
            Iterator it = all.iterator();
            while (it.hasNext()) {
                ObjectName on = (ObjectName) it.next();
                String cn = extractContainer(on, domain);
                if (cn != null && cn.equalsIgnoreCase(container)) return on;
            }
        }
        return exact;
    }

    private static boolean belongsToDomain(final ObjectName on, final String domain) {
        return extractContainer(on, domain) != null;
    }

    private static String extractContainer(final ObjectName on, final String domain) {
        if (on == null || isBlank(domain)) return null;
        String d = on.getDomain();
        if (d == null) return null;
        String prefix = domain + ".";
        // Domain "Dom" matches the JMX domain "dom.Ct1" and yields "Ct1". Any further dots stay in
        // the container name.
        if (!d.regionMatches(true, 0, prefix, 0, prefix.length())) return null;
        return d.substring(prefix.length());
    }

    private static String shortContainer(final String containerInput) {
        if (containerInput == null) return "";
        int i = containerInput.indexOf('.');
        // Input without a dot, or with a dot only at the end, is returned unchanged: "Ct1" stays
        // "Ct1" and "Dom." stays "Dom.".
        if (i < 0 || i >= containerInput.length() - 1) return containerInput;
        return containerInput.substring(i + 1);
    }

    private static String safeState(final IAgentProxy ap) {
        try {
            String s = ap.getStateString();
            return s == null ? "?" : s;
        } catch (Throwable ignore) {
            return "?";
        }
    }

    private static void fail(final String msg) {
        System.err.println("ERROR:" + msg);
        // Exit status 2 is used for usage errors, validation errors and runtime errors alike.
        System.exit(2);
    }

    private static boolean isBlank(final String s) {
        return s == null || s.trim().length() == 0;
    }

    private static final class Args {
        String command, domain, url, user, password, container;
        int timeoutSec = 120;

        static Args parse(final String[] argv) {
            Args a = new Args();
            if (argv == null || argv.length == 0) return a;
            // Only the command is lowercased, so "PING" works while option names must match
            // exactly.
            a.command = argv[0].toLowerCase();

            for (int i = 1; i < argv.length; i++) {
                String k = argv[i];
                // Tokens that are not options are skipped. An option in last position has no value
                // and is ignored. The next token is taken as the value even if it starts with
                // "--".
                if (!k.startsWith("--")) continue;
                if (i + 1 >= argv.length) continue;
                String v = argv[++i];

                if ("--domain".equals(k)) a.domain = v;
                else if ("--url".equals(k)) a.url = v;
                else if ("--user".equals(k)) a.user = v;
                else if ("--password".equals(k)) a.password = v;
                else if ("--container".equals(k)) a.container = v;
                else if ("--timeout".equals(k)) {
                    // A timeout that cannot be parsed keeps the default of 120 seconds.
                    try { a.timeoutSec = Integer.parseInt(v); } catch (Exception ignore) { /* default */ }
                }
            }

            // The environment variable is used only when no non-blank password was given on the
            // command line.
            if (isBlank(a.password)) {
                String envPw = System.getenv("ESB_SONIC_PASSWORD");
                if (!isBlank(envPw)) a.password = envPw;
            }
            return a;
        }
    }
}
