/*
 * Carries encrypted payloads using the CommonKey held in this connection's HrmcpSocketData.
 * recvCommand checks an HmacSHA256 tag computed over the key bytes followed by the ciphertext, and
 * only then decrypts. sendCommand encrypts, tags the ciphertext the same way, writes the frame to
 * a channel chosen by the inSocket flag and returns the peer's reply. Both directions build the
 * tag through calcHash, so the tag input layout must stay identical on both sides.
 */
package com.belnonex.hrmcp.socket.command;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.crypt.common.util.Binary;
import com.belnonex.crypt.common.util.StringUtil;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.logging.Level;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * xsend要求のコマンドを処理するクラス。
 * 
 * [処理概要]
 * 受信時は、暗号化された要求データのメッセージ認証と復号を行う。
 * 送信時は、データを暗号化し、ハッシュ値を付与して送信する。
 * [フォーマット]
 * xsend\tHHH\tHHH
 *  (HHH:暗号化データ)(HHH:暗号化データのハッシュ値)
 * [返送値]
 * __error__ 2 (エラー：形式エラー)
 * __over__ 1 0 (エラー：メッセージ認証エラー）
 * __over__ 2 0 (エラー：メッセージ解読エラー）
 * __error__ 3 (エラー：送受信エラー)
 */
public class HrmcpXsendCommand extends HrmcpAbstractCommand {
    /**
     * Prefix for outgoing frames; the CRLF is written before the command word.
     */
    private static final String COMMAND = "\r\nxsend\t";
    public static final String RET_CIPHER_ERROR = "__over__ 1 0";
    public static final String RET_UNCRYPT_ERROR = "__over__ 2 0";

    public HrmcpXsendCommand(HrmcpSocketData socketData) {
        super(socketData);
    }

    /**
     * 1. 要求データを分割し、形式チェックを行う。
     * 2. 署名を自身で計算し、パケットの署名文字列と一致することを確認
     * 3. 暗号化データを復号して返す
     * @see com.belnonex.hrmcp.socket.command.HrmcpAbstractCommand#recvCommand(com.belnonex.crypt.common.util.Binary)
     */
    public Binary recvCommand(Binary data) {
        
        // 要求データを分割する。
        List<byte[]> command = data.split("\t");
        
        // 分割データは3でないとエラー
        if(command.size() != 3) {
            // Exactly three tab-separated fields are required: the command word, the ciphertext
            // and its tag; a stray extra tab also lands here.
            return new Binary(RET_PARAM_ERROR);
        }
        
        // 暗号化メッセージ
        byte[] encData = StringUtil.toByte(new String(command.get(1)).trim());
        
        // メッセージ認証
        // 受信したハッシュ値とHMAC（HmacSHA256）を比較する。
        // SHA256値＝HMAC（暗号鍵、暗号鍵＋暗号文）
        boolean isCertify = false;
        try {
            // Decoding the tag sits inside the try, so a malformed tag field is reported as an
            // authentication error rather than thrown.
            byte[] message = StringUtil.toByte(new String(command.get(2)).trim());
            
            // The MAC input is the raw key bytes followed by the ciphertext; for example, a
            // 16-byte key and 32 bytes of ciphertext give a 48-byte input and a 32-byte HmacSHA256
            // tag.
            ByteArrayOutputStream hashMoto = new ByteArrayOutputStream();
            hashMoto.write(this.socketData.getCryptKey().getKey());
            hashMoto.write(encData);
            byte[] hash = calcHash(hashMoto.toByteArray());
            
            isCertify = (new Binary(message)).equals(hash);
            
            if(!isCertify) {
                TraceLog.getLoggerInstance().log(Level.WARNING, "message not certification.", new Object[]{this.socketData});
                // Returning here means unauthenticated ciphertext never reaches doFinal.
                return new Binary(RET_CIPHER_ERROR);
            }
        } catch(Exception e) {
            TraceLog.getLoggerInstance().log(Level.WARNING, "message not certification error.", new Object[]{this.socketData, e});
            return new Binary(RET_CIPHER_ERROR);
        }
        
        // データ復号
        try {
            // doFinal with false decrypts, the reverse of the true flag used in sendCommand; the
            // plaintext becomes the command's result.
            return new Binary(this.socketData.getCryptKey().doFinal(false, encData));
        } catch(Exception e) {
            TraceLog.getLoggerInstance().log(Level.WARNING, "xsend doFinal is error:" + command.get(1), new Object[]{this.socketData, e});
            return new Binary(RET_UNCRYPT_ERROR);
        }
    }
    
    
    /**
     * 1. 暗号化電文作成
     * 2. 暗号化電文に対してハッシュ化
     * 3. 暗号化電文＋ハッシュ値を付与して送信し、応答を受信する
     * @see com.belnonex.hrmcp.socket.command.HrmcpAbstractCommand#sendCommand(com.belnonex.crypt.common.util.Binary)
     */
    public Binary sendCommand(Binary data) {
        SocketChannel socketChannel = null;
        // With inSocket set, the frame goes over the post channel, otherwise over the connect
        // channel; the reply is read from that same channel.
        if(this.socketData.isInSocket()) {
            socketChannel = (SocketChannel)this.socketData.getPostSocketKey().channel();
        } else {
            socketChannel = (SocketChannel)this.socketData.getConnectSocketKey().channel();
        }        
        
        try {        
            byte[] encData = this.socketData.getCryptKey().doFinal(true, data.getBytes());
            
            ByteArrayOutputStream hashMoto = new ByteArrayOutputStream();
            hashMoto.write(this.socketData.getCryptKey().getKey());
            hashMoto.write(encData);
            byte[] hash = calcHash(hashMoto.toByteArray());
            
            StringBuffer sendData = new StringBuffer();
            sendData.append(StringUtil.toHexString(encData));
            sendData.append("\t");
            sendData.append(StringUtil.toHexString(hash));
            // The frame is the prefix, then hex ciphertext, a tab, the hex tag and a closing CRLF,
            // matching the three fields recvCommand splits.
            sendData.append("\r\n");
            
            send(new Binary(COMMAND).concat(false, sendData.toString().getBytes()), socketChannel);
        } catch(IOException e) {
            // I/O failures while sending return the send/receive error without a log entry; other
            // failures, such as encryption, are logged first.
            return new Binary(RET_CALC_ERROR);
        } catch(Exception e) {
            TraceLog.getLoggerInstance().log(Level.WARNING, "data crypt error.", new Object[]{this.socketData, e});
            return new Binary(RET_CALC_ERROR);
        }
        
        try {
            // Whatever recv reads from the channel is returned as is, without authentication or
            // decryption here.
            return recv(socketChannel);
        } catch(IOException e) {
            return new Binary(RET_CALC_ERROR);
        }
    }
    
    
    /**
     * 暗号鍵を用いてHmacSHA256のハッシュ値を返す。
     * @param data byte[]
     * @return byte[]
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    private byte[] calcHash(byte[] data) throws NoSuchAlgorithmException, InvalidKeyException {
        // A new Mac is built on each call from the current key, so no MAC state is shared between
        // calls or threads.
        SecretKeySpec secretKeySpec = new SecretKeySpec(this.socketData.getCryptKey().getKey(), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(secretKeySpec);
        return mac.doFinal(data);
    }
}
