/*
 * Base class for protocol commands that travel over non-blocking socket channels. Subclasses
 * answer a command that arrives from a client in recvCommand, and issue a command to a peer in
 * sendCommand. Both use the shared recv and send helpers to move bytes. Each helper logs a
 * shortened copy of the payload. On an I/O failure each helper sets a status on the shared
 * socketData, removes its channel from the accept thread and rethrows. Replies are CRLF-ended text
 * lines such as the RET_ constants.
 */
package com.belnonex.hrmcp.socket.command;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.crypt.common.util.Binary;
import com.belnonex.crypt.common.util.StringUtil;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;
import com.belnonex.hrmcp.socket.thread.HrmcpAcceptThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.logging.Level;

public abstract class HrmcpAbstractCommand {
	
	/**
	 * Result lines begin with "__", and recv uses that prefix to spot the end of a response.
	 */
	public static final String RET_SUCCESS = "__over__ 0 0\r\n";
	public static final String RET_STATE_ERROR = "__error__ 1\r\n";
	public static final String RET_PARAM_ERROR = "__error__ 2\r\n";
	public static final String RET_CALC_ERROR = "__error__ 3\r\n";
	
	/**
	 * Per-connection state shared by every command run for one client; commands store channel
	 * keys, status, crypt mode and keys in it.
	 */
	protected HrmcpSocketData socketData;
	
	public HrmcpAbstractCommand(HrmcpSocketData socketData) {
		this.socketData = socketData;
	}
	
	public abstract Binary recvCommand(Binary data);

	public abstract Binary sendCommand(Binary data);
	
	/**
	 * Reads in 14-byte chunks and appends them to res until the text ends in CRLF and a terminator
	 * line is found, or the peer closes the stream. A zero-byte read means no data yet on the
	 * non-blocking channel, so it sleeps 10 ms and tries again.
	 */
	protected Binary recv(final SocketChannel socketChannel) throws IOException {
		ByteArrayOutputStream res = null;
		try {
			res = new ByteArrayOutputStream();

			ByteBuffer readBuffer = ByteBuffer.allocate(14);

			long len = 0;
			while((len = socketChannel.read(readBuffer)) != -1) {
				if (len > 0) {
					res.write(readBuffer.array(), 0, (int)len);

					readBuffer.flip();

					// A terminator is only looked for once the buffer ends on a line break, so a
					// line cut in half by a chunk boundary is never split.
					if(!new String(res.toByteArray()).endsWith("\r\n")) {
						continue;
					}
					String ret = new String(res.toByteArray());
					boolean isEnd = false;
					List<String> datas = StringUtil.split(ret, "\r\n");
					for(int i = 0; i < datas.size(); i++) {
						String line = datas.get(i);
						if(line.startsWith("__") && line.endsWith("\r\n")) {
							isEnd = true;
							break;
						}
					}
					if(isEnd) {
						break;
					}
				}
				else if(len != -1) {
			        try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						TraceLog.getLoggerInstance().log(Level.FINEST, "sleep error", e);
					}
				}
				else {
					HrmcpAcceptThread.getInstance().removeChannel(socketData);
					break;
				}
			}
			// len is -1 only when the loop ended on end of stream rather than on a terminator, so
			// this turns a closed peer into the IOException handled below.
			if(len == -1) {
				throw new IOException("Socket closed.");
			}
		}
		catch(IOException e) {
			socketData.setStatus("recv_fail");
			TraceLog.getLoggerInstance().log(Level.WARNING, "DataRecvError", new Object[] { this.socketData, e });
			HrmcpAcceptThread.getInstance().removeChannel(socketData);
			throw e;
		}
		StringBuffer recvData = new StringBuffer();
		byte[] byteData = res.toByteArray();
		// Long payloads are logged as their first 50 bytes, "||...||" and their last 10 bytes. For
		// example, a 100-byte payload shows bytes 0-49 and 90-99, while 61 bytes or fewer are
		// logged whole.
		if(byteData.length > 61) {
			recvData.append(new String(byteData, 0, 50));
			recvData.append("||...||");
			recvData.append(new String(byteData, byteData.length - 10, 10));
		}
		else {
			recvData.append(new String(byteData));
		}
		TraceLog.getLoggerInstance().log(Level.INFO, "RecvIP="+socketChannel.socket().getInetAddress().getHostAddress()+"\t( "+res.size()+" byte)"+ "\t"+recvData.toString(), new Object[] { this.socketData });
		return new Binary(byteData);
	}
	
	/**
	 * Loops until the buffer is drained, sleeping 10 ms after each write because a non-blocking
	 * channel may accept only part of it. d adds up the bytes written and is logged against the
	 * payload length.
	 */
	protected void send(final Binary data, final SocketChannel socketChannel) throws IOException {
		try {
			ByteBuffer b = data.getByteBuffer();
			long d = 0;
			// clear sets position to 0 and limit to capacity, so writing starts from the first
			// byte of the buffer.
			b.clear();
			while(b.hasRemaining()) {
				d += socketChannel.write(b);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			b.flip();
			StringBuffer sendData = new StringBuffer();
			byte[] byteData = data.getBytes();
			if(byteData.length > 61) {
				sendData.append(new String(byteData, 0, 50));
				sendData.append("||...||");
				sendData.append(new String(byteData, byteData.length - 10, 10));
			}
			else {
				sendData.append(new String(byteData));
			}
			TraceLog.getLoggerInstance().log(Level.INFO, "SendIP="+socketChannel.socket().getInetAddress().getHostAddress()+"\t( "+d+" / "+data.getBytes().length+" byte)"+ "\t"+sendData.toString(), new Object[] { this.socketData });
		}
		catch(IOException e) {
			socketData.setStatus("send_fail");
			TraceLog.getLoggerInstance().log(Level.WARNING, "DataSendError", new Object[] { this.socketData, e });
			HrmcpAcceptThread.getInstance().removeChannel(socketData);
			throw e;
		}
	}
}
