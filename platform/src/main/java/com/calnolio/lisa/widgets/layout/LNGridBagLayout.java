package com.calnolio.lisa.widgets.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A grid layout addressed by column and row, with fixed gaps between cells and alignments given as byte codes.
 * Columns (rows) of several containers can be given the same width (height) by sharing a controller.
 */
public class LNGridBagLayout extends GridBagLayout {

	/** Left-aligned, natural size. */
	public static final byte WEST = 1;
	/** Right-aligned, natural size. */
	public static final byte EAST = 2;
	/** Fills the width of the cell. */
	public static final byte HORIZONTAL_FILL = 3;
	/** Left-aligned on the text base line, for labels. */
	public static final byte LABEL_WEST = 4;
	/** In the upper left corner, natural size. */
	public static final byte NORTHWEST = 5;
	/** Centred, natural size. */
	public static final byte CENTER = 6;
	/** At the top, centred, natural size. */
	public static final byte NORTH = 7;
	/** Fills the height of the cell. */
	public static final byte VERTICAL_FILL = 8;
	/** Fills the cell. */
	public static final byte BOTH_FILL = 9;

	/**
	 * Gives a column of several containers the same width: the widest any of them needs.
	 */
	public static final class ColumnWidthController extends SizeController {
	}

	/**
	 * Gives a row of several containers the same height: the highest any of them needs.
	 */
	public static final class RowHeightController extends SizeController {
	}

	/** The shared size: each layout reports its own need when it is laid out. */
	abstract static class SizeController {

		private final Map<LNGridBagLayout, Integer> needs = new WeakHashMap<>();

		/** The size the column or row gets in all containers. */
		public int getSize() {
			int size = 0;
			for (int need : needs.values()) {
				size = Math.max(size, need);
			}
			return size;
		}

		void report(LNGridBagLayout layout, int need) {
			int before = getSize();
			Integer old = needs.put(layout, need);
			if (getSize() != before || old == null) {
				for (LNGridBagLayout other : new ArrayList<>(needs.keySet())) {
					if (other != layout) {
						other.container.revalidate();
					}
				}
			}
		}
	}

	private final Container container;
	private final Insets cellInsets;
	private final int horizontalGap;
	private final int verticalGap;
	private final Map<Integer, ColumnWidthController> columnWidthControllers = new HashMap<>();
	private final Map<Integer, RowHeightController> rowHeightControllers = new HashMap<>();

	/**
	 * @param container     the container laid out (the layout is installed on it)
	 * @param horizontalGap the gap between columns
	 * @param verticalGap   the gap between rows
	 */
	public LNGridBagLayout(@NotNull Container container, int horizontalGap, int verticalGap) {
		this(container, null, LayoutUtil.INSETS_0_0_0_0, horizontalGap, verticalGap);
	}

	/**
	 * @param margin        the empty border put around the content of a Swing container; null for none
	 * @param cellInsets    the insets of every cell, added to the gaps
	 * @param horizontalGap the gap between columns
	 * @param verticalGap   the gap between rows
	 */
	public LNGridBagLayout(@NotNull Container container, Insets margin, @NotNull Insets cellInsets, int horizontalGap, int verticalGap) {
		this.container = container;
		this.cellInsets = (Insets) cellInsets.clone();
		this.horizontalGap = horizontalGap;
		this.verticalGap = verticalGap;
		if (margin != null && container instanceof JComponent) {
			((JComponent) container).setBorder(javax.swing.BorderFactory.createEmptyBorder(margin.top, margin.left, margin.bottom, margin.right));
		}
		container.setLayout(this);
	}

	public void add(int col, int row, @NotNull Component component, byte alignment) {
		add(col, row, 1, 1, component, alignment, null);
	}

	public void add(int col, int row, @NotNull Component component, byte alignment, @NotNull Insets insets) {
		add(col, row, 1, 1, component, alignment, insets);
	}

	public void add(int col, int row, int width, int height, @NotNull Component component, byte alignment) {
		add(col, row, width, height, component, alignment, null);
	}

	/**
	 * @param insets extra insets of this cell; null for the default ones
	 */
	public void add(int col, int row, int width, int height, @NotNull Component component, byte alignment, Insets insets) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = col;
		c.gridy = row;
		c.gridwidth = width;
		c.gridheight = height;
		applyAlignment(c, alignment);
		Insets extra = insets == null ? cellInsets : insets;
		c.insets = new Insets(extra.top + (row > 0 ? verticalGap : 0), extra.left + (col > 0 ? horizontalGap : 0), extra.bottom, extra.right);
		container.add(component, c);
	}

	private static void applyAlignment(@NotNull GridBagConstraints c, byte alignment) {
		switch (alignment) {
			case EAST:
				c.anchor = GridBagConstraints.LINE_END;
				c.fill = GridBagConstraints.NONE;
				break;
			case HORIZONTAL_FILL:
				c.anchor = GridBagConstraints.LINE_START;
				c.fill = GridBagConstraints.HORIZONTAL;
				break;
			case LABEL_WEST:
				c.anchor = GridBagConstraints.BASELINE_LEADING;
				c.fill = GridBagConstraints.NONE;
				break;
			case NORTHWEST:
				c.anchor = GridBagConstraints.FIRST_LINE_START;
				c.fill = GridBagConstraints.NONE;
				break;
			case CENTER:
				c.anchor = GridBagConstraints.CENTER;
				c.fill = GridBagConstraints.NONE;
				break;
			case NORTH:
				c.anchor = GridBagConstraints.PAGE_START;
				c.fill = GridBagConstraints.NONE;
				break;
			case VERTICAL_FILL:
				c.anchor = GridBagConstraints.FIRST_LINE_START;
				c.fill = GridBagConstraints.VERTICAL;
				break;
			case BOTH_FILL:
				c.anchor = GridBagConstraints.CENTER;
				c.fill = GridBagConstraints.BOTH;
				break;
			case WEST:
			default:
				c.anchor = GridBagConstraints.LINE_START;
				c.fill = GridBagConstraints.NONE;
				break;
		}
	}

	/** The column gets the width the controller gives all containers that share it. */
	public void setColumnWidthController(int col, @NotNull ColumnWidthController controller) {
		columnWidthControllers.put(col, controller);
		container.revalidate();
	}

	/** The row gets the height the controller gives all containers that share it. */
	public void setRowHeightController(int row, @NotNull RowHeightController controller) {
		rowHeightControllers.put(row, controller);
		container.revalidate();
	}

	/** The column takes the width left over. */
	public void addColumnToFillIfSpaceAvailable(int col) {
		columnWeights = withWeight(columnWeights, col);
		container.revalidate();
	}

	/** The row takes the height left over. */
	public void addRowToFillIfSpaceAvailable(int row) {
		rowWeights = withWeight(rowWeights, row);
		container.revalidate();
	}

	/** The row of the component takes the height left over. */
	public void addRowToFillIfSpaceAvailable(@NotNull Component component) {
		addRowToFillIfSpaceAvailable(getConstraints(component).gridy);
	}

	/** The column of the component takes the width left over. */
	public void addColumnToFillIfSpaceAvailable(@NotNull Component component) {
		addColumnToFillIfSpaceAvailable(getConstraints(component).gridx);
	}

	private static double[] withWeight(double[] weights, int index) {
		double[] result = weights == null ? new double[index + 1] : weights.length > index ? weights : Arrays.copyOf(weights, index + 1);
		result[index] = 1.0;
		return result;
	}

	private static int[] atLeast(int[] values, int index, int value) {
		int[] result = values.length > index ? values : Arrays.copyOf(values, index + 1);
		result[index] = Math.max(result[index], value);
		return result;
	}

	/** Reports the own needs of the shared columns and rows and takes over the shared sizes. */
	private void applySharedSizes(Container parent) {
		if (!columnWidthControllers.isEmpty()) {
			int[] widths = new int[0];
			for (Map.Entry<Integer, ColumnWidthController> entry : columnWidthControllers.entrySet()) {
				int col = entry.getKey();
				int need = 0;
				for (Component c : parent.getComponents()) {
					GridBagConstraints gc = getConstraints(c);
					if (c.isVisible() && gc.gridx == col && gc.gridwidth == 1) {
						need = Math.max(need, c.getPreferredSize().width + gc.insets.left + gc.insets.right);
					}
				}
				entry.getValue().report(this, need);
				widths = atLeast(widths, col, entry.getValue().getSize());
			}
			columnWidths = widths;
		}
		if (!rowHeightControllers.isEmpty()) {
			int[] heights = new int[0];
			for (Map.Entry<Integer, RowHeightController> entry : rowHeightControllers.entrySet()) {
				int row = entry.getKey();
				int need = 0;
				for (Component c : parent.getComponents()) {
					GridBagConstraints gc = getConstraints(c);
					if (c.isVisible() && gc.gridy == row && gc.gridheight == 1) {
						need = Math.max(need, c.getPreferredSize().height + gc.insets.top + gc.insets.bottom);
					}
				}
				entry.getValue().report(this, need);
				heights = atLeast(heights, row, entry.getValue().getSize());
			}
			rowHeights = heights;
		}
	}

	@Override
	public java.awt.Dimension preferredLayoutSize(Container parent) {
		applySharedSizes(parent);
		return super.preferredLayoutSize(parent);
	}

	@Override
	public java.awt.Dimension minimumLayoutSize(Container parent) {
		applySharedSizes(parent);
		return super.minimumLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent) {
		applySharedSizes(parent);
		super.layoutContainer(parent);
	}
}
