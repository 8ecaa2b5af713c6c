/*
 * Passes data through unchanged: sendCommand returns its input as is. If no post socket exists yet
 * and crypt mode is off, it first opens the local application connection. recvCommand returns
 * null.
 */
package com.belnonex.hrmcp.socket.command;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.properties.HrmcpCommonIni;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;
import com.belnonex.hrmcp.socket.thread.HrmcpAcceptThread;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;

public class HrmcpNotCommand extends HrmcpLocalConnectCommand {

	public HrmcpNotCommand(HrmcpSocketData socketData) {
		super(socketData);
	}

	@Override
	public Binary recvCommand(Binary data) {
		return null;
	}

	
	@Override
	public Binary sendCommand(Binary data) {
		//暗号化通信を使用せず、まだ接続先が無い場合はここでローカルアプリに接続する。
		if(this.socketData.getPostSocketKey() == null) {
			String strCryptMode = HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_CRYPT_MODE);
			boolean cryptMode = Boolean.parseBoolean(strCryptMode);
			// In crypt mode nothing is opened here, and the data is returned even when there is no
			// post socket.
			if(!cryptMode) {
				this.socketData.setStatus("connect_local");
				try {
					SocketChannel socketChannel = connectLocal();
					
					this.socketData.setPostSocketKey(HrmcpAcceptThread.getInstance().addChannel(socketChannel, SelectionKey.OP_READ));

				}
				catch(Exception e) {
					TraceLog.getLoggerInstance().log(Level.WARNING, e.getMessage(), new Object[] { this.socketData, e });
					// On failure the in-socket flag on socketData is cleared, and the caller gets
					// RET_NOT_CONNECT_APP instead of the data.
					this.socketData.setInSocket(false);
					return new Binary(RET_NOT_CONNECT_APP);
				}
			}
		}
		return data; //受け取ったデータをそのまま返す。
	}
}
