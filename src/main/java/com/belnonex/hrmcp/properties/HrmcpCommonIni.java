/*
 * Singleton reader for common.ini in the CONFIG folder. Most keys are served by PropertiesFile.
 * DebugMode is read again from the file on each call, so changes to it take effect while the
 * process runs.
 */
package com.belnonex.hrmcp.properties;

import com.belnonex.crypt.common.properties.PropertiesFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * common.iniを操作するクラスです。
 *
 */
public class HrmcpCommonIni extends PropertiesFile {
	/** 自クラスのインスタンス */
	private static HrmcpCommonIni INSTANCE = new HrmcpCommonIni();
	/** ファイル名 */
	private static final String FILE_NAME = "common.ini";
	/** キー ローカル接続許可ポート番号 */
	public static final String KEY_LOCAL_ACCEPT_PORTNO = "LocalAcceptPortNo";
	/** キー グローバル接続許可ポート番号 */
	public static final String KEY_GLOBAL_ACCEPT_PORTNO = "GlobalAcceptPortNo";
	/** キー データ送信先ポート */
	public static final String KEY_SEND_APP_PORTNO = "SendAppPortNo";
	/** キー データ送信先IP */
	public static final String KEY_SEND_APP_IP_ADDRESS = "SendAppIpAddress";
	/** キー 受信データ受付IP */
	public static final String KEY_LOCAL_IP_ADDRESS = "LocalIpAddress";
	/** キー 暗号化モード */
	public static final String KEY_CRYPT_MODE = "CryptMode";
	/** キー デバッグモード */
	public static final String KEY_DEBUG_MODE = "DebugMode";
	/** キー 別ノードIP取得モード */
	public static final String KEY_RECV_IP_NOTICE_MODE = "RecvIpNoticeMode";

	/**
	 * コンストラクタ<br>
	 *
	 */
	private HrmcpCommonIni() {
		// Needs HrmcpCipherProxyStartupProperties.init to have run before this class is first
		// used, because the path is built from its CONFIG value.
		super(HrmcpCipherProxyStartupProperties.getInstance().getValue(HrmcpCipherProxyStartupProperties.CONFIG)
				+ File.separator + FILE_NAME);
	}

	/**
	 * インスタンスを取得します。
	 *
	 * @return common.iniのインスタンス
	 */
	public static HrmcpCommonIni getInstance() {
		return INSTANCE;
	}

	/* (非 Javadoc)
	 * @see com.belnonex.crypt.common.properties.PropertiesFile#getValue(java.lang.String)
	 */
	@Override
	public String getValue(String key) {
		// DebugModeについてはバッファリングせずにファイルから毎回取得する
		if (!key.equals(KEY_DEBUG_MODE)) {
			return super.getValue(key);
		}

		// The inherited prop is used as defaults. If the file cannot be read, the cached DebugMode
		// value is returned instead.
		Properties tempProp = new Properties(prop);
		InputStream in = null;

		try {
			in = new BufferedInputStream(new FileInputStream(filePath));
			// Loads every key again from the file, and only DebugMode is taken from the result.
			tempProp.load(in);

		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}

		// Returns the fresh value if the file has the key, the cached value if not, and null if
		// neither has it.
		return tempProp.getProperty(key);
	}
}
