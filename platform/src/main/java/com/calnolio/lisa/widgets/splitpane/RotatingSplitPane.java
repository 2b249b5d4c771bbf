package com.calnolio.lisa.widgets.splitpane;

import java.awt.Component;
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
	 * Where no location was set, the divider is first placed by the resize weight (the first component's share), not by
	 * the preferred sizes: those of a detail panel that shows nothing yet would leave it too narrow for what it shows next.
	 */
	@Override
	public void doLayout() {
		if (!placed && getWidth() > 0 && getHeight() > 0) {
			placed = true;
			if (getDividerLocation() < 0) {
				setDividerLocation(getResizeWeight());
			}
		}
		super.doLayout();
	}

	private boolean placed;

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
