/*
 * Owns the single fixed-size pool that runs workers and builds workers from received data.
 * newThread asks HrmcpThreadXml which class handles the data, builds it by reflection and switches
 * the socket's keys to OP_WRITE so no new reads are reported while it runs. Unmatched data instead
 * gets a state-error reply and the channel is removed. newRecvThread makes the same key switch for
 * a HrmcpRecvThread, and shutdown stops the pool.
 */
package com.belnonex.hrmcp.socket.thread;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.crypt.common.thread.AbortPolicy;
import com.belnonex.crypt.common.thread.CommonSynchronousQueue;
import com.belnonex.crypt.common.util.Binary;
import com.belnonex.hrmcp.properties.HrmcpCipherProxyConf;
import com.belnonex.hrmcp.socket.command.HrmcpAbstractCommand;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;
import com.belnonex.hrmcp.socket.properties.HrmcpThreadXml;

import java.lang.reflect.Constructor;
import java.nio.channels.SelectionKey;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * This class is thread manager for client access.
 */
public class HrmcpThreadManager {

    /**
     * This is instance.
     */
    private static final HrmcpThreadManager INSTANCE = new HrmcpThreadManager();

    /**
     * This field is thread pool.
     */
    private ThreadPoolExecutor pool;

    /**
     * Constructor.
     */
    private HrmcpThreadManager() {
        // read limitation.
        String threadNum = HrmcpCipherProxyConf.getInstance().getValue(HrmcpCipherProxyConf.KEY_MAX_THREAD_NUM);
        // A value outside 10 to 50 falls back to 30: 5 and 60 both give 30, while 20 is kept. A
        // non-numeric value makes parseInt throw while the singleton is being initialised.
        int maxThread = Integer.parseInt(threadNum);
        if (maxThread < 10 || maxThread > 50) {
            maxThread = 30;
        }

        // Creating Thread Pools.
        pool = new ThreadPoolExecutor(
                maxThread, maxThread, 60, TimeUnit.SECONDS,
                new CommonSynchronousQueue(), new AbortPolicy());
    }

    /**
     * This method is to get a single instance.
     * @return HrmcpThreadManager
     */
    public static HrmcpThreadManager getInstance() {

        return INSTANCE;
    }

    /**
     * Create thread from command.
     * @param data Binary
     * @param socketData HrmcpSocketData
     * @return HrmcpThread
     */
    public HrmcpThread newThread(Binary data, HrmcpSocketData socketData) {
        String className = HrmcpThreadXml.getInstance().agreeData(socketData, data);
        HrmcpThread thread = null;
        if (className == null) {
            String errorData = new String(data.getBytes());
            // ------------------- ERROR EVENT -------------------
            if (errorData.length() > 30) {
                // Only the first 30 characters of rejected data are logged.
                errorData = errorData.substring(0, 30) + "...";
            }
            TraceLog.getLoggerInstance().log(
                      Level.WARNING, "state error. "
                    + "[now status:" + socketData.getStatus() + "]" + "[data:" + errorData + "]",
                      new Object[] { socketData });
            String nowStatus = socketData.getStatus();
            // The new status names the state that was waiting when the data arrived: helloX, ip,
            // or any other state as illegal data.
            if (nowStatus.equals("wating_helloX")) {
                socketData.setStatus("not_helloX");
            } else if (nowStatus.equals("wating_ip")) {
                socketData.setStatus("not_ip");
            } else {
                socketData.setStatus("illegal_data_recieved");
            }

            // With isInSocket false, HrmcpSendThread writes to the connect socket, so the error
            // reply goes there.
            socketData.setInSocket(false);
            thread = new HrmcpSendThread(socketData, new Binary(HrmcpAbstractCommand.RET_STATE_ERROR));
            // The reply thread is started directly rather than through the pool. This method then
            // polls every millisecond until the thread finishes, so the reply is written before
            // removeChannel drops the channel.
            thread.start();
            while (thread.isDoing()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    TraceLog.getLoggerInstance().log(Level.FINEST, "thread not sleep", new Object[] { socketData, e });
                }
            }
            HrmcpAcceptThread.getInstance().removeChannel(socketData);
            return null;
        }

        // create thread.
        try {
            // The named class needs a public constructor taking HrmcpSocketData and Binary and
            // must extend HrmcpThread. A missing class or constructor, or a failed cast, lands in
            // the catch and removes the channel.
            Class<?> newClass = Class.forName(className);
            Constructor<?> cons = newClass.getConstructor(HrmcpSocketData.class, Binary.class);
            thread = (HrmcpThread) cons.newInstance(socketData, data);
        } catch (Exception e) {
            // ------------------- ERROR EVENT -------------------
            TraceLog.getLoggerInstance().log(Level.WARNING, "thread not run", new Object[] { socketData, e });
            HrmcpAcceptThread.getInstance().removeChannel(socketData);
            return null;
        }

        // to stop getting data.
        socketData.getConnectSocketKey().interestOps(SelectionKey.OP_WRITE);
        // As with the connect key above, OP_WRITE replaces OP_READ until the worker sets OP_READ
        // again. The post key can be null, hence the check.
        if (socketData.getPostSocketKey() != null) {
            socketData.getPostSocketKey().interestOps(SelectionKey.OP_WRITE);
        }

        HrmcpThreadPoolHandler handler = new HrmcpThreadPoolHandler();
        handler.registerThread(thread);
        return thread;
    }

    /**
     * Create recv thread.
     * @param socketData HrmcpSocketData
     */
    public void newRecvThread(HrmcpSocketData socketData) {
        // Create threads.
        socketData.getConnectSocketKey().interestOps(SelectionKey.OP_WRITE);
        if (socketData.getPostSocketKey() != null) {
            socketData.getPostSocketKey().interestOps(SelectionKey.OP_WRITE);
        }
        // HrmcpRecvThread has no constructor taking HrmcpSocketData and Binary, so it is created
        // here directly instead of through newThread.
        HrmcpRecvThread thread = new HrmcpRecvThread(socketData);
        // Execute threads.
        HrmcpThreadPoolHandler handler = new HrmcpThreadPoolHandler();
        handler.registerThread(thread);
    }

    /**
     * shutdown. stop all thread.
     */
    public void shutdown() {
        try {
            // shutdownNow interrupts running workers, whose sleeps catch and ignore the interrupt.
            pool.shutdownNow();
        } catch (Exception e) {
            TraceLog.getLoggerInstance().log(Level.WARNING, "Thread pool not end.", e);
        }
    }

    /**
     * Execute Thread in Pool.
     * @param run The run
     * @return boolean true:thread exec ok.
     */
    private boolean execute(Runnable run) {
        try {
            pool.execute(run);

            return true;
        } catch (RejectedExecutionException e) {
            TraceLog.getLoggerInstance().log(Level.WARNING, "not runnable", e);

            return false;
        }
    }

    /**
     * It registers the thread in the thread pool.
     */
    private class HrmcpThreadPoolHandler {

        /**
         * Constructor.
         */
        public HrmcpThreadPoolHandler() {
            super();
        }

        /**
         * Process thread registration.
         * @param r The Runnable
         * @return boolean true:thread exec ok.
         */
        public boolean registerThread(Runnable r) {
            // Threads are registered in a thread pool.
            return execute(r);
        }
    }
}
