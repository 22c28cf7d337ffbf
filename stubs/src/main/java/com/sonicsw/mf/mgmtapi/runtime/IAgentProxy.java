// Stand-in for the Sonic Management Framework client library, which no registry serves.
package com.sonicsw.mf.mgmtapi.runtime;

public interface IAgentProxy {
    String getStateString() throws Exception;

    void restart() throws Exception;
}
