/*
 * Handles the shutdown request: recvCommand asks the HrmcpCipherProxyMain singleton to exit and
 * then returns the shared success reply, while sendCommand returns null.
 */
package com.belnonex.hrmcp.socket.command;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.main.HrmcpCipherProxyMain;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

/**
 * Shutdown要求のコマンドを処理するクラス。
 */
public class HrmcpShutdownCommand extends HrmcpAbstractCommand {

    public HrmcpShutdownCommand(HrmcpSocketData socketData) {
        super(socketData);
    }

    /**
     * アプリケーションを終了し、クライアントに下記文字を返送する。
     * __over__ 0 0
     * @see com.belnonex.hrmcp.socket.command.HrmcpAbstractCommand#recvCommand(com.belnonex.crypt.common.util.Binary)
     */
    public Binary recvCommand(Binary data) {
        // Exit is requested before the reply object is created, and the request data is never
        // read; whether the reply still reaches the client depends on what exit does.
        HrmcpCipherProxyMain.getInstance().exit();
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
