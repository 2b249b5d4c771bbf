/*
 * A position that refers to another value holder through a ReferencePositionContainer; the
 * container can give it an individual name that replaces the stored one. Its delegate class is
 * fixed and it always shows values while expanded. It always reports the REFERENCE element, even
 * though null is passed to the superclass.
 */
package com.calnolio.summa.shared.positionelement;

import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class ReferencePositionTreeDataNode extends PositionTreeDataNode {

	private ReferencePositionContainer referencePositionContainer;

	public ReferencePositionTreeDataNode(long objectID, @NotNull NameData nameData, AccountType type,
										 long positionModelOID, ReferencePositionContainer referencePositionContainer,
										 @NotNull Symbol symbol, URIPath uriPath) {
		super(objectID, nameData, "com.calnolio.summa.database.model.financial.reference.ReferencePosition", type, null,
				positionModelOID, true, uriPath);
		this.referencePositionContainer = referencePositionContainer;
		setSymbol(symbol);
	}

	@Override
	public CreatableWorkspaceElement getCreatableWorkspaceElement() {
		return CreatableWorkspaceElement.REFERENCE;
	}

	@Override
	public ReferencePositionTreeDataNode strip() {
		// Because getNameData is overridden, the copy receives the individual name as its base
		// name when one is set. The container is shared with the copy, not stripped.
		ReferencePositionTreeDataNode node = new ReferencePositionTreeDataNode(getObjectID(), getNameData(), getType(),
				getPositionModelOID(), getContainer(), getSymbol(), getUriPath());

		if (this.isShowChangeEventProtocolEnabled()) node.setShowChangeEventProtocolEnabled();
		
		return node;
	}

	@Override
	public void updateBy(Updatable item) {
		super.updateBy(item);
		// Casts without a check, so a non-reference item throws ClassCastException after the
		// superclass fields have already been updated.
		ReferencePositionTreeDataNode source = (ReferencePositionTreeDataNode) item;
		referencePositionContainer = source.referencePositionContainer;
	}

	public ReferencePositionContainer getContainer() {
		return referencePositionContainer;
	}

	@Override
	@NotNull
	public NameData<?> getNameData() {
		// The setting is looked up under the container's own value holder OID.
		ReferencePositionContainer.IndividualSetting individualSetting = referencePositionContainer
				.getIndividualSetting(referencePositionContainer.getValueHolderOID());
		if (individualSetting.isIndividualName()) {
			return (NameData) individualSetting.getName();
		} else {
			return super.getNameData();
		}
	}
}
