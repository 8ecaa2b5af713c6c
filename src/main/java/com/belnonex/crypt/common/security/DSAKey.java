package com.belnonex.crypt.common.security;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * 署名生成クラス
 */
public class DSAKey {
    /** DSAアルゴリズム */
    private static final String CRYPT_ALGORITHM_DSA = "DSA";
    /** 鍵長(SHA1withDSAで署名できる長さ) */
    private static final int KEY_SIZE = 1024;
    /** 公開鍵 */
    private PublicKey publicKey;
    /** 秘密鍵 */
    private PrivateKey privateKey;
    /**
     * コンストラクタ
     */
    public DSAKey(){
    }
    /**
     * 鍵ペアを作成
     * @throws NoSuchAlgorithmException アルゴリズム異常
     */
    public void createPairKey() throws NoSuchAlgorithmException {
        // 1024 bits matches the SHA-1 based DSA signature used by sign and certify.
        KeyPairGenerator keygen = KeyPairGenerator.getInstance(CRYPT_ALGORITHM_DSA);
        keygen.initialize(KEY_SIZE);
        KeyPair keys = keygen.generateKeyPair();
        publicKey = keys.getPublic();
        privateKey = keys.getPrivate();
    }
    /**
     * 公開鍵をセットする
     * @param publicKey 外部から受け取った公開鍵
     * @throws InvalidKeySpecException 不正な鍵
     * @throws NoSuchAlgorithmException アルゴリズム異常
     */
    public void setPublicKey(byte[] publicKey) throws InvalidKeySpecException, NoSuchAlgorithmException {
        KeyFactory factory = KeyFactory.getInstance(CRYPT_ALGORITHM_DSA);
        // This accepts the X.509 encoding that getPublicKey returns, so keys round-trip between
        // instances.
        this.publicKey= factory.generatePublic(new X509EncodedKeySpec(publicKey));
    }
    /**
     * 公開鍵を取得する
     * @return 現在保持している公開鍵
     */
    public byte[] getPublicKey() {
        // This throws NullPointerException until createPairKey or setPublicKey has run.
        return publicKey.getEncoded();
    }
    /**
     * 秘密鍵をセットする
     * @param privateKey セットする秘密鍵
     * @throws InvalidKeySpecException 不正な鍵
     * @throws NoSuchAlgorithmException アルゴリズム異常
     */
    public void setPrivateKey(byte[] privateKey) throws InvalidKeySpecException, NoSuchAlgorithmException {
        KeyFactory factory = KeyFactory.getInstance(CRYPT_ALGORITHM_DSA);
        // This expects PKCS#8 bytes, the format getPrivateKey returns.
        this.privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
    }
    /**
     * 秘密鍵を取得する
     * @return 現在保持している秘密鍵
     */
    public byte[] getPrivateKey() {
        // This throws NullPointerException until createPairKey or setPrivateKey has run.
        return privateKey.getEncoded();
    }
    /**
     * 自身の秘密鍵を使って、入力されたデータに対して、署名を行う。
     * @param message 入力されたデータ
     * @return 署名したデータ
     * @throws NoSuchAlgorithmException アルゴリズム異常
     * @throws InvalidKeyException 署名生成に使う鍵が不正な場合
     * @throws SignatureException 対応するフォーマットがない場合
     */
    public byte[] sign(byte[] message) throws NoSuchAlgorithmException, InvalidKeyException , SignatureException {
        if(privateKey == null){
            // With no private key the result is null rather than an exception, so callers must
            // check it.
            return null;
        }

        // "DSA" here names the SHA1withDSA signature, so signer and verifier agree without naming
        // the digest.
        Signature signature = Signature.getInstance(CRYPT_ALGORITHM_DSA);
        signature.initSign(privateKey);
        signature.update(message);
        return signature.sign();
    }
    /**
     * 自身の公開鍵を使って、入力されたデータと署名に対して、署名認証を行う。
     * @param message 入力されたデータ
     * @param sign 署名データ
     * @return 署名認証結果
     * @throws NoSuchAlgorithmException アルゴリズム異常
     * @throws InvalidKeyException 署名生成に使う鍵が不正な場合
     * @throws SignatureException 対応するフォーマットがない場合
     */
    public boolean certify(byte[] message, byte[] sign) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException{
        if(publicKey == null){
            // A missing public key counts as a failed check, not an error.
            return false;
        }

        Signature signature = Signature.getInstance(CRYPT_ALGORITHM_DSA);
        signature.initVerify(publicKey);
        signature.update(message);

        // A malformed signature may throw SignatureException instead of returning false.
        return signature.verify(sign);
    }
}
