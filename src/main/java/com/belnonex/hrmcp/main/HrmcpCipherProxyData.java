package com.belnonex.hrmcp.main;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  cipherproxyの共有データ
 *
 */
public class HrmcpCipherProxyData {
	/** 日時フォーマット */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	/** 自クラスのインスタンス */
	private static final HrmcpCipherProxyData INSTANCE = new HrmcpCipherProxyData();
	/** 起動完了時刻 */
	private static String wakeupTime = dateFormat.format(new Date());

	private HrmcpCipherProxyData() {
	}

	/**
	 * インスタンスを取得します。
	 *
	 * @return インスタンス
	 */
	public static HrmcpCipherProxyData getInstance() {
		return INSTANCE;
	}

	/**
	 * 起動完了時刻を取得します。
	 *
	 * @return 起動完了時刻
	 */
	public String getWakeupTime() {
		// The time is fixed when this class is first loaded, which HrmcpCipherProxyMain does
		// when startup finishes.
		return wakeupTime;
	}
}
