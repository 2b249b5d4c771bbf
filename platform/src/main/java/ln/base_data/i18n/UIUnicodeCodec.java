/*
 * Turns the texts and parameters of a multilingual text into one string and back. encode writes
 * every value as a field: a decimal length, '#', then the value. Both decode methods split the
 * string with fields and pick their part: decodeTexts reads the leading count and the
 * language/text pairs, and decodeParams reads the key/value pairs after them.
 */
package ln.base_data.i18n;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_encode.Encodings;

/**
 * Encodes the texts and parameters of a UIUnicodeData as length-prefixed fields
 * ("5#hello"): text count, then language/text pairs, then name/encoded-data pairs.
 */
final class UIUnicodeCodec {

	private UIUnicodeCodec() {
	}

	static String encode(Map<String, String> texts, Map<String, Data<?>> params) {
		StringBuilder sb = new StringBuilder();
		field(sb, Integer.toString(texts.size()));
		texts.forEach((language, text) -> {
			field(sb, language);
			field(sb, text);
		});
		params.forEach((key, value) -> {
			field(sb, key);
			field(sb, Encodings.encodeToXML(value));
		});
		return sb.toString();
	}

	static Map<String, String> decodeTexts(String encoded) {
		List<String> fields = fields(encoded);
		// The first field is the text count. For {"de":"Hallo"}, encode gives "1#12#de5#Hallo",
		// fields gives ["1","de","Hallo"], and the pair sits at indices 1 and 2.
		int count = Integer.parseInt(fields.get(0));
		Map<String, String> texts = new LinkedHashMap<>();
		for (int i = 0; i < count; i++) {
			texts.put(fields.get(1 + 2 * i), fields.get(2 + 2 * i));
		}
		return texts;
	}

	static Map<String, Object> decodeParams(String encoded) {
		List<String> fields = fields(encoded);
		Map<String, Object> params = new LinkedHashMap<>();
		for (int i = 1 + 2 * Integer.parseInt(fields.get(0)); i + 1 < fields.size(); i += 2) {
			params.put(fields.get(i), Encodings.decodeFromXML(fields.get(i + 1)));
		}
		return params;
	}

	private static void field(StringBuilder sb, String value) {
		sb.append(value.length()).append('#').append(value);
	}

	private static List<String> fields(String encoded) {
		List<String> result = new ArrayList<>();
		int i = 0;
		while (i < encoded.length()) {
			int hash = encoded.indexOf('#', i);
			if (hash < 0) {
				throw new IllegalArgumentException("bad encoded text: " + encoded);
			}
			// The length prefix, not a search for the next '#', ends the value, so values may
			// themselves contain '#' or digits.
			int length = Integer.parseInt(encoded.substring(i, hash));
			result.add(encoded.substring(hash + 1, hash + 1 + length));
			i = hash + 1 + length;
		}
		return result;
	}
}
