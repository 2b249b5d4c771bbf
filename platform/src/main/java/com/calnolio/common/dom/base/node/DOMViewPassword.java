/*
 * Holds a document's view-password settings as an immutable value that root nodes read from and
 * write to attributes of their XML element, with NONE standing for a document without such a
 * password.
 */
package com.calnolio.common.dom.base.node;

import com.calnolio.lisa.widgets.password.PasswordConfiguration;

import java.util.Objects;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The password that protects viewing a document: how it is configured and the hash of the password (never the
 * password itself).
 */
public final class DOMViewPassword {

	/**
	 * Returned by read when no configuration attribute exists, and skipped by write, so such
	 * documents carry neither attribute.
	 */
	public static final DOMViewPassword NONE = new DOMViewPassword(PasswordConfiguration.UNDEFINED, null);

	private final PasswordConfiguration configuration;
	@Nullable
	private final String passwordHash;

	public DOMViewPassword(@NotNull PasswordConfiguration configuration, @Nullable String passwordHash) {
		this.configuration = configuration;
		this.passwordHash = passwordHash;
	}

	@NotNull
	public PasswordConfiguration getConfiguration() {
		return configuration;
	}

	@Nullable
	public String getPasswordHash() {
		return passwordHash;
	}

	static DOMViewPassword read(@NotNull LNElement element) {
		String name = XMLUtil.getStringOrNull(element, "passwordConfiguration");
		if (name == null) {
			return NONE;
		}
		// The hash attribute is read only alongside a configuration; an unknown configuration name
		// makes valueOf throw IllegalArgumentException.
		return new DOMViewPassword(PasswordConfiguration.valueOf(name), XMLUtil.getStringOrNull(element, "viewPasswordHash"));
	}

	void write(@NotNull LNElement element) {
		// Compares by identity: a separately built instance equal to NONE is still written out.
		if (this != NONE) {
			element.setAttribute("passwordConfiguration", configuration.name());
			element.setAttribute("viewPasswordHash", passwordHash);
		}
	}

	@Override
	public boolean equals(Object o) {
		// Value equality on both fields, consistent with hashCode below.
		return o instanceof DOMViewPassword && configuration == ((DOMViewPassword) o).configuration
				&& Objects.equals(passwordHash, ((DOMViewPassword) o).passwordHash);
	}

	@Override
	public int hashCode() {
		return Objects.hash(configuration, passwordHash);
	}
}
