// Stand-in for the Sonic Management Framework client library, which no registry serves.
// It talks to the domain manager over the JDK's JMX RMI connector.
package com.sonicsw.mf.jmx.client;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JMSConnectorClient {
    private JMXConnector connector;

    public void connect(final JMSConnectorAddress address, final long timeoutMillis) throws Exception {
        // tcp://HOST:PORT names the host and port of the domain manager's RMI registry.
        URI uri = URI.create((String) address.env.get("ConnectionURLs"));
        // Unlike the Sonic client, which connects over JMS through the broker, this stub goes to
        // the RMI registry at the URL's host and port and reads only the user and password
        // besides.
        final JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + uri.getHost() + ":" + uri.getPort() + "/jmxrmi");
        final Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnector.CREDENTIALS, new String[] { (String) address.env.get("DefaultUser"), (String) address.env.get("DefaultPassword") });
        FutureTask<JMXConnector> task = new FutureTask<JMXConnector>(() -> JMXConnectorFactory.connect(url, env));
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
        try {
            connector = task.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    public MBeanServerConnection getMBeanServerConnection() throws IOException {
        return connector.getMBeanServerConnection();
    }

    public Set queryNames(final ObjectName name, final QueryExp query) throws IOException {
        return getMBeanServerConnection().queryNames(name, query);
    }

    public void disconnect() throws IOException {
        if (connector != null) connector.close();
    }
}
