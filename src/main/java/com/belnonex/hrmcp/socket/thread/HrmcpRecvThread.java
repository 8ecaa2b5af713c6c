/*
 * Reads one burst of bytes from the socket side chosen by isInSocket, logs it, and splits it into
 * HrmcpSendData entries appended to the socket's queue for HrmcpOrderRunThread to dispatch. Each
 * entry carries the isInSocket value current at receipt. When a known command prefix follows a
 * CRLF, the bytes are split at each CRLF: every piece HrmcpThreadXml classifies as a command other
 * than send or crypt becomes its own entry, and the rest is gathered and cut into chunks no larger
 * than the split-byte setting. End of stream, a read failure or a split failure removes the
 * channel.
 */
package com.belnonex.hrmcp.socket.thread;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.properties.HrmcpCipherProxyConf;
import com.belnonex.hrmcp.socket.data.HrmcpSendData;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;
import com.belnonex.hrmcp.socket.properties.HrmcpThreadXml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * This class is thread for data recv.
 */
public class HrmcpRecvThread extends HrmcpThread {

    /**
     * Constructor.
     * @param socketData HrmcpSocketData
     */
    public HrmcpRecvThread(HrmcpSocketData socketData) {
        super(socketData, null);
    }

    /**
     * Run method.
     */
    @Override
    public void exec() {
        SocketChannel channel = null;
        if (socketData.isInSocket()) {
            channel = (SocketChannel) socketData.getConnectSocketKey().channel();
        } else {
            channel = (SocketChannel) socketData.getPostSocketKey().channel();
        }
        ByteArrayOutputStream res = null;
        // Receivable until data.
        try {
            res = new ByteArrayOutputStream();
            ByteBuffer readBuffer = ByteBuffer.allocate(4096);
            long len = 0;
            // Counts consecutive empty reads; any successful read resets it to zero.
            int count = 0;
            String maxByte = HrmcpCipherProxyConf.getInstance().getValue(HrmcpCipherProxyConf.KEY_READ_MAX_SIZE);
            int max = Integer.parseInt(maxByte);
            // Reading stops at the read-max-size setting, at end of stream, or when an empty read
            // finds the collected bytes ending in CRLF. Otherwise ten empty reads 500 ms apart,
            // about five seconds of silence, end the wait. Reaching the size cap can stop in the
            // middle of a line.
            while (res.size() < max) {
                len = channel.read(readBuffer);
                if (len > 0) {
                    res.write(readBuffer.array(), 0, (int) len);
                    // flip sets the position back to zero, so the next read fills the array from
                    // its start, which the write at offset zero relies on.
                    readBuffer.flip();
                    count = 0;
                } else if (len == -1) {
                    HrmcpAcceptThread.getInstance().removeChannel(socketData);
                    return;
                } else {
                    if (new String(res.toByteArray()).endsWith("\r\n") || count == 10) {
                        // The data is received to the end. Or, it timed out because it could not read data.
                        break;
                    }

                    count++;
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        // not need.
                    }
                }
            }
        } catch (IOException e) {
            socketData.setStatus("recv_fail");

            TraceLog.getLoggerInstance().log(Level.WARNING, "recvThread DataRecvError", new Object[] { socketData, e });
            HrmcpAcceptThread.getInstance().removeChannel(socketData);
            return;
        }
        String temp = new String(res.toByteArray());
        // With nothing read, both keys are switched back to OP_READ from the OP_WRITE set in
        // newRecvThread. When bytes were read, the keys stay at OP_WRITE and are left for the
        // workers built from the queued entries.
        if (temp.length() == 0) {
            if (!socketData.getStatus().equals("wating_data")) {
                socketData.setStatus("wating_data");
            }
            socketData.getConnectSocketKey().interestOps(SelectionKey.OP_READ);
            if (socketData.getPostSocketKey() != null) {
                socketData.getPostSocketKey().interestOps(SelectionKey.OP_READ);
            }
        }

        StringBuffer logData = new StringBuffer();
        byte[] byteData = res.toByteArray();
        // Reads longer than 61 bytes are logged as the first 50 and last 10 bytes around a marker;
        // for example, a 100-byte read logs bytes 0 to 49 and 90 to 99.
        if (byteData.length > 61) {
            logData.append(new String(byteData, 0, 50));
            logData.append("||...||");
            logData.append(new String(byteData, (byteData.length - 10), 10));
        } else {
            logData.append(new String(byteData));
        }
        TraceLog.getLoggerInstance().log(Level.INFO,
                  "RecvThreadIP=" + channel.socket().getInetAddress().getHostAddress()
                + "\t" + "( " + res.size() + " byte)" + "\t" + logData.toString(), new Object[] { socketData });
        boolean hit = false;
        List<byte[]> recvData = new LinkedList<byte[]>();
        List<String> commandList = HrmcpThreadXml.getInstance().getPrefix();
        // if recv data exist known prefix, process this data.
        for (int i = 0; i < commandList.size(); i++) {
            String command = commandList.get(i);
            // Only a prefix preceded by CRLF counts, so a single-line read that starts with a
            // command stays whole as one piece.
            if (temp.indexOf("\r\n" + command) != -1) {
                // Hit known prefix, split byte data.
                Binary recvDataByte = new Binary(res.toByteArray());
                recvData = recvDataByte.split("\r\n");
                hit = true;
                break;
            }
        }
        if (!hit) {
            // Could not hit prefix.
            recvData.add(res.toByteArray());
        }

        /************* Data separation *******************/
        try {
            String splitByte = HrmcpCipherProxyConf.getInstance().getValue(HrmcpCipherProxyConf.KEY_SPLIT_BYTE);
            // max is the largest chunk of gathered payload queued as one entry.
            int max = Integer.parseInt(splitByte);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            for (int i = 0; i < recvData.size(); i++) {
                Binary line = new Binary(recvData.get(i));
                // When the next piece is a command other than send or crypt, the current piece
                // loses its last two bytes. If the current piece is empty or equal to CRLF, it is
                // skipped entirely.
                if (i + 1 < recvData.size()) {
                    // Check by looking ahead one.
                    String className = HrmcpThreadXml.getInstance().agreeData(socketData,
                            new Binary(recvData.get(i + 1)));
                    if (className != null) {
                        if (!className.equals(HrmcpSendThread.class.getCanonicalName())
                            && !className.equals(HrmcpCryptThread.class.getCanonicalName())) {
                            if (!line.equals("\r\n") && line.length() != 0) {
                                line = line.subBinary(0, (line.length() - 2));
                            } else {
                                continue;
                            }
                        }
                    }
                }
                String className = HrmcpThreadXml.getInstance().agreeData(socketData, line);
                // Pieces classified as send, as crypt or as nothing count as payload. A command
                // piece first flushes any gathered payload as one entry, so the queue keeps the
                // received order, and is then queued alone.
                if ((className != null)
                 && (!className.equals(HrmcpSendThread.class.getCanonicalName()))
                 && (!className.equals(HrmcpCryptThread.class.getCanonicalName()))) {
                    if (baos.size() != 0) {
                        HrmcpSendData sendData = new HrmcpSendData(socketData.isInSocket(),
                                                                   new Binary(baos.toByteArray()));
                        socketData.addSendData(sendData);
                        baos.flush();
                        baos.reset();
                    }
                    HrmcpSendData sendData = new HrmcpSendData(socketData.isInSocket(), line);
                    socketData.addSendData(sendData);
                } else {
                    baos.write(line.getBytes());
                    // Once gathered payload passes max, it is cut into max-sized entries plus a
                    // remainder and the buffer is emptied; for example, 2500 bytes with max 1000
                    // become entries of 1000, 1000 and 500.
                    if (baos.size() > max) {
                        byte[] recvByteData = baos.toByteArray();
                        for (int start = 0; baos.size() > start;) {
                            int len = max;
                            if (recvByteData.length < (start + max)) {
                                len = recvByteData.length - start;
                            }
                            byte[] b = new byte[len];
                            for (int j = 0; j < len; j++) {
                                b[j] = recvByteData[j + start];
                            }
                            HrmcpSendData sendData = new HrmcpSendData(socketData.isInSocket(), new Binary(b));
                            socketData.addSendData(sendData);
                            start = start + len;
                        }

                        baos.flush();
                        baos.reset();
                    }
                }
            }
            // Payload still gathered after the last piece is queued as a final entry.
            if (baos.size() != 0) {
                socketData.addSendData(new HrmcpSendData(socketData.isInSocket(), new Binary(baos.toByteArray())));

                baos.flush();
            }

        } catch (IOException e) {
            socketData.setStatus("recv_fail");

            TraceLog.getLoggerInstance()
                .log(Level.WARNING, "recvThread Data partition error", new Object[] { socketData, e });
            HrmcpAcceptThread.getInstance().removeChannel(socketData);
            return;
        }
    }
}
