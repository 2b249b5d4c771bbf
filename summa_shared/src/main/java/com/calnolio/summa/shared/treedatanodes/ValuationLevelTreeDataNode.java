/*
 * A tree node for a valuation level in the valuation levels dimension, carrying a delta type and a
 * default-data-import flag. Whether it is a group or a delta is read from the exact delegate class
 * name. stripToTreeDataNode delegates to strip, so a subclass that overrides strip also decides
 * what stripToTreeDataNode returns. updateBy copies only the default-import flag beyond the base
 * state.
 */
package com.calnolio.summa.shared.treedatanodes;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;

import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class ValuationLevelTreeDataNode extends TreeDataNode implements IdentifiableViewDimNode {

	private boolean defaultDataImportValuationLevel;
	/**
	 * Set only by the constructor. updateBy leaves it unchanged, so a node keeps its own type
	 * after an update.
	 */
	private ValuationLevelDeltaType type;

	public ValuationLevelTreeDataNode(long objectID, @NotNull NameData name, String delegateClass, ValuationLevelDeltaType type, URIPath uriPath) {
		super(objectID, name, delegateClass, uriPath);
		this.type = type;
	}

	public void setDefaultDataImportValuationLevel(boolean defaultDataImportValuationLevel) {
		this.defaultDataImportValuationLevel = defaultDataImportValuationLevel;
	}

	public boolean isDefaultDataImportValuationLevel() {
		return defaultDataImportValuationLevel;
	}

	public ValuationLevelDeltaType getType() {
		return this.type;
	}

	public boolean isValuationLevelGroup() {
		// Both checks compare the full class name exactly, so a differently named delegate gives
		// false for both.
		return Util.equals(getDelegateClass(), "com.calnolio.summa.database.model.datalevel.ValuationLevelGroup");
	}

	public boolean isValuationLevelDelta() {
		return Util.equals(getDelegateClass(), "com.calnolio.summa.database.model.datalevel.ValuationLevelDelta");
	}

	@Override
	public SummaKeys.Constants.Dimension getDimension() {
		return SummaKeys.Constants.Dimension.ValuationLevels;
	}

	@Override
	public IdentifiableView getIdentifiableView() {
		// The node serves as its own view for the dimension interface.
		return this;
	}

	@Override
	public void updateBy(Updatable item) {
		super.updateBy(item);
		if (item instanceof ValuationLevelTreeDataNode) {
			final ValuationLevelTreeDataNode vtdn = (ValuationLevelTreeDataNode) item;
			// Only the flag is copied here. The type stays as constructed.
			defaultDataImportValuationLevel = (vtdn).defaultDataImportValuationLevel;
		} else {
			Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + item.getClass().getName()));
		}
	}

	@Override
	public ValuationLevelTreeDataNode stripToTreeDataNode() {
		// Dynamic dispatch sends this to ValuationLevelGroupTreeDataNode.strip for group nodes.
		return strip();
	}

	@Override
	public ValuationLevelTreeDataNode strip() {
		// Rebuilt from the constructor values, then the flag, row format, symbol and protocol
		// enable flag are copied.
		final ValuationLevelTreeDataNode strippedNode = new ValuationLevelTreeDataNode(getObjectID(), getNameData(), getDelegateClass(), getType(), getUriPath());

		strippedNode.setDefaultDataImportValuationLevel(isDefaultDataImportValuationLevel());
		strippedNode.setRowFormatID(getRowFormatID());
		strippedNode.setSymbol(getSymbol());

		if (this.isShowChangeEventProtocolEnabled()) {
			strippedNode.setShowChangeEventProtocolEnabled();
		}

		return strippedNode;
	}

}
