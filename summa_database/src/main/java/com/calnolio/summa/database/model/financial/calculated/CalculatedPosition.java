/*
 * A financial position whose values, account type, kind and type text all come from a calculation
 * delegate kept in one transactional field placed after the fields of FinancialPosition. A
 * delegate is built directly, from a container (then validated) or from XML, where steps needing
 * other elements go to a finalizer run with the model's import. Replacing the delegate takes the
 * old one out of its index, validates the new one and then fires the vetoer, model-edit and
 * client-refresh events. Killing removes references and the delegate's index entry before the
 * superclass kill and reports the vetoer as killed after it.
 */
package com.calnolio.summa.database.model.financial.calculated;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.reference.ReferencePositionManager;
import com.calnolio.summa.database.model.financial.rql.position.AccountHierarchyTotalLineRQLCapable;
import com.calnolio.summa.database.model.financial.rql.position.FormulaRQLCapable;
import com.calnolio.summa.database.model.financial.rql.position.PositionSaldoSwitchInformationRQLCapable;
import com.calnolio.summa.database.model.financial.rql.timeseries.TimeSeriesRQLCapable;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.CalculatedPositionType;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;
import com.calnolio.summa.shared.notification.AccountValueClientNotificationEvent;
import com.calnolio.summa.shared.positionelement.CalculatedPositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;

import calnolio.api.rest.Resource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A position whose values are calculated by its delegate: a formula, a subtotal of its children
 * or a time series.
 */
public class CalculatedPosition extends FinancialPosition implements FormulaRQLCapable, AccountHierarchyTotalLineRQLCapable,
                                                                    TimeSeriesRQLCapable, KillingVetoer, DefaultObjectGraphMember {

	/** As a resource the position lies below the manager of its kind (formula, subtotal or time series). */
	@Override
	public Resource getParentResource() {
		return FormulaRQLCapable.super.getParentResource();
	}

	@Override
	public URIPathSegment getPathSegment() {
		return FormulaRQLCapable.super.getPathSegment();
	}

	@Override
	@calnolio.api.rest.annotations.Delete
	public void deleteResource() {
		// Every kind of delegate is deleted through the TimeSeriesRQLCapable default, as every
		// kind takes its parent resource and path segment from the FormulaRQLCapable defaults.
		TimeSeriesRQLCapable.super.deleteResource();
	}

	/** Only ledger positions have a saldo switch; a calculated position has no such resource. */
	@Override
	public PositionSaldoSwitchInformationRQLCapable getPositionSaldoSwitchRestInformation() {
		// Every call throws, so callers must not ask a calculated position for this resource.
		throw new IllegalStateException("A calculated position has no saldo switch: " + getNameAsString());
	}

	/**
	 * Runs, once the whole model has been read, the steps of a delegate that need other elements
	 * (e.g. the variables of a formula).
	 */
	public static final class CalculatedPositionXMLFinalizer implements XMLImportFinalizer.Finalizer {

		/**
		 * Steps run in the order they were added; a step that throws ends execute and leaves the
		 * later steps unrun.
		 */
		private final List<Runnable> steps = new ArrayList<>();

		public void addStep(@NotNull Runnable step) {
			steps.add(step);
		}

		@Override
		public void execute() {
			for (Runnable step : steps) {
				step.run();
			}
		}
	}

	/**
	 * The XML constructor reads the child of this name that getXMLElement writes, so both must use
	 * the same name.
	 */
	private static final String DELEGATE_ELEMENT = "CalculationDelegate";

	private CalculationDelegate calculationDelegate;

	/**
	 * Relative to the superclass field count: if FinancialPosition reports 20 fields, the delegate
	 * sits at absolute index 20 and _ln_getFieldCount returns 21.
	 */
	private static final int DELEGATE_FIELD = 0;
	private static final int OWN_FIELD_COUNT = 1;

	public CalculatedPosition(@NotNull CalculationDelegate delegate) {
		// Not a folder and no stored account type; getAccountType is overridden to ask the
		// delegate instead.
		super(false, null);
		// Unlike the container constructor, the given delegate is stored without validation.
		writeField(delegate, DELEGATE_FIELD, Transaction.current());
	}

	public CalculatedPosition(@NotNull CalculationDelegateContainer container) {
		super(false, null);
		// The delegate is written before validation because validateCalculationDelegate reads it
		// back through getCalculationDelegate.
		writeField(CalculationDelegate.createFromContainer(container, getObjectID()), DELEGATE_FIELD, Transaction.current());
		validateCalculationDelegate();
	}

	/** Restores the position with its delegate; delegate steps that need other elements run at the end of the import. */
	public CalculatedPosition(@NotNull LNElement element) {
		super(element);
		CalculatedPositionXMLFinalizer finalizer = new CalculatedPositionXMLFinalizer();
		writeField(CalculationDelegate.createFromXML(finalizer, element.getChild(DELEGATE_ELEMENT), getObjectID()), DELEGATE_FIELD,
				Transaction.current());
		// A finalizer is registered for each restored position, even when createFromXML added no
		// step; execute then does nothing.
		FinancialPositionModel.getOrCreateFinancialPositionModelFinalizer().addFinalizer(finalizer);
	}

	public CalculatedPosition(LogConstructorElement element) {
		super(element);
	}

	public CalculatedPosition(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public CalculatedPosition getCastedInstance() {
		return this;
	}

	public CalculationDelegate getCalculationDelegate() {
		return (CalculationDelegate) readField(DELEGATE_FIELD, Transaction.current());
	}

	/** Replaces the delegate by one built from the container. */
	public void setCalculationDelegate(@NotNull CalculationDelegateContainer container) {
		CalculationDelegate old = getCalculationDelegate();
		// A position restored without a delegate yet has nothing to take out of the index.
		if (old != null) {
			old.removeFromIndex();
		}
		writeField(CalculationDelegate.createFromContainer(container, getObjectID()), DELEGATE_FIELD, Transaction.current());
		// Validation comes before the vetoer and edit events, so a refused delegate throws before
		// any of them is fired.
		validateCalculationDelegate();
		fireVetoerModified();
		scheduleModelEditEvent();
		// the clients read the position's values anew
		NotificationHandler.current().schedule(AccountValueClientNotificationEvent.clearAllEvent(Transaction.current().getRevision().getRevisionID()));
	}

	/** Refuses a delegate its validation finds fault with, e.g. a formula with a variable bound to no position. */
	private void validateCalculationDelegate() {
		List<Data> messages = new ArrayList<>();
		getCalculationDelegate().validate(this, messages);
		if (!messages.isEmpty()) {
			// Only the first message is reported; an empty list means the delegate is accepted.
			throw new IllegalUserActionException(messages.get(0));
		}
	}

	@NotNull
	public CalculatedPositionType getType() {
		return getCalculationDelegate().getType();
	}

	@Override
	public UIText getPositionType() {
		return getCalculationDelegate().getTypeDescription();
	}

	public ValueArray getValue(AccountValueKey key, @Nullable Byte monthTypeMask) {
		// A null mask is passed on to the delegate unchanged.
		return getCalculationDelegate().getValue(this, key, monthTypeMask);
	}

	public boolean isCurrencyDependent() {
		return getCalculationDelegate().isCurrencyDependent(this);
	}

	public boolean evaluatesToZeroIfAllVariablesAreZero() {
		return getCalculationDelegate().evaluatesToZeroIfAllVariablesAreZero(this);
	}

	/** The type the delegate calculates in; may be null (e.g. a subtotal without a parent). */
	@Override
	@Nullable
	public AccountType getAccountType() {
		return getCalculationDelegate().getAccountType(this);
	}

	@NotNull
	public AccountType getNullsafeAccountType() {
		AccountType type = getAccountType();
		// A delegate that yields no type, such as a subtotal without a parent, is treated as
		// CURRENCY_DELTA here.
		return type != null ? type : DefaultAccountType.CURRENCY_DELTA;
	}

	@Override
	public void fillKillingVetos(KillingVetoableSet vetos) {
		// The subjects the delegate depends on decide whether their killing is vetoed.
		getCalculationDelegate().fillKillingVetoerSubjects(vetos);
	}

	@Override
	public PositionTreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormat) {
		CreatableWorkspaceElement element;
		// SUBTOTAL shows as SUM and TIME_SERIES as TIME_LINE; every other type shows as FORMULA.
		// Unlike the FinancialPosition node, no show-values or sort flag is set.
		switch (getType()) {
			case SUBTOTAL:
				element = CreatableWorkspaceElement.SUM;
				break;
			case TIME_SERIES:
				element = CreatableWorkspaceElement.TIME_LINE;
				break;
			default:
				element = CreatableWorkspaceElement.FORMULA;
				break;
		}
		PositionTreeDataNode node = new CalculatedPositionTreeDataNode(getObjectID(), getNameData(), getClass().getName(), element, getAccountType(),
				getPositionModel().getObjectID(), IdentifiableUtil.getURIPath(this));
		node.setSymbol(symbol);
		node.setRowFormatID(rowFormat);
		node.setShowChangeEventProtocolEnabled();
		return node;
	}

	/** A copy with a delegate built from this one's container, below the target parent. */
	@Override
	public Position createCopy(boolean copyChildren, Position targetParent) {
		// The copy's delegate is built from this delegate's container, so it is validated again
		// and a refused copy throws before it is placed.
		CalculatedPosition copy = new CalculatedPosition(getCalculationDelegate().createContainer());
		// The parent is set with a forced namespace change before the name is copied.
		copy.setParentPosition(targetParent, ParentPositionChangeProperties.getDefault().forceNamespaceChange());
		copy.setName(getNameData(), false);
		copy.setSymbol(getSymbol());
		copy.setRowFormatID(getRowFormatID());
		if (copyChildren) {
			for (Position child : getChildren()) {
				// Each child copies itself recursively below the copy, with its own children.
				child.createCopy(true, copy);
			}
		}
		return copy;
	}

	@Override
	public LNElement getXMLElement(String elementName) {
		LNElement element = super.getXMLElement(elementName);
		// The superclass element already carries the flags, account type, debit/credit type and
		// account references; the delegate is added as one more child.
		element.addChild(getCalculationDelegate().toXMLElement(DELEGATE_ELEMENT));
		return element;
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// References and the delegate's index entry are removed before the superclass kills the
		// accounts and children.
		ReferencePositionManager.removeReferencesTo(this);
		getCalculationDelegate().removeFromIndex();
		super.doKill(hints);
		// The vetoer is reported killed only after the kill itself has finished.
		fireVetoerKilled();
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// A negative offset means the index belongs to FinancialPosition or above; 0 is the
		// delegate and anything higher is out of range.
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(index);
		}
		if (own == DELEGATE_FIELD) {
			return calculationDelegate;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			super._ln_setFieldValue(index, value);
			return;
		}
		if (own == DELEGATE_FIELD) {
			calculationDelegate = (CalculationDelegate) value;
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
		if (own == DELEGATE_FIELD) {
			return "calculationDelegate";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_isSwappedField(index);
		}
		// The single own field is never swapped.
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object readField(int field, Transaction transaction) {
		// This private copy offsets by FinancialPosition's full field count, so it never touches
		// the fields that FinancialPosition's own readField and writeField address.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
