package com.belnonex.hrmcp.socket.thread;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.socket.command.HrmcpNotCommand;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;

/**
 * This class is thread for data send.
 */
public class HrmcpSendThread extends HrmcpThread {

    /**
     * Constructor.
     * @param socketData HrmcpSocketData
     * @param data Binary
     */
    public HrmcpSendThread(HrmcpSocketData socketData, Binary data) {
        // Forwards data to the other side of the proxy.
        super(socketData, data);
    }

    /**
     * Run method.
     */
    @Override
    public void exec() {
        socketData.setStatus("received_data");
        Binary sendData = data;
        // With no post socket, the data is first wrapped by HrmcpNotCommand.
        if (socketData.getPostSocketKey() == null) {
            HrmcpNotCommand command = new HrmcpNotCommand(socketData);
            sendData = command.sendCommand(data);
        }
        SocketChannel socketChannel = null;
        // Writes to the side opposite the one that was read: data read from the connect socket
        // goes to the post socket, and the reverse. With still no post socket, the reply goes
        // back to the connect socket.
        if (socketData.isInSocket() && socketData.getPostSocketKey() != null) {
            socketChannel = (SocketChannel) socketData.getPostSocketKey().channel();
        } else {
            socketChannel = (SocketChannel) socketData.getConnectSocketKey().channel();
        }
        try {
            // On failure, send has already removed the channel, so the status and keys are left
            // alone.
            send(sendData, socketChannel);
        } catch (IOException e) {
            // not need.
            return;
        }

        // Read interest is restored only once the queue is drained; while items remain, the keys
        // stay on OP_WRITE and the dispatcher keeps sending.
        if (socketData.getDataQueue().size() == 0) {
            socketData.getConnectSocketKey().interestOps(SelectionKey.OP_READ);
            if (socketData.getPostSocketKey() != null) {
                socketData.getPostSocketKey().interestOps(SelectionKey.OP_READ);
            }
        } else {
            TraceLog.getLoggerInstance().log(Level.FINEST,
                    "data count = " + socketData.getDataQueue().size(), new Object[] { socketData });
        }
        socketData.setStatus("wating_data");
    }
}
