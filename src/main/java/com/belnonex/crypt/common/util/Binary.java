/*
 * Wraps a byte array in a ByteBuffer and gives string-like operations over its bytes: backward
 * search, slicing, concatenation, comparison, prefix and suffix checks, and splitting. Most
 * methods read the whole backing array from getBytes and ignore the buffer position. subBinary and
 * equals do move the position, and they restore it afterwards, so the shared buffer is left as
 * they found it. concat and subBinary return new objects. split calls search repeatedly, and each
 * call removes one piece ending in the separator.
 */
package com.belnonex.crypt.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * バイナリクラス
 */
public class Binary {
    /** バイナリバッファ */
    private ByteBuffer binary;

    /**
     * コンストラクタ
     * @param str 入力値
     */
    public Binary(String str) {
        // String.getBytes() uses the platform default charset, so the same text can give different
        // bytes on different platforms.
        this(str.getBytes());
    }

    /**
     * コンストラクタ
     * @param b 入力値
     */
    public Binary(byte[] b) {
        binary = ByteBuffer.wrap(b);
    }

    /**
     * バイナリバッファを取得
     * @return バイナリバッファ
     */
    public ByteBuffer getByteBuffer() {
        return binary;
    }

    /**
     * バイナリ配列を取得
     * @return バイナリ配列
     */
    public byte[] getBytes() {
        // ByteBuffer.array() returns the wrapped array itself, not a copy, so writes to it show up
        // in this Binary.
        return binary.array();
    }

    /**
     * バイナリバッファの長さを取得
     * @return バイナリバッファの長さ
     */
    public int length() {
        return getBytes().length;
    }

    /**
     * 文字列が最後に出現するインデックスを返す
     * @param str 検索文字
     * @return インデックス(見つからない場合は-1)
     */
    public int lastIndexOf(String str) {
        if(str == null || str.length() == 0){
            return -1;
        }
        byte[] strByte = str.getBytes();
        byte[] data = getBytes();

        if(strByte.length > data.length){
            return -1;
        }

        boolean hit;

        int i;
        int j;
        int k;
        // Scans from the last byte backwards and compares the rest of the needle right-to-left
        // only where its last byte matches, so the first hit found is the rightmost occurrence.
        for(i=data.length-1; i>-1;i--){
            if(data[i] == strByte[strByte.length - 1]){
                hit = true;
                for(j=strByte.length-1, k=0; j>-1; j--, k++){
                    if(i - k < 0 || data[i - k] != strByte[j]){
                        hit = false;
                        break;
                    }
                }
                if(hit){
                    // Breaking skips the i-- step, so i stays on the final byte of the match; if
                    // nothing matches, the loop ends with i at -1.
                    break;
                }
            }
        }
        if(i == -1){
            return -1;
        }
        // Turns the match's end index into its start: data "abcabc" searched for "bc" hits at i =
        // 5, giving 5 - 2 + 1 = 4.
        return i - strByte.length + 1;
    }

    /**
     * バイナリバッファの部分文字列を取得
     * @param beginIndex 開始位置
     * @param endIndex 最終位置
     * @return バイナリバッファの部分文字列
     */
    public Binary subBinary(int beginIndex, int endIndex) {
        int beforePosition = binary.position();
        // endIndex is exclusive. An endIndex below beginIndex throws NegativeArraySizeException,
        // and a range past the buffer limit makes position or get throw.
        byte[] data = new byte[endIndex - beginIndex];
        binary.position(beginIndex);
        binary.get(data, 0, endIndex - beginIndex);
        binary.position(beforePosition);
        return new Binary(data);
    }

    /**
     * バイナリバッファ結合
     * @param isBefore true：前、false：後
     * @param data 結合する文字列
     * @return 結合した文字列
     * @throws IOException 書き込みエラー
     */
    public Binary concat(boolean isBefore, byte[] data)  throws IOException {
        if(data == null){
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if(isBefore){
            baos.write(data);
            baos.write(getBytes());
        } else {
            baos.write(getBytes());
            baos.write(data);
        }

        // This Binary is left unchanged, and a null argument gives null instead of a copy.
        return new Binary(baos.toByteArray());
    }

    /**
     * バイナリバッファ結合
     * @param isBefore true：前、false：後
     * @param data 結合する文字列
     * @return 結合文字列
     * @throws IOException 書き込みエラー
     */
    public Binary concat(boolean isBefore, Binary data)  throws IOException {
        return concat(isBefore, data.getBytes());
    }

    /**
     * 同一の内容を持っているか
     * @param b 一致判定の内容
     * @return true：一致、false：不一致
     */
    public boolean equals(byte[] b) {
        if(b == null){
            return false;
        }
        int prePosition = binary.position();
        // ByteBuffer.equals compares only the remaining bytes, so the position is moved to 0 to
        // compare the whole content.
        binary.position(0);
        boolean res = binary.equals(ByteBuffer.wrap(b));
        binary.position(prePosition);
        return res;
    }


    /**
     * 同一の内容を持っているか
     * @param data 一致判定の内容
     * @return true：一致、false：不一致
     */
    public boolean equals(String data) {
        return equals(data.getBytes());
    }


    /**
     * 同一の内容を持っているか
     * @param b 一致判定の内容
     * @return true：一致、false：不一致
     */
    public boolean equals(Binary b) {
        return equals(b.getBytes());
    }

    /**
     * 接頭字が完全一致しているか
     * @param prefix 一致判定文字 バイナリ配列
     * @return true：一致、false：不一致
     */
    public boolean startsWith(byte prefix[]) {
        byte[] b = getBytes();

        if(prefix.length > b.length) {
            return false;
        }

        boolean hit = true;

        for(int i=0; i<prefix.length; i++) {
            if(prefix[i] != b[i]) {
                hit = false;
                break;
            }
        }

        return hit;
    }

    /**
     * 接頭字が一致するかを判定
     * @param prefix 一致判定文字
     * @return true：一致、false：不一致
     */
    public boolean startsWith(String prefix) {
        // The byte[] overload treats an empty prefix as a match, but here a null or empty string
        // gives false.
        if(prefix == null || prefix.length() == 0){
            return false;
        }

        return startsWith(prefix.getBytes());
    }

    /**
     * 接尾字が一致するかを判定
     * @param suffixByte 一致判定文字 バイナリ配列
     * @return true：一致、false：不一致
     */
    public boolean endsWith(byte[] suffixByte) {
        byte[] b = getBytes();

        if(suffixByte.length > b.length){
            return false;
        }

        boolean hit = true;


        for(int i=0; i<suffixByte.length; i++) {
            // Aligns the suffix with the end of the data: in "abcde" with "de", the comparison
            // starts at offset 5 - 2 = 3.
            if(suffixByte[i] != b[b.length - suffixByte.length + i]) {
                hit = false;
                break;
            }
        }


        return hit;
    }

    /**
     * 接尾字が一致するかを判定
     * @param suffix 一致判定文字
     * @return true：一致、false：不一致
     */
    public boolean endsWith(String suffix) {
        if(suffix == null || suffix.length() == 0){
            return false;
        }

        return endsWith(suffix.getBytes());
    }

    /**
     * 文字データのSplit
     * @param regex 分割の基準となる文字列
     * @return 分割されたList
     */
    public List<byte[]> split(String regex) {
        if(regex == null || regex.length() == 0) {
            return null;
        }
        List<byte[]> res = new LinkedList<byte[]>();

        byte[] regexByte = regex.getBytes();
        byte[] b = getBytes();

        if(regexByte.length > b.length) {
            res.add(b);
        } else {
            // Loops until search returns null. For example, "a,b,c" split on "," gives "a,", "b,",
            // "c", and a trailing separator adds no empty piece.
            while((b = search(b, regexByte, res)) != null){
            }
        }

        return res;
    }

    /**
     * 文字データの検索
     * @param data 検索データ指定
     * @param ans 結果Listにて返す
     * @param regexByte 検索対象文字列
     * @return 検索続行の入力配列として使用する根拠データ
     */
    private byte[] search(byte[] data, byte[] regexByte, List<byte[]> ans) {
        int len = -1;
        byte[] temp;
        boolean hit;
        int j;
        for(int i=0; i<data.length; i++) {
            if(data[i] == regexByte[0]) {
                hit = true;
                for(j=1; j<regexByte.length; j++) {
                    // A separator that would run past the end of the data counts as no match.
                    if(i + j >= data.length || data[i + j] != regexByte[j]) {
                        hit = false;
                        break;
                    }
                }

                if(hit) {
                    // The piece runs from the start of the data through the end of the separator,
                    // so the separator stays in it.
                    temp = new byte[i + regexByte.length];
                    ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                    byteBuffer.get(temp, 0, i + regexByte.length);
                    ans.add(temp);
                    len =  i + regexByte.length;
                    break;
                }
            }
        }

        // len equal to the data length means the separator ended the data, so nothing is left; len
        // of -1 means no separator remains, so the rest becomes the last piece.
        if(len == data.length) {
            return null;
        } else if(len == -1) {
            ans.add(data);
            return null;
        } else {
            byte[] newData = new byte[data.length - len];
            ByteBuffer temp2 = ByteBuffer.wrap(data);
            temp2.position(len);
            temp2.get(newData, 0, data.length - len);

            return newData;
        }
    }
}
