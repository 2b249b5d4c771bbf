package com.calnolio.lisa.widgets.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;

import com.calnolio.lisa.widgets.field.LNFormattedTextField;

/**
 * A grid of cells for forms, on {@link GridBagLayout}. Components are placed by column and row;
 * neighbouring cells are kept apart by the default gaps. Hidden components take no space, so
 * several components may share a cell and be shown one at a time.
 */
public class FormLayout extends GridBagLayout {

	private static final long serialVersionUID = 1L;

	public static final FormAlignment WEST = FormAlignment.WEST;
	public static final FormAlignment LABEL_WEST = FormAlignment.LABEL_WEST;
	public static final FormAlignment EAST = FormAlignment.EAST;
	public static final FormAlignment CENTER = FormAlignment.CENTER;
	public static final FormAlignment NORTH = FormAlignment.NORTH;
	public static final FormAlignment NORTHWEST = FormAlignment.NORTHWEST;
	public static final FormAlignment HORIZONTAL_FILL = FormAlignment.HORIZONTAL_FILL;
	public static final FormAlignment NORTH_FILL = FormAlignment.NORTH_FILL;
	public static final FormAlignment VERTICAL_FILL = FormAlignment.VERTICAL_FILL;
	public static final FormAlignment BOTH_FILL = FormAlignment.BOTH_FILL;

	private static final int OUTER_MARGIN = 10;

	private final Container container;
	/** The gap above rows after the first and left of columns after the first. */
	private FormGap rowGap = FormGap.DEFAULT_GAP;
	private FormGap columnGap = FormGap.GAP_BETWEEN_COLUMNS;
	private boolean crunchAllEvenly;

	/** Client property of a component whose parts scroll on their own (e.g. a section's tabs): its row gives up height where the room is short. */
	public static final String SCROLLS_ON_ITS_OWN = "FormLayout.scrollsOnItsOwn";
	private boolean collapsed;
	/** The components that were hidden when the form was collapsed: they stay hidden when it is expanded. */
	private final java.util.Set<Component> hiddenBeforeCollapse = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
	private final java.util.Map<Integer, ColumnWidthController> columnWidthControllers = new java.util.HashMap<>();
	private final java.util.Map<Component, DefaultFormAlignment> placedByFunction = new java.util.WeakHashMap<>();
	/** The components whose rows give up the height that is missing. */
	private final java.util.Set<Component> crunchable = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
	/** The components whose columns give up the width that is missing. */
	private final java.util.Set<Component> crunchableInWidth = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

	/**
	 * Gives a column of several forms the same width: the widest any of them needs. Each form that uses it for a
	 * column reports its own need when it is laid out.
	 */
	public static final class ColumnWidthController {

		private final java.util.Map<FormLayout, Integer> needs = new java.util.WeakHashMap<>();

		/** The width the column gets in all forms. */
		public int getWidth() {
			int width = 0;
			for (int need : needs.values()) {
				width = Math.max(width, need);
			}
			return width;
		}

		void report(FormLayout layout, int need) {
			int before = getWidth();
			Integer old = needs.put(layout, need);
			if (getWidth() != before || old == null) {
				for (FormLayout other : new java.util.ArrayList<>(needs.keySet())) {
					if (other != layout) {
						other.container.revalidate();
					}
				}
			}
		}
	}

	protected FormLayout(@NotNull Container container) {
		// a section's tab hands the layout on to its content panel, which is then the form
		this.container = container instanceof com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab
				? ((com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab) container).getContentPanel() : container;
		container.setLayout(this);
	}

	/** Lays out the container as a form with a margin around it. */
	@NotNull
	public static FormLayout createDefault(@NotNull Container container) {
		FormLayout layout = new FormLayout(container);
		if (container instanceof JComponent && ((JComponent) container).getBorder() == null) {
			((JComponent) container).setBorder(BorderFactory.createEmptyBorder(OUTER_MARGIN, OUTER_MARGIN, OUTER_MARGIN, OUTER_MARGIN));
		}
		return layout;
	}

	/**
	 * Lays out the container as a form with the given gap between rows.
	 *
	 * @param withMargin whether a margin is put around the form
	 */
	@NotNull
	public static FormLayout create(@NotNull Container container, @NotNull FormGap rowGap, boolean withMargin) {
		FormLayout layout = withMargin ? createDefault(container) : createEmbeddedDefault(container);
		layout.rowGap = rowGap;
		return layout;
	}

	/** Lays out the container as a form without margin and without gaps between rows and columns. */
	@NotNull
	public static FormLayout createNoGap(@NotNull Container container) {
		FormLayout layout = new FormLayout(container);
		layout.rowGap = FormGap.NO_GAP;
		layout.columnGap = FormGap.NO_GAP;
		return layout;
	}

	/** Lays out the container as a form inside another one, without a margin. */
	@NotNull
	public static FormLayout createEmbeddedDefault(@NotNull Container container) {
		return new FormLayout(container);
	}

	public void add(int col, int row, @NotNull Component component) {
		add(col, row, 1, 1, component, FormAlignment.WEST);
	}

	public void add(int col, int row, @NotNull Component component, @NotNull FormAlignment alignment) {
		add(col, row, 1, 1, component, alignment);
	}

	public void add(int col, int row, int width, int height, @NotNull Component component) {
		add(col, row, width, height, component, FormAlignment.WEST);
	}

	public void add(int col, int row, int width, int height, @NotNull Component component, @NotNull FormAlignment alignment) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = col;
		c.gridy = row;
		c.gridwidth = width;
		c.gridheight = height;
		c.anchor = alignment.getAnchor();
		c.fill = alignment.getFill();
		c.insets = new Insets(row > 0 ? rowGap.getSize() : 0, col > 0 ? columnGap.getSize() : 0, 0, 0);
		container.add(component, c);
		if (alignment instanceof DefaultFormAlignment) {
			placedByFunction.put(component, (DefaultFormAlignment) alignment);
		} else {
			placedByFunction.remove(component);
		}
	}

	/** The last column that holds components takes the width left over, with the given weight. */
	public void setLastColumnToFillIfSpaceAvailable(double weight) {
		int last = -1;
		for (Component c : container.getComponents()) {
			GridBagConstraints gc = getConstraints(c);
			last = Math.max(last, gc.gridx + Math.max(1, gc.gridwidth) - 1);
		}
		if (last >= 0) {
			columnWeights = withWeight(columnWeights, last);
			columnWeights[last] = weight;
			container.revalidate();
		}
	}

	/** With room short, all columns shrink alike (by their weights) instead of the last ones first. */
	public void setCrunchAllEvenly(boolean crunchAllEvenly) {
		this.crunchAllEvenly = crunchAllEvenly;
		container.revalidate();
	}

	/** A collapsed form shows nothing and takes no room. */
	public void setCollapsed(boolean collapsed) {
		if (collapsed && !this.collapsed) {
			hiddenBeforeCollapse.clear();
			for (Component c : container.getComponents()) {
				if (!c.isVisible()) {
					hiddenBeforeCollapse.add(c);
				}
			}
		}
		this.collapsed = collapsed;
		for (Component c : container.getComponents()) {
			c.setVisible(!collapsed && !hiddenBeforeCollapse.contains(c));
		}
		if (!collapsed) {
			hiddenBeforeCollapse.clear();
		}
		container.revalidate();
		container.repaint();
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	/** The row the component is placed in. */
	public int getRowOfComponent(@NotNull Component component) {
		return constraintsOf(component).gridy;
	}

	/** The column the component is placed in. */
	public int getColumnOfComponent(@NotNull Component component) {
		return constraintsOf(component).gridx;
	}

	/** The column gets the width the controller gives all forms that share it. */
	public void setColumnWidthController(int col, @NotNull ColumnWidthController controller) {
		columnWidthControllers.put(col, controller);
		container.revalidate();
	}

	/** Reports the own needs of the shared columns and takes over the shared widths. */
	private void applySharedColumnWidths(Container parent) {
		if (columnWidthControllers.isEmpty()) {
			return;
		}
		int[] widths = columnWidths == null ? new int[0] : columnWidths;
		for (java.util.Map.Entry<Integer, ColumnWidthController> entry : columnWidthControllers.entrySet()) {
			int col = entry.getKey();
			int need = 0;
			for (Component c : parent.getComponents()) {
				GridBagConstraints gc = getConstraints(c);
				if (gc.gridx == col && gc.gridwidth == 1 && (c.isVisible() || hideMode == HideMode.REMOVE_NOTHING)) {
					need = Math.max(need, c.getPreferredSize().width + gc.insets.left + gc.insets.right);
				}
			}
			entry.getValue().report(this, need);
			widths = atLeast(widths, col, 0);
			widths[col] = entry.getValue().getWidth();
		}
		columnWidths = widths;
	}

	/** The column takes the width left over. */
	public void addColumnToFillIfSpaceAvailable(int col) {
		columnWeights = withWeight(columnWeights, col);
		container.revalidate();
	}

	public void addColumnToFillIfSpaceAvailable(@NotNull Component component) {
		addColumnToFillIfSpaceAvailable(constraintsOf(component).gridx);
	}

	/** The row takes the height left over. */
	public void addRowToFillIfSpaceAvailable(int row) {
		rowWeights = withWeight(rowWeights, row);
		container.revalidate();
	}

	public void addRowToFillIfSpaceAvailable(@NotNull Component component) {
		addRowToFillIfSpaceAvailable(constraintsOf(component).gridy);
	}

	/** When the height is short, the component's row may shrink down to the given height. */
	public void setRowToCrunchIfNecessary(@NotNull Component component, int minimumHeight) {
		Dimension minimum = component.getMinimumSize();
		component.setMinimumSize(new Dimension(minimum.width, minimumHeight));
		crunchable.add(component);
		container.revalidate();
	}

	/** When the height is short, the components of the row may shrink down to the given height. */
	public void setRowToCrunchIfNecessary(int row, int minimumHeight) {
		for (Component c : container.getComponents()) {
			if (getConstraints(c).gridy == row) {
				setRowToCrunchIfNecessary(c, minimumHeight);
			}
		}
	}

	/** Puts the given gap above the components of the row instead of the default one. */
	public void setVerticalGapBefore(int row, @NotNull FormGap gap) {
		for (Component c : container.getComponents()) {
			if (getConstraints(c).gridy == row) {
				setVerticalGapBefore(c, gap);
			}
		}
	}

	/** The column takes the given share (weight) of the width left over. */
	public void addColumnToFillIfSpaceAvailable(int col, double weight) {
		columnWeights = withWeight(columnWeights, col, weight);
		container.revalidate();
	}

	/** The component's column takes the given share (weight) of the width left over. */
	public void addColumnToFillIfSpaceAvailable(@NotNull Component component, double weight) {
		addColumnToFillIfSpaceAvailable(constraintsOf(component).gridx, weight);
	}

	/** The row takes the given share (weight) of the height left over. */
	public void addRowToFillIfSpaceAvailable(int row, double weight) {
		rowWeights = withWeight(rowWeights, row, weight);
		container.revalidate();
	}

	/** Puts the given gap above the component instead of the default one. */
	public void setVerticalGapBefore(@NotNull Component component, @NotNull FormGap gap) {
		GridBagConstraints c = constraintsOf(component);
		c.insets = new Insets(gap.getSize(), c.insets.left, c.insets.bottom, c.insets.right);
		setConstraints(component, c);
		container.revalidate();
	}

	private GridBagConstraints constraintsOf(Component component) {
		if (component.getParent() != container) {
			throw new IllegalArgumentException("component is not laid out by this form");
		}
		return getConstraints(component);
	}

	private static double[] withWeight(double[] weights, int index) {
		return withWeight(weights, index, 1.0);
	}

	private static double[] withWeight(double[] weights, int index, double weight) {
		double[] result = weights == null ? new double[index + 1] : Arrays.copyOf(weights, Math.max(weights.length, index + 1));
		result[index] = weight;
		return result;
	}

	/** How hidden components are laid out. */
	public enum HideMode {
		/** Hidden components give their room to the others. */
		REMOVE_ALL,
		/** Hidden components keep their room. */
		REMOVE_NOTHING
	}

	private HideMode hideMode = HideMode.REMOVE_ALL;

	public void setHideMode(@NotNull HideMode hideMode) {
		this.hideMode = hideMode;
		container.revalidate();
	}

	public HideMode getHideMode() {
		return hideMode;
	}

	/**
	 * In REMOVE_NOTHING mode the rows and columns of hidden components keep at least their room:
	 * GridBagLayout itself skips hidden components.
	 */
	private void reserveHiddenRoom(Container parent) {
		if (hideMode != HideMode.REMOVE_NOTHING) {
			return;
		}
		int[] widths = new int[0];
		int[] heights = new int[0];
		for (Component c : parent.getComponents()) {
			if (!c.isVisible()) {
				GridBagConstraints gc = getConstraints(c);
				Dimension size = c.getPreferredSize();
				if (gc.gridwidth == 1 && gc.gridx >= 0) {
					widths = atLeast(widths, gc.gridx, size.width + gc.insets.left + gc.insets.right);
				}
				if (gc.gridheight == 1 && gc.gridy >= 0) {
					heights = atLeast(heights, gc.gridy, size.height + gc.insets.top + gc.insets.bottom);
				}
			}
		}
		columnWidths = widths.length == 0 ? null : widths;
		rowHeights = heights.length == 0 ? null : heights;
	}

	private static int[] atLeast(int[] values, int index, int value) {
		int[] result = values.length > index ? values : Arrays.copyOf(values, index + 1);
		result[index] = Math.max(result[index], value);
		return result;
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		reserveHiddenRoom(parent);
		applySharedColumnWidths(parent);
		return super.preferredLayoutSize(parent);
	}

	/** The room kept for hidden components is given up first where the room is short (e.g. a Buchung's Storno option). */
	@Override
	public Dimension minimumLayoutSize(Container parent) {
		if (hideMode == HideMode.REMOVE_NOTHING) {
			columnWidths = null;
			rowHeights = null;
		}
		applySharedColumnWidths(parent);
		int[] widths = columnWidths;
		columnWidths = neededColumnWidths(parent);
		try {
			return super.minimumLayoutSize(parent);
		} finally {
			columnWidths = widths;
		}
	}

	/** The column widths set, at least as wide as the shown components of each column need (neededWidth). */
	private int[] neededColumnWidths(Container parent) {
		int[] widths = columnWidths;
		for (Component c : parent.getComponents()) {
			GridBagConstraints gc = getConstraints(c);
			if (c.isVisible() && gc.gridwidth == 1 && gc.gridx >= 0) {
				widths = atLeast(widths == null ? new int[0] : widths.clone(), gc.gridx, neededWidth(c, gc) + gc.insets.left + gc.insets.right);
			}
		}
		return widths;
	}

	/**
	 * What each column can give up: its width at the form's preferred size less its width at the form's minimum size,
	 * components spanning columns included (e.g. a new Datenimport's actions below its fields).
	 */
	private int[] spareWidths(Container parent) {
		java.awt.GridBagLayoutInfo last = layoutInfo;
		int[] widths = columnWidths;
		try {
			layoutInfo = getLayoutInfo(parent, PREFERREDSIZE);
			int[] spare = getLayoutDimensions()[0];
			columnWidths = hideMode == HideMode.REMOVE_NOTHING ? null : columnWidths;
			applySharedColumnWidths(parent);
			columnWidths = neededColumnWidths(parent);
			layoutInfo = getLayoutInfo(parent, MINSIZE);
			int[] minimum = getLayoutDimensions()[0];
			for (int col = 0; col < spare.length; col++) {
				spare[col] = Math.max(0, spare[col] - (col < minimum.length ? minimum[col] : 0));
			}
			return spare;
		} finally {
			layoutInfo = last;
			columnWidths = widths;
		}
	}

	/**
	 * The width a component needs at least: a text field that sets no minimum of its own and doesn't fill its cell in a
	 * column set to fill, which gives up the room first, needs its preferred width there (e.g. a development order's Jira
	 * field), and so does one that fills its cell with nothing else shown in its column to hold that open (e.g. a company's
	 * Ort beside its Land and PLZ), as at its own minimum of a few pixels it can't be used.
	 */
	private int neededWidth(Component c, GridBagConstraints gc) {
		boolean fills = gc.fill == GridBagConstraints.HORIZONTAL || gc.fill == GridBagConstraints.BOTH;
		boolean fillingColumn = columnWeights != null && gc.gridx < columnWeights.length && columnWeights[gc.gridx] > 0;
		return c instanceof javax.swing.JTextField && !c.isMinimumSizeSet() && (fills ? aloneInColumn(c, gc.gridx) : fillingColumn)
				? c.getPreferredSize().width : c.getMinimumSize().width;
	}

	/** Whether no other component shown stands in the column, also none spanning it. */
	private boolean aloneInColumn(Component component, int col) {
		for (Component c : component.getParent().getComponents()) {
			GridBagConstraints gc = getConstraints(c);
			if (c != component && c.isVisible() && gc.gridx <= col && col < gc.gridx + Math.max(1, gc.gridwidth)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void layoutContainer(Container parent) {
		reserveHiddenRoom(parent);
		applySharedColumnWidths(parent);
		double[] weights = rowWeights;
		double[] columns = columnWeights;
		if (parent.getWidth() < preferredLayoutSize(parent).width) {
			columnWeights = fillingLoneColumn(parent, columnWeights);
			columnWeights = keepingMinimumWidths(parent);
		}
		if (parent.getHeight() < preferredLayoutSize(parent).height) {
			boolean ownRows = false;
			for (Component c : parent.getComponents()) {
				ownRows |= c.isVisible() && crunchable.contains(c);
			}
			for (Component c : parent.getComponents()) {
				if (c.isVisible() && (ownRows ? crunchable.contains(c) : crunches(c))) {
					rowWeights = withWeight(rowWeights == weights ? null : rowWeights, getConstraints(c).gridy);
				}
			}
		}
		if (rowWeights == weights && weights != null && hideMode == HideMode.REMOVE_ALL) {
			rowWeights = withoutHiddenRows(parent, weights);
		}
		java.util.Map<Component, GridBagConstraints> spread = spreadLoneFillersIfShort(parent);
		int[] widths = columnWidths;
		if (columnWeights != columns && columnWeights != null) {
			columnWidths = Arrays.copyOf(widths == null ? new int[0] : widths, Math.max(widths == null ? 0 : widths.length, columnWeights.length));
		}
		arranging = true;
		try {
			super.layoutContainer(parent);
		} finally {
			arranging = false;
			rowWeights = weights;
			columnWeights = columns;
			columnWidths = widths;
		}
		placeByFunctions(parent);
		spread.forEach(this::setConstraints);
	}

	/**
	 * Whether the component's row gives up height where the room is short: the component is set to crunch, or it is a
	 * form with such a row shown (e.g. a section's "Status" form around a state report, whose table gives it up), or it
	 * scrolls on its own (SCROLLS_ON_ITS_OWN, e.g. a section's tabs, each in its scroll pane). A form
	 * with rows of its own set to crunch gives up height from those alone, so a form above them keeps its fields (e.g. a
	 * Vorräte entry's relation, whose table below gives it up).
	 */
	private boolean crunches(Component c) {
		if (crunchable.contains(c) || c instanceof javax.swing.JComponent && ((javax.swing.JComponent) c).getClientProperty(SCROLLS_ON_ITS_OWN) != null) {
			return true;
		}
		if (c instanceof Container && ((Container) c).getLayout() instanceof FormLayout) {
			for (Component inner : ((Container) c).getComponents()) {
				if (inner.isVisible() && ((FormLayout) ((Container) c).getLayout()).crunches(inner)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A row set to fill whose components are all hidden takes no room left over either, as it takes no room of its own
	 * (e.g. a details form's hidden "Keine Details verfügbar." above the details shown).
	 */
	private double[] withoutHiddenRows(Container parent, double[] weights) {
		double[] result = weights.clone();
		boolean[] shown = new boolean[weights.length];
		for (Component c : parent.getComponents()) {
			int row = getConstraints(c).gridy;
			if (row >= 0 && row < weights.length) {
				shown[row] |= c.isVisible();
				result[row] = shown[row] ? weights[row] : 0;
			}
		}
		return result;
	}

	/**
	 * Where the width is short, the columns of fields that are at the minimum width set for them (e.g. a number field
	 * that its values need) keep it, a number field also when its value is wider, and the other columns give up the room
	 * that is missing, alike but none below its components' minimum width (e.g. an Engage form's goal columns, which its
	 * header keeps readable); where columns are set to crunch, those give it up first, not
	 * the labels; where none is kept, the columns set to fill give it up first (e.g. a Feature's references before its team
	 * table). What the columns can't give up the columns not kept give up alike, as before; in a form with no column set
	 * to fill or kept it is cut off at the right (e.g. a development order's team overview, whose sheet scrolls sideways
	 * in the width there is, or a report's link, which wraps). Other components (a check box or panel given a height, a
	 * filler set to crunch) don't hold their columns so.
	 */
	private double[] keepingMinimumWidths(Container parent) {
		java.util.Set<Integer> kept = new java.util.HashSet<>();
		java.util.Set<Integer> crunched = new java.util.HashSet<>();
		int count = 0;
		for (Component c : parent.getComponents()) {
			GridBagConstraints gc = getConstraints(c);
			count = Math.max(count, gc.gridx + Math.max(1, gc.gridwidth));
			if (c.isVisible() && gc.gridwidth == 1 && c instanceof JTextComponent && c.isMinimumSizeSet() && c.getMinimumSize().width > 0
					&& (c instanceof LNFormattedTextField || c.getMinimumSize().width >= c.getPreferredSize().width)) {
				kept.add(gc.gridx);
			}
			if (c.isVisible() && gc.gridwidth == 1 && crunchableInWidth.contains(c)) {
				crunched.add(gc.gridx);
			}
		}
		double[] fills = columnWeights == null ? new double[0] : columnWeights;
		boolean cutOff = kept.isEmpty() && Arrays.stream(fills).noneMatch(weight -> weight > 0);
		if (kept.size() == count) {
			return columnWeights;
		}
		int[] shown = new int[count];
		int[] hidden = new int[count];
		for (Component c : parent.getComponents()) {
			GridBagConstraints gc = getConstraints(c);
			int width = c.getPreferredSize().width + gc.insets.left + gc.insets.right;
			if (c.isVisible() && gc.gridwidth == 1 && gc.gridx >= 0) {
				shown[gc.gridx] = Math.max(shown[gc.gridx], width);
			} else if (!c.isVisible() && hideMode == HideMode.REMOVE_NOTHING && gc.gridwidth == 1 && gc.gridx >= 0) {
				hidden[gc.gridx] = Math.max(hidden[gc.gridx], width);
			}
		}
		// each weight is the width the column gives up, so that no column goes below its minimum: first the room kept for
		// hidden components, then the columns named above, then the others not kept
		double missing = preferredLayoutSize(parent).width - parent.getWidth();
		int[] spares = spareWidths(parent);
		double[] weights = new double[count + 1];
		for (int col = 0; col < count && col < spares.length && missing > 0.5; col++) {
			weights[col] = Math.min(missing, Math.min(spares[col], Math.max(0, hidden[col] - shown[col])));
			missing -= weights[col];
		}
		for (int tier = 0; tier < 2; tier++) {
			double[] spare = new double[count];
			int open = 0;
			for (int col = 0; col < count; col++) {
				boolean gives = crunchAllEvenly || (kept.isEmpty() ? col < fills.length && fills[col] > 0 : crunched.isEmpty() ? !kept.contains(col) : crunched.contains(col));
				spare[col] = !kept.contains(col) && gives == (tier == 0) && col < spares.length ? spares[col] - weights[col] : 0;
				open += spare[col] > 0 ? 1 : 0;
			}
			// alike: each gives an equal share, at most its spare, the rest going to those that have more
			while (missing > 0.5 && open > 0) {
				double share = missing / open;
				open = 0;
				for (int col = 0; col < count; col++) {
					double give = Math.min(share, spare[col]);
					spare[col] -= give;
					weights[col] += give;
					missing -= give;
					open += spare[col] > 0.5 ? 1 : 0;
				}
			}
		}
		// what they can't give up the columns not kept (or set to crunch) give up alike, below their minimum; in a form with
		// no column set to fill or kept a column of no width right of them takes it, so it is cut off at the right
		if (cutOff) {
			weights[count] = Math.max(0, missing);
			return weights;
		}
		int giving = 0;
		for (int col = 0; col < count; col++) {
			giving += (crunched.isEmpty() ? !kept.contains(col) : crunched.contains(col)) ? 1 : 0;
		}
		for (int col = 0; col < count && missing > 0.5; col++) {
			weights[col] += (crunched.isEmpty() ? !kept.contains(col) : crunched.contains(col)) ? missing / giving : 0;
		}
		return weights;
	}

	/**
	 * Where the width is short, a form of one column that no weight shrinks, with a component filling its width (e.g. the
	 * text of an Engage form's introduction), gives up the width that is missing from that column: the text wraps in the
	 * width there is instead of being cut off at the right.
	 */
	private static double[] fillingLoneColumn(Container parent, double[] weights) {
		if (weights != null && Arrays.stream(weights).anyMatch(weight -> weight > 0)) {
			return weights;
		}
		boolean fills = false;
		for (Component c : parent.getComponents()) {
			GridBagConstraints gc = ((FormLayout) parent.getLayout()).getConstraints(c);
			if (c.isVisible() && (gc.gridx != 0 || gc.gridwidth > 1)) {
				return weights;
			}
			fills |= c.isVisible() && (gc.fill == GridBagConstraints.HORIZONTAL || gc.fill == GridBagConstraints.BOTH);
		}
		return fills ? new double[] {1.0} : weights;
	}

	/**
	 * Where the width is short, a component that fills its row's width and stands alone in it (e.g. a tool bar whose
	 * buttons show their text) spreads over all columns while placed, so that it doesn't push the fields of the other rows'
	 * later columns out of sight: what doesn't fit of it is cut off at the right. Returns the constraints to restore.
	 */
	private java.util.Map<Component, GridBagConstraints> spreadLoneFillersIfShort(Container parent) {
		java.util.Map<Component, GridBagConstraints> spread = new java.util.HashMap<>();
		if (parent.getWidth() >= preferredLayoutSize(parent).width) {
			return spread;
		}
		int columns = 0;
		java.util.Map<Integer, Integer> perRow = new java.util.HashMap<>();
		for (Component c : parent.getComponents()) {
			GridBagConstraints gc = getConstraints(c);
			if (c.isVisible()) {
				columns = Math.max(columns, gc.gridx + Math.max(1, gc.gridwidth));
				for (int row = gc.gridy; row < gc.gridy + Math.max(1, gc.gridheight); row++) {
					perRow.merge(row, 1, Integer::sum);
				}
			}
		}
		for (Component c : parent.getComponents()) {
			GridBagConstraints gc = getConstraints(c);
			boolean fills = gc.fill == GridBagConstraints.HORIZONTAL || gc.fill == GridBagConstraints.BOTH;
			if (c.isVisible() && fills && gc.gridx >= 0 && perRow.get(gc.gridy) == 1 && gc.gridx + Math.max(1, gc.gridwidth) < columns) {
				spread.put(c, gc);
				GridBagConstraints wide = (GridBagConstraints) gc.clone();
				wide.gridwidth = columns - gc.gridx;
				setConstraints(c, wide);
			}
		}
		return spread;
	}

	/** Set while the components are placed: they keep their preferred sizes then. */
	private boolean arranging;

	/**
	 * While placing, the preferred sizes are taken also where the container is short: GridBagLayout
	 * would give every component its minimum size then, in both directions, so a list without a
	 * minimum height would vanish when the form lacks a few pixels in width. The fillable rows and
	 * columns give up the room that is missing.
	 */
	@Override
	protected java.awt.GridBagLayoutInfo getLayoutInfo(Container parent, int sizeflag) {
		return super.getLayoutInfo(parent, arranging ? PREFERREDSIZE : sizeflag);
	}

	/**
	 * What still doesn't fit is cut off at the right and bottom, not on all sides: the components are moved inside
	 * before GridBagLayout cuts off what lies left of or above the container. The rows start at the top and the columns
	 * at the left: height and width that no row or column takes stay below and right of them, where GridBagLayout would
	 * leave half of it as a band above the first row and left of the first column (e.g. a reference's "Bezug auf" target
	 * would stand in the middle of its wide row).
	 */
	@Override
	protected void adjustForGravity(GridBagConstraints constraints, Rectangle r) {
		super.adjustForGravity(constraints, r);
		if (arranging) {
			Insets insets = container.getInsets();
			Point origin = getLayoutOrigin();
			r.x += insets.left - origin.x;
			r.y += insets.top - origin.y;
		}
	}

	/** Sets x and width of the components added with a DefaultFormAlignment from its function. */
	private void placeByFunctions(Container parent) {
		if (placedByFunction.isEmpty()) {
			return;
		}
		int[][] sizes = getLayoutDimensions();
		for (Component component : parent.getComponents()) {
			DefaultFormAlignment alignment = placedByFunction.get(component);
			if (alignment == null || !component.isVisible()) {
				continue;
			}
			GridBagConstraints gc = getConstraints(component);
			int x = parent.getInsets().left;
			for (int i = 0; i < gc.gridx && i < sizes[0].length; i++) {
				x += sizes[0][i];
			}
			int width = 0;
			for (int i = gc.gridx; i < gc.gridx + gc.gridwidth && i < sizes[0].length; i++) {
				width += sizes[0][i];
			}
			Rectangle cell = new Rectangle(x + gc.insets.left, component.getY(), width - gc.insets.left, component.getHeight());
			DefaultFormAlignment.AlignmentInformation info = alignment.align(cell, cell.getSize(),
					component.getPreferredSize(), new Point(gc.insets.left, gc.insets.top));
			component.setBounds(info.getX(), component.getY(), info.getWidth(), component.getHeight());
		}
	}

	/** Lets the components of the column shrink to the given width when room is short. */
	public void setColumnToCrunchIfNecessary(int col, int minimumWidth) {
		for (Component c : container.getComponents()) {
			if (getConstraints(c).gridx == col) {
				setColumnToCrunchIfNecessary(c, minimumWidth);
			}
		}
	}

	/**
	 * A text field's minimum width set for its values before (e.g. a number field's) stays where it is the larger; a form
	 * keeps the minimum width its fields need (e.g. a Beleg's Typ and Name beside its info table), so a panel narrower
	 * scrolls to them.
	 */
	public void setColumnToCrunchIfNecessary(@NotNull Component component, int minimumWidth) {
		Dimension minimum = component.getMinimumSize();
		boolean ownMinimum = component instanceof JTextComponent && component.isMinimumSizeSet() && !crunchableInWidth.contains(component);
		if (component.isMinimumSizeSet() || !(component instanceof Container && ((Container) component).getLayout() instanceof FormLayout)) {
			component.setMinimumSize(new Dimension(ownMinimum ? Math.max(minimumWidth, minimum.width) : minimumWidth, minimum.height));
		}
		crunchableInWidth.add(component);
		container.revalidate();
	}

	/** The gap left of the components of the column. */
	public void setHorizontalGapBefore(int col, @NotNull FormGap gap) {
		for (Component c : container.getComponents()) {
			if (getConstraints(c).gridx == col) {
				setHorizontalGapBefore(c, gap);
			}
		}
	}

	public void setHorizontalGapBefore(@NotNull Component component, @NotNull FormGap gap) {
		GridBagConstraints c = constraintsOf(component);
		c.insets = new Insets(c.insets.top, gap.getSize(), c.insets.bottom, c.insets.right);
		setConstraints(component, c);
		container.revalidate();
	}

	/** Removes all components from the container. */
	public void removeAllComponents() {
		container.removeAll();
		container.revalidate();
		container.repaint();
	}

	/** Removes all components and forgets which rows and columns fill. */
	public void reset() {
		removeAllComponents();
		rowWeights = null;
		columnWeights = null;
	}
}
