/*
 * Handles a request to connect onward to a given host and port, and registers that channel as the
 * post socket. It then runs the helloX handshake on the channel. If the peer reports crypt mode,
 * it marks the connection encrypted and runs the pkey key exchange. Each kind of connect failure
 * maps to its own "__over__" code.
 */
package com.belnonex.hrmcp.socket.command;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;
import com.belnonex.hrmcp.socket.thread.HrmcpAcceptThread;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.logging.Level;

public class HrmcpIpCommand extends HrmcpAbstractCommand {

	public static final String RET_PING_NON_RESPONSE = "__over__ 1 0\r\n";
	public static final String RET_NOT_CONNECT_CP = "__over__ 2 0\r\n";
	public static final String RET_NOT_CONNECT_APP = "__over__ 2 1\r\n";

	public HrmcpIpCommand(HrmcpSocketData socketData) {
		super(socketData);
	}
	
	@Override
	public Binary recvCommand(Binary data) {
		// Exactly three tab-separated fields are expected: the command word, the host and the
		// port. Any other count returns RET_PARAM_ERROR.
		List<byte[]> command = data.split("\t");
		if(command.size() != 3) {
			return new Binary(RET_PARAM_ERROR);
		}
		String ip = new String(command.get(1)).trim();
		String port = new String(command.get(2)).trim();
		try {
			int portNo = Integer.parseInt(port);
			SocketChannel socketChannel = SocketChannel.open();
			Socket socket = socketChannel.socket();
			// The connect runs on the blocking socket so the 2000 ms timeout applies. The channel
			// is made non-blocking only after that, as registering with a selector requires.
			socket.connect(new InetSocketAddress(ip, portNo), 2000);
			socketChannel.configureBlocking(false);
			this.socketData.setPostSocketKey(HrmcpAcceptThread.getInstance().addChannel(socketChannel, SelectionKey.OP_READ));
		}
		catch(SocketTimeoutException e) {
			TraceLog.getLoggerInstance().log(Level.WARNING,  "Ping non response:"+ip+"/"+port, new Object[] { this.socketData, e });
			return new Binary(RET_PING_NON_RESPONSE);
		}
		catch(NoRouteToHostException e) {
			TraceLog.getLoggerInstance().log(Level.WARNING, "Server non response:"+ip+"/"+port, new Object[] { this.socketData, e });
			return new Binary(RET_PING_NON_RESPONSE);
		}
		catch(ConnectException e) {
			TraceLog.getLoggerInstance().log(Level.WARNING, "connectError:"+ip+"/"+port, new Object[] { this.socketData, e });
			return new Binary(RET_NOT_CONNECT_CP);
		}
		catch(Exception e) {
			TraceLog.getLoggerInstance().log(Level.WARNING, "connectError:"+ip+"/"+port, new Object[] { this.socketData, e });
			return new Binary(RET_PING_NON_RESPONSE);
		}
		
		HrmcpHelloxCommand hellox = new HrmcpHelloxCommand(socketData);
		Binary res = hellox.sendCommand(null);
		if(res.equals(HrmcpHelloxCommand.RET_NOT_CONNECT_APP)) {
			return new Binary(RET_NOT_CONNECT_APP);
		}
		else if(res.equals(HrmcpHelloxCommand.RET_SUCCESS_CRYPTMODE.getBytes())) {
			this.socketData.setCryptMode(true);

			HrmcpPkeyCommand pkey = new HrmcpPkeyCommand(socketData);
			Binary tempRes = pkey.sendCommand(null);
			if(!tempRes.equals(HrmcpPkeyCommand.RET_SUCCESS)) {
				res = tempRes;
			}
		}
		return res;
	}

	@Override
	public Binary sendCommand(Binary data) {
		return null;
	}
}
