/*
 * Turns the element named by the cell's single parameter into the plain text of its media
 * document. Validation rejects elements that provide no document, and value lookup then reads the
 * text through a text formatter.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingFormatter;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingTextFormatter;

import java.util.StringTokenizer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

/**
 * Function for the description document of an element, as text (one line per paragraph). It takes
 * exactly one parameter: the element.
 */
class ExcelReportingDocumentFunction extends AbstractExcelReportingIdentifiableFunction {

	/**
	 * The superclass parses the element token; zero tokens or more than one raises an exception
	 * tied to this cell.
	 */
	public ExcelReportingDocumentFunction(ExcelCell cell, StringTokenizer paramTokens, String formatter) throws ExcelException {
		super(cell, formatter);
		if (!paramTokens.hasMoreTokens()) {
			throw ExcelUtil.buildException(cell, (Data) UIText.DE("Es ist kein Element angegeben!"));
		}
		parseIdentifiableToken(paramTokens.nextToken());
		if (paramTokens.hasMoreTokens()) {
			throw ExcelUtil.buildException(cell, (Data) UIText.DE("Zu viele Parameter!"));
		}
	}

	/** An element without a document gives an empty text. */
	@Override
	protected Object completeDoGetValue(ExcelReportingValueContext context, Identifiable identifiable) throws ExcelException {
		// The cast depends on completeDoValidation having already turned away every element that
		// is not a MediaDocumentProvider.
		MediaDocument document = ((MediaDocumentProvider) identifiable).getMediaDocument();
		return document == null ? "" : document.getText();
	}

	@Override
	protected void completeDoValidation(ExcelReportingValueContext context, Identifiable identifiable) throws ExcelException {
		if (!(identifiable instanceof MediaDocumentProvider)) {
			// The message carries the element's name, so the user can see which reference in the
			// sheet failed.
			throw ExcelUtil.buildException(getCell(), UIText.textDE("Das Element '%1' hat keine Beschreibung!")
					.param("%1", identifiable.getNameData()).build());
		}
	}

	@Override
	protected ExcelReportingFormatter getFormatter(String formatString) throws ExcelException {
		// The value is always a String, so a text formatter is used rather than a numeric one.
		return new ExcelReportingTextFormatter(formatString);
	}
}
