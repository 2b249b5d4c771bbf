package com.calnolio.lisa.util.print;

/**
 * Says what is printed, with which header and footer and how it is scaled.
 */
public interface ScalablePrintHandler {

	PrintableComponent getPrintableComponent();

	/** The page header; null for none. */
	HeaderFooter getHeader();

	/** The page footer; null for none. */
	HeaderFooter getFooter();

	/** The scaling the user chose last; null for the defaults. */
	ScalablePrintProperties getScalablePrintProperties();

	void setScalablePrintProperties(ScalablePrintProperties properties);
}
