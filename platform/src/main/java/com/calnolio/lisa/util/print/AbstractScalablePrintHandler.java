package com.calnolio.lisa.util.print;

/**
 * A print handler whose footer shows the print date and the page number.
 */
public abstract class AbstractScalablePrintHandler implements ScalablePrintHandler {

	@Override
	public HeaderFooter getFooter() {
		HeaderFooter footer = new HeaderFooter(true);
		footer.setRightComponent(new DefaultHeaderFooterPart(1, true, true));
		return footer;
	}
}
