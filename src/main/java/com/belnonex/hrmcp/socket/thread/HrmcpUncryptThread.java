/*
 * Processes one received data block for a socket pair through HrmcpXsendCommand and sends a reply
 * to one channel: the connect channel when isInSocket is true, otherwise the post channel. A
 * recognised error code is returned with CRLF appended, and any other result is answered with
 * RET_SUCCESS. On success, the command's raw result is forwarded to the opposite channel. A
 * command error or a failed send removes the pair through HrmcpAcceptThread; otherwise the status
 * is reset, and read interest is re-armed once the data queue is empty.
 */
package com.belnonex.hrmcp.socket.thread;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.socket.command.HrmcpXsendCommand;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;

public class HrmcpUncryptThread extends HrmcpThread {
	public HrmcpUncryptThread(HrmcpSocketData socketData, Binary data) {
		super(socketData ,data);
	}
	@Override
	public void exec() {
		socketData.setStatus("received_data");		
		HrmcpXsendCommand command = new HrmcpXsendCommand(socketData);
		Binary res = command.recvCommand(data);		
		SocketChannel socketChannel = null;
		if(socketData.isInSocket()) {
			socketChannel = (SocketChannel)socketData.getConnectSocketKey().channel();
		}
		else {
			socketChannel = (SocketChannel)socketData.getPostSocketKey().channel();
		}
		Binary response = res;
		boolean isNg = false;
		// Any result other than these three error codes counts as success, and res itself is what
		// gets forwarded to the peer later.
		if(!res.equals(HrmcpXsendCommand.RET_UNCRYPT_ERROR) 
				&& !res.equals(HrmcpXsendCommand.RET_CIPHER_ERROR) 
				&& !res.equals(HrmcpXsendCommand.RET_PARAM_ERROR)) {
			response = new Binary(HrmcpXsendCommand.RET_SUCCESS);
		}
		else {
			TraceLog.getLoggerInstance().log(Level.WARNING, "res = "+new String(res.getBytes()), new Object[]{socketData});
			// RET_PARAM_ERROR matches neither branch, so the status stays "received_data".
			if(res.equals(HrmcpXsendCommand.RET_CIPHER_ERROR)) {				
				socketData.setStatus("auth_error");
			}
			else if(res.equals(HrmcpXsendCommand.RET_UNCRYPT_ERROR)) {
				socketData.setStatus("recv_fail");			
			}			
			isNg = true;
			try {
				// If appending CRLF fails, the bare error code is sent instead.
				response = response.concat(false, "\r\n".getBytes());
			}
			catch(IOException e) {
				response = res;
			}
		}
		try {
			send(response,socketChannel);
			if(!isNg) {			
				SocketChannel postChannel = null;
				// The peer is always the key opposite to the one just replied to.
				if(socketData.isInSocket()) {
					postChannel = (SocketChannel)socketData.getPostSocketKey().channel();
				}
				else {
					postChannel = (SocketChannel)socketData.getConnectSocketKey().channel();
				}
				this.send(res, postChannel);
			}
		}
		catch(IOException e) {
			isNg = true;
		}
		// Reached both for command errors and for IOException from either send.
		if(isNg) {
			HrmcpAcceptThread.getInstance().removeChannel(socketData);
			return;
		}
		socketData.setStatus("wating_data");		
		// While queued data remains, read interest is left unchanged here and only the queue size
		// is logged.
		if(socketData.getDataQueue().size() == 0) {
			socketData.getConnectSocketKey().interestOps(SelectionKey.OP_READ);
			socketData.getPostSocketKey().interestOps(SelectionKey.OP_READ);
		}	
		else {
			TraceLog.getLoggerInstance().log(Level.FINEST, "data count = "+socketData.getDataQueue().size(), new Object[]{socketData});		
		}			
	}
}
