/*
 * Starts the proxy process and keeps its main thread parked until it is told to stop. main() reads
 * the startup file path, loads the startup properties, sets up a rotating trace log from
 * cipherproxy.conf and checks common.ini. It then starts the order thread and the accept thread
 * and registers HrmcpEndObservThread as a shutdown hook. After that it waits on the lock's
 * condition until exit() sets endFlag, and ends the JVM with 0 for a normal stop or 1 for any
 * failure.
 */
package com.belnonex.hrmcp.main;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.hrmcp.file.HrmcpLogFolder;
import com.belnonex.hrmcp.log.HrmcpCipherProxyLogFormatter;
import com.belnonex.hrmcp.properties.HrmcpCipherProxyConf;
import com.belnonex.hrmcp.properties.HrmcpCipherProxyStartupProperties;
import com.belnonex.hrmcp.properties.HrmcpCommonIni;
import com.belnonex.hrmcp.socket.thread.HrmcpAcceptThread;
import com.belnonex.hrmcp.socket.thread.HrmcpOrderRunThread;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Level;

/**
 * cipherproxyのメインクラスです。
 *
 */
public class HrmcpCipherProxyMain {

	/** cipherproxyのインスタンス */
	private static HrmcpCipherProxyMain INSTANCE = new HrmcpCipherProxyMain();
	/** 終了フラグ */
	private boolean endFlag = false;
	/** 排他制御オブジェクト */
	private final Lock lock = new ReentrantLock();
	/** 待ち受け制御オブジェクト */
	private final Condition condition = lock.newCondition();

	/**
	 * インスタンスを取得します。
	 *
	 * @return cipherproxyのインスタンス
	 */
	public static HrmcpCipherProxyMain getInstance() {
		return INSTANCE;
	}

	/**
	 * cipherproxyのmainメソッドです。<br>
	 * Javaのプロパティ「cipherproxy.file.startup」に起動ファイルまでのパスを設定する必要があります。<br>
	 *
	 *
	 * @param args
	 *            コマンド引数。使用しません。
	 */
	public static void main(String[] args) {
		// The static entry point only hands over to the shared instance, so exit() called from
		// elsewhere signals the same lock and condition that this call waits on.
		INSTANCE.main();
	}

	/**
	 * cipherproxyを終了する時に呼んで下さい。
	 *
	 */
	public void exit() {
		try {
			lock.lock();
			// endFlag is set under the lock before signalling, so a call that comes before main()
			// starts waiting is not lost: the while loop sees the flag and never awaits.
			endFlag = true;
			condition.signal();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * cipherproxyのメインメソッドです。<br>
	 *
	 */
	public void main() {
		// Starts at 1 so that every path except the normal wake-up ends the process with an error
		// code.
		int endCode = 1;
		// Records whether TraceLog is ready, so the catch block knows whether it can log to the
		// trace file or must fall back to stderr.
		boolean traceLog = false;
		try {
			/* 起動ファイルのチェック */
			String startupFilePath = System.getProperty("cipherproxy.file.startup");
			// Any failure here is caught below and only printed to stderr, because the trace log
			// does not exist yet.
			if ((startupFilePath == null) || (startupFilePath.length() == 0) || !new File(startupFilePath).exists()) {
				throw new Exception("startupFile is error. path:" + startupFilePath);
			}
			/* 起動ファイル読み込み */
			HrmcpCipherProxyStartupProperties.init(startupFilePath);

			/* cipherproxy.confプロパティ */
			String traceNum = HrmcpCipherProxyConf.getInstance().getValue(HrmcpCipherProxyConf.KEY_TRACE_NUM);
			String traceSize = HrmcpCipherProxyConf.getInstance().getValue(HrmcpCipherProxyConf.KEY_TRACE_SIZE);
			String traceLv = HrmcpCipherProxyConf.getInstance().getValue(HrmcpCipherProxyConf.KEY_TRACE_LV);
			/* 起動ファイルプロパティ */
			String logFilePath = HrmcpCipherProxyStartupProperties.getInstance().getValue(
					HrmcpCipherProxyStartupProperties.LOG);
			if (!logFilePath.endsWith(File.separator)) {
				logFilePath = logFilePath + File.separator;
			}
			// FileHandler replaces %g with the generation number, so three files give
			// cipherproxy_trace0.log to cipherproxy_trace2.log.
			logFilePath = logFilePath + "cipherproxy_trace%g.log";
			/* 各ファイルのサイズ(KB) */
			int size = Integer.parseInt(traceSize);
			// The size is in KB and is kept to 1024 through 4096. For example, 512 becomes 1024,
			// and 2048 gives a 2048 * 1024 = 2,097,152-byte limit per file. A value that is not a
			// number throws here and the process exits with 1.
			if ((1024 > size) || (size > 4096)) {
				size = 1024;
			}
			/* ログのファイル数 */
			int num = Integer.parseInt(traceNum);
			// The file count is kept to 1 through 5. Anything else, for example 0 or 8, falls back
			// to 3.
			if ((1 > num) || (num > 5)) {
				num = 3;
			}

			/* トレースLV(範囲外なら2) */
			int lv = Integer.parseInt(traceLv);
			if ((1 > lv) || (lv > 4)) {
				lv = 2;
			}

			/* TraceLogの初期化 */
			FileHandler handler = new FileHandler(logFilePath, size * 1024, num, true);// 上限サイズ、ファイル数、追記
			TraceLog.getInstance().init(lv, handler, new HrmcpCipherProxyLogFormatter());
			traceLog = true;
			/* 起動ログ出力 */
			TraceLog.getLoggerInstance().info(
					"******************************************************************\r\n*\r\n* cipher/proxy start."
							+ "\r\n*\r\n******************************************************************");
			TraceLog.getLoggerInstance().info(
					"max Mem:" + Runtime.getRuntime().maxMemory() + ", total Mem:" + Runtime.getRuntime().totalMemory());

			/* common.iniのチェック */
			StringBuffer errorMsg = new StringBuffer();
			boolean isNg = false;
			String lPort = HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_LOCAL_ACCEPT_PORTNO);
			String gPort = HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_GLOBAL_ACCEPT_PORTNO);
			// At least one accept port must be set. All problems are gathered into errorMsg, so
			// one run reports every missing key at once.
			if (((lPort == null) || (lPort.length() == 0)) && ((gPort == null) || (gPort.length() == 0))) {
				// ローカル・グローバル両方無しはNG
				isNg = true;
				errorMsg.append(HrmcpCommonIni.KEY_LOCAL_ACCEPT_PORTNO);
				errorMsg.append(" and ");
				errorMsg.append(HrmcpCommonIni.KEY_GLOBAL_ACCEPT_PORTNO);
				errorMsg.append(" noting.");
				errorMsg.append(System.getProperty("line.separator"));
			}
			// A global port also needs both the destination IP and the destination port for
			// forwarding.
			if ((gPort != null) && (gPort.length() != 0)) {
				// グローバル有りの場合
				String appIp = HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_SEND_APP_IP_ADDRESS);
				if ((appIp == null) || (appIp.length() == 0)) {
					isNg = true;
					errorMsg.append(HrmcpCommonIni.KEY_SEND_APP_IP_ADDRESS);
					errorMsg.append(" noting.");
					errorMsg.append(System.getProperty("line.separator"));
				}
				String appPort = HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_SEND_APP_PORTNO);
				if ((appPort == null) || (appPort.length() == 0)) {
					isNg = true;
					errorMsg.append(HrmcpCommonIni.KEY_SEND_APP_PORTNO);
					errorMsg.append(" noting.");
					errorMsg.append(System.getProperty("line.separator"));
				}
			}
			// A local port needs LocalIpAddress.
			if ((lPort != null) && (lPort.length() != 0)) {
				// ローカル有りの場合
				String ip = HrmcpCommonIni.getInstance().getValue(HrmcpCommonIni.KEY_LOCAL_IP_ADDRESS);
				if ((ip == null) || (ip.length() == 0)) {
					isNg = true;
					errorMsg.append(HrmcpCommonIni.KEY_LOCAL_IP_ADDRESS);
					errorMsg.append(" noting.");
					errorMsg.append(System.getProperty("line.separator"));
				}
			}
			if (isNg) {
				endCode = 1;
				throw new Exception("common.ini error." + System.getProperty("line.separator") + errorMsg.toString());
			}

			/* コマンド格納スレッド開始 */
			HrmcpOrderRunThread orderThread = new HrmcpOrderRunThread();
			orderThread.start();

			/* Socket受付スレッド初期設定・開始 */
			HrmcpAcceptThread.getInstance().init();
			HrmcpAcceptThread.getInstance().start();

			/* cipherproxy停止スレッド追加 */
			HrmcpEndObservThread endThread = new HrmcpEndObservThread();
			// The hook runs when the JVM shuts down, which includes the System.exit below. A
			// failure before this line means no hook is registered.
			Runtime.getRuntime().addShutdownHook(endThread);

			// 起動完了時刻の確定
			HrmcpCipherProxyData.getInstance();
			// 起動完了ログ
			HrmcpLogFolder.getInstance().addStartupLogFile("[start]");

			// イベントの待ち受け
			lock.lock();
			// The loop re-checks endFlag after each wake-up, so a spurious return from await does
			// not end the process.
			while (!endFlag) {
				condition.await();
			}
			endCode = 0;
		} catch (Throwable t) {
			if (traceLog) {
				TraceLog.getLoggerInstance().log(Level.SEVERE, "error.", t);
			} else {
				t.printStackTrace();
			}
			endCode = 1;
			try {
				// Records the failure message in the startup log; an IOException here is ignored
				// because the process is exiting anyway.
				HrmcpLogFolder.getInstance().addStartupLogFile("[start error] " + t.getMessage());
			} catch (IOException e1) {
			}
		} finally {
			try {
				// If an exception came before lock.lock(), the lock is not held and unlock throws
				// IllegalMonitorStateException, which is swallowed.
				lock.unlock();
			} catch (Exception e) {
			}
		}
		System.exit(endCode);
	}
}
