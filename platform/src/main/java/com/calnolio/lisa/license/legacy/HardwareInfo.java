/*
 * Holds named hardware properties in insertion order and converts them to and from UTF-8 text of
 * name=value lines, to and from files, and into table reports. createFromByteArray reads what
 * toByteArray writes, apart from the trimming it applies. loadFromFile turns a parse error into an
 * IOException that names the file. The compare report merges the names of both infos. Equality
 * uses map equality, which ignores the order of the properties.
 */
package com.calnolio.lisa.license.legacy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.calnolio.lisa.report.SimpleTableReport;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * The hardware properties of a machine a licence is bound to, in their order.
 * Stored as UTF-8 text, one "name=value" line per property.
 */
public final class HardwareInfo {

	private final Map<String, String> properties;

	public HardwareInfo(@NotNull Map<String, String> properties) {
		// Copying keeps later changes to the caller's map out of this info and keeps that map's
		// iteration order.
		this.properties = new LinkedHashMap<>(properties);
	}

	/** Reads the stored form; throws IllegalArgumentException if it is not one. */
	@NotNull
	public static HardwareInfo createFromByteArray(@NotNull byte[] data) {
		Map<String, String> properties = new LinkedHashMap<>();
		try (BufferedReader reader = new BufferedReader(new StringReader(new String(data, StandardCharsets.UTF_8)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isBlank()) {
					continue;
				}
				// Splits at the first '=', so "cpu=a=b" gives name "cpu" and value "a=b". An index
				// of -1 (no '=') or 0 (empty name) is rejected.
				int eq = line.indexOf('=');
				if (eq <= 0) {
					throw new IllegalArgumentException("Not a hardware info line: " + line);
				}
				// A name that appears twice keeps its last value but its first position, because
				// LinkedHashMap keeps the original insertion slot.
				properties.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		} catch (IOException e) {
			// Rethrown unchecked so the method declares no checked exception.
			throw new UncheckedIOException(e);
		}
		// Input made only of blank lines is rejected as well.
		if (properties.isEmpty()) {
			throw new IllegalArgumentException("The hardware info is empty");
		}
		return new HardwareInfo(properties);
	}

	@NotNull
	public static HardwareInfo loadFromFile(@NotNull File file) throws IOException {
		try {
			// A read failure passes through unchanged; only parse errors are wrapped.
			return createFromByteArray(Files.readAllBytes(file.toPath()));
		} catch (IllegalArgumentException e) {
			throw new IOException(file + ": " + e.getMessage(), e);
		}
	}

	public void saveToFile(@NotNull File file) throws IOException {
		Files.write(file.toPath(), toByteArray());
	}

	@NotNull
	public byte[] toByteArray() {
		StringBuilder sb = new StringBuilder();
		// Every line ends with '\n'. Reading trims names and values, so any surrounding spaces are
		// not kept.
		properties.forEach((name, value) -> sb.append(name).append('=').append(value).append('\n'));
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** One row per property: name and value. */
	public void fillIntoSimpleTableReport(@NotNull SimpleTableReport report, @NotNull Data title) {
		report.setHeadLine(title);
		report.addColumn(UIText.DE("Eigenschaft"));
		report.addColumn(UIText.DE("Wert"));
		properties.forEach((name, value) -> {
			SimpleTableReport.Row row = report.addRow();
			row.addValue(Text.valueOf(name));
			row.addValue(Text.valueOf(value));
		});
	}

	/** One row per property of either info: name, both values and whether they match. */
	public void fillIntoCompareSimpleTableReport(@NotNull SimpleTableReport report, @NotNull HardwareInfo other,
			@NotNull Data title, @NotNull Data otherName) {
		report.setHeadLine(title);
		report.addColumn(UIText.DE("Eigenschaft"));
		report.addColumn(title);
		report.addColumn(otherName);
		report.addColumn(UIText.DE("Gleich"));
		// This info's names come first in their order, then the names found only in the other
		// info.
		Set<String> names = new LinkedHashSet<>(properties.keySet());
		names.addAll(other.properties.keySet());
		for (String name : names) {
			// mine or theirs is null when a name exists on one side only, so the row gets "nein".
			String mine = properties.get(name);
			String theirs = other.properties.get(name);
			SimpleTableReport.Row row = report.addRow();
			row.addValue(Text.valueOf(name));
			row.addValue(Text.safeValueOf(mine));
			row.addValue(Text.safeValueOf(theirs));
			row.addValue(UIText.DE(Objects.equals(mine, theirs) ? "ja" : "nein"));
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HardwareInfo && ((HardwareInfo) o).properties.equals(properties);
	}

	@Override
	public int hashCode() {
		return properties.hashCode();
	}

	@Override
	public String toString() {
		return "HardwareInfo" + properties;
	}
}
