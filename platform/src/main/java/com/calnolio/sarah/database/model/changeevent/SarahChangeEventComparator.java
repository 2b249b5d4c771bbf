package com.calnolio.sarah.database.model.changeevent;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The order of the parameter columns of the base framework in change event reports.
 */
public final class SarahChangeEventComparator {

	private static final List<Object> COLUMN_KEY_SEQUENCE = List.of("nameParameterColumnKey",
			"shortNameParameterColumnKey", "parentParameterColumnKey", "stateParameterColumnKey",
			"monthParameterColumnKey", "fileNameParameterColumnKey", "fileLengthParameterColumnKey",
			"registeredComponentsParameterColumnKey");

	private SarahChangeEventComparator() {
	}

	/** The column keys of the framework's parameters, in the order their columns are shown. */
	@NotNull
	public static List<Object> getChangeEventParameterColumnKeySequence() {
		return Collections.unmodifiableList(COLUMN_KEY_SEQUENCE);
	}
}
