/*
 * Holds a connection's optional name with its JDBC configuration, both fixed at construction;
 * equality and hashing combine the two, so equal configurations under different names differ.
 */
package com.calnolio.lisa.jdbc;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A database connection as configured by the user: its name (none for unnamed ones) and the
 * database configuration.
 */
public final class JDBCConnectionContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	@Nullable
	private final String name;
	private final JDBCDatabaseConfig config;

	public JDBCConnectionContainer(@Nullable String name, @NotNull JDBCDatabaseConfig config) {
		this.name = name;
		this.config = Objects.requireNonNull(config);
	}

	@Nullable
	public String getName() {
		return name;
	}

	@NotNull
	public JDBCDatabaseConfig getConfig() {
		return config;
	}

	@Override
	public boolean equals(Object o) {
		// Null names match each other; the configurations compare including password and session
		// id.
		return o instanceof JDBCConnectionContainer && Objects.equals(((JDBCConnectionContainer) o).name, name)
				&& ((JDBCConnectionContainer) o).config.equals(config);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, config);
	}

	@Override
	public String toString() {
		// A null name adds no prefix; a name "Prod" gives "Prod " followed by the configuration's
		// text, which leaves out the password.
		return (name == null ? "" : name + " ") + config;
	}
}
