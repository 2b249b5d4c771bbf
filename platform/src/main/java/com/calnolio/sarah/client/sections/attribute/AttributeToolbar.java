package com.calnolio.sarah.client.sections.attribute;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;

import org.jetbrains.annotations.NotNull;

/**
 * The toolbar of the attribute section: the standard explorer buttons, then a group of hyperlinks
 * (actions on the attributes) that subclasses fill; the group is left out while it is empty.
 */
public abstract class AttributeToolbar extends ExplorerDetailSectionToolBar {

	protected AttributeToolbar(@NotNull DefaultExplorerDetailSection section) {
		super(section);
		ToolBarGroup hyperlinks = new ToolBarGroup(AttributeToolbar.class);
		addHyperlinks(hyperlinks);
		if (hyperlinks.getComponentCount() > 0) {
			addGroup(hyperlinks);
		}
	}

	/** Adds the hyperlinks of the toolbar; none by default. */
	protected void addHyperlinks(@NotNull ToolBarGroup toolbar) {
	}
}
