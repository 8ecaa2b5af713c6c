/*
 * Handles the helloX handshake, which tells the client whether the link is encrypted. On receipt,
 * crypt mode only answers "__over__ 0 10". Otherwise it first connects to the local application
 * and answers "__over__ 0 20", or RET_NOT_CONNECT_APP if that connection fails. When sending, it
 * writes helloX on the existing post channel and returns the peer's reply.
 */
package com.belnonex.hrmcp.socket.command;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.properties.HrmcpCommonIni;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;
import com.belnonex.hrmcp.socket.thread.HrmcpAcceptThread;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;

public class HrmcpHelloxCommand extends HrmcpLocalConnectCommand {

	public static final String COMMAND = "helloX\r\n";
	
	public static final String RET_SUCCESS_CRYPTMODE = "__over__ 0 10\r\n";
	public static final String RET_SUCCESS_UNCRYPTMODE = "__over__ 0 20\r\n";

	public HrmcpHelloxCommand(HrmcpSocketData socketData) {
		super(socketData);
	}
	
	@Override
	public Binary recvCommand(Binary data) {
		String strCryptMode = HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_CRYPT_MODE);
		// Boolean.parseBoolean is false for a missing value or for anything other than "true", so
		// an absent setting means uncrypted mode.
		boolean cryptMode = Boolean.parseBoolean(strCryptMode);
		if(cryptMode) {
			return new Binary(RET_SUCCESS_CRYPTMODE);
		}

		//非暗号化モードではここでローカルアプリに接続する。
		socketData.setStatus("connect_local");
		try {
			SocketChannel socketChannel = connectLocal();
			// The new channel is registered for reads, and its key is stored as the post socket
			// that sendCommand and later commands write to.
			socketData.setPostSocketKey(HrmcpAcceptThread.getInstance().addChannel(socketChannel, SelectionKey.OP_READ));
		}
		catch(Exception e) {
			TraceLog.getLoggerInstance().log(Level.WARNING, e.getMessage(), new Object[] { this.socketData, e });
			return new Binary(RET_NOT_CONNECT_APP);
		}
		return new Binary(RET_SUCCESS_UNCRYPTMODE);
	}

	@Override
	public Binary sendCommand(Binary data) {
		if(this.socketData.getPostSocketKey() == null) {
			return new Binary(RET_STATE_ERROR);
		}
		try {
			send(new Binary(COMMAND), (SocketChannel)this.socketData.getPostSocketKey().channel());
			Binary ret = recv((SocketChannel)this.socketData.getPostSocketKey().channel());
			// Any reply that is not a known result or an error line is treated as uncrypted
			// success. For example, an unrelated text line becomes "__over__ 0 20".
			if(!ret.startsWith(RET_SUCCESS_UNCRYPTMODE.getBytes())
					&& !ret.startsWith(RET_SUCCESS_CRYPTMODE.getBytes())
					&& !ret.startsWith(RET_NOT_CONNECT_APP.getBytes())
					&& !ret.startsWith("__error__")) {
				ret = new Binary(RET_SUCCESS_UNCRYPTMODE);
			}
			return ret;
		}
		catch(IOException e) {
			// By this point send or recv has already set the failure status and removed the
			// channel.
			return new Binary(RET_CALC_ERROR);
		}
	}
}
