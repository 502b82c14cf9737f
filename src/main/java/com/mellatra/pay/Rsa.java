/*
 * Signs text with an RSA private key: the Base64 key is decoded into a PKCS#8 key spec, the UTF-8
 * bytes of content are signed with SHA1withRSA, and the signature bytes are Base64 encoded.
 */
package com.mellatra.pay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA 签名（支付宝订单）
 */
public class Rsa {

	/**
	 * SHA1withRSA 签名，privateKey 为 Base64 的 PKCS8 私钥；返回 Base64 签名，失败时返回 ""
	 */
	public static String sign(String content, String privateKey) {
		try {
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			// NO_WRAP keeps the signature on one line with no trailing newline.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
