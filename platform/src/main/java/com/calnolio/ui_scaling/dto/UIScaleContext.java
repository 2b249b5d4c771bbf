package com.calnolio.ui_scaling.dto;

import java.io.Serializable;

/**
 * The scale the user interface is drawn in; 1.0 is unscaled.
 */
public final class UIScaleContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private final double scaleFactor;

	public UIScaleContext(double scaleFactor) {
		if (!(scaleFactor > 0)) {
			throw new IllegalArgumentException("scale factor must be positive: " + scaleFactor);
		}
		this.scaleFactor = scaleFactor;
	}

	public double getScaleFactor() {
		return scaleFactor;
	}

	/** The factor fonts are scaled by (the same as the scale factor). */
	public double getFontSizeScaleFactor() {
		return scaleFactor;
	}

	/** The value (e.g. a size in pixels) at this scale, rounded. */
	public int scaleValue(int value) {
		return (int) Math.round(value * scaleFactor);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UIScaleContext && Double.compare(((UIScaleContext) o).scaleFactor, scaleFactor) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(scaleFactor);
	}

	@Override
	public String toString() {
		return "UIScaleContext[" + scaleFactor + "]";
	}
}
