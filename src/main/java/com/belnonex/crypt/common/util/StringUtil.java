/*
 * Static helpers that turn bytes into lowercase hex text and back, percent-encode a string's UTF-8
 * bytes, and split text into pieces that keep their separator.
 */
package com.belnonex.crypt.common.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

/**
 * 文字列に対して変換を行う共通クラス
 */
public class StringUtil {
    /**
     * コンストラクタ
     */
    public StringUtil(){
        super();
    }
    /**
     * byte配列から16進数文字列に変換
     * @param block ブロック
     * @return 16進数文字列
     */
    public static String toHexString(byte[] block){
        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < block.length; i++) {
            // Masking with 0xff maps negative bytes to 0 through 255, and single digits get a
            // leading zero, so each byte gives two digits: -1 becomes "ff" and 10 becomes "0a".
            String tmp = Integer.toHexString(block[i] & 0xff);
            if(tmp.length() == 1) {
                buffer.append('0').append(tmp);
            } else {
                buffer.append(tmp);
            }
        }


        return buffer.toString();
    }
    /**
     * 16進数文字列からbyte配列に変換
     * @param data 16進数文字列
     * @return ブロック
     */
    public static byte[] toByte(String data) {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        for(int i=0; i<data.length(); i+=2) {
            // Reads two characters per byte. An odd-length string makes substring throw
            // StringIndexOutOfBoundsException, and a non-hex pair makes parseInt throw
            // NumberFormatException.
            message.write(Integer.parseInt(data.substring(i, i + 2), 16));
        }
        return message.toByteArray();
    }
    /**
     * 文字データのURLエンコード(UTF-8のバイト単位)
     * @param cmd エンコード対象文字列
     * @return 変換済文字列
     */
    public static String encode(String cmd) {

        StringBuffer buffer = new StringBuffer();
        char work;
        byte[] bytes = cmd.getBytes(StandardCharsets.UTF_8);
        for(int i=0; i<bytes.length; i++) {
            work = (char)(bytes[i] & 0xff);

            // Only ASCII letters, digits and underscore pass through unchanged; every other byte,
            // including '.', '-' and space, becomes %xx in lowercase hex, so "é" encodes as
            // "%c3%a9".
            if((work>='0' && work<='9') || (work>='a' && work<='z') || (work>='A' && work<='Z') || work == '_') {
                buffer.append(work);
            } else {
                String code = Integer.toHexString(work);
                if(code.length()==1) {
                    code="0" + code;
                }
                buffer.append("%" + code);

            }
        }
        return buffer.toString();
    }
    /**
     * 文字データのSplit
     * @param data 文字列
     * @param regex 分割のための文字
     * @return 分割結果
     */
    public static List<String> split(String data, String regex) {
        String temp = data;
        List<String> recvData = new LinkedList<String>();
        int i = -1;
        while((i = temp.indexOf(regex)) != -1 && i + 2 <= temp.length()) {
            // The cut is made two characters after the match starts, so with a two-character
            // separator each piece ends with it and the text after it becomes the remainder.
            i += 2;
            String line = temp.substring(0, i);
            recvData.add(line);
            temp = temp.substring(i);
        }

        if(temp.length() != 0) {
            recvData.add(temp);
        }

        return recvData;

    }
}
