/*
 * Ties a consolidation-process-status config element to one financial position. The position is
 * kept as a single persistent field appended after the superclass's fields, and its index is
 * always super._ln_getFieldCount(). The position is set from a container in updateByContainer or
 * from the positionOID attribute when XML is restored. It is written back out to containers and
 * XML. While set, the position is registered as a killing veto, with a custom message, and it is
 * cleared when this element is killed.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationProcessStatusConfigElementContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.PositionConsolidationProcessStatusConfigElementContainer;

import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoable;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Element of the consolidation process status configuration that checks the accounts of one
 * position.
 */
public class PositionConsolidationProcessStatusConfigElement extends ConsolidationProcessStatusConfigElement
		implements DefaultObjectGraphMember {

	/**
	 * Set.of gives an immutable set, and the same instance is returned on every call.
	 */
	private static final Set<Permission> WRITE_PERMISSIONS = Set.of(SummaPermissions.LegalConsolidationPermissions.MODIFY_LEGAL_CONSOLIDATION);

	/**
	 * This field sits at persistent index super._ln_getFieldCount(), as used by readField and
	 * writeField.
	 */
	private FinancialPosition position;

	/**
	 * initByXMLElement restores the superclass part first, then resolves positionOID.
	 */
	PositionConsolidationProcessStatusConfigElement(LNElement element) {
		initByXMLElement(element);
	}

	public PositionConsolidationProcessStatusConfigElement() {
		super();
	}

	public PositionConsolidationProcessStatusConfigElement(LogConstructorElement element) {
		super(element);
	}

	public PositionConsolidationProcessStatusConfigElement(InstanceConstructorElement element) {
		super(element);
	}

	/** The position whose accounts are checked; null while none is chosen. */
	@Nullable
	public FinancialPosition getPosition() {
		// Reads through the change manager in the current transaction, not from the position field
		// directly.
		return (FinancialPosition) readField(Transaction.current());
	}

	/**
	 * Only updateByContainer and initByXMLElement call this. fireVetoerModified follows the write,
	 * so it sees the new position.
	 */
	private void setPosition(@Nullable FinancialPosition newPosition) {
		writeField(newPosition, Transaction.current());
		fireVetoerModified();
	}

	@Override
	public ConsolidationProcessStatusConfigElementContainer createContainer() {
		// Passes a null position view when no position is chosen.
		FinancialPosition current = getPosition();
		return new PositionConsolidationProcessStatusConfigElementContainer(getNameData(), getCheckType(),
				current == null ? null : current.createIdentifiableView());
	}

	@Override
	public void updateByContainer(ConsolidationProcessStatusConfigElementContainer container) {
		// Any other container type, including null, throws before anything is changed.
		if (!(container instanceof PositionConsolidationProcessStatusConfigElementContainer)) {
			throw new IllegalArgumentException("Wrong container found: " + container);
		}
		// The superclass part is updated first, and the position after it.
		super.updateByContainer(container);
		// The container's position is resolved to a server object. A null result clears the
		// position.
		setPosition((FinancialPosition) SarahServerUtil.getIdentifiableOrNull(
				((PositionConsolidationProcessStatusConfigElementContainer) container).getPosition()));
	}

	@Override
	public String toString() {
		return "Position, " + DisplayDataFormatContextManager.toDisplayString(getNameData()) + ", " + getCheckType();
	}

	/** The model locale name of the position, or of this element while no position is chosen. */
	@NotNull
	@Override
	public NameData getPositionModelLocalName() {
		FinancialPosition current = getPosition();
		// Falls back to this element's own model locale name while no position is chosen.
		return current != null ? current.getModelLocaleName() : getModelLocaleName();
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// Clears the position before fireVetoerKilled and the superclass kill, so the killed
		// element no longer refers to it.
		writeField(null, Transaction.current());
		fireVetoerKilled();
		super.doKill(hints);
	}

	/**
	 * Adds no kill-rejecting reasons of its own.
	 */
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
	}

	public void fillKillingVetos(KillingVetoableSet vetoSet) {
		// The position is added only when one is set, so an element without a position vetoes
		// nothing.
		FinancialPosition current = getPosition();
		if (current != null) {
			vetoSet.add(current);
		}
	}

	@Override
	public MediaContent getCustomKillingVetoerMessage(KillingVetoable vetoer) {
		// %1 is replaced by the name of the object passed in, which is cast to Identifiable.
		return new TextContent(UIText.textDE("Die Position '%1' kann nicht gelöscht werden, da sie in einer Konfiguration für den 'Status des Konsolidierungsprozesses' eines Konsolidierungskreises definiert ist!")
				.param("%1", (Data) ((Identifiable) vetoer).getName_2()).build());
	}

	@NotNull
	@Override
	public Set<Permission> getWriteAccessPermissions() {
		return WRITE_PERMISSIONS;
	}

	@Override
	public LNElement getLNXMLElement(String rootNodeName) {
		// positionOID is written only when a position is set, and initByXMLElement reads it back.
		LNElement root = super.getLNXMLElement(rootNodeName);
		FinancialPosition current = getPosition();
		if (current != null) {
			root.setAttribute("positionOID", XMLUtil.toString(current.getObjectID()));
		}
		return root;
	}

	@Override
	protected void initByXMLElement(LNElement element) {
		super.initByXMLElement(element);
		if (XMLUtil.containsAttribute(element, "positionOID")) {
			// The OID is mapped through XMLRestoreContext's legacy import object mapping, not
			// looked up directly.
			setPosition((FinancialPosition) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(element, "positionOID")));
		}
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		// With a superclass count of n, index n is the position and any index above n throws.
		if (i < super._ln_getFieldCount()) {
			return super._ln_getFieldValue(i);
		}
		if (i == super._ln_getFieldCount()) {
			return position;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public void _ln_setFieldValue(int i, Object o) {
		if (i < super._ln_getFieldCount()) {
			super._ln_setFieldValue(i, o);
			return;
		}
		if (i == super._ln_getFieldCount()) {
			position = (FinancialPosition) o;
			return;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public int _ln_getFieldCount() {
		// Adds one field, the position.
		return super._ln_getFieldCount() + 1;
	}

	@Override
	public String _ln_getFieldName(int i) {
		if (i < super._ln_getFieldCount()) {
			return super._ln_getFieldName(i);
		}
		if (i == super._ln_getFieldCount()) {
			return "position";
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		if (i < super._ln_getFieldCount()) {
			return super._ln_isSwappedField(i);
		}
		if (i == super._ln_getFieldCount()) {
			// The position field is not swapped.
			return false;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	private Object readField(Transaction transaction) {
		// Uses the superclass's field count as the index, which matches the position slot in
		// _ln_getFieldValue.
		return _ln_getChangeManager(transaction).getFieldValue(this, super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, super._ln_getFieldCount(), value, transaction);
	}
}
