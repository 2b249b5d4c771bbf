package com.calnolio.lisa.applicationframe.toolbar;

import com.calnolio.lisa.widgets.LNPanel;

import java.awt.Color;
import java.awt.FlowLayout;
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
		super(new FlowLayout(FlowLayout.LEFT, 4, 2));
		setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xC8, 0xC8, 0xC8)));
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
