/*
 * Stores, for one owner, a position-model configuration container and a list of statistic model
 * assignments, each naming a value holder, a transaction type and a state. All three are indexed
 * persistent fields that are read and written through the current transaction's change manager.
 * The constructors that take data write the owner and an empty list first. They then fill the
 * container and the list, either through update or, on XML import, from attributes plus a
 * finalizer that resolves value-holder OIDs later. update replaces both, announces the vetoer
 * change and, once the model is initialized, asks PersistentAssignmentStateController to check the
 * owner. Queries resolve stored OIDs through IdentifiableManager and skip any that no longer
 * resolve.
 */
package com.calnolio.summa.database.model.statistic;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.FinancialPositionModelConfigContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.container.StatisticModelAssignment;
import com.calnolio.summa.shared.container.StatisticModelAssignmentSet;
import com.calnolio.summa.shared.container.TransactionCategoryStatisticModelConfigContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.CustomKillingVetoerMessage;
import ln.imdb.veto.KillingVetoable;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The configuration of a position model (its type and flags) and the assignments of its value
 * holders to transaction types, against which the assignment state of the model is checked.
 */
@Persistent
public class PersistentAssignmentStateConfig extends DefaultPersistentObject implements KillingVetoer, CustomKillingVetoerMessage, DefaultObjectGraphMember {

	private PersistentAssignmentStateConfigOwner owner;
	private FinancialPositionModelConfigContainer container;
	private PersistentArrayList<StatisticModelAssignment> assignments;

	/**
	 * These indices are the contract with the _ln_ accessors below; each must match a switch case
	 * there and stay below FIELD_COUNT.
	 */
	private static final int OWNER_FIELD = 0;
	private static final int CONTAINER_FIELD = 1;
	private static final int ASSIGNMENTS_FIELD = 2;
	private static final int FIELD_COUNT = 3;

	public PersistentAssignmentStateConfig(@NotNull PersistentAssignmentStateConfigOwner owner,
	                                       @NotNull FinancialPositionModelConfigContainer container,
	                                       @Nullable StatisticModelAssignmentSet assignmentSet) {
		// Order matters: update calls assignments().clear() and getOwner(), so the list and the
		// owner must be written before it runs.
		Transaction transaction = Transaction.current();
		writeField(owner, OWNER_FIELD, transaction);
		writeField(new PersistentArrayList<StatisticModelAssignment>(), ASSIGNMENTS_FIELD, transaction);
		update(container, assignmentSet);
	}

	/** The name of the position model type the configuration element holds; null without an element. */
	@Nullable
	public static String extractPositionModelType(@Nullable LNElement element) {
		return element == null ? null : XMLUtil.getString(element, "type");
	}

	/**
	 * Restores the configuration written by {@link #getLNXMLElement(String)}; the assignments are
	 * taken once all value holders of the import exist.
	 */
	public PersistentAssignmentStateConfig(@NotNull PersistentAssignmentStateConfigOwner owner, @NotNull LNElement element) {
		Transaction transaction = Transaction.current();
		writeField(owner, OWNER_FIELD, transaction);
		writeField(new PersistentArrayList<StatisticModelAssignment>(), ASSIGNMENTS_FIELD, transaction);
		// An unknown type name makes valueOf throw, and construction of the whole import fails.
		PositionModelType type = PositionModelType.valueOf(XMLUtil.getString(element, "type"));
		// Only a TransactionCategory type reads transactionCategoryOID; getLNXMLElement writes
		// that attribute only for a category container, so both sides stay in step.
		FinancialPositionModelConfigContainer restored = type == PositionModelType.TransactionCategory
				? TransactionCategoryStatisticModelConfigContainer.getDefault(XMLUtil.getLong(element, "transactionCategoryOID"))
				: FinancialPositionModelConfigContainer.getDefault(type);
		// The default container's own flag is passed as the fallback for a missing
		// checkAssignmentState attribute.
		restored.setCheckAssignmentState(XMLUtil.getBoolean(element, "checkAssignmentState", restored.isCheckAssignmentState()));
		writeField(restored, CONTAINER_FIELD, transaction);

		// The children are copied into a local list for the finalizer to iterate after this
		// constructor returns.
		List<LNElement> children = new ArrayList<>(element.getChildren("Assignment"));
		// With no Assignment children no finalizer is registered, and the list written above stays
		// empty.
		if (!children.isEmpty()) {
			FinancialPositionModel.getOrCreateFinancialPositionModelFinalizer().addFinalizer(() -> {
				for (LNElement child : children) {
					// A value-holder OID that doesn't resolve throws a runtime exception inside
					// the finalizer.
					Identifiable valueHolder = IdentifiableManager.current().getIdentifiableThrowRuntimeException(
							XMLUtil.getLong(child, "valueHolderOID"));
					assignments().add(StatisticModelAssignment.createAssignment(valueHolder.createIdentifiableView(),
							XMLUtil.getLong(child, "transactionTypeOID"),
							StatisticModelAssignment.State.valueOf(XMLUtil.getString(child, "state"))));
				}
			});
		}
	}

	public PersistentAssignmentStateConfig(LogConstructorElement element) {
		super(element);
	}

	public PersistentAssignmentStateConfig(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * Reads go through the transaction's change manager rather than the plain field; see
	 * readField.
	 */
	public PersistentAssignmentStateConfigOwner getOwner() {
		return (PersistentAssignmentStateConfigOwner) readField(OWNER_FIELD, Transaction.current());
	}

	private FinancialPositionModelConfigContainer container() {
		return (FinancialPositionModelConfigContainer) readField(CONTAINER_FIELD, Transaction.current());
	}

	/**
	 * The cast is unchecked because readField returns Object; the stored value is the
	 * PersistentArrayList written by the constructors.
	 */
	@SuppressWarnings("unchecked")
	private List<StatisticModelAssignment> assignments() {
		return (List<StatisticModelAssignment>) readField(ASSIGNMENTS_FIELD, Transaction.current());
	}

	/** Takes the new configuration and assignments (none for a null set); the owner's assignment state is checked after the access. */
	public void update(@NotNull FinancialPositionModelConfigContainer newContainer, @Nullable StatisticModelAssignmentSet assignmentSet) {
		// The container is written before the list changes, so both reflect the new configuration
		// by the time the vetoer is fired.
		writeField(newContainer.createClone(), CONTAINER_FIELD, Transaction.current());
		List<StatisticModelAssignment> list = assignments();
		// The list is replaced, not merged; for example, a set of 3 assignments over 5 stored ones
		// leaves exactly those 3, in the set's iterator order.
		list.clear();
		if (assignmentSet != null) {
			for (Iterator<StatisticModelAssignment> it = assignmentSet.getAssignmentsIterator(); it.hasNext(); ) {
				list.add(it.next());
			}
		}
		// fillKillingVetos derives its vetoables from the container and list just written, so the
		// change is announced only after both are in place.
		fireVetoerModified();
		// Before the model is initialized no check is requested; the owner written in the
		// constructor is needed here.
		if (ModelRoot.isModelInitialized()) {
			PersistentAssignmentStateController.getInstance().checkPersistentAssignmentConfigOwner(getOwner().getObjectID());
		}
	}

	/** The transaction types the assignments name and the category of a transaction category model stay while they are used here. */
	@Override
	public void fillKillingVetos(KillingVetoableSet vetoables) {
		// A LinkedHashSet collapses duplicate type OIDs and keeps their first-seen order.
		Set<Long> oids = new LinkedHashSet<>(getTransactionTypeIds());
		oids.remove(StatisticModelAssignment.ALL_TRANSACTIONTYPES);
		long categoryOID = getTransactionCategoryOID();
		// -1 is the marker getTransactionCategoryOID returns for a non-category container. For
		// example, types {7, 9, ALL_TRANSACTIONTYPES} with category 3 lead to lookups of 7, 9 and
		// 3.
		if (categoryOID != -1L) {
			oids.add(categoryOID);
		}
		for (long oid : oids) {
			// OIDs with no identifiable behind them are skipped and add no veto.
			IdentifiableManager.current().<Identifiable>getIdentifiableOptional(oid).ifPresent(vetoables::add);
		}
	}

	/** The reason names the statistic whose configuration uses the element, as the statistic's own veto does. */
	@Override
	public String getCustomKillingVetoerString(KillingVetoable killingVetoable) {
		return getOwner().getNameAsString();
	}

	/** A copy of the configuration. */
	@NotNull
	public FinancialPositionModelConfigContainer createDataContainer() {
		return container().createClone();
	}

	/** Whether the account type of the positions may be toggled, as the configuration says. */
	public boolean isToggleAccountTypeEnabled() {
		return container().isToggleAccountTypeEnabled();
	}

	@NotNull
	public PositionModelType getType() {
		return container().getPositionModelType();
	}

	/** The category of a transaction category model, else -1. */
	public long getTransactionCategoryOID() {
		FinancialPositionModelConfigContainer config = container();
		return config instanceof TransactionCategoryStatisticModelConfigContainer
				? ((TransactionCategoryStatisticModelConfigContainer) config).getTransactionCategoryOID()
				: -1L;
	}

	public boolean isCreatableWorspaceElementPermitted(CreatableWorkspaceElement element) {
		return container().isCreatableWorkspaceElementPermitted(element);
	}

	/**
	 * True for at least one stored assignment, whatever its state and whether its value holder
	 * still resolves.
	 */
	public boolean hasAssignments() {
		return !assignments().isEmpty();
	}

	/** The assignments, as a set the clients edit. */
	@NotNull
	public StatisticModelAssignmentSet getAssignmentSet() {
		StatisticModelAssignmentSet set = new StatisticModelAssignmentSet();
		for (StatisticModelAssignment assignment : assignments()) {
			// An assignment whose value holder no longer resolves is dropped, so the set can hold
			// fewer entries than the stored list.
			Identifiable valueHolder = IdentifiableManager.current().<Identifiable>getIdentifiableOptional(assignment.getValueHolderOID()).orElse(null);
			if (valueHolder != null) {
				set.putAssignment(valueHolder.createIdentifiableView(), assignment.getTransactionTypeOID(), assignment.getAssignState());
			}
		}
		return set;
	}

	/** The transaction types that have assignments. */
	@NotNull
	public Set<Long> getTransactionTypeIds() {
		// The result can contain StatisticModelAssignment.ALL_TRANSACTIONTYPES; fillKillingVetos
		// removes it before lookup.
		Set<Long> ids = new LinkedHashSet<>();
		for (StatisticModelAssignment assignment : assignments()) {
			ids.add(assignment.getTransactionTypeOID());
		}
		return ids;
	}

	/**
	 * The value holders assigned to the transaction type with the given state; a holder whose category lacks the type is
	 * left out, as the Zuordnungsstatus grid shows it unassigned there (a cell of a position sets every type).
	 */
	@NotNull
	public Iterator<ValueHolder> getValueHolders(long transactionTypeOID, StatisticModelAssignment.State state) {
		List<ValueHolder> result = new ArrayList<>();
		// The type is resolved once. If it isn't a TransactionType or doesn't resolve, the
		// category filter below never applies.
		Identifiable type = IdentifiableManager.current().<Identifiable>getIdentifiableOptional(transactionTypeOID).orElse(null);
		for (StatisticModelAssignment assignment : assignments()) {
			if (assignment.getTransactionTypeOID() == transactionTypeOID && assignment.getAssignState() == state) {
				Identifiable valueHolder = IdentifiableManager.current().<Identifiable>getIdentifiableOptional(assignment.getValueHolderOID()).orElse(null);
				if (type instanceof TransactionType && valueHolder instanceof TransactionCategoryCapable
						&& !((TransactionCategoryCapable) valueHolder).getTransactionCategory().containsTransactionType((TransactionType) type)) {
					continue;
				}
				// An unresolved holder is null and fails instanceof, so it is dropped like any
				// non-ValueHolder identifiable.
				if (valueHolder instanceof ValueHolder) {
					result.add((ValueHolder) valueHolder);
				}
			}
		}
		// The iterator runs over a fresh list, so removing through it leaves the stored
		// assignments untouched.
		return result.iterator();
	}

	/**
	 * Attribute and child names here must match those read by the XML constructor.
	 */
	public LNElement getLNXMLElement(String elementName) {
		LNElement element = new LNElement(elementName);
		FinancialPositionModelConfigContainer config = container();
		element.setAttribute("type", config.getPositionModelType().name());
		element.setAttribute("checkAssignmentState", XMLUtil.toString(config.isCheckAssignmentState()));
		if (config instanceof TransactionCategoryStatisticModelConfigContainer) {
			element.setAttribute("transactionCategoryOID", XMLUtil.toString(getTransactionCategoryOID()));
		}
		for (StatisticModelAssignment assignment : assignments()) {
			LNElement child = new LNElement("Assignment");
			child.setAttribute("valueHolderOID", XMLUtil.toString(assignment.getValueHolderOID()));
			child.setAttribute("transactionTypeOID", XMLUtil.toString(assignment.getTransactionTypeOID()));
			// The state is written by enum name and read back with State.valueOf, so renaming a
			// constant breaks existing exports.
			child.setAttribute("state", assignment.getAssignState().name());
			element.addChild(child);
		}
		return element;
	}

	/**
	 * The persistence layer reads raw field values by index here; these cases must match the index
	 * constants.
	 */
	@Override
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case OWNER_FIELD:
				return owner;
			case CONTAINER_FIELD:
				return container;
			case ASSIGNMENTS_FIELD:
				return assignments;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * The unchecked cast trusts the layer to pass a PersistentArrayList for ASSIGNMENTS_FIELD.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case OWNER_FIELD:
				owner = (PersistentAssignmentStateConfigOwner) value;
				return;
			case CONTAINER_FIELD:
				container = (FinancialPositionModelConfigContainer) value;
				return;
			case ASSIGNMENTS_FIELD:
				assignments = (PersistentArrayList<StatisticModelAssignment>) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * Must equal the number of cases handled in the accessors above.
	 */
	@Override
	public int _ln_getFieldCount() {
		return FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int index) {
		switch (index) {
			case OWNER_FIELD:
				return "owner";
			case CONTAINER_FIELD:
				return "container";
			case ASSIGNMENTS_FIELD:
				return "assignments";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * Every valid index is reported unswapped; an index outside 0 to 2 throws.
	 */
	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index >= 0 && index < FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	/**
	 * All reads of the three fields pass through here, so they see the value the change manager
	 * holds for the given transaction.
	 */
	private Object readField(int index, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
	}

	/**
	 * The counterpart of readField: every write goes to the change manager for the given
	 * transaction instead of the Java field directly.
	 */
	private void writeField(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
	}
}
