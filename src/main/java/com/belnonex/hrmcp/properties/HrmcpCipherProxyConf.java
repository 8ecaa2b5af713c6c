/*
 * Singleton reader for cipherproxy.conf, found in the CONFIG folder named by the startup
 * properties. The key constants name the settings. Values come through the PropertiesFile base
 * class.
 */
package com.belnonex.hrmcp.properties;

import com.belnonex.crypt.common.properties.PropertiesFile;

import java.io.File;

/**
 * cipherproxy.confを操作するクラスです。
 *
 */
public class HrmcpCipherProxyConf extends PropertiesFile {
	/** 自クラスのインスタンス */
	private static HrmcpCipherProxyConf INSTANCE = new HrmcpCipherProxyConf();
	/** ファイル名 */
	private static final String FILE_NAME = "cipherproxy.conf";
	/** キー 同時使用最大ソケット数 */
	public static final String KEY_MAX_SOCKET_NUM = "MaxSocketNum";
	/** キー 同時使用最大スレッド数 */
	public static final String KEY_MAX_THREAD_NUM = "MaxThreadNum";
	/** キー 退避ファイル数 */
	public static final String KEY_TRACE_NUM = "TraceNum";
	/** キー 各ファイルサイズ */
	public static final String KEY_TRACE_SIZE = "TraceSize";
	/** キー トレースレベル */
	public static final String KEY_TRACE_LV = "TraceLv";
	/** キー ソケット分割通信データ1回当りの最大通信量 */
	public static final String KEY_READ_MAX_SIZE = "ReadMaxByte";
	/** キー 分割通信間隔 */
	public static final String KEY_SPLIT_BYTE = "SplitByte";

	/**
	 * コンストラクタ<br>
	 *
	 */
	private HrmcpCipherProxyConf() {
		// Runs during class initialisation, so HrmcpCipherProxyStartupProperties.init must already
		// have run; otherwise getInstance() returns null and this fails. For example, a CONFIG of
		// /opt/conf gives /opt/conf/cipherproxy.conf on a system whose separator is a slash.
		super(HrmcpCipherProxyStartupProperties.getInstance().getValue(HrmcpCipherProxyStartupProperties.CONFIG)
				+ File.separator + FILE_NAME);
	}

	/**
	 * インスタンスを取得します。
	 *
	 * @return cipherproxy.confのインスタンス
	 */
	public static HrmcpCipherProxyConf getInstance() {
		return INSTANCE;
	}

	/* (非 Javadoc)
	 * @see com.belnonex.crypt.common.properties.PropertiesFile#getValue(java.lang.String)
	 */
	@Override
	public String getValue(String key) {
		// キーに対応するプロパティを取得
		return super.getValue(key);
	}
}
