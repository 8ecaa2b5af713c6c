/*
 * Answers a showinfo request by writing the command's reply, with CRLF appended, back on the
 * connect socket, then returns both keys to OP_READ.
 */
package com.belnonex.hrmcp.socket.thread;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.socket.command.HrmcpShowinfoCommand;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * This class is thread for showinfo command.
 */
public class HrmcpShowinfoThread extends HrmcpThread {

    /**
     * Constructor.
     * @param socketData HrmcpSocketData
     * @param data Binary
     */
    public HrmcpShowinfoThread(HrmcpSocketData socketData, Binary data) {
        super(socketData, data);
    }

    /**
     * Run method.
     */
    @Override
    public void exec() {
        HrmcpShowinfoCommand command = new HrmcpShowinfoCommand(socketData);
        Binary res = command.recvCommand(data);
        try {
            res = res.concat(false, "\r\n".getBytes());
            // A failed send has already been logged and the channel removed inside send, so the
            // exception is only swallowed here.
            send(res, (SocketChannel) socketData.getConnectSocketKey().channel());
        } catch (IOException e) {
            // not need.
        }
        // Undoes the OP_WRITE set by newThread so the selector reports reads again.
        socketData.getConnectSocketKey().interestOps(SelectionKey.OP_READ);
        if (socketData.getPostSocketKey() != null) {
            socketData.getPostSocketKey().interestOps(SelectionKey.OP_READ);
        }
    }
}
