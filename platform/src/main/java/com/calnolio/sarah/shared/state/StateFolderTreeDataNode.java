package com.calnolio.sarah.shared.state;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * The folder of one state check; its children are the objects in error state.
 */
public abstract class StateFolderTreeDataNode extends TreeDataNode {

	private static final long serialVersionUID = 1L;

	private final StateTypeInterface stateType;

	protected StateFolderTreeDataNode(long objectID, @NotNull NameData name, StateTypeInterface stateType) {
		super(objectID, name, null, URIPath.NIL);
		this.stateType = stateType;
	}

	public StateTypeInterface getStateType() {
		return stateType;
	}

	/**
	 * Whether any object is listed as being in error state.
	 */
	public boolean isErrorState() {
		return getChildCount() > 0;
	}

	/**
	 * The objects listed in this folder as a report: one row per child with its symbol and name.
	 */
	@NotNull
	public com.calnolio.lisa.report.SimpleTableReport getChildrenReport() {
		com.calnolio.lisa.report.SimpleTableReport report = new com.calnolio.lisa.report.SimpleTableReport();
		report.addLeftColumn(ln.base_data.i18n.UIText.DE("Element"));
		for (TreeDataNode child : getChildren()) {
			com.calnolio.lisa.report.SimpleTableReport.Row row = report.addRow();
			row.setKey(String.valueOf(child.getObjectID()));
			row.addValue(child.getNameData(), child.getSymbol(), null);
		}
		return report;
	}

	/**
	 * The client section that shows this folder.
	 */
	public abstract String getDPSectionClassName();

	@Override
	public Symbol getSymbol() {
		return doGetSymbol();
	}

	protected Symbol doGetSymbol() {
		return isErrorState() ? Symbol.ERROR_16 : Symbol.OK_16;
	}
}
