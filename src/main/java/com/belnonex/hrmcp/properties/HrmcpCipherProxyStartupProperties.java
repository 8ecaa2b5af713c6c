/*
 * Holds the startup file's settings, such as the config, log, temp and key folders. It is created
 * once by init with the path given at launch, and other property classes read their folder from
 * it.
 */
package com.belnonex.hrmcp.properties;

import com.belnonex.crypt.common.properties.PropertiesFile;

/**
 * 起動ファイルプロパティです。
 *
 */
public class HrmcpCipherProxyStartupProperties extends PropertiesFile {
	/** 自クラスのインスタンス */
	private static HrmcpCipherProxyStartupProperties instance;

	/** プロパティキーBIN */
	public static final String BIN = "hrmcp_bin";
	/** プロパティキーCONFIG */
	public static final String CONFIG = "hrmcp_config";
	/** プロパティキーDATA */
	public static final String DATA = "hrmcp_data";
	/** プロパティキーLOG */
	public static final String LOG = "hrmcp_log";
	/** プロパティキーTEMP */
	public static final String TEMP = "hrmcp_temp";
	/** プロパティキーKEY */
	public static final String KEY = "hrmcp_key";
	/** プロパティキーPID */
	public static final String PID = "pid";

	/**
	 * コンストラクタ<br>
	 *
	 * @param filePath
	 *            起動ファイルのフルパス
	 */
	private HrmcpCipherProxyStartupProperties(String filePath) {
		super(filePath);
	}

	/**
	 * 自クラスのインスタンスを生成します。<br>
	 * 生成済みの場合は何もしません。
	 *
	 * @param filePath
	 *            起動ファイルのフルパス
	 */
	public static synchronized void init(String filePath) {
		// Only the first call takes effect; later calls with a different path are ignored.
		if (instance == null) {
			instance = new HrmcpCipherProxyStartupProperties(filePath);
		}
	}

	/**
	 * インスタンスを取得します。
	 *
	 * @return 自クラスのインスタンス
	 */
	public static HrmcpCipherProxyStartupProperties getInstance() {
		// Not synchronized. It returns null until init has been called, so callers must run after
		// init.
		return instance;
	}
}
