package com.calnolio.lisa.applicationframe.toolbar;

import com.calnolio.lisa.widgets.LNPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tool bar made of {@link ToolBarGroup groups}, shown left to right with a separator between two groups.
 */
public class ToolBar extends LNPanel {

	private final List<ToolBarGroup> groups = new ArrayList<>();

	public ToolBar() {
		super(new WrapLayout(4, 2));
		setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xC8, 0xC8, 0xC8)));
	}

	/** As high as the rows its groups wrap into at the width it is given (worked out anew, as that width changes). */
	@Override
	public Dimension getPreferredSize() {
		return isPreferredSizeSet() ? super.getPreferredSize() : getLayout().preferredLayoutSize(this);
	}

	/**
	 * A flow from the left that is as high as the rows its components wrap into at the width of its container's
	 * parent (a bar spans its section, a group the bar's rows), so that every component shows.
	 */
	static final class WrapLayout extends FlowLayout {

		WrapLayout(int hgap, int vgap) {
			super(FlowLayout.LEFT, hgap, vgap);
		}

		/** The width its rows may take: that of its parent's rows, or of its parent (none while that has no width). */
		private int getRowWidth(Container target) {
			Container parent = target.getParent();
			int width = parent == null ? 0 : parent.getLayout() instanceof WrapLayout ? ((WrapLayout) parent.getLayout()).getRowWidth(parent) : parent.getWidth();
			Insets insets = target.getInsets();
			return width <= 0 || width == Integer.MAX_VALUE ? Integer.MAX_VALUE : width - insets.left - insets.right - 2 * getHgap();
		}

		@Override
		public Dimension preferredLayoutSize(Container target) {
			Insets insets = target.getInsets();
			int maxWidth = getRowWidth(target);
			int width = 0;
			int height = 0;
			int rowWidth = 0;
			int rowHeight = 0;
			for (Component component : target.getComponents()) {
				if (component.isVisible()) {
					Dimension size = component.getPreferredSize();
					if (rowWidth > 0 && rowWidth + getHgap() + size.width > maxWidth) {
						width = Math.max(width, rowWidth);
						height += rowHeight + getVgap();
						rowWidth = 0;
						rowHeight = 0;
					}
					rowWidth += (rowWidth > 0 ? getHgap() : 0) + size.width;
					rowHeight = Math.max(rowHeight, size.height);
				}
			}
			return new Dimension(Math.max(width, rowWidth) + insets.left + insets.right + 2 * getHgap(),
					height + rowHeight + insets.top + insets.bottom + 2 * getVgap());
		}
	}

	/** Adds the group at the end; a group that is already there stays where it is. */
	public void addGroup(@NotNull ToolBarGroup group) {
		if (!groups.contains(group)) {
			groups.add(group);
			layoutGroups();
		}
	}

	public void removeToolBarGroup(@NotNull ToolBarGroup group) {
		if (groups.remove(group)) {
			layoutGroups();
		}
	}

	/** Makes a new group with the key and adds it. */
	@NotNull
	public ToolBarGroup newGroup(@NotNull Object key) {
		ToolBarGroup group = new ToolBarGroup(key);
		addGroup(group);
		return group;
	}

	/** Makes a new group with the key and inserts it at the index among the groups (at the end if the index is beyond). */
	@NotNull
	public ToolBarGroup newGroup(@NotNull Object key, int index) {
		ToolBarGroup group = new ToolBarGroup(key);
		groups.add(Math.max(0, Math.min(index, groups.size())), group);
		layoutGroups();
		return group;
	}

	@Nullable
	public ToolBarGroup getToolBarGroup(@NotNull Object key) {
		for (ToolBarGroup group : groups) {
			if (group.getKey().equals(key)) {
				return group;
			}
		}
		return null;
	}

	/** The group with the key; a new one is added if there is none. */
	@NotNull
	public ToolBarGroup getOrCreateToolBarGroup(@NotNull Object key) {
		ToolBarGroup group = getToolBarGroup(key);
		return group != null ? group : newGroup(key);
	}

	@NotNull
	public List<ToolBarGroup> getGroups() {
		return new ArrayList<>(groups);
	}

	private void layoutGroups() {
		removeAll();
		for (int i = 0; i < groups.size(); i++) {
			if (i > 0) {
				JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
				separator.setPreferredSize(new java.awt.Dimension(2, 20));
				add(separator);
			}
			add(groups.get(i));
		}
		revalidate();
		repaint();
	}
}
