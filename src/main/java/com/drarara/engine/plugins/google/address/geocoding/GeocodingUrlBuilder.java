/*
 * Builds geocoding request URLs in one of three modes chosen from the configured credentials. With
 * both clientId and a private key the query is signed; with only clientId that value is appended
 * as the key parameter; with neither, no credential is added. Every mode starts from the same path
 * with the URL-encoded address plus optional language and channel. The host comes from a system
 * property that is read once when the class loads.
 */
package com.drarara.engine.plugins.google.address.geocoding;

import com.drarara.commons.util.lang.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class GeocodingUrlBuilder  {

	static final String HOST_URL = System.getProperty("mdm.google.geocoding.hostUrl", "https://maps.googleapis.com");

	private String clientId = null;

	private byte[] signaturePrivateKey;

	private String channel = null;

	public GeocodingUrlBuilder() {
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String buildUrl(String address, String language) {
		String url;
		if (isUsingPrivateKeySigning()) {
			url = buildSignedPartialUrl(address, language);
		} else if (isUsingAPIKey()) {
			url = buildUnsignedPartialUrl(address, language) + "&key=" + clientId;
		} else {
			url = buildUnsignedPartialUrl(address, language);
		}
		return HOST_URL + url;
	}

	private String buildUnsignedPartialUrl(String address, String language) {

		String encodedPostalAddress = utf8EncodeParam(address);

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/maps/api/geocode/json?address=").append(encodedPostalAddress);

		if (StringUtils.hasLength(language)) {
			urlBuilder.append("&language=").append(utf8EncodeParam(language));
		}

		if (StringUtils.hasLength(channel)) {
			urlBuilder.append("&channel=").append(utf8EncodeParam(channel));
		}

		return urlBuilder.toString();
	}

	/**
	 * URLEncoder form-encodes, so a space becomes + and a comma becomes %2C.
	 */
	private String utf8EncodeParam(String rawParam) {
		try {
			return URLEncoder.encode(rawParam, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unexpected exception. UTF-8 is supposed to be available on al JVMs", e);
		}
	}

	private String buildSignedPartialUrl(String address, String language) {
		// client is appended before signing and signature last, because the HMAC covers exactly
		// the path and query before it. The host is not part of the signed text.
		String portionToSign = buildUnsignedPartialUrl(address, language) + "&client=" + clientId;
		String signature = computeSignature(portionToSign);
		return portionToSign + "&signature=" + signature;
	}

	/**
	 * HMAC-SHA1 of the text's bytes in the platform default charset. The result is Base64-encoded
	 * and made URL-safe by swapping + for - and / for _, leaving any = padding as is.
	 */
	private String computeSignature(String portionToSign) {
		try {
			SecretKeySpec sha1Key = new SecretKeySpec(signaturePrivateKey, "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(sha1Key);
			byte[] sigBytes = mac.doFinal(portionToSign.getBytes());
			String signature = new String(Base64.encodeBase64(sigBytes));
			// url safe (base 64)
			signature = signature.replace('+', '-');
			signature = signature.replace('/', '_');
			return signature;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Error signature url: missing algorithm", e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException("Error signature url: invalid signature key", e);
		}
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Reverses the URL-safe alphabet before decoding. A blank key is ignored and any earlier key
	 * is kept.
	 */
	public void setPrivateKey(String privateKey) {
		if (StringUtils.hasText(privateKey)) {
			// url safe (base 64)
			privateKey = privateKey.replace('-', '+');
			privateKey = privateKey.replace('_', '/');
			this.signaturePrivateKey = Base64.decodeBase64(privateKey);
		}
	}

	public boolean isUsingPrivateKeySigning() {
		return ((this.clientId != null) && (this.signaturePrivateKey != null));

	}

	public boolean isUsingAPIKey() {
		return ((this.clientId != null) && (this.signaturePrivateKey == null));
	}

}
