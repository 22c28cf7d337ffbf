// Stand-in for the Sonic Management Framework client library, which no registry serves.
package com.sonicsw.mf.jmx.client;

import java.util.Hashtable;

public class JMSConnectorAddress {
    final Hashtable env;

    public JMSConnectorAddress(final Hashtable env) {
        this.env = env;
    }
}
