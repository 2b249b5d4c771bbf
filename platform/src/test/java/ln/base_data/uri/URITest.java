/*
 * Checks that an encoded space survives each address type's encode and decode and toURL, and that
 * it stays in the HTTP address's encoded form.
 */
package ln.base_data.uri;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class URITest {

	@Test
	void anAddressWithAnEncodedSpaceIsStoredAndReadBack() throws Exception {
		URI uri = URI.parse("http://server/Konzern%20A/bericht?name=A%20B");
		assertEquals(uri, URI.TYPE.decode(URI.TYPE.encode(uri)));
		assertEquals("/Konzern%20A/bericht", uri.toURL().getPath());
		HTTPURI address = HTTPURI.parse("server/Konzern%20A");
		assertEquals(address, HTTPURI.TYPE.decode(HTTPURI.TYPE.encode(address)));
		assertEquals("http://server/Konzern%20A", address.urlEncoded());
	}
}
