/*
 * Command-line tool that creates a DSA key pair for one IP address and saves it through
 * HrmcpKeyFolder. The folder comes from the hrmcp_folder property and the IP from the hrmcp_ip
 * property. Any failure prints the stack trace and exits with 1.
 */
package com.belnonex.hrmcp.main;

import com.belnonex.crypt.common.security.DSAKey;
import com.belnonex.hrmcp.file.HrmcpKeyFolder;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * cipherproxyの相互認証用メインクラスです。
 *
 */
public class HrmcpCrossCertificationMain {

	/**
	 * cipherproxyの相互認証用メインクラスです。<br>
	 * Javaのプロパティ「hrmcp_folder」に作成先のフォルダ、「hrmcp_ip」に作成する鍵を使用するIPアドレスを設定します。
	 *
	 * @param args
	 *            コマンド引数。使用しません。
	 */
	public static void main(String[] args) {
		try {
			String tempPath = System.getProperty("hrmcp_folder");
			String ip = System.getProperty("hrmcp_ip");
			/* チェック */
			if ((tempPath == null) || (tempPath.length() == 0) || (ip == null) || (ip.length() == 0)) {
				throw new Exception("short of param.");
			}
			try {
				// Only used as a format check. A hostname also passes if it can be resolved, since
				// getByName may do a lookup.
				InetAddress.getByName(ip);
			} catch (UnknownHostException e1) {
				throw new Exception("ip format error. ip=" + ip);
			}

			/* 鍵の生成 */
			DSAKey key = new DSAKey();
			key.createPairKey();
			byte[] privateKey = key.getPrivateKey();
			byte[] publicKey = key.getPublicKey();

			/* 鍵の登録 */
			HrmcpKeyFolder.getInstance().setPath(tempPath);
			HrmcpKeyFolder.getInstance().addPrivateKeyFile(ip, privateKey);
			HrmcpKeyFolder.getInstance().addPublicKeyFile(ip, publicKey);
		} catch (Throwable t) {
			t.printStackTrace();
			// A non-zero code is returned only on failure. On success, main simply returns.
			System.exit(1);
		}
	}
}
