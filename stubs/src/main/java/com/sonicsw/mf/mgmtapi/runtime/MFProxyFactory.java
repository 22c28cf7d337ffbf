// Stand-in for the Sonic Management Framework client library, which no registry serves.
package com.sonicsw.mf.mgmtapi.runtime;

import com.sonicsw.mf.jmx.client.JMSConnectorClient;

import javax.management.JMX;
import javax.management.ObjectName;

public final class MFProxyFactory {
    /**
     * Reads the agent's StateString attribute and invokes its restart operation over the client's
     * connection, so an unknown agent fails on first use.
     */
    public static IAgentProxy createAgentProxy(final JMSConnectorClient client, final ObjectName agent) throws Exception {
        return JMX.newMBeanProxy(client.getMBeanServerConnection(), agent, IAgentProxy.class);
    }
}
