package com.calnolio.lisa.report;

/**
 * Follows a link the user clicked in a report.
 */
@FunctionalInterface
public interface HyperlinkHandler {

	void handleHyperlink(String link);
}
