/*
 * Checks the URLs GeocodingUrlBuilder makes: form encoding of the address, the order of the
 * language, channel and key parameters, and a signature in place of the key when a private key is
 * set.
 */
package com.drarara.engine.plugins.google.address.geocoding;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeocodingUrlBuilderTest {

	private static final String PATH = GeocodingUrlBuilder.HOST_URL + "/maps/api/geocode/json?address=";

	@Test
	public void withoutCredentialsBuildsPlainUrl() {
		assertEquals(PATH + "New+York", new GeocodingUrlBuilder().buildUrl("New York", null));
	}

	@Test
	public void clientIdAloneIsSentAsApiKeyAfterEncodedLanguageAndChannel() {
		GeocodingUrlBuilder builder = new GeocodingUrlBuilder();
		builder.setClientId("myKey");
		builder.setChannel("my channel");
		// The space becomes + and ü becomes %C3%BC, its two UTF-8 bytes; de-CH needs no escaping,
		// while "my channel" is encoded like the address.
		assertEquals(PATH + "Z%C3%BCrich&language=de-CH&channel=my+channel&key=myKey",
				builder.buildUrl("Zürich", "de-CH"));
	}

	@Test
	public void clientIdWithPrivateKeySignsUrl() {
		// Google's published signing example
		GeocodingUrlBuilder builder = new GeocodingUrlBuilder();
		builder.setClientId("clientID");
		builder.setPrivateKey("vNIXE0xscrmjlyV-12Nj_BvUPaw=");
		assertEquals(PATH + "New+York&client=clientID&signature=chaRF2hTJKOScPr-RQCEhZbSzIE=",
				builder.buildUrl("New York", null));
	}

}
