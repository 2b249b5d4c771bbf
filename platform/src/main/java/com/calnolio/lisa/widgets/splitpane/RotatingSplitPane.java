package com.calnolio.lisa.widgets.splitpane;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JSplitPane;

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
	 * Where no location was set, the divider is placed by the preferred sizes, and by the resize weight (the first
	 * component's share) once the second component asks for more room than that leaves it and the divider was not moved:
	 * a detail panel that shows nothing yet asks for little, and would stay too narrow for what it shows next.
	 */
	@Override
	public void doLayout() {
		boolean unplaced = placedAt == Integer.MIN_VALUE && getDividerLocation() < 0 && getWidth() > 0 && getHeight() > 0;
		Dimension wanted = second.getPreferredSize();
		if (placedAt >= 0 && (getDividerLocation() < 0 || getDividerLocation() == placedAt)
				&& (getOrientation() == HORIZONTAL_SPLIT ? wanted.width > second.getWidth() : wanted.height > second.getHeight())) {
			placedAt = -1;
			setDividerLocation(getResizeWeight());
		}
		super.doLayout();
		if (unplaced) {
			placedAt = getUI().getDividerLocation(this);
		}
	}

	/** Where the divider was first placed by the preferred sizes, till it is placed by the resize weight. */
	private int placedAt = Integer.MIN_VALUE;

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
		setResizeWeight(secondFirst ? 0.5 : 0.3);
		revalidate();
	}
}
