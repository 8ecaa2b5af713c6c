/*
 * Answers a version request with the raw bytes from HrmcpDataFolder.getVersionData and ignores the
 * request data; sendCommand returns null.
 */
package com.belnonex.hrmcp.socket.command;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.file.HrmcpDataFolder;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

/**
 * Versionを返すコマンドクラス。
 */
public class HrmcpVersionCommand extends HrmcpAbstractCommand {

    public HrmcpVersionCommand(HrmcpSocketData socketData) {
        super(socketData);
    }

    /**
     * 特に何もせず、クライアントにVersion情報を返送する。
     * @see com.belnonex.hrmcp.socket.command.HrmcpAbstractCommand#recvCommand(com.belnonex.crypt.common.util.Binary)
     */
    public Binary recvCommand(Binary data) {
        // The bytes are wrapped unchanged, with no prefix or line break, unlike the showinfo
        // report, which decodes them as text.
        return new Binary(HrmcpDataFolder.getInstance().getVersionData());
    }
    
    
    /**
     * UNSUPPORTED
     * @see com.belnonex.hrmcp.socket.command.HrmcpAbstractCommand#sendCommand(com.belnonex.crypt.common.util.Binary)
     */
    public Binary sendCommand(Binary data) {
        return null;
    }

}
