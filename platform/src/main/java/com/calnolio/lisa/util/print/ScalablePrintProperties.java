/*
 * Holds the print scaling options. The defaults are scale 1, fitting to the page width, landscape,
 * and both header and footer printed. The copy constructor lets a dialog and a handler each keep
 * their own instance, and equals and hashCode compare all five fields.
 */
package com.calnolio.lisa.util.print;

import java.io.Serializable;
import java.util.Objects;

/**
 * How a printout is scaled and laid out: a fixed scale or fitting to the page width, the
 * orientation and whether header and footer are printed.
 */
public class ScalablePrintProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Ignored while fitToPageWidth is set and the component has a width.
	 */
	private double scale = 1.0;
	private boolean fitToPageWidth = true;
	private boolean landscape = true;
	private boolean printHeader = true;
	private boolean printFooter = true;

	public ScalablePrintProperties() {
	}

	public ScalablePrintProperties(ScalablePrintProperties other) {
		this.scale = other.scale;
		this.fitToPageWidth = other.fitToPageWidth;
		this.landscape = other.landscape;
		this.printHeader = other.printHeader;
		this.printFooter = other.printFooter;
	}

	/** The scale used when not fitting to the page width. */
	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		// Zero and negative scales are rejected because the page room is divided by the scale when
		// the pages are cut.
		if (scale <= 0) {
			throw new IllegalArgumentException("scale must be positive: " + scale);
		}
		this.scale = scale;
	}

	public boolean isFitToPageWidth() {
		return fitToPageWidth;
	}

	public void setFitToPageWidth(boolean fitToPageWidth) {
		this.fitToPageWidth = fitToPageWidth;
	}

	public boolean isLandscape() {
		return landscape;
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}

	public boolean isPrintHeader() {
		return printHeader;
	}

	public void setPrintHeader(boolean printHeader) {
		this.printHeader = printHeader;
	}

	public boolean isPrintFooter() {
		return printFooter;
	}

	public void setPrintFooter(boolean printFooter) {
		this.printFooter = printFooter;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ScalablePrintProperties)) {
			return false;
		}
		ScalablePrintProperties that = (ScalablePrintProperties) obj;
		// Scales are compared exactly, so values that differ only by rounding are unequal.
		return scale == that.scale && fitToPageWidth == that.fitToPageWidth && landscape == that.landscape
				&& printHeader == that.printHeader && printFooter == that.printFooter;
	}

	@Override
	public int hashCode() {
		return Objects.hash(scale, fitToPageWidth, landscape, printHeader, printFooter);
	}
}
