/*
 * Holds the panel model that concrete organizers read their area lists and flags from, and
 * declares the callbacks they answer to expose areas as a tree: roots, children by index, child
 * positions, and which node is a sub-root.
 */
package com.calnolio.summa.client.sections.financialAreaTable;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Base ValueOrganizer for the tree structure of financial areas
 */
public abstract class AreaValueOrganizer {
	/**
	 * Fixed at construction and reached by subclasses only through getModel.
	 */
	private final PanelModel model;

	protected AreaValueOrganizer(PanelModel model) {
		this.model = model;
	}

	@NotNull
	public abstract Set<TreeDataModel> getDataModels();

	protected abstract Object getChild(Object parent, int index);

	protected abstract int getChildCount(Object parent);

	protected abstract int getIndexOf(Object parent, Object child);

	protected abstract boolean hasChildren(Object parent);

  protected abstract TreeDataNode getSubRoot(Object node);

  protected abstract boolean isSubRoot(Object obj);

  protected PanelModel getModel() {
		return model;
	}

	/**
	 * One root unless overridden; the combined financial organizer returns 2.
	 */
	protected int getRootCount() {
		return 1;
	}

  protected abstract boolean isShowAllNodes();

  public abstract Object getRoot(int i);
}
