package com.calnolio.common.ide.io;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The header of a program file: the program's name and the optional data stored with it (e.g.
 * the system variables and tables it uses, the version it was made for), by key.
 */
public class IDEFileHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final UIName programName;
	@NotNull
	private final Map<String, Object> optionalData;

	public IDEFileHeader(@NotNull UIName programName, @NotNull Map<String, ?> optionalData) {
		this.programName = programName;
		this.optionalData = Collections.unmodifiableMap(new HashMap<>(optionalData));
	}

	@NotNull
	public UIName getProgramName() {
		return programName;
	}

	/** The optional data stored under the key, or null. */
	@Nullable
	public Object getOptionalData(@NotNull String key) {
		return optionalData.get(key);
	}
}
