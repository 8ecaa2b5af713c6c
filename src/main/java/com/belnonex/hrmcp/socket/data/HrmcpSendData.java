/*
 * Pairs a direction flag with a payload for a connection's send queue; neither field changes after
 * construction.
 */
package com.belnonex.hrmcp.socket.data;

import com.belnonex.crypt.common.util.Binary;

public class HrmcpSendData {
    private boolean inSocket;
    private Binary data;
    
    public HrmcpSendData(boolean inSocket, Binary data) {
        this.inSocket = inSocket;
        this.data = data;
    }

    public boolean isInSocket() {
        return inSocket;
    }

    public Binary getData() {
        return data;
    }
    
}
