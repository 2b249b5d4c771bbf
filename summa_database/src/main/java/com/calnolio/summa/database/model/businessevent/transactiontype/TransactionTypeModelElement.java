/*
 * Base for the elements of the transaction type model. It ties each element to the current root's
 * transaction type model as workspace, to the permission for modifying transaction types, and to
 * the transaction type dimension. It reports lifecycle changes to ChangeEventService: most
 * constructors post event code 1005 for the new element, setName posts 1007 only for a real
 * rename, and doKill posts 1008 after the superclass has removed the element. Subclasses supply
 * getParent, getSymbol and getRowFormatID, which createTreeDataNode combines into a tree node.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public abstract class TransactionTypeModelElement extends DefaultIdentifiable implements Attributable, ChangeEventOwner, ChangeEventContextProvider, Navigatable, SearchElement, DefaultObjectGraphMember {
	public abstract TransactionTypeModelElement getParent();

	/** Same as {@link #getParent()}. */
	public final TransactionTypeModelElement getParent_2() {
		return getParent();
	}

	/**
	 * Shared by every instance through getWriteAccessPermissions, so changing it changes the write
	 * check for all transaction type elements at once.
	 */
	@NotNull private static Set<Permission> writeAccessPermissions = Set.of(SummaPermissions.TransactionTypePermissions.MODIFY_TRANSACTION_TYPES);

	private static int counter = 0;

	/**
	 * Passes only the data type of the name to the superclass and posts no creation event, unlike
	 * the id-based and no-argument constructors.
	 */
	protected TransactionTypeModelElement(@NotNull NameData nameData) {
		super(nameData.getDataType());
	}

	protected TransactionTypeModelElement(long id, @NotNull NameData nameData) {
		super(id, nameData);
		ChangeEventService.get().create(this, this, 1005);
	}

	protected TransactionTypeModelElement(long id, int shortId, @NotNull NameData nameData) {
		super(id, shortId, nameData);
		ChangeEventService.get().create(this, this, 1005);
	}

	protected TransactionTypeModelElement() {
		ChangeEventService.get().create(this, this, 1005);
	}

	/**
	 * Restores the element from XML without posting a creation event.
	 */
	protected TransactionTypeModelElement(LNElement e) {
		super(e);
	}

	@Override
	public abstract Symbol getSymbol();

	public abstract int getRowFormatID();

	@Override
	@NotNull
	public Set<Permission> getWriteAccessPermissions() {
		return writeAccessPermissions;
	}

	@Override
	public final long getWorkspaceOID() {
		// Resolved on each call from SummaRoot.current(), so the result depends on which root is
		// current when it is called, not when the element was built.
		return SummaRoot.current().getTransactionTypeModel().getObjectID();
	}

	@Override
	public AttributableDimensionType getAttributableDimensionType() {
		return AttributableDimensionType.TRANSACTIONTYPE;
	}

	@Override
	public int getListIndex() {
		return super.getListIndex();
	}

	@Override
	@NotNull
	public NameData getWorkspaceName() {
		return (NameData) UIName.DE("Bewegungsarten");
	}

	public TreeDataNode createTreeDataNode() {
		return createTreeDataNode(getSymbol(), getRowFormatID());
	}

	@Override
	protected boolean setName(NameData name, boolean immediately) {
		// An equal name returns false before anything is posted, so setting the same name again
		// leaves no change event.
		if (Util.equals(getNameData(), name)) {
			return false;
		}
		// The event carrying the new name is posted before the superclass applies it.
		ChangeEventService.get().create(this, this, 1007, new NameParameter(name));
		return super.setName(name, immediately);
	}

	protected void validateName(NameData name) {
		IdentifiableUtil.validateNamePresence(name);
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> structureChangeHints) {
		// The superclass kill runs first. The event then uses an adapter built from
		// getChangeEventContextOID as its context, not this element, and carries the name wrapped
		// as a hidden parameter.
		super.doKill(structureChangeHints);
		ChangeEventService.get().create(this, new ChangeEventContextProvider.Adapter(getChangeEventContextOID()),
				1008, new HiddenNameParameter(getNameData()));
	}

	public TransactionTypeModelElement(LogConstructorElement element) {
		super(element);
	}

	public TransactionTypeModelElement(InstanceConstructorElement element) {
		super(element);
	}

}
