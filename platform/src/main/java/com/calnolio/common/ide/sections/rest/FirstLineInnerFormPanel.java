package com.calnolio.common.ide.sections.rest;

import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.layout.FirstLineSize;
import com.calnolio.lisa.widgets.layout.IndividualFirstLineOwner;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;

/**
 * An inner form whose first line lies a fixed distance below its top and is as high as the tallest component of its
 * first row; a label beside it can be lined up with that line.
 */
public abstract class FirstLineInnerFormPanel extends InnerFormPanel implements IndividualFirstLineOwner {

	private final int firstLineTop;

	/**
	 * @param firstLineTop the distance of the first line from the top of the form, in pixels
	 */
	protected FirstLineInnerFormPanel(int firstLineTop) {
		this.firstLineTop = firstLineTop;
	}

	@NotNull
	@Override
	public FirstLineSize getFirstLineSize() {
		int height = 0;
		int firstRowY = Integer.MAX_VALUE;
		for (Component component : getComponents()) {
			if (component.isVisible()) {
				firstRowY = Math.min(firstRowY, component.getY());
			}
		}
		for (Component component : getComponents()) {
			if (component.isVisible() && component.getY() == firstRowY) {
				height = Math.max(height, component.getPreferredSize().height);
			}
		}
		return new FirstLineSize(firstLineTop, height);
	}
}
