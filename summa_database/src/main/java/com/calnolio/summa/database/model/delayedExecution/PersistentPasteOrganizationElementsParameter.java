/*
 * Stores the three values of a paste request (parent oid, oids of the elements to paste, copy
 * flag) as persistent slots after the superclass's two, read and written for the current
 * transaction through the change manager. It can be built from the transient parameter or from
 * XML, and toTransient turns the stored values back into a transient parameter.
 * getUIRepresentation resolves the oids into stripped views for display. fillLNElement writes the
 * attribute and child form that the XML constructor reads.
 */
package com.calnolio.summa.database.model.delayedExecution;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.database.model.delayedexecution.DefaultParameterConfiguration;
import com.calnolio.sarah.shared.delayedExecution.ParameterList;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;
import com.calnolio.sarah.shared.delayedExecution.TaskParameter;
import com.calnolio.summa.shared.delayedexecution.PasteOrganizationElementsParameter;

import java.util.ArrayList;
import java.util.Optional;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;

/**
 * Persistent form of a PasteOrganizationElementsParameter. Its three fields follow the two of the
 * superclass (global indices 2 to 4).
 */
public class PersistentPasteOrganizationElementsParameter extends DefaultParameterConfiguration
		implements DefaultObjectGraphMember {

	/**
	 * Fixed at two rather than taken from the superclass, so local indices 0 to 2 always map to
	 * global 2 to 4 and the superclass must have exactly two slots.
	 */
	private static final int SUPER_FIELD_COUNT = 2;
	private static final int parentOidIndex = 0;
	private static final int elementOidsIndex = 1;
	private static final int copyIndex = 2;

	/**
	 * These keys are shared by the XML constructor and fillLNElement, so both read and write the
	 * same names.
	 */
	private static final String parentOidKey = "parentOid";
	private static final String copyKey = "copy";
	private static final String elementOidKey = "ElementOid";

	/**
	 * These variables are filled only through _ln_setFieldValue; the other methods read the stored
	 * values through the change manager.
	 */
	private long parentOid;
	private PersistentList<Long> elementOids;
	private boolean copy;

	PersistentPasteOrganizationElementsParameter(@NotNull PasteOrganizationElementsParameter parameter) {
		super(parameter);
		Transaction txn = Transaction.current();
		// The long and boolean are boxed, which matches the Long and Boolean casts in
		// _ln_setFieldValue.
		setStoredField(parameter.getParentOid(), parentOidIndex, txn);
		// The oids are copied into a persistent list so the slot holds the type that
		// getElementOids casts to.
		setStoredField(new PersistentArrayList<>(parameter.getOidsOfObjectsToPaste()), elementOidsIndex, txn);
		setStoredField(parameter.isCopy(), copyIndex, txn);
	}

	PersistentPasteOrganizationElementsParameter(@NotNull LNElement element) {
		super(element);
		Transaction txn = Transaction.current();
		setStoredField(XMLUtil.getLong(element, parentOidKey), parentOidIndex, txn);
		// A missing copy attribute means a move (false).
		setStoredField(XMLUtil.getBoolean(element, copyKey, false), copyIndex, txn);
		PersistentList<Long> oids = new PersistentArrayList<>();
		for (LNElement child : element.getChildren(elementOidKey)) {
			// Each ElementOid child carries one oid as its text, and document order is kept.
			oids.add(XMLUtil.getLong(child.getText()));
		}
		setStoredField(oids, elementOidsIndex, txn);
	}

	public PersistentPasteOrganizationElementsParameter(LogConstructorElement element) {
		super(element);
	}

	public PersistentPasteOrganizationElementsParameter(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	@Override
	public SchedulableRequestMethodParameter toTransient() {
		Transaction txn = Transaction.current();
		// The casts unbox the stored values, and the oid list is copied into a plain ArrayList for
		// the transient parameter.
		return new PasteOrganizationElementsParameter((long) getStoredField(parentOidIndex, txn),
				new ArrayList<>(getElementOids(txn)), (boolean) getStoredField(copyIndex, txn));
	}

	/** Empty when the parent or one of the elements no longer exists. */
	@NotNull
	@Override
	public Optional<ParameterList> getUIRepresentation() {
		Transaction txn = Transaction.current();
		ParameterList parameters = new ParameterList();
		ArrayList<Object> elementViews = new ArrayList<>();
		IdentifiableManager manager = IdentifiableManager.current();
		// If the parent or any element cannot be found, the whole representation is empty rather
		// than partial.
		try {
			parameters.add(new TaskParameter(DE("Einf\u00fcgen unterhalb von"),
					manager.getIdentifiable((long) getStoredField(parentOidIndex, txn)).createIdentifiableView().strip()));
			for (Long oid : getElementOids(txn)) {
				elementViews.add(manager.getIdentifiable(oid).createIdentifiableView().strip());
			}
		} catch (IdentifiableNotFoundException e) {
			return Optional.empty();
		}
		// The elements parameter is added only after every oid has resolved.
		parameters.add(new TaskParameter(DE("Einzuf\u00fcgende Elemente"), elementViews));
		parameters.add(new TaskParameter(DE("Kopieren oder Verschieben"),
				(boolean) getStoredField(copyIndex, txn) ? DE("Kopieren") : DE("Verschieben")));
		return Optional.of(parameters);
	}

	@Override
	public void fillLNElement(@NotNull LNElement element) {
		Transaction txn = Transaction.current();
		element.setAttribute(parentOidKey, XMLUtil.toString((long) getStoredField(parentOidIndex, txn)));
		element.setAttribute(copyKey, XMLUtil.toString((boolean) getStoredField(copyIndex, txn)));
		for (long oid : getElementOids(txn)) {
			LNElement child = new LNElement(elementOidKey);
			child.setText(XMLUtil.toString(oid));
			element.addChild(child);
		}
	}

	@SuppressWarnings("unchecked")
	private PersistentList<Long> getElementOids(Transaction txn) {
		return (PersistentList<Long>) getStoredField(elementOidsIndex, txn);
	}

	@Override
	public int _ln_getFieldCount() {
		// Two superclass slots plus three own slots gives five.
		return SUPER_FIELD_COUNT + 3;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index < SUPER_FIELD_COUNT) {
			return super._ln_getFieldValue(index);
		}
		// The global index is reduced to a local one, so index 3 becomes 1 and returns
		// elementOids.
		switch (index - SUPER_FIELD_COUNT) {
			case parentOidIndex: return parentOid;
			case elementOidsIndex: return elementOids;
			case copyIndex: return copy;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < SUPER_FIELD_COUNT) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - SUPER_FIELD_COUNT) {
			case parentOidIndex: parentOid = (Long) value; return;
			case elementOidsIndex: elementOids = (PersistentList<Long>) value; return;
			case copyIndex: copy = (Boolean) value; return;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < SUPER_FIELD_COUNT) {
			return super._ln_getFieldName(index);
		}
		switch (index - SUPER_FIELD_COUNT) {
			case parentOidIndex: return "parentOid";
			case elementOidsIndex: return "elementOids";
			case copyIndex: return "copy";
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < SUPER_FIELD_COUNT) {
			return super._ln_isSwappedField(index);
		}
		// Global indices 2 to 4 are never swapped; anything from 5 up throws.
		if (index < _ln_getFieldCount()) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object getStoredField(int index, Transaction txn) {
		// These helpers take a local index and add the offset, whereas the _ln_ accessors take
		// global indices.
		return _ln_getChangeManager(txn).getFieldValue(this, index + SUPER_FIELD_COUNT, txn);
	}

	private void setStoredField(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + SUPER_FIELD_COUNT, value, txn);
	}
}
