package com.belnonex.hrmcp.socket.thread;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;

/**
 * This class is super class for hrmcp threads.
 */
public abstract class HrmcpThread extends Thread {

    /**
     * This field is socket data.
     */
    protected HrmcpSocketData socketData;

    /**
     * This field is recv data.
     */
    protected Binary data;

    /**
     * If thread doing, this field is true.
     */
    private boolean doing;

    /**
     * Constructor.
     * @param socketData HrmcpSocketData
     * @param data Binary
     */
    public HrmcpThread(HrmcpSocketData socketData, Binary data) {
        // Base class for work items. Subclasses implement exec, and run wraps it so that any error
        // drops the channel.
        this.socketData = socketData;
        this.data = data;
        // doing is true from construction, not from start, so the dispatcher treats a queued but
        // unstarted worker as busy.
        doing = true;
    }

    @Override
    public void run() {
        try {
            // Any Throwable from exec, including runtime errors, is logged and closes the
            // connection.
            exec();
        } catch (Throwable t) {
            TraceLog.getLoggerInstance().log(Level.WARNING, "thread submit error.", new Object[] { socketData, t });
            HrmcpAcceptThread.getInstance().removeChannel(socketData);
        } finally {
            // Always cleared, even on failure, so the dispatcher and the waits in newThread can
            // move on.
            doing = false;
        }
    }

    /**
     * Thread execute method.
     */
    public abstract void exec();

    /**
     * If thread doing, true.
     * @return boolean
     */
    public boolean isDoing() {
        // This is a plain field read across threads with no volatile or locking.
        return doing;
    }

    /**
     * To send data on socket.
     * @param sendData Binary
     * @param socketChannel SocketChannel
     * @throws IOException The IOException
     */
    protected void send(Binary sendData, SocketChannel socketChannel) throws IOException {
        try {
            // The whole buffer of the Binary is written, from position 0 up to its capacity.
            ByteBuffer b = sendData.getByteBuffer();
            long d = 0;
            b.clear();
            while (b.hasRemaining()) {
                // A non-blocking channel may accept only part of the data, so writing repeats
                // until nothing remains, with a 10 ms pause between writes.
                d += socketChannel.write(b);
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    // not need.
                }
            }
            // Flip after writing; the logged count d is the total number of bytes actually
            // written.
            b.flip();
            StringBuffer logData = new StringBuffer();
            byte[] byteData = sendData.getBytes();
            // The same 50 + 10 byte shortening is used as in the receive log.
            if (byteData.length > 61) {
                logData.append(new String(byteData, 0, 50));
                logData.append("||...||");
                logData.append(new String(byteData, (byteData.length - 10), 10));
            } else {
                logData.append(new String(byteData));
            }

            TraceLog.getLoggerInstance().log(Level.INFO,
                      "SendThreadIP=" + socketChannel.socket().getInetAddress().getHostAddress()
                    + "\t" + "( " + d + " / " + sendData.getBytes().length + " byte)" + "\t" + logData.toString(),
                      new Object[] { socketData });
        } catch (IOException e) {
            TraceLog.getLoggerInstance().log(Level.WARNING, "thread DataSendError", new Object[] { socketData, e });
            HrmcpAcceptThread.getInstance().removeChannel(socketData);
            // The channel is removed here, and the exception is rethrown so callers can skip their
            // own follow-up steps.
            throw e;
        }
    }
}
