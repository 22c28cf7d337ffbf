// Stand-in for the Sonic domain manager, which can't be had here. It serves one MBean per agent
// over the JDK's JMX RMI connector on loopback.
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

public final class StandInDomainManager {
    public interface AgentMBean {
        String getStateString();

        void restart();
    }

    /** Usage: StandInDomainManager PORT USER PASSWORD Domain.Container... */
    public static void main(String[] argv) throws Exception {
        int port = Integer.parseInt(argv[0]);
        final String user = argv[1], password = argv[2];
        System.setProperty("java.rmi.server.hostname", "localhost");

        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        for (int i = 3; i < argv.length; i++) {
            final String agent = argv[i];
            mbs.registerMBean(new StandardMBean(new AgentMBean() {
                // Each agent reports the fixed state Online, and restart only prints a line,
                // whereas a real domain manager reports the container's actual state and restarts
                // it.
                public String getStateString() { return "Online"; }
                public void restart() { System.out.println("RESTART " + agent); }
            }, AgentMBean.class), new ObjectName(agent + ":ID=AGENT"));
        }

        // Registry and connector share the port and listen on loopback only.
        RMIServerSocketFactory ssf = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
        LocateRegistry.createRegistry(port, null, ssf);
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, ssf);
        env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
            String[] c = credentials instanceof String[] ? (String[]) credentials : new String[0];
            if (c.length != 2 || !user.equals(c[0]) || !password.equals(c[1])) throw new SecurityException("Authentication failed");
            return new Subject();
        });
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://localhost:" + port + "/jndi/rmi://localhost:" + port + "/jmxrmi");
        JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs).start();
        System.out.println("READY port=" + port + " agents=" + (argv.length - 3));
    }
}
