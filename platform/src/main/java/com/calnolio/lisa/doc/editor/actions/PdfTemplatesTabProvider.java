package com.calnolio.lisa.doc.editor.actions;

import com.calnolio.lisa.doc.pdf.AdditionalPdfPageProvider;
import com.calnolio.lisa.widgets.LNPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Adds a tab for the templates of a PDF document (cover, copyright and end sheets) to the
 * dialog that creates it, and supplies the pages chosen there.
 */
public interface PdfTemplatesTabProvider {

	@NotNull
	LNPanel getAdditionalTab();

	@NotNull
	AdditionalPdfPageProvider getAdditionalPageProvider();
}
