package com.belnonex.hrmcp.socket.thread;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.socket.command.HrmcpQuitCommand;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

/**
 * This class is thread for quit command.
 */
public class HrmcpQuitThread extends HrmcpThread {

    /**
     * Constructor.
     * @param socketData HrmcpSocketData
     * @param data Binary
     */
    public HrmcpQuitThread(HrmcpSocketData socketData, Binary data) {
        // Handles the quit command; the status is set before the command runs so the command sees
        // "received_quit".
        super(socketData, data);
    }

    /**
     * Run method.
     */
    @Override
    public void exec() {
        // Set first, so that code checking the status while the command runs sees this state.
        socketData.setStatus("received_quit");
        HrmcpQuitCommand command = new HrmcpQuitCommand(socketData);
        command.recvCommand(data);
    }
}
