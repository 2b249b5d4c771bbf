package com.calnolio.lisa.web.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The header fields of an HTTP message. Names are compared without regard to case and kept in
 * the spelling they were first given in; a field may have several values.
 */
public class HTTPHeader {

	private final Map<String, String> spelling = new LinkedHashMap<>();
	private final Map<String, List<String>> fields = new LinkedHashMap<>();
	private boolean removeContentFieldsIfNotSet = true;

	/** Adds a value to the field, after those it has. */
	public void add(@NotNull String name, @NotNull String value) {
		String key = name.toLowerCase(Locale.ROOT);
		spelling.putIfAbsent(key, name);
		fields.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	/** Sets the field to this one value. */
	public void set(@NotNull String name, @NotNull String value) {
		remove(name);
		add(name, value);
	}

	public void remove(@NotNull String name) {
		String key = name.toLowerCase(Locale.ROOT);
		spelling.remove(key);
		fields.remove(key);
	}

	/** The first value of the field, or null if it is not set. */
	@Nullable
	public String get(@NotNull String name) {
		List<String> values = fields.get(name.toLowerCase(Locale.ROOT));
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public boolean contains(@NotNull String name) {
		return fields.containsKey(name.toLowerCase(Locale.ROOT));
	}

	/** The fields by name (in their given spelling) with all their values, in the order set. */
	@NotNull
	public Map<String, List<String>> getFields() {
		Map<String, List<String>> result = new LinkedHashMap<>();
		fields.forEach((key, values) -> result.put(spelling.get(key), Collections.unmodifiableList(values)));
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Whether Content-Type and Content-Length are dropped when a message without body is written
	 * (default true); a response that states them on purpose (e.g. "Content-Length: 0") sets false.
	 */
	public boolean isRemoveContentFieldsIfNotSet() {
		return removeContentFieldsIfNotSet;
	}

	public void setRemoveContentFieldsIfNotSet(boolean removeContentFieldsIfNotSet) {
		this.removeContentFieldsIfNotSet = removeContentFieldsIfNotSet;
	}
}
