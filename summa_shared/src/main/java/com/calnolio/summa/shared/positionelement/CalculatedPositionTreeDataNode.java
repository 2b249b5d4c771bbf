/*
 * Marks a position whose values are computed rather than booked. It always passes true for
 * showValuesWhileExpanded and tells its kind from the creatable workspace element given at
 * construction.
 */
package com.calnolio.summa.shared.positionelement;

import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class CalculatedPositionTreeDataNode extends PositionTreeDataNode {
	public CalculatedPositionTreeDataNode(long objectID, @NotNull NameData nameData, String delegateClass,
			CreatableWorkspaceElement creatableWorkspaceElement, AccountType type, long positionModelOID,
			URIPath uriPath) {
		super(objectID, nameData, delegateClass, type, creatableWorkspaceElement, positionModelOID, true, uriPath);
	}

	/**
	 * SUM marks a subtotal, FORMULA a formula and TIME_LINE a predefined position; for any other
	 * element all three checks return false.
	 */
	public boolean isSubTotal() {
		return getCreatableWorkspaceElement().equals(CreatableWorkspaceElement.SUM);
	}

	public boolean isFormula() {
		return getCreatableWorkspaceElement().equals(CreatableWorkspaceElement.FORMULA);
	}

	public boolean isPreDefined() {
		return getCreatableWorkspaceElement().equals(CreatableWorkspaceElement.TIME_LINE);
	}
}
