package com.calnolio.lisa.help;

import org.jetbrains.annotations.Nullable;

/**
 * Something that knows the help page for itself, e.g. a dialog.
 */
public interface HelpIDHolder {

	/** The help page, or null if there is none. */
	@Nullable
	HelpID getHelpID();
}
