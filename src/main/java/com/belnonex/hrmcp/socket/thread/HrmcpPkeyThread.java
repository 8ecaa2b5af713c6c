package com.belnonex.hrmcp.socket.thread;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.socket.command.HrmcpPkeyCommand;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * This class is thread for pkey command.
 */
public class HrmcpPkeyThread extends HrmcpThread {

    /**
     * Constructor.
     * @param socketData HrmcpSocketData
     * @param data Binary
     */
    public HrmcpPkeyThread(HrmcpSocketData socketData, Binary data) {
        // Runs the pkey command on the received data and writes the reply back on the connect
        // socket.
        super(socketData, data);
    }


    /**
     * Run method.
     */
    @Override
    public void exec() {
        // The command's reply decides below whether the connection stays open.
        HrmcpPkeyCommand command = new HrmcpPkeyCommand(socketData);
        Binary res = command.recvCommand(data);
        boolean isNg = false;
        try {
            // A send failure has already logged the error and removed the channel inside send;
            // isNg only keeps this method from touching the keys afterwards.
            send(res, (SocketChannel) socketData.getConnectSocketKey().channel());
        } catch (IOException e) {
            // not need.
            isNg = true;
        }
        // if __over__ and 0 and 0 then not remove socket.
        if ((res.endsWith(HrmcpPkeyCommand.RET_SUCCESS.getBytes())) && (!isNg)) {
            // after request the command, wait until.
            socketData.setStatus("wating_data");
            // Reading resumes on both sockets only after a successful "__over__ 0 0" reply. Here
            // the post key is used without a null check, so it is expected to be present after
            // pkey.
            socketData.getConnectSocketKey().interestOps(SelectionKey.OP_READ);
            socketData.getPostSocketKey().interestOps(SelectionKey.OP_READ);
        } else {
            // Any other reply, or a failed send, closes the connection.
            HrmcpAcceptThread.getInstance().removeChannel(socketData);
        }
    }
}
