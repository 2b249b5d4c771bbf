package com.calnolio.lisa.applicationframe.toolbar;

import com.calnolio.lisa.widgets.LNPanel;

import javax.swing.Box;

import org.jetbrains.annotations.NotNull;

/**
 * A group of tool bar components, shown side by side and known by a key (a string or a class), so it can be found,
 * shown and hidden as a whole.
 */
public class ToolBarGroup extends LNPanel {

	/** The gap in pixels that {@link #addDefaultGap()} adds. */
	public static final int DEFAULT_GAP = 8;

	private final Object key;

	public ToolBarGroup(@NotNull Object key) {
		super(new ToolBar.WrapLayout(2, 0));
		this.key = key;
		setOpaque(false);
	}

	/** As high as the rows its components wrap into at the width of its bar. */
	@Override
	public java.awt.Dimension getPreferredSize() {
		return isPreferredSizeSet() ? super.getPreferredSize() : getLayout().preferredLayoutSize(this);
	}

	@NotNull
	public Object getKey() {
		return key;
	}

	/** Adds the usual gap between two components. */
	public void addDefaultGap() {
		add(Box.createHorizontalStrut(DEFAULT_GAP));
	}

	/** Adds the default gap in the given scale. */
	public void addDefaultGap(@NotNull com.calnolio.ui_scaling.dto.UIScaleContext scaleContext) {
		add(Box.createHorizontalStrut(scaleContext.scaleValue(DEFAULT_GAP)));
	}
}
