package com.calnolio.lisa.doc;

import com.calnolio.lisa.ui.UIContext;

import org.jetbrains.annotations.NotNull;

/**
 * Follows the links of a shown media document.
 */
public interface MediaDocumentSourceHyperlinkHandler {

	/** Whether links can be followed at all (otherwise they are shown as plain text). */
	boolean isHyperlinkNavigationAvailable();

	/** Follows the link with the given target. */
	void handleHyperlink(@NotNull UIContext context, @NotNull String href);
}
