/*
 * Mirrors the accounting organizer for consolidation areas: a single root from the consolidation
 * area data model, with the consolidation and subsidiary consolidation area lists from the panel
 * model as its children. The child list is rebuilt from the panel model on every call and does not
 * depend on the parent passed in. Package-private, it serves as the second half of the combined
 * financial area organizer.
 */
package com.calnolio.summa.client.sections.financialAreaTable;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

class ConsolidationAreaValueOrganizer extends AbstractFinancialAreaValueOrganizer {
	private final TreeDataNode root;

	ConsolidationAreaValueOrganizer(PanelModel model) {
		super(model);

		root = DimensionAccess.getInstance().getConsolidationAreaDataModel().getRoot();
	}

  @Override
  public Set<TreeDataNode> getAllConsolidationAreas(){
    return DimensionAccess.getInstance().getConsolidationAreaDataModel().getConsolidationAreas();
  }

  @Override
  public Set<TreeDataNode> getAllAccountingAreas(){
    return Collections.emptySet();
  }

	@Override
	protected Object getChild(Object node, int i) {
		// Index i runs over consolidation areas first, then subsidiary ones; e.g. 1 consolidation
		// and 2 subsidiary areas make index 1 the first subsidiary area.
		return getConsolidationAreaList().get(i);
	}

	@Override
	protected int getIndexOf(Object parent, Object child) {
		if (Util.equals(child, root)) {
			// The root reports position 1, the index it holds as the second root of the combined
			// organizer, unlike the accounting root's 0.
			return 1;
		} else {
			return getConsolidationAreaList().indexOf(child);
		}
	}

	@Override
	protected boolean hasChildren(Object parent) {
		return !getConsolidationAreaList().isEmpty();
	}

	@Override
	protected int getChildCount(Object parent) {
		return getConsolidationAreaList().size();
	}

	@Override
	protected TreeDataNode getSubRoot(Object node) {
		return root;
	}

	@Override
	protected boolean isSubRoot(Object obj) {
		return Util.equals(obj, root);
	}

	@Override
	@NotNull
	public Set<TreeDataModel> getDataModels() {
		return Set.of(DimensionAccess.getInstance().getConsolidationAreaDataModel());
	}

	@Override
	protected boolean isShowAllNodes() {
		// A null value in the model makes the unboxing throw NullPointerException.
		return (Boolean) getModel().get("areAllFinancialAreas");
	}

	/**
	 * True only for the root, the sole parent whose children this organizer lists.
	 */
	boolean isResponsibleFor(Object node) {
		return Util.equals(node, root);
	}

	@Override
	public Object getRoot(int i) {
		return root;
	}

	@NotNull
	private List<ConsolidationAreaTreeDataNode> getConsolidationAreaList() {
		// A fresh list on each call, so callers cannot change the model's lists through it; a null
		// entry makes addAll throw NullPointerException.
		List consolidationAreaList = new ArrayList<>();
		consolidationAreaList.addAll((List) getModel().get("consolidationAreas"));
		consolidationAreaList.addAll((List) getModel().get("subsidiaryConsolidationAreas"));
		return consolidationAreaList;
	}
}
