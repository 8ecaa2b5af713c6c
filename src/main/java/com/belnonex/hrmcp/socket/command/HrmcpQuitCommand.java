/*
 * Handles the quit request: recvCommand unregisters the requesting connection through the
 * HrmcpAcceptThread singleton and returns the shared success reply, while sendCommand returns
 * null.
 */
package com.belnonex.hrmcp.socket.command;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;
import com.belnonex.hrmcp.socket.thread.HrmcpAcceptThread;

/**
 * Quit要求のコマンドを処理するクラス。
 */
public class HrmcpQuitCommand extends HrmcpAbstractCommand {

    public HrmcpQuitCommand(HrmcpSocketData socketData) {
        super(socketData);
    }

    /**
     * チャンネルを削除し、クライアントに下記文字を返送する。
     * __over__ 0 0
     * @see com.belnonex.hrmcp.socket.command.HrmcpAbstractCommand#recvCommand(com.belnonex.crypt.common.util.Binary)
     */
    public Binary recvCommand(Binary data) {
        // Removal uses this command's own socketData, so only the connection that sent the quit is
        // dropped; the request data is never read.
        HrmcpAcceptThread.getInstance().removeChannel(this.socketData);
        return new Binary(RET_SUCCESS);
    }
    
    
    /**
     * UNSUPPORTED
     * @see com.belnonex.hrmcp.socket.command.HrmcpAbstractCommand#sendCommand(com.belnonex.crypt.common.util.Binary)
     */
    public Binary sendCommand(Binary data) {
        return null;
    }
}
