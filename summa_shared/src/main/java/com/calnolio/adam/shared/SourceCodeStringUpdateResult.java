/*
 * Returns, as one serializable value, a report document together with a map from a string key to
 * the list of source code string containers filed under that key. Both are stored and returned
 * exactly as passed in, without copying.
 */
package com.calnolio.adam.shared;

import com.calnolio.lisa.doc.html.MediaDocument;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public final class SourceCodeStringUpdateResult implements Serializable {
	private final MediaDocument report;
	private final Map<String, List<SourceCodeStringContainer>> newTranslatedJiraIssues;

	public SourceCodeStringUpdateResult(
			final MediaDocument report,
			final Map<String, List<SourceCodeStringContainer>> newTranslatedJiraIssues) {
		this.report = report;
		this.newTranslatedJiraIssues = newTranslatedJiraIssues;
	}

	public MediaDocument getReport() {
		return report;
	}

	public Map<String, List<SourceCodeStringContainer>> getNewTranslatedJiraIssues() {
		return newTranslatedJiraIssues;
	}
}
