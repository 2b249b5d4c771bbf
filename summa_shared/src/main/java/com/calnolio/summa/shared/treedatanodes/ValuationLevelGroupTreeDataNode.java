/*
 * A valuation level node that stands for a group of assigned valuation levels and a consolidation
 * flag, with no delta type of its own. strip makes a new group from the same list, forces the
 * default-data-import flag off, and copies the row format, symbol and protocol flag. updateBy,
 * after the parent's update, takes the consolidation flag and the other node's list.
 */
package com.calnolio.summa.shared.treedatanodes;

import com.calnolio.identifiable.shared.datamodel.Updatable;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public class ValuationLevelGroupTreeDataNode extends ValuationLevelTreeDataNode {

	/**
	 * The constructor copies the given entries into this fresh list, but updateBy replaces it with
	 * the other node's own list instance, so after an update both nodes share one list.
	 */
	private List<ValuationLevelTreeDataNode> assignedValuationLevels = new ArrayList<>();
	private boolean consolidationValuationLevel;

	public ValuationLevelGroupTreeDataNode(long objectID, @NotNull NameData name, String delegateClass, List<ValuationLevelTreeDataNode> assignedValuationLevels,
						   boolean consolidationValuationLevel, URIPath uriPath) {
		// The group has no ValuationLevelDeltaType, so getType returns null.
		super(objectID, name, delegateClass, null, uriPath);
		// A null list throws a NullPointerException from addAll.
		this.assignedValuationLevels.addAll(assignedValuationLevels);
		this.consolidationValuationLevel = consolidationValuationLevel;
	}

	@Override
	public ValuationLevelGroupTreeDataNode strip() {
		final ValuationLevelGroupTreeDataNode strippedNode = new ValuationLevelGroupTreeDataNode(getObjectID(),
				getNameData(), getDelegateClass(), assignedValuationLevels, consolidationValuationLevel, getUriPath());

		// A stripped group is never marked as the default data import level, whatever this node
		// holds.
		strippedNode.setDefaultDataImportValuationLevel(false);
		strippedNode.setRowFormatID(getRowFormatID());
		strippedNode.setSymbol(getSymbol());

		if (this.isShowChangeEventProtocolEnabled()) {
			strippedNode.setShowChangeEventProtocolEnabled();
		}

		return strippedNode;
	}

	public List<ValuationLevelTreeDataNode> getAssignedValuationLevels() {
		// Returns the live list, so changes by callers show up in this node and in any node
		// sharing the list.
		return assignedValuationLevels;
	}

	public boolean containsValuationLevel(ValuationLevelTreeDataNode valuationLevel) {
		// A null argument gives false without consulting the list.
		if (valuationLevel == null) {
			return false;
		}
		return this.assignedValuationLevels.contains(valuationLevel);
	}

	@Override
	public void updateBy(Updatable item) {
		// The parent's updateBy also copies defaultDataImportValuationLevel before the group
		// fields.
		super.updateBy(item);
		if (item instanceof ValuationLevelGroupTreeDataNode) {
			final ValuationLevelGroupTreeDataNode valuationLevelGroupTreeDataNode = (ValuationLevelGroupTreeDataNode) item;
			consolidationValuationLevel = valuationLevelGroupTreeDataNode.consolidationValuationLevel;
			this.assignedValuationLevels = valuationLevelGroupTreeDataNode.getAssignedValuationLevels();
		} else {
			Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + item.getClass().getName()));
		}
	}

	public boolean containsConsolidationValuationLevel() {
		return consolidationValuationLevel;
	}

}
