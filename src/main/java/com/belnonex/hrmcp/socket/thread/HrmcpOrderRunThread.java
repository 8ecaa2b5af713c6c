/*
 * Endlessly walks every socket in HrmcpSocketDataBase and turns queued HrmcpSendData entries into
 * workers through HrmcpThreadManager.newThread. It starts at most one worker per socket at a time,
 * so the entries HrmcpRecvThread queued for a socket run in the order they were queued. A local
 * map holds the last worker started for each socket, and that worker's isDoing flag decides
 * whether the next entry may be polled. Sleeps of 10 ms keep the loop from spinning when there are
 * no sockets or nothing is queued.
 */
package com.belnonex.hrmcp.socket.thread;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.hrmcp.socket.data.HrmcpSendData;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;
import com.belnonex.hrmcp.socket.data.HrmcpSocketDataBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;

/**
 * This class is thread for data sequential execution.
 */
public class HrmcpOrderRunThread extends Thread {

    /**
     * Run method.
     */
    @Override
    public void run() {
        // last thread started for each socket.
        Map<HrmcpSocketData, HrmcpThread> threads = new HashMap<HrmcpSocketData, HrmcpThread>();

        try {
            while (true) {
                // if socket data size = 0, sleep 10 milliseconds.
                if (HrmcpSocketDataBase.getInstance().getAllSocketData().size() == 0) {
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        // not need.
                    }
                } else {
                    // data queue empty count.
                    int count = 0;
                    for (Iterator<HrmcpSocketData> sockets = HrmcpSocketDataBase.getInstance().getAllSocketData()
                            .iterator(); sockets.hasNext();) {
                        HrmcpSocketData socketData = sockets.next();
                        Queue<HrmcpSendData> datas = socketData.getDataQueue();
                        if (!datas.isEmpty()) {
                            // if send data exist, try doing,
                            HrmcpThread t = threads.get(socketData);
                            // While a socket's previous worker is still running, its queue is left
                            // untouched. The 50 ms sleep also holds up the walk over every other
                            // socket, and the entry is retried on a later pass.
                            if (t != null && t.isDoing()) {
                                // if doing, sleep 50 milliseconds.
                                try {
                                    sleep(50);
                                } catch (InterruptedException e) {
                                    // not need.
                                }
                            } else {
                                // if not doing, call next thread.
                                HrmcpSendData sendData = datas.poll();
                                // The direction recorded when the data was received is put back on
                                // the shared socket data before the worker is created, because
                                // workers such as HrmcpSendThread pick their channel from
                                // isInSocket.
                                socketData.setInSocket(sendData.isInSocket());
                                t = HrmcpThreadManager.getInstance().newThread(sendData.getData(), socketData);
                                // newThread returns null when it rejects the data. The null is
                                // stored and, like a finished worker, lets the next entry through.
                                threads.put(socketData, t);
                                continue;
                            }
                        } else {
                            count++;
                        }
                    }

                    List<HrmcpSocketData> temp = HrmcpSocketDataBase.getInstance().getAllSocketData();
                    // remove thread without target.
                    if (threads.size() != HrmcpSocketDataBase.getInstance().getAllSocketData().size()) {
                        for (Iterator<HrmcpSocketData> keys = threads.keySet().iterator(); keys.hasNext();) {
                            HrmcpSocketData socketData = keys.next();
                            HrmcpThread t = threads.get(socketData);
                            if (temp.contains(socketData) && t != null && t.isDoing()) {
                                continue;
                            }
                            keys.remove();
                            threads.remove(socketData);
                        }
                    }

                    // if all data queue empty, sleep 10 milliseconds.
                    if (count == HrmcpSocketDataBase.getInstance().getAllSocketData().size()) {
                        try {
                            sleep(10);
                        } catch (InterruptedException e) {
                            // not need.
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any Throwable ends the loop, so once this is logged this thread dispatches no queue
            // again.
            TraceLog.getLoggerInstance().log(Level.WARNING, "order error.", t);
            // nothing do.
        }
    }
}
