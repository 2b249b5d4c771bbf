package com.calnolio.app_base;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The context an app instance runs in: the object id of its app and named values.
 */
public class AppContext {

	private final long youniversalAppOid;
	private final Map<String, Object> values;

	public AppContext(long youniversalAppOid, @NotNull Map<String, Object> values) {
		this.youniversalAppOid = youniversalAppOid;
		this.values = new HashMap<>(values);
	}

	public long getYouniversalAppOid() {
		return youniversalAppOid;
	}

	/** Null when there is no value under the key. */
	public Object get(@NotNull String key) {
		return values.get(key);
	}
}
