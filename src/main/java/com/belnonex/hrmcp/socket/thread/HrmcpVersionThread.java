/*
 * Answers a version request by writing the command's result plus CRLF to the connect channel, then
 * re-arms read interest on the connect key and, when present, on the post key.
 */
package com.belnonex.hrmcp.socket.thread;

import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.socket.command.HrmcpVersionCommand;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class HrmcpVersionThread extends HrmcpThread {
	public HrmcpVersionThread(HrmcpSocketData socketData, Binary data) {
		super(socketData ,data);
	}
	@Override
	public void exec() {	
		HrmcpVersionCommand command = new HrmcpVersionCommand(socketData);
		Binary res = command.recvCommand(data);		
		try {			
			res = res.concat(false, "\r\n".getBytes());
			send(res,(SocketChannel)socketData.getConnectSocketKey().channel());
		}
		catch(IOException e) {
		}
		// A failed concat or send is silently ignored, and read interest is restored anyway.
		socketData.getConnectSocketKey().interestOps( SelectionKey.OP_READ);
		// The post key can be null at this point, so it is checked before use.
		if(socketData.getPostSocketKey() != null) {
			socketData.getPostSocketKey().interestOps(SelectionKey.OP_READ);
		}
	}
}
