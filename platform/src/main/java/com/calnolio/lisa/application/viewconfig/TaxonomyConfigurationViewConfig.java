/*
 * Holds view values in a plain map by key; a put replaces the earlier value and a missing key
 * reads as null.
 */
package com.calnolio.lisa.application.viewconfig;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * View settings of the taxonomy configuration, by key.
 */
public class TaxonomyConfigurationViewConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> values = new HashMap<>();

	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}
}
