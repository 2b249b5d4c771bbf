/*
 * Carries the document a report produced, on top of the common report result; the document is
 * final and declared non-null.
 */
package com.calnolio.summa.shared.container.report;

import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.shared.container.report.ReportResultContainer;

import org.jetbrains.annotations.NotNull;

/**
 * The result of a report that is shown as a document.
 */
public class MediaDocumentReportResultContainer extends ReportResultContainer
{
	/**
	 * A fixed version id keeps serialized results readable across compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	@NotNull
	private final MediaDocument mediaDocument;

	public MediaDocumentReportResultContainer(@NotNull MediaDocument mediaDocument)
	{
		this.mediaDocument = mediaDocument;
	}

	@NotNull
	public MediaDocument getMediaDocument()
	{
		return mediaDocument;
	}
}
