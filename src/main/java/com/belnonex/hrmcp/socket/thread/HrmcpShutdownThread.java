package com.belnonex.hrmcp.socket.thread;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.socket.command.HrmcpShutdownCommand;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

/**
 * This class is thread for shutdown command.
 */
public class HrmcpShutdownThread extends HrmcpThread {

    /**
     * Constructor.
     * @param socketData HrmcpSocketData
     * @param data Binary
     */
    public HrmcpShutdownThread(HrmcpSocketData socketData, Binary data) {
        // Handles the shutdown command; the status is set before the command runs.
        super(socketData, data);
    }

    /**
     * Run method.
     */
    @Override
    public void exec() {
        // Set first, so that code checking the status while the command runs sees this state.
        socketData.setStatus("received_exit");
        HrmcpShutdownCommand command = new HrmcpShutdownCommand(socketData);
        command.recvCommand(data);
    }
}
