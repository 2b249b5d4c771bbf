/*
 * Carries the hints and warnings of one assistant run as a beamable value; the constructor
 * snapshots both lists and exposes each snapshot as an iterable.
 */
package com.calnolio.fi_app_integration.dto;

import java.util.List;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.document.locale.TranslatableString;

import org.jetbrains.annotations.NotNull;

/**
 * What a run of an app assistant reports: its hints and warnings, in the order reported.
 */
public final class AssistantExecutionResult extends BeamableObject {

	private static final long serialVersionUID = 1L;

	@NotNull
	public final ObjectIterable<TranslatableString> hints;
	@NotNull
	public final ObjectIterable<TranslatableString> warnings;

	public AssistantExecutionResult(@NotNull List<TranslatableString> hints, @NotNull List<TranslatableString> warnings) {
		// List.copyOf takes an unmodifiable snapshot, so later changes to the caller's lists don't
		// show here; it throws NullPointerException on a null list or a null element.
		List<TranslatableString> hintCopy = List.copyOf(hints);
		List<TranslatableString> warningCopy = List.copyOf(warnings);
		// The method reference hands out a fresh iterator of the snapshot on each walk, so both
		// fields can be iterated more than once.
		this.hints = hintCopy::iterator;
		this.warnings = warningCopy::iterator;
	}

	@Override
	public String toString() {
		// Shows only the two counts, e.g. "AssistantExecutionResult[hints 2, warnings 0]" for two
		// hints and no warnings.
		return "AssistantExecutionResult[hints " + hints.count() + ", warnings " + warnings.count() + "]";
	}
}
