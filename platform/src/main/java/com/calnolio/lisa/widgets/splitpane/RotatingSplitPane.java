package com.calnolio.lisa.widgets.splitpane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JSplitPane;
import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;

/**
 * A split pane whose second component can be placed on any side of the first: right of it, left of it, below or
 * above it.
 */
public class RotatingSplitPane extends JSplitPane {

	/** Where the second component stands, seen from the first. */
	public enum RotationState {
		RIGHT,
		BOTTOM,
		LEFT,
		TOP;

		/** The next side, turning clockwise. */
		@NotNull
		public RotationState next() {
			return values()[(ordinal() + 1) % values().length];
		}
	}

	/** Told when the second component moves to another side. */
	public interface RotationListener {

		void rotationChanged(RotationState oldState, RotationState newState);
	}

	private final Component first;
	private final Component second;
	private final List<RotationListener> listeners = new CopyOnWriteArrayList<>();
	private RotationState rotationState = RotationState.RIGHT;

	public RotatingSplitPane(@NotNull Component first, @NotNull Component second) {
		super(HORIZONTAL_SPLIT);
		this.first = first;
		this.second = second;
		setContinuousLayout(true);
		setOneTouchExpandable(false);
		layoutComponents();
	}

	@NotNull
	public RotationState getRotationState() {
		return rotationState;
	}

	/** Places the second component on the given side of the first. */
	public void setRotationState(@NotNull RotationState state) {
		if (state == rotationState) {
			return;
		}
		RotationState old = rotationState;
		rotationState = state;
		layoutComponents();
		for (RotationListener listener : listeners) {
			listener.rotationChanged(old, state);
		}
	}

	/**
	 * Where no location was set, the divider is placed by the preferred sizes, and once the second component asks for
	 * more room than that leaves it and the divider was not moved, by the resize weight (the left component's share) where
	 * the first component's grid still shows its rows whole there: a detail panel that shows nothing yet asks for little,
	 * and would stay too narrow for what it shows next, but a grid is not cut for it (its table spreads a narrower width
	 * over all its columns), while a list of names, however long, leaves the detail panel its share.
	 */
	@Override
	public void doLayout() {
		boolean unplaced = placedAt == Integer.MIN_VALUE && getDividerLocation() < 0 && getWidth() > 0 && getHeight() > 0;
		Dimension wanted = second.getPreferredSize();
		if (placedAt >= 0 && (getDividerLocation() < 0 || getDividerLocation() == placedAt)) {
			if (getOrientation() != HORIZONTAL_SPLIT) {
				if (wanted.height > second.getHeight()) {
					placedAt = -1;
					setDividerLocation(getResizeWeight());
				}
			} else if (wanted.width > second.getWidth()) {
				int room = getWidth() - getDividerSize();
				int inset = getLeftComponent() == first ? getInsets().left : getInsets().right;
				int firstWidth = (int) (room * (getLeftComponent() == first ? getResizeWeight() : 1 - getResizeWeight()));
				if (firstWidth < inset + first.getWidth() && inset + rowsWholeWidth(firstWidth) <= firstWidth) {
					placedAt = -1;
					setDividerLocation(getLeftComponent() == first ? firstWidth : room - firstWidth);
				}
			}
		}
		super.doLayout();
		if (unplaced) {
			placedAt = getUI().getDividerLocation(this);
		}
	}

	/** Where the divider was first placed by the preferred sizes, till it is placed by the resize weight. */
	private int placedAt = Integer.MIN_VALUE;

	/**
	 * How wide the first component must be to show its grid's rows whole, each column as wide as it asks and its widest
	 * value with the space between cells; counted no further than past the given width; none for a single column.
	 */
	private int rowsWholeWidth(int width) {
		JTable table = table(first);
		if (table == null || table.getParent() == null || table.getColumnCount() < 2) {
			return 0;
		}
		int needed = first.getWidth() - table.getParent().getWidth();
		for (int column = 0; column < table.getColumnCount() && needed <= width; column++) {
			int columnWidth = table.getColumnModel().getColumn(column).getPreferredWidth();
			for (int row = 0; row < table.getRowCount() && needed + columnWidth <= width; row++) {
				columnWidth = Math.max(columnWidth, table.prepareRenderer(table.getCellRenderer(row, column), row, column).getPreferredSize().width
						+ table.getIntercellSpacing().width);
			}
			needed += columnWidth;
		}
		return needed;
	}

	private static JTable table(Component component) {
		if (component instanceof JTable) {
			return (JTable) component;
		}
		for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0]) {
			JTable table = table(child);
			if (table != null) {
				return table;
			}
		}
		return null;
	}

	/** Moves the second component to the next side, clockwise. */
	public void rotate() {
		setRotationState(rotationState.next());
	}

	public void addRotationListener(@NotNull RotationListener listener) {
		listeners.add(listener);
	}

	public void removeRotationListener(@NotNull RotationListener listener) {
		listeners.remove(listener);
	}

	/** Puts both components (back) into the split pane, e.g. after one was shown elsewhere. */
	public void restoreComponents() {
		layoutComponents();
	}

	private void layoutComponents() {
		boolean horizontal = rotationState == RotationState.RIGHT || rotationState == RotationState.LEFT;
		boolean secondFirst = rotationState == RotationState.LEFT || rotationState == RotationState.TOP;
		setOrientation(horizontal ? HORIZONTAL_SPLIT : VERTICAL_SPLIT);
		setLeftComponent(null);
		setRightComponent(null);
		setLeftComponent(secondFirst ? second : first);
		setRightComponent(secondFirst ? first : second);
		setResizeWeight(secondFirst ? 1 - 0.3 : 0.3);
		revalidate();
	}
}
