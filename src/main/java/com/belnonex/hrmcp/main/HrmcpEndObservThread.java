/*
 * Shutdown hook that stops the proxy's parts in order: it closes the accept thread, shuts down the
 * thread pool and clears the temp folder. Each step is logged.
 */
package com.belnonex.hrmcp.main;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.hrmcp.file.HrmcpTempFolder;
import com.belnonex.hrmcp.socket.thread.HrmcpAcceptThread;
import com.belnonex.hrmcp.socket.thread.HrmcpThreadManager;

/**
 * cipherproxy終了時の処理を行うスレッドです。<br>
 *
 */
public class HrmcpEndObservThread extends Thread {

	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		TraceLog.getLoggerInstance().info(
				"******************************************************************\r\n*\r\n* cipher/proxy stop."
						+ "\r\n*\r\n******************************************************************");

		// シャットダウン処理
		HrmcpAcceptThread.getInstance().close();
		TraceLog.getLoggerInstance().info("selector close.");

		HrmcpThreadManager.getInstance().shutdown();
		TraceLog.getLoggerInstance().info("threadPool shoutdown.");

		HrmcpTempFolder.getInstance().clear();
		TraceLog.getLoggerInstance().info("temp folder clean.");

		TraceLog.getLoggerInstance().info("------------------- all end -------------------\r\n");
		// Ends the trace log last, because every earlier step still writes to it.
		TraceLog.getInstance().end();
	}
}
