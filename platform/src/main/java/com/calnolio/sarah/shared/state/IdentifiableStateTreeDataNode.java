package com.calnolio.sarah.shared.state;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * An object found in error state by a state check; shows the object's view.
 */
public abstract class IdentifiableStateTreeDataNode extends TreeDataNode {

	private static final long serialVersionUID = 1L;

	private final IdentifiableView identifiableView;
	private final StateTypeInterface stateType;

	protected IdentifiableStateTreeDataNode(@NotNull IdentifiableView identifiableView, StateTypeInterface stateType) {
		super(identifiableView.getObjectID(), identifiableView.getNameData(), identifiableView.getDelegateClass(),
				identifiableView.getUriPath());
		setSymbol(identifiableView.getSymbol());
		setRowFormatID(identifiableView.getRowFormatID());
		this.identifiableView = identifiableView;
		this.stateType = stateType;
	}

	public IdentifiableView getIdentifiableView() {
		return identifiableView;
	}

	public StateTypeInterface getStateType() {
		return stateType;
	}

	/**
	 * Names the kind of object, e.g. "Plan-Datenebene:".
	 */
	@NotNull
	public abstract Data getTypeName();

	/**
	 * The client section that shows this node.
	 */
	public abstract String getDPSectionClassName();
}
