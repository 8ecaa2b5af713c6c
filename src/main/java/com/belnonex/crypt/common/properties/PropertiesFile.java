/*
 * Reads a properties file once, when the object is built, and answers key lookups from that
 * snapshot, so later edits to the file are not seen.
 */
package com.belnonex.crypt.common.properties;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * プロパティファイルクラス
 */
public class PropertiesFile {
    /** ファイルパス */
    protected String filePath;
    /** プロパティオブジェクト */
    protected Properties prop;

    /**
     * コンストラクタ
     * @param fileName ファイルパス
     */
    public PropertiesFile(final String fileName) {
        filePath = fileName;
        load(new Properties());
    }

    /**
     * プロパティファイルを読み込む
     * @param def デフォルト値のセット
     */
    private void load(final Properties def) {
        prop = new Properties(def);
        BufferedReader br = null;
        try {
            // FileReader decodes the file with the platform default charset.
            br = new BufferedReader(new FileReader(filePath));
            // An IOException such as a missing file is swallowed, which leaves prop empty, so
            // lookups then return null.
            prop.load(br);
        } catch (IOException e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 指定されたプロパティに対する値を取得する。
     * 指定されたキー値がなかった場合、
     * このプロパティリストのデフォルトのプロパティリストで検索される。
     * @param key プロパティに対するキー値
     * @return 指定されたプロパティに対する値
     */
    public String getValue(String key) {
        // An absent key falls back to the defaults given to load, and the constructor passes an
        // empty set, so the result is null.
        return prop.getProperty(key);
    }
}
