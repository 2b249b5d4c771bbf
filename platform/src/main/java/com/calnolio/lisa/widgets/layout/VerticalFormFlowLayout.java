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

import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;

/**
 * A form layout that puts its components one below the other, one row each, with a fixed gap
 * between rows. A fillable row takes a share of the spare height; a crunchable row may shrink to a
 * minimum height when room is short.
 */
public class VerticalFormFlowLayout extends FormLayout {

	private static final long serialVersionUID = 1L;
	private static final int OUTER_MARGIN = 10;

	private final FormGap gap;
	private final boolean fillLastRow;
	private int nextRow;
	/** The row added with addRow(…, BOTH_FILL) and the row set to crunch that take the height to spare; -1 for none. */
	private int bothFillRow = -1;
	private int crunchRow = -1;

	protected VerticalFormFlowLayout(@NotNull Container container, @NotNull FormGap gap, boolean border, boolean fillLastRow) {
		super(container);
		this.gap = gap;
		this.fillLastRow = fillLastRow;
		if (border && container instanceof JComponent) {
			((JComponent) container).setBorder(BorderFactory.createEmptyBorder(OUTER_MARGIN, OUTER_MARGIN, OUTER_MARGIN, OUTER_MARGIN));
		}
	}

	/**
	 * @param border          an outer margin around the rows
	 * @param gapBetweenRows  the wide gap between rows instead of the default one
	 * @param fillLastRow     the last row added takes the spare height
	 * @param noGap           no gap between rows (wins over gapBetweenRows)
	 */
	public static VerticalFormFlowLayout create(@NotNull Container container, boolean border, boolean gapBetweenRows, boolean fillLastRow,
			boolean noGap) {
		FormGap gap = noGap ? FormGap.NO_GAP : gapBetweenRows ? FormGap.GAP_BETWEEN_ROWS : FormGap.DEFAULT_GAP;
		return new VerticalFormFlowLayout(container, gap, border, fillLastRow);
	}

	public static VerticalFormFlowLayout createDefault(@NotNull Container container) {
		return new VerticalFormFlowLayout(container, FormGap.DEFAULT_GAP, true, false);
	}

	public static VerticalFormFlowLayout createEmbeddedDefault(@NotNull Container container) {
		return new VerticalFormFlowLayout(container, FormGap.DEFAULT_GAP, false, false);
	}

	public static VerticalFormFlowLayout createEmbeddedDefaultFillLastRow(@NotNull Container container) {
		return new VerticalFormFlowLayout(container, FormGap.DEFAULT_GAP, false, true);
	}

	public static VerticalFormFlowLayout createEmbeddedGapBetweenRows(@NotNull Container container) {
		return new VerticalFormFlowLayout(container, FormGap.GAP_BETWEEN_ROWS, false, false);
	}

	public static VerticalFormFlowLayout createNoGap(@NotNull Container container) {
		return new VerticalFormFlowLayout(container, FormGap.NO_GAP, false, false);
	}

	/** Rows with the margin and gaps of a detail panel section. */
	public static VerticalFormFlowLayout createForDetailPanel(@NotNull Container container) {
		return new VerticalFormFlowLayout(container, FormGap.GAP_BETWEEN_ROWS, true, false);
	}

	public static VerticalFormFlowLayout createForRadioButtons(@NotNull Container container) {
		return new VerticalFormFlowLayout(container, FormGap.MINOR_GAP, false, false);
	}

	/** Adds a row that fills the width. */
	public void addRow(@NotNull Component component) {
		addRow(component, FormAlignment.HORIZONTAL_FILL);
	}

	/**
	 * A row that fills both ways takes the height to spare (e.g. a section's tabs below its form, given room after it); a row
	 * added after it takes it instead, filling both ways (e.g. the tabs or description below a form added so).
	 */
	public void addRow(@NotNull Component component, @NotNull FormAlignment alignment) {
		placeRow(component, alignment);
		if (alignment == FormAlignment.BOTH_FILL && !fillLastRow) {
			setRowWeight(nextRow - 1, 1.0);
			bothFillRow = nextRow - 1;
		}
	}

	private void placeRow(@NotNull Component component, @NotNull FormAlignment alignment) {
		int row = nextRow++;
		if (bothFillRow >= 0) {
			setRowWeight(bothFillRow, 0.0);
			setRowWeight(row, 1.0);
			bothFillRow = row;
			alignment = FormAlignment.BOTH_FILL;
		}
		add(0, row, component, alignment);
		GridBagConstraints c = getConstraints(component);
		c.weightx = 1.0;
		c.insets = new Insets(row > 0 ? gap.getSize() : 0, 0, 0, 0);
		setConstraints(component, c);
		if (fillLastRow) {
			rowWeights = new double[row + 1];
			rowWeights[row] = 1.0;
		}
	}

	/** Adds a row that takes all spare height. */
	public void addFillableRow(@NotNull Component component) {
		addFillableRow(component, 1.0, FormAlignment.BOTH_FILL);
	}

	/** Adds a row that takes the given share of the spare height. */
	public void addFillableRow(@NotNull Component component, double weight) {
		addFillableRow(component, weight, FormAlignment.BOTH_FILL);
	}

	public void addFillableRow(@NotNull Component component, double weight, @NotNull FormAlignment alignment) {
		placeRow(component, alignment);
		setRowWeight(nextRow - 1, weight);
	}

	/** Adds a row that may shrink to the given height when room is short. */
	public void addCrunchableRow(@NotNull Component component, int minimumHeight) {
		placeRow(component, FormAlignment.BOTH_FILL);
		setCrunchableRow(component, minimumHeight);
	}

	public void addCrunchableAndFillableRow(@NotNull Component component, int minimumHeight) {
		addFillableRow(component);
		setCrunchableRow(component, minimumHeight);
	}

	/** The last row set to crunch that no weight fills takes the height to spare too, filling both ways (e.g. a section's tabs). */
	public void setCrunchableRow(@NotNull Component component, int minimumHeight) {
		setRowToCrunchIfNecessary(component, minimumHeight);
		int row = getRowOfComponent(component);
		if (!fillLastRow && (rowWeights == null || row >= rowWeights.length || rowWeights[row] == 0 || row == crunchRow)) {
			if (crunchRow >= 0) {
				setRowWeight(crunchRow, 0.0);
			}
			setRowWeight(row, 1.0);
			crunchRow = row;
			GridBagConstraints c = getConstraints(component);
			c.fill = GridBagConstraints.BOTH;
			c.anchor = GridBagConstraints.CENTER;
			setConstraints(component, c);
		}
	}

	/**
	 * A section that fills the detail panel without scrolling gives the height no row takes to its last row where that
	 * scrolls on its own, filling both ways (e.g. its tabs added with a plain addRow below its form).
	 */
	@Override
	public void layoutContainer(Container parent) {
		if (parent instanceof NonScrollingDPSection && (rowWeights == null || Arrays.stream(rowWeights).allMatch(w -> w == 0))) {
			for (Component c : parent.getComponents()) {
				GridBagConstraints gc = getConstraints(c);
				if (gc.gridy == nextRow - 1 && c instanceof JComponent && ((JComponent) c).getClientProperty(SCROLLS_ON_ITS_OWN) != null) {
					gc.fill = GridBagConstraints.BOTH;
					gc.anchor = GridBagConstraints.CENTER;
					setConstraints(c, gc);
					setRowWeight(gc.gridy, 1.0);
				}
			}
		}
		super.layoutContainer(parent);
	}

	private void setRowWeight(int row, double weight) {
		double[] weights = rowWeights == null ? new double[row + 1] : Arrays.copyOf(rowWeights, Math.max(rowWeights.length, row + 1));
		weights[row] = weight;
		rowWeights = weights;
	}
}
