package com.calnolio.lisa.util.print;

import java.time.LocalDate;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.time.point.Date;

/**
 * A header or footer part showing the print date and/or the page number; subclasses may put other
 * text in by overriding createString.
 */
public class DefaultHeaderFooterPart extends HeaderFooterPart {

	private final int lineCount;
	private final boolean showDate;
	private final boolean showPageNumber;

	/**
	 * @param lineCount the number of lines the part takes
	 */
	public DefaultHeaderFooterPart(int lineCount, boolean showDate, boolean showPageNumber) {
		this.lineCount = lineCount;
		this.showDate = showDate;
		this.showPageNumber = showPageNumber;
	}

	public int getLineCount() {
		return lineCount;
	}

	@Override
	protected String createString(PrintContext context) {
		StringBuilder text = new StringBuilder();
		if (showDate) {
			text.append(DisplayDataFormatContextManager.toDisplayString(Date.valueOf(LocalDate.now())));
		}
		if (showPageNumber) {
			if (text.length() > 0) {
				text.append(lineCount > 1 ? "\n" : ", ");
			}
			text.append("Seite ").append(context.getPageIndex() + 1).append(" von ").append(context.getPageCount());
		}
		return text.toString();
	}
}
