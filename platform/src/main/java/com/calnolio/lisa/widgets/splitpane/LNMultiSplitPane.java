package com.calnolio.lisa.widgets.splitpane;

import com.calnolio.lisa.widgets.LNPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JSplitPane;

import org.jetbrains.annotations.NotNull;

/**
 * Shows any number of components side by side (or one above the other), each pair separated by a divider the user can
 * drag. At first all components get the same share of the room.
 */
public class LNMultiSplitPane extends LNPanel {

	private final int orientation;
	private final List<Component> components = new ArrayList<>();

	private LNMultiSplitPane(int orientation) {
		super(new BorderLayout());
		this.orientation = orientation;
	}

	/** Components side by side. */
	@NotNull
	public static LNMultiSplitPane createHorizontal() {
		return new LNMultiSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	}

	/** Components one above the other. */
	@NotNull
	public static LNMultiSplitPane createVertical() {
		return new LNMultiSplitPane(JSplitPane.VERTICAL_SPLIT);
	}

	/** Shows the given components that are visible (in their order) instead of the former ones. */
	public void fill(@NotNull Collection<? extends Component> newComponents) {
		components.clear();
		newComponents.stream().filter(Component::isVisible).forEach(components::add);
		removeAll();
		if (!components.isEmpty()) {
			add(build(0), BorderLayout.CENTER);
		}
		revalidate();
		repaint();
	}

	/** The components shown. */
	@NotNull
	public List<Component> getComponentsShown() {
		return new ArrayList<>(components);
	}

	/** The component at the index, split from a pane holding the rest; each part gets its share of the room. */
	private Component build(int index) {
		if (index == components.size() - 1) {
			return components.get(index);
		}
		JSplitPane splitPane = new JSplitPane(orientation, true, components.get(index), build(index + 1));
		splitPane.setBorder(null);
		splitPane.setResizeWeight(1.0 / (components.size() - index));
		return splitPane;
	}
}
