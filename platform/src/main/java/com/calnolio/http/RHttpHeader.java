package com.calnolio.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * The header fields of an HTTP message, read only; field names are case insensitive.
 */
public final class RHttpHeader {

	private final Map<String, List<String>> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public RHttpHeader(@NotNull Map<String, ? extends List<String>> fields) {
		for (Map.Entry<String, ? extends List<String>> field : fields.entrySet()) {
			this.fields.computeIfAbsent(field.getKey(), k -> new ArrayList<>()).addAll(field.getValue());
		}
	}

	/**
	 * The first value of the field, or empty if the message has none.
	 */
	@NotNull
	public Optional<String> firstValue(@NotNull String name) {
		List<String> values = fields.get(name);
		return values == null || values.isEmpty() ? Optional.empty() : Optional.ofNullable(values.get(0));
	}

	@NotNull
	public List<String> allValues(@NotNull String name) {
		List<String> values = fields.get(name);
		return values == null ? Collections.emptyList() : Collections.unmodifiableList(values);
	}

	@Override
	public String toString() {
		return fields.toString();
	}
}
