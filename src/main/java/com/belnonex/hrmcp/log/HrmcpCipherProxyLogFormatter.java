/*
 * Formats java.util.logging records as a header line of time, one-letter level, source class and
 * method, thread id and process id, followed by the message and any stack trace. When a record
 * carries parameters, the first is read as an HrmcpSocketData and its connection endpoints are
 * added to the header. Head and tail are empty, so output holds only records.
 */
package com.belnonex.hrmcp.log;

import com.belnonex.hrmcp.properties.HrmcpCipherProxyStartupProperties;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class HrmcpCipherProxyLogFormatter extends Formatter {
	
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	
	private static final Map<Level, String> level = new HashMap<Level, String>(7);
	
	static {
		level.put(Level.FINEST, "D");
		level.put(Level.FINER, "D");
		level.put(Level.FINE, "D");
		level.put(Level.CONFIG, "D");
		level.put(Level.INFO, "I");
		level.put(Level.WARNING, "W");
		level.put(Level.SEVERE, "E");
	}
	
	@Override
	public String format(LogRecord rec) {
		StringBuffer message = new StringBuffer();
		
		Date date = new Date(rec.getMillis());
		message.append(dateFormat.format(date));
		message.append(" ");
		message.append(level.get(rec.getLevel()));
		message.append(" ");
		message.append(rec.getSourceClassName());
		message.append("(");
		message.append(rec.getSourceMethodName());
		message.append(")");
		message.append(" tid=");
		message.append(rec.getThreadID());
		message.append(" pid=");
		message.append(HrmcpCipherProxyStartupProperties.getInstance().getValue(HrmcpCipherProxyStartupProperties.PID));
		if (rec.getParameters() != null) {
			// Any record with parameters must have an HrmcpSocketData first; oid is its hash code,
			// from is the connecting socket's address and port, and to stays empty while no post
			// socket key is set.
			HrmcpSocketData socketData = (HrmcpSocketData) rec.getParameters()[0];
			message.append(" oid=");
			message.append(socketData.hashCode());
			Socket connectSocket = ((SocketChannel) socketData.getConnectSocketKey().channel()).socket();
			message.append(" from=");
			message.append(connectSocket.getInetAddress());
			message.append("/");
			message.append(connectSocket.getPort());
			message.append(" to=");
			if (socketData.getPostSocketKey() != null) {
				Socket postSocket = ((SocketChannel) socketData.getPostSocketKey().channel()).socket();
				message.append(postSocket.getInetAddress());
				message.append("/");
				message.append(postSocket.getPort());
			}
			// A Throwable passed as the second parameter becomes the record's thrown value so the
			// stack trace block below prints it; this has to happen before the getThrown check.
			if (rec.getParameters().length == 2) {
				if (rec.getParameters()[1] instanceof Throwable) {
					rec.setThrown((Throwable) rec.getParameters()[1]);
				}
			}
		}
		
		message.append(System.getProperty("line.separator"));
		// formatMessage substitutes the record parameters into placeholders in the message text.
		message.append(formatMessage(rec));
		
		if (rec.getThrown() != null) {
			Throwable throwable = rec.getThrown();
			message.append(System.getProperty("line.separator"));
			message.append(throwable.toString());
			StackTraceElement[] elem = throwable.getStackTrace();
			// Each frame goes on its own line prefixed by a tab and "at", and the entry ends with
			// a line separator.
			for (int i = 0; i < elem.length; i++) {
				message.append(System.getProperty("line.separator"));
				message.append("\tat ");
				message.append(elem[i].toString());
			}
		}
		
		return message.toString() + System.getProperty("line.separator");
	}
	
	@Override
	public String getHead(Handler handler) {
		return "";
	}
	
	@Override
	public String getTail(Handler handler) {
		return "";
	}
	
}
