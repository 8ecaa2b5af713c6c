package com.belnonex.crypt.common.security;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 共通鍵クラス
 */
public class CommonKey {
    /** 鍵交換アルゴリズム */
    public static final String EXCHANGE_ALGORITHM = "DH";

    /** AES暗号化アルゴリズム */
    public static final String CRYPT_ALGORITHM_AES = "AES";

    /** AES/ECB/PKCS5Padding */
    public static final String CRYPT_ALGORITHM_AES_DETAIL = "AES/ECB/PKCS5Padding";

    /** 暗号化アルゴリズム */
    private String algorithm;

    /** 暗号化アルゴリズム詳細 */
    private String detailAlgorithm;

    /** 鍵交換アルゴリズム */
    private KeyAgreement agreement;

    /** 公開鍵 */
    private PublicKey publicKey;

    /** 秘密鍵 */
    private byte[] secret;

    /**
     * コンストラクタ
     * @param algorithm 暗号化アルゴリズム
     * @param detailAlgorithm 暗号化アルゴリズム詳細
     */
    public CommonKey(String algorithm, String detailAlgorithm){
        this.algorithm = algorithm;
        this.detailAlgorithm = detailAlgorithm;
    }

    /**
     * 共通鍵ペア情報を作成(自身が保持する公開鍵はリターンされる)
     * @param param 作成鍵に対するパラメータ
     * @return byte[] 互換用公開鍵
     * @throws NoSuchAlgorithmException 予期せぬ例外
     * @throws InvalidAlgorithmParameterException パラメータが不正な場合の例外
     * @throws InvalidKeyException 公開鍵作成時取得失敗
     */
    public byte[] init(DHParameterSpec param)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        // Both sides must use the same DH parameters, or the agreement yields different secrets.
        KeyPairGenerator keyPairGen = KeyPairGenerator
                .getInstance(EXCHANGE_ALGORITHM);
        keyPairGen.initialize(param);
        KeyPair keyPair = keyPairGen.generateKeyPair();
        agreement = KeyAgreement.getInstance(EXCHANGE_ALGORITHM);
        // Every later doPhase and generateSecret uses this agreement, so init must run before
        // setPublicKey or doFinal.
        agreement.init(keyPair.getPrivate());
        // This X.509 encoding is what the peer passes to its setPublicKey.
        return keyPair.getPublic().getEncoded();
    }

    /**
     * 相手側の公開鍵をセットする
     * @param key 相手側の公開鍵
     * @throws NoSuchAlgorithmException 予期せぬエラー
     * @throws InvalidKeySpecException 公開鍵のスペックが不正な例外
     * @throws InvalidKeyException 公開鍵に不正があった場合の例外
     * @throws IllegalStateException 暗号鍵取得など必要なメソッドがコールされていなかった状態
     */
    public void setPublicKey(byte[] key)
            throws NoSuchAlgorithmException, InvalidKeySpecException,
                InvalidKeyException, IllegalStateException {
        KeyFactory keyFactory = KeyFactory.getInstance(EXCHANGE_ALGORITHM);

        // key must be the X.509-encoded public key produced by the peer's init.
        X509EncodedKeySpec x509Key = new X509EncodedKeySpec(key);

        publicKey = keyFactory.generatePublic(x509Key);
        agreement.doPhase(this.publicKey, true);
        // generateSecret resets the agreement to its state after init, so doFinal has to repeat
        // doPhase before deriving again. The stored secret is the full shared value, not the
        // 16-byte cipher key.
        secret = agreement.generateSecret();
    }

    /**
     * 暗号化、復号化を実施する
     * @param mode true=暗号化、false=復号化
     * @param data 実施するデータ
     * @return 結果データ
     * @throws InvalidKeyException 公開鍵作成時取得失敗
     * @throws IllegalStateException 鍵などが未セットの状態でのコール
     * @throws NoSuchAlgorithmException 予期せぬ失敗
     * @throws NoSuchPaddingException 予期せぬ失敗
     * @throws IllegalBlockSizeException 不正なブロックのサイズでのコール
     * @throws BadPaddingException 不正なパディング指定でのコール
     */
    public byte[] doFinal(boolean mode, byte[] data)
            throws InvalidKeyException, IllegalStateException, NoSuchAlgorithmException,
                NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        int cryptMode = Cipher.ENCRYPT_MODE;
        if (!mode) {
            cryptMode = Cipher.DECRYPT_MODE;
        }
        // Repeating the phase with the stored peer key gives the same shared secret on every call.
        // setPublicKey must have run first.
        agreement.doPhase(this.publicKey, true);
        // The first 16 bytes of the shared secret become the key, which gives AES-128 with the AES
        // algorithm. The secret must be at least 16 bytes long.
        SecretKeySpec secretKey = new SecretKeySpec(agreement.generateSecret(), 0,
                16, algorithm);
        Cipher cipher = Cipher.getInstance(detailAlgorithm);
        // No IV is passed, which suits the ECB default. A detailAlgorithm that needs an IV could
        // not decrypt with this init.
        cipher.init(cryptMode, secretKey);
        return cipher.doFinal(data);
    }

    /**
     * 自身が保持する秘密鍵を返す
     * @return byte[] 秘密鍵
     * @throws InvalidKeyException 秘密鍵作成時に例外
     * @throws IllegalStateException 秘密鍵取得にアクセス不正
     */
    public byte[] getKey() throws InvalidKeyException, IllegalStateException {
        return secret;
    }
}
