/*
 * Computes an HMAC-SHA1 of the string to sign, keyed with the UTF-8 bytes of the secret, then
 * Base64-encodes the 20-byte result and returns it as text. HttpHandler and HttpService build
 * their tokens with it.
 */
package cn.renrador.pen.http;

import cn.renrador.pen.utils.MyLog;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class MacSignature {

    /**
     * Algorithm lookup and key errors are thrown to the caller, not caught here.
     */
    public static String macUrlSignature(String stringToSign, String secret) throws InvalidKeyException,
            NoSuchAlgorithmException {
        Charset set = Charset.forName("UTF-8");
        final String ALGORITHM = "HmacSHA1";
        //set为字符集utf8，ALGORITHM为HmacSHA1
        Mac instance = Mac.getInstance(ALGORITHM);//获取HmacSHA1实例
        //secret.getBytes(set)把Utf8编码的密钥secret转为字节数组，ALGORITHM为HmacSHA1
        SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(set), ALGORITHM);
        instance.init(signingKey);
        //对签名的原始字符串的字节数组做HmacSHA1运算，再对结果进行Base64编码
        byte[] rawHmac = instance.doFinal(stringToSign.getBytes(set));//拿签名密钥编码签名原始字符串

        // Twenty bytes encode to 28 Base64 characters, the last being a single '=' pad.
        byte[] base64Bytes = Base64.encodeBase64(rawHmac);
        String signature = new String(base64Bytes, set);
        MyLog.d("RequestBodyMyPro", "signature0=".concat(signature));
        return signature;
    }
}
