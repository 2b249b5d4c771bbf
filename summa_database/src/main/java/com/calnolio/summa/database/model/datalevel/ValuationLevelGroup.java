/*
 * Holds an ordered list of valuation level deltas as one persistent slot placed after the
 * superclass's slots, read and written for the current transaction through the change manager. A
 * new group gets an empty list, and create() hangs it below the given folder or the group root.
 * The XML constructor rebuilds the list from "AssignedValuationLevel" children whose "oid"
 * attribute names a delta, which is the same form getLNXMLElement writes.
 * setAssignedValuationLevels works out which deltas were taken out and which were added, writes
 * the new list, and passes both sets of byte IDs on for the saldo switch update and recalculation.
 * Panel data and tree nodes show the deltas in their stored order.
 */
package com.calnolio.summa.database.model.datalevel;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.ValuationLevelChangeRecalculator;
import com.calnolio.summa.database.model.datalevel.rql.ValuationLevelGroupRQLCapable;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelGroupTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;
import com.calnolio.user.database.model.UserModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A valuation level that combines the values of the valuation level deltas assigned to it.
 */
public class ValuationLevelGroup extends ValuationLevel implements ValuationLevelGroupRQLCapable, DefaultObjectGraphMember {

	/**
	 * Backing variable for the slot; only the _ln_ accessors touch it directly, while other code
	 * goes through readField and writeField.
	 */
	private PersistentArrayList<ValuationLevelDelta> assignedValuationLevels;

	/**
	 * Local slot index. The global index is super._ln_getFieldCount() plus this value, so with ten
	 * superclass slots the list sits at index 10.
	 */
	private static final int ASSIGNED_FIELD = 0;
	/**
	 * Must equal the number of own slots that the _ln_ accessors handle; _ln_getFieldCount adds it
	 * to the superclass count.
	 */
	private static final int OWN_FIELD_COUNT = 1;

	private ValuationLevelGroup(@NotNull NameData name, boolean isInternal) {
		super(name, isInternal);
		// Writing an empty list at once means assigned() on a new group yields an empty list
		// rather than nothing.
		writeField(new PersistentArrayList<ValuationLevelDelta>(), ASSIGNED_FIELD, Transaction.current());
		// Before the model is initialized, no creation permission is granted for the current user.
		if (ModelRoot.isModelInitialized()) {
			UserModel.currentUser().addCreationPermission(this, createPermission(true));
		}
		handleDomainID();
	}

	/** Restores a group with its assigned deltas (child elements "AssignedValuationLevel" with an "oid"). */
	public ValuationLevelGroup(LNElement element) {
		super(element);
		PersistentArrayList<ValuationLevelDelta> assigned = new PersistentArrayList<>();
		// Children are resolved in document order. An oid naming an object that is not a
		// ValuationLevelDelta fails at the cast.
		for (LNElement child : element.getChildren("AssignedValuationLevel")) {
			assigned.add((ValuationLevelDelta) XMLRestoreContext.getIdentifiableThrowRuntimeException(child, "oid"));
		}
		// Unlike setAssignedValuationLevels, this keeps duplicate oids and triggers no value
		// update or recalculation.
		writeField(assigned, ASSIGNED_FIELD, Transaction.current());
		handleDomainID();
	}

	public ValuationLevelGroup(LogConstructorElement element) {
		super(element);
	}

	public ValuationLevelGroup(InstanceConstructorElement element) {
		super(element);
	}

	/** A new group below the parent, or below the root of the groups for a null parent. */
	public static ValuationLevelGroup create(@NotNull NameData name, boolean isInternal, @Nullable Folder parent) {
		ValuationLevelGroup group = new ValuationLevelGroup(name, isInternal);
		if (parent != null) {
			group.setParent(parent);
		} else {
			// A null parent puts the group below the root folder of valuation level groups.
			group.setParent(SummaRoot.current().getValuationLevelModel().getValuationLevelGroupRoot());
		}
		return group;
	}

	@Override
	public ValuationLevelGroup getCastedInstance() {
		return this;
	}

	@Override
	protected UIText getType() {
		return UIText.DE("Bewertungsebenengruppe");
	}

	@SuppressWarnings("unchecked")
	private List<ValuationLevelDelta> assigned() {
		// The slot is stored as an Object, so the cast is unchecked.
		return (List<ValuationLevelDelta>) readField(ASSIGNED_FIELD, Transaction.current());
	}

	/** The assigned deltas, in their order. */
	@NotNull
	public List<ValuationLevelDelta> getAssignedValuationLevels() {
		// Callers get a fresh ArrayList, so changing the result does not change the assignment.
		return new ArrayList<>(assigned());
	}

	/**
	 * Assigns the deltas: the group's position saldo switch totals lose the values of the deltas taken out and take those
	 * of the deltas added, and its values (quote consolidation, saldo switches) are recalculated once the access ends.
	 */
	public void setAssignedValuationLevels(@NotNull Collection<ValuationLevelDelta> levels) {
		List<ValuationLevelDelta> list = assigned();
		// The comparison depends on order. For [A,B] against [B,A] it does not return early; the
		// list is rewritten in the new order while the removed and added sets stay empty.
		if (list.equals(new ArrayList<>(levels))) {
			return;
		}
		// Deltas are tracked by byte ID, and the sets drop repeats, because the saldo switch
		// update takes IDs.
		Set<Byte> removed = new HashSet<>();
		Set<Byte> added = new HashSet<>();
		for (ValuationLevelDelta level : list) {
			if (!levels.contains(level)) {
				removed.add(level.getByteID());
			}
		}
		for (ValuationLevelDelta level : levels) {
			if (!list.contains(level)) {
				added.add(level.getByteID());
			}
		}
		// The list is emptied and refilled keeping only the first occurrence of each delta, so
		// passing [A,B,A] stores [A,B].
		list.clear();
		for (ValuationLevelDelta level : levels) {
			if (!list.contains(level)) {
				list.add(level);
			}
		}
		// The edit event, saldo switch update and recalculation run only when the list was not
		// equal to the input.
		scheduleModelEditEvent();
		ValueDatabaseFacade.updateSaldoSwitchValues(this, removed, added);
		ValuationLevelChangeRecalculator.schedule(this);
	}

	/** The panel's values with its type and the assigned deltas (as their views, in their order). */
	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		Map<String, Object> panelData = super.getPanelData();
		// The type text goes under "key_type" next to the superclass's panel values.
		panelData.put("key_type", getType());
		panelData.put(SummaKeys.DPSectionParams.ValuationLevelGroupDPSection.VALUATION_LEVEL_LIST,
				((ValuationLevelGroupTreeDataNode) createIdentifiableView()).getAssignedValuationLevels());
		return panelData;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setPanelData(Map<String, Object> panelData) {
		super.setPanelData(panelData);
		// The value under this key is cast to a list of deltas and assigned. If the key is absent,
		// the assignment stays unchanged.
		List<ValuationLevelDelta> levels = (List<ValuationLevelDelta>) panelData.get(SummaKeys.DPSectionParams.ValuationLevelGroupDPSection.VALUATION_LEVEL_LIST);
		if (levels != null) {
			setAssignedValuationLevels(levels);
		}
	}

	public boolean containsValuationLevelDelta(ValuationLevelDelta delta) {
		return assigned().contains(delta);
	}

	public boolean containsConsolidationValuationLevelDeltas() {
		return containsDeltaOfType(ValuationLevelDeltaType.CONSOLIDATION_DELTA);
	}

	public boolean containsDefaultValuationLevelDeltas() {
		return containsDeltaOfType(ValuationLevelDeltaType.DEFAULT_DELTA);
	}

	/**
	 * Scans in list order and returns at the first delta of the type; an empty group yields false.
	 */
	private boolean containsDeltaOfType(ValuationLevelDeltaType type) {
		for (ValuationLevelDelta delta : assigned()) {
			if (delta.getValuationLevelDeltaType() == type) {
				return true;
			}
		}
		return false;
	}

	/** A group's node, with the nodes of its deltas, as the client and the web client's adjustment levels take it. */
	@Override
	public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		List<ValuationLevelTreeDataNode> levels = new ArrayList<>();
		for (ValuationLevelDelta delta : assigned()) {
			// Each delta's view is cast to ValuationLevelTreeDataNode and kept in list order.
			levels.add((ValuationLevelTreeDataNode) delta.createIdentifiableView());
		}
		ValuationLevelGroupTreeDataNode node = new ValuationLevelGroupTreeDataNode(getObjectID(), getNameData(), getClass().getName(), levels,
				containsConsolidationValuationLevelDeltas(), IdentifiableUtil.getURIPath(this));
		node.setSymbol(symbol);
		node.setRowFormatID(rowFormatID);
		node.setShowChangeEventProtocolEnabled();
		return node;
	}

	@Override
	@NotNull
	public Symbol getSymbol() {
		return Symbol.VALUATIONLEVELGROUP_16;
	}

	@Override
	@NotNull
	public Permission createPermission(boolean isWriteAccess) {
		return SummaPermissions.createValuationLevelGroupAccessPermission(getObjectID(), isWriteAccess);
	}

	/** A group lives below a folder of valuation level groups. */
	@Override
	protected void validateParent(Folder parent) {
		super.validateParent(parent);
		// A null parent is refused after the superclass's checks have run.
		if (parent == null) {
			throw new IllegalUserActionException(UIText.textDE("Für die Bewertungsebenengruppe '%1' muss ein Elternelement definiert sein!")
					.param("%1", getNameData()).build());
		}
		// Any folder other than a ValuationLevelGroupFolder is refused.
		if (!(parent instanceof ValuationLevelGroupFolder)) {
			throw new IllegalUserActionException(UIText.DE("Das Elternelement muss ein Ordner für Bewertungsebenengruppen sein!"));
		}
	}

	@Override
	public LNElement getLNXMLElement(String elementName) {
		LNElement element = super.getLNXMLElement(elementName);
		// One child per delta, in list order, so the XML constructor restores the same order.
		for (ValuationLevelDelta delta : assigned()) {
			LNElement child = new LNElement("AssignedValuationLevel");
			child.setAttribute("oid", XMLUtil.toString(delta.getObjectID()));
			element.addChild(child);
		}
		return element;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// Maps the global index onto the superclass's range or this class's own range. Negative
		// means the index belongs to the superclass; with ten superclass slots, 10 gives the list
		// and 11 throws.
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(index);
		}
		if (own == ASSIGNED_FIELD) {
			// Returns the backing variable itself, not a value read through the change manager.
			return assignedValuationLevels;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int index, Object value) {
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			super._ln_setFieldValue(index, value);
			return;
		}
		if (own == ASSIGNED_FIELD) {
			assignedValuationLevels = (PersistentArrayList<ValuationLevelDelta>) value;
			return;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int index) {
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldName(index);
		}
		if (own == ASSIGNED_FIELD) {
			return "assignedValuationLevels";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_isSwappedField(index);
		}
		// The single own slot is never swapped.
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object readField(int field, Transaction transaction) {
		// readField and writeField take the local index and add the superclass count, which is the
		// reverse of the mapping in the _ln_ accessors.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
