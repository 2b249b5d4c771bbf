/*
 * Keeps an account's parent position, own account type, colour and description as persistent
 * fields. The accessors read and write these through the change manager of the current
 * transaction, at indexes shifted past the superclass's three fields. The _ln_ methods show the
 * raw Java fields under the same shifted indexes. A parent change updates both parents' account
 * lists, and once the model is initialized it also checks the transaction category and reports a
 * value change. The account type falls back to the parent's, and XML saving and restoring keep
 * only the account's own type.
 */
package com.calnolio.summa.database.model.account;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.util.RowFormatUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.accountvalue.changeactions.AccountParentChangeAction;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.accounttype.AccountTypeChanger;
import com.calnolio.summa.database.model.financial.accounttype.AccountTypeOwner;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An account below a financial position: it keeps its parent position (which lists it among its
 * accounts), its account type, a colour and a description.
 */
public abstract class AbstractAccount extends Account {

	/**
	 * These raw values are written only by _ln_setFieldValue. The accessors go through readField
	 * and writeField instead of touching them.
	 */
	private FinancialPosition parentPosition;
	private AccountType accountType;
	private byte color;
	private String description;

	/**
	 * Own field k is stored at absolute index k + 3, after the superclass's indexes 0 to 2. For
	 * example, COLOR_FIELD 2 is stored at index 5.
	 */
	private static final int SUPER_FIELD_COUNT = 3;
	private static final int PARENT_FIELD = 0;
	private static final int ACCOUNT_TYPE_FIELD = 1;
	private static final int COLOR_FIELD = 2;
	private static final int DESCRIPTION_FIELD = 3;
	private static final int OWN_FIELD_COUNT = 4;

	/**
	 * A null type is allowed, and getAccountType then falls back to the parent's. The parent is
	 * not set here but later by setParentPosition, and the description stays unset.
	 */
	protected AbstractAccount(@Nullable AccountType type) {
		super();
		Transaction transaction = Transaction.current();
		writeField(type, ACCOUNT_TYPE_FIELD, transaction);
		writeField(RowFormatUtil.COLOR_DEFAULT, COLOR_FIELD, transaction);
	}

	/** Restores type, colour and description; the parent sets itself when it takes the account. */
	protected AbstractAccount(@NotNull LNElement element) {
		super(element);
		Transaction transaction = Transaction.current();
		// The type is restored only when getXMLElement wrote one, which happens only when the
		// account had its own type. Without the attribute the field stays empty and the parent's
		// type applies again.
		if (XMLUtil.containsAttribute(element, "valueType")) {
			writeField(new DefaultAccountType(XMLUtil.getByte(element, "valueType"),
					XMLUtil.getByte(element, "unitType"), XMLUtil.getInteger(element, "decimals")), ACCOUNT_TYPE_FIELD, transaction);
		}
		// A missing colour falls back to the row format default, and a missing description falls
		// back to null.
		writeField(XMLUtil.getByte(element, "color", RowFormatUtil.COLOR_DEFAULT), COLOR_FIELD, transaction);
		writeField(XMLUtil.getString(element, "description", null), DESCRIPTION_FIELD, transaction);
	}

	protected AbstractAccount(LogConstructorElement element) {
		super(element);
	}

	protected AbstractAccount(InstanceConstructorElement element) {
		super(element);
	}

	/** What kind of account this is, for users. */
	@NotNull
	public abstract UIText getType();

	@NotNull
	public Data getAttributableTypeDescription() {
		return getType();
	}

	/** Account names are unique within the account namespace of the model. */
	@Override
	public String getNamespace() {
		return getPositionModel().getAccountNamespace();
	}

	@Override
	public FinancialPosition getParentPosition() {
		return (FinancialPosition) readField(PARENT_FIELD, Transaction.current());
	}

	/**
	 * Moves the account, and its values, from its former parent's accounts to the end of the new parent's; a new account takes
	 * the parent's transaction category, a moved one where the properties say so, else a differing one is refused with a question.
	 */
	@Override
	public void setParentPosition(@Nullable FinancialPosition position, ParentPositionChangeProperties properties) {
		FinancialPosition oldParent = getParentPosition();
		// Setting the same parent again returns early, so the account is not added to the same
		// position's list a second time.
		if (Util.equals(oldParent, position)) {
			return;
		}
		// The old parent lets go of the account before the field is rewritten, and the new parent
		// takes it afterwards, so both lists match the field when this method returns.
		if (oldParent != null) {
			oldParent.removeAccount(this);
		}
		writeField(position, PARENT_FIELD, Transaction.current());
		if (position != null) {
			position.addAccount(this, -1);
		}
		// These steps run only once the model is initialized. The adopt flag is true for a first
		// placement, and in that case properties is never read. The last flag is true only when
		// the move is between two parents in different position models. For example, moving from
		// null to P gives true and false.
		if (ModelRoot.isModelInitialized()) {
			AccountUtil.checkAccountTransactionCategoryForMove(this, oldParent == null || properties.isAdoptTransactionCategoryOrRemoveComments(),
					position, oldParent != null && position != null && oldParent.getPositionModel() != position.getPositionModel());
			LNValueStorage.current().accountValueChange(AccountParentChangeAction.createParentChangeAction(this, oldParent, position));
		}
		// The edit event is scheduled whether or not the model is initialized.
		scheduleAccountModelEditEvent(false);
	}

	/** A killed account leaves its parent's accounts (it keeps the parent, which the kill's value change names). */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// The superclass kill runs before the account is taken out of the parent's list.
		super.doKill(hints);
		if (getParentPosition() != null) {
			getParentPosition().removeAccount(this);
		}
	}

	/** The own type, or the one of the parent position when none is set. */
	@Override
	@Nullable
	public AccountType getAccountType() {
		// This reads the account's own stored type. It returns null when the account has none and
		// there is no parent, or when the parent also yields none.
		AccountType type = (AccountType) readField(ACCOUNT_TYPE_FIELD, Transaction.current());
		if (type == null && getParentPosition() != null) {
			return getParentPosition().getAccountType();
		}
		return type;
	}

	@Override
	@NotNull
	public AccountType getNullsafeAccountType() {
		AccountType type = getAccountType();
		// Falls back to CURRENCY_DELTA when getAccountType yields null.
		return type != null ? type : DefaultAccountType.CURRENCY_DELTA;
	}

	@Override
	public void changeAccountType(AccountType newType, boolean ignoreDifferingAccountTypes, boolean resetStructureDestroyingEnhancer) {
		changeAccountType(newType, ignoreDifferingAccountTypes, null, resetStructureDestroyingEnhancer);
	}

	@Override
	public void changeAccountType(AccountType newType, boolean ignoreDifferingAccountTypes, @Nullable AccountTypeChanger changer,
	                              boolean resetStructureDestroyingEnhancer) {
		// This compares against the own stored type, not the inherited one. So setting a type
		// equal to the parent's still stores it as the account's own, and after that the account
		// stops following the parent.
		if (Util.equals(readField(ACCOUNT_TYPE_FIELD, Transaction.current()), newType)) {
			return;
		}
		writeField(newType, ACCOUNT_TYPE_FIELD, Transaction.current());
		scheduleAccountModelEditEvent(false);
	}

	@Override
	public LinkedHashSet<AccountTypeOwner> getAllDependentAccountTypeOwners() {
		// Here only the account itself depends on its type.
		LinkedHashSet<AccountTypeOwner> owners = new LinkedHashSet<>();
		owners.add(this);
		return owners;
	}

	/** An account holds no value holders below it. */
	@Override
	public boolean hasNoChildren() {
		return true;
	}

	@Override
	public Iterator<ValueHolder> getSummableValueChildren(Predicate<ValueHolder> filter) {
		return Collections.emptyIterator();
	}

	@Override
	public byte getColor() {
		return (Byte) readField(COLOR_FIELD, Transaction.current());
	}

	@Override
	public void setColor(Byte value) {
		// A null colour resets to the default instead of being stored, because getColor unboxes
		// the stored Byte.
		writeField(value == null ? RowFormatUtil.COLOR_DEFAULT : value, COLOR_FIELD, Transaction.current());
		scheduleAccountModelEditEvent(false);
	}

	@Override
	public String getDescription() {
		return (String) readField(DESCRIPTION_FIELD, Transaction.current());
	}

	@Override
	public void setDescription(String newDescription) {
		// A null description is stored as it is, and getXMLElement then writes no description
		// attribute.
		writeField(newDescription, DESCRIPTION_FIELD, Transaction.current());
		scheduleAccountModelEditEvent(false);
	}

	public Symbol getSymbol() {
		return ValueHolderSymbolFactory.createSymbol(this);
	}

	public int getRowFormatID() {
		return RowFormatUtil.getRowFormatID(getColor());
	}

	@Override
	public AccountTreeDataNode createIdentifiableView() {
		return createTreeDataNode(getSymbol(), getRowFormatID());
	}

	public AccountTreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		// The node carries the account's category view, whether it is a debit account, and its URI
		// path. The symbol and row format come from the caller.
		IdentifiableView category = getTransactionCategory().createIdentifiableView();
		AccountTreeDataNode node = new AccountTreeDataNode(getObjectID(), getNameData(), getClass().getName(), getAccountType(),
				category, getDebitCreditType() == DebitCreditType.DEBIT, IdentifiableUtil.getURIPath(this));
		node.setSymbol(symbol);
		node.setRowFormatID(rowFormatID);
		FinancialPosition parent = getParentPosition();
		if (parent != null) {
			// The parent's node is built with the parent's own symbol and row format. The
			// account's index in the parent's account list gives its place under the parent.
			node.setParentPosition(parent.createTreeDataNode(parent.getSymbol(), parent.getRowFormatID()), parent.getAccounts().indexOf(this));
		}
		return node;
	}

	@Override
	public LNElement getXMLElement(String elementName) {
		LNElement element = super.getXMLElement(elementName);
		// This reads the raw own type, not the inherited one. So an account that only inherits a
		// type is saved without the three type attributes, and a restore inherits again.
		AccountType type = (AccountType) readField(ACCOUNT_TYPE_FIELD, Transaction.current());
		if (type != null) {
			element.setAttribute("valueType", XMLUtil.toString(type.getValueType()));
			element.setAttribute("unitType", XMLUtil.toString(type.getUnitType()));
			element.setAttribute("decimals", XMLUtil.toString(type.getStoredDecimals()));
		}
		// The colour is always written, while the description is written only when it is set.
		element.setAttribute("color", XMLUtil.toString(getColor()));
		if (getDescription() != null) {
			element.setAttribute("description", getDescription());
		}
		return element;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// Indexes below 3 belong to the superclass, and the rest are shifted back. For example,
		// index 6 becomes 3, which is DESCRIPTION_FIELD.
		if (index < SUPER_FIELD_COUNT) {
			return super._ln_getFieldValue(index);
		}
		switch (index - SUPER_FIELD_COUNT) {
			case PARENT_FIELD:
				return parentPosition;
			case ACCOUNT_TYPE_FIELD:
				return accountType;
			case COLOR_FIELD:
				return color;
			case DESCRIPTION_FIELD:
				return description;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < SUPER_FIELD_COUNT) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - SUPER_FIELD_COUNT) {
			case PARENT_FIELD:
				parentPosition = (FinancialPosition) value;
				return;
			case ACCOUNT_TYPE_FIELD:
				accountType = (AccountType) value;
				return;
			case COLOR_FIELD:
				color = (Byte) value;
				return;
			case DESCRIPTION_FIELD:
				description = (String) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/** The three fields of the identifiable and the four of this class. */
	@Override
	public int _ln_getFieldCount() {
		// This gives 3 + 4 = 7, so valid indexes run from 0 to 6.
		return SUPER_FIELD_COUNT + OWN_FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < SUPER_FIELD_COUNT) {
			return super._ln_getFieldName(index);
		}
		switch (index - SUPER_FIELD_COUNT) {
			case PARENT_FIELD:
				return "parentPosition";
			case ACCOUNT_TYPE_FIELD:
				return "accountType";
			case COLOR_FIELD:
				return "color";
			case DESCRIPTION_FIELD:
				return "description";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < SUPER_FIELD_COUNT) {
			return super._ln_isSwappedField(index);
		}
		// None of the own fields is swapped, and indexes from 7 up are rejected.
		if (index < SUPER_FIELD_COUNT + OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object readField(int field, Transaction transaction) {
		// Callers pass the own field constant, and the shift by SUPER_FIELD_COUNT keeps the
		// superclass's indexes untouched.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + SUPER_FIELD_COUNT, transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, field + SUPER_FIELD_COUNT, value, transaction);
	}
}
