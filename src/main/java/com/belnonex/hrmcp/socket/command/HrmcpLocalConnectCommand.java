/*
 * Base class for commands that open the onward connection to the local application, whose address
 * and port come from HrmcpCommonIni. connectLocal connects in blocking mode and then switches the
 * channel to non-blocking. When IP notice mode is on, it also sends "ipset", a tab and the
 * client's address so the application learns the original client. On any failure it closes the
 * half-open channel and rethrows, wrapped with the port in the message.
 */
package com.belnonex.hrmcp.socket.command;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.properties.HrmcpCommonIni;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public abstract class HrmcpLocalConnectCommand extends HrmcpAbstractCommand {

	public static final String RET_NOT_CONNECT_APP = "__over__ 2 1\r\n";

	public HrmcpLocalConnectCommand(HrmcpSocketData socketData) {
		super(socketData);
	}
	
	public abstract Binary recvCommand(Binary data);

	public abstract Binary sendCommand(Binary data);
	
	protected SocketChannel connectLocal() throws Exception {
		String ip = HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_SEND_APP_IP_ADDRESS);
		String port = HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_SEND_APP_PORTNO);
		
		SocketChannel socketChannel = null;
		
		try {
			int portNo = Integer.parseInt(port);
			socketChannel = SocketChannel.open();
			socketChannel.connect(new InetSocketAddress(ip, portNo));
			socketChannel.configureBlocking(false);

			String strMode = HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_RECV_IP_NOTICE_MODE);
			boolean recvIp = Boolean.parseBoolean(strMode);
			if(recvIp) {
				// The client address comes from the connect socket key, so that key must already
				// be set on socketData before this is called.
				Socket connectSocket = ((SocketChannel)this.socketData.getConnectSocketKey().channel()).socket();
				Binary sendData = new Binary(("ipset\t"+connectSocket.getInetAddress().getHostAddress()+"\r\n").getBytes());
				send(sendData, socketChannel);
			}
			return socketChannel;
		}
		catch(Exception e) {
			if(socketChannel != null) {
				socketChannel.close();
			}
			throw new Exception("localhostConnectErr:"+port, e);
		}
	}
}
