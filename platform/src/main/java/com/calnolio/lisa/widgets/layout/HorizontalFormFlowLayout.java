package com.calnolio.lisa.widgets.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A form layout that puts its components side by side, one column each, with a fixed gap between
 * columns. A fillable column takes a share of the spare width; a crunchable column may shrink to a
 * minimum width.
 */
public class HorizontalFormFlowLayout extends FormLayout {

	private static final long serialVersionUID = 1L;
	private static final int OUTER_MARGIN = 10;

	private FormGap gap;
	private int nextColumn;

	protected HorizontalFormFlowLayout(@NotNull Container container, @NotNull FormGap gap, boolean border) {
		super(container);
		this.gap = gap;
		if (border && container instanceof JComponent) {
			((JComponent) container).setBorder(BorderFactory.createEmptyBorder(OUTER_MARGIN, OUTER_MARGIN, OUTER_MARGIN, OUTER_MARGIN));
		}
	}

	public static HorizontalFormFlowLayout createDefault(@NotNull Container container) {
		return new HorizontalFormFlowLayout(container, FormGap.GAP_BETWEEN_COLUMNS, true);
	}

	public static HorizontalFormFlowLayout createEmbeddedDefault(@NotNull Container container) {
		return new HorizontalFormFlowLayout(container, FormGap.GAP_BETWEEN_COLUMNS, false);
	}

	public static HorizontalFormFlowLayout createNoGap(@NotNull Container container) {
		return new HorizontalFormFlowLayout(container, FormGap.NO_GAP, false);
	}

	public static HorizontalFormFlowLayout createForToolBarButtons(@NotNull Container container) {
		return new HorizontalFormFlowLayout(container, FormGap.GAP_BETWEEN_TOOL_BAR_BUTTONS, false);
	}

	public static HorizontalFormFlowLayout createForRadioButtons(@NotNull Container container) {
		return new HorizontalFormFlowLayout(container, FormGap.GAP_BETWEEN_HORIZONTAL_RADIO_BUTTONS, false);
	}

	/** The gap before the columns added from now on. */
	public void setHGapBetweenToolBarComponents(@NotNull FormGap gap) {
		this.gap = gap;
	}

	public void addToolBarComponent(@NotNull Component component) {
		addColumn(component, FormAlignment.WEST);
	}

	public void addColumn(@NotNull Component component) {
		addColumn(component, FormAlignment.WEST);
	}

	public void addColumn(@NotNull Component component, @NotNull FormAlignment alignment) {
		int col = nextColumn++;
		add(col, 0, component, alignment);
		GridBagConstraints c = getConstraints(component);
		c.weighty = 1.0;
		c.insets = new Insets(0, col > 0 ? gap.getSize() : 0, 0, 0);
		setConstraints(component, c);
	}

	/** Adds a column that takes the spare width. */
	public void addFillableColumn(@NotNull Component component) {
		addFillableColumn(component, FormAlignment.HORIZONTAL_FILL);
	}

	public void addFillableColumn(@NotNull Component component, @NotNull FormAlignment alignment) {
		addColumn(component, alignment);
		setColumnWeight(nextColumn - 1, 1.0);
	}

	/** Lets the last column added take the given share of the spare width. */
	public void setLastColumnToFillIfSpaceAvailable(double weight) {
		if (nextColumn > 0) {
			setColumnWeight(nextColumn - 1, weight);
		}
	}

	/** Lets the column shrink to the given width when room is short. */
	public void setCrunchableColumn(@NotNull Component component, int minimumWidth) {
		Dimension minimum = component.getMinimumSize();
		component.setMinimumSize(new Dimension(minimumWidth, minimum.height));
		component.getParent().revalidate();
	}

	private void setColumnWeight(int col, double weight) {
		double[] weights = columnWeights == null ? new double[col + 1] : Arrays.copyOf(columnWeights, Math.max(columnWeights.length, col + 1));
		weights[col] = weight;
		columnWeights = weights;
	}
}
