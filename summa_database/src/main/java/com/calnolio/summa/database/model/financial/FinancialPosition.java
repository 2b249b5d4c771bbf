package com.calnolio.summa.database.model.financial;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.accountvalue.changeactions.PositionChangedAction;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.PositionAccount;
import com.calnolio.summa.database.model.financial.accounttype.AccountTypeChanger;
import com.calnolio.summa.database.model.financial.reference.ReferencePositionManager;
import com.calnolio.summa.database.model.position.AbstractManagedNamePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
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
 * A position of a position model that holds values: either a folder of positions or a position
 * with an account type whose accounts hold the booked values. A position without its own
 * debit/credit type takes the one of its parent.
 */
public abstract class FinancialPosition extends AbstractManagedNamePosition implements ValuePercentageConfigurationOwner, com.calnolio.summa.database.model.financial.rql.position.PositionRQLCapable,
                                                                                   DefaultObjectGraphMember {

	private boolean folder;
	private AccountType accountType;
	private DebitCreditType debitCreditType;
	private PersistentArrayList<Account> accounts;
	private ValuePercentageConfigurationContainer valuePercentageConfiguration;
	private FinancialPositionModel positionModel;
	private boolean showValuesWhileExpanded;

	private static final int FOLDER_FIELD = 0;
	private static final int ACCOUNT_TYPE_FIELD = 1;
	private static final int DEBIT_CREDIT_TYPE_FIELD = 2;
	private static final int ACCOUNTS_FIELD = 3;
	private static final int VALUE_PERCENTAGE_FIELD = 4;
	private static final int MODEL_FIELD = 5;
	private static final int SHOW_VALUES_FIELD = 6;
	private static final int OWN_FIELD_COUNT = 7;

	/**
	 * @param folder      whether this position only holds positions
	 * @param accountType the account type of a position that holds accounts; null for a folder
	 */
	protected FinancialPosition(boolean folder, @Nullable AccountType accountType) {
		super();
		init(folder, accountType);
	}

	protected FinancialPosition(long objectID, @NotNull NameData name, boolean folder) {
		super(objectID, name);
		init(folder, null);
	}

	/** The root position of the model: a folder that knows its model, until the model gives it an account type (see changeAccountType). */
	protected FinancialPosition(@NotNull FinancialPositionModel model) {
		super();
		init(true, null);
		writeField(model, MODEL_FIELD, Transaction.current());
	}

	/** The root position of the model, read from its XML element. */
	protected FinancialPosition(@NotNull FinancialPositionModel model, @NotNull LNElement element) {
		super(element);
		init(XMLUtil.getBoolean(element, "folder", true), readAccountType(element));
		writeField(model, MODEL_FIELD, Transaction.current());
		readXMLAttributes(element);
	}

	@Nullable
	private static AccountType readAccountType(LNElement element) {
		if (!XMLUtil.containsAttribute(element, "valueType")) {
			return null;
		}
		return new DefaultAccountType(XMLUtil.getByte(element, "valueType"), XMLUtil.getByte(element, "unitType"),
				XMLUtil.getInteger(element, "decimals"));
	}

	private void readXMLAttributes(LNElement element) {
		Transaction transaction = Transaction.current();
		if (XMLUtil.containsAttribute(element, "debitCreditType")) {
			writeField(DebitCreditType.getDebitCreditTypeFor(XMLUtil.getString(element, "debitCreditType")),
					DEBIT_CREDIT_TYPE_FIELD, transaction);
		}
		writeField(XMLUtil.getBoolean(element, "showValuesWhileExpanded", false), SHOW_VALUES_FIELD, transaction);
	}

	/** The position with its own attributes; the children are added by the superclass. */
	@Override
	public LNElement getXMLElement(String elementName) {
		LNElement element = super.getXMLElement(elementName);
		Transaction transaction = Transaction.current();
		element.setAttribute("folder", XMLUtil.toString(isFolder()));
		AccountType type = (AccountType) readField(ACCOUNT_TYPE_FIELD, transaction);
		if (type != null) {
			element.setAttribute("valueType", XMLUtil.toString(type.getValueType()));
			element.setAttribute("unitType", XMLUtil.toString(type.getUnitType()));
			element.setAttribute("decimals", XMLUtil.toString(type.getStoredDecimals()));
		}
		DebitCreditType debitCredit = (DebitCreditType) readField(DEBIT_CREDIT_TYPE_FIELD, transaction);
		if (debitCredit != null) {
			element.setAttribute("debitCreditType", debitCredit.name());
		}
		element.setAttribute("showValuesWhileExpanded", XMLUtil.toString(isShowValuesWhileExpanded()));
		for (Account account : accountList()) {
			LNElement accountElement = new LNElement("Account");
			accountElement.setAttribute("oid", XMLUtil.toString(account.getObjectID()));
			element.addChild(accountElement);
		}
		return element;
	}

	/**
	 * Creates the child positions from the element (see {@link Position}) and places the accounts
	 * it names (read before the positions) below this position, in their order.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void configureChildrenByXMLElement(LNElement element, String elementName) {
		super.configureChildrenByXMLElement(element, elementName);
		for (LNElement accountElement : (List<LNElement>) (List) element.getChildren("Account")) {
			Account account = (Account) XMLRestoreContext.getIdentifiableThrowRuntimeException(XMLUtil.getLong(accountElement, "oid"));
			account.setParentPosition(this, ParentPositionChangeProperties.getDefault());
		}
	}

	/** A position read from the element written by {@link #getXMLElement(String)}. */
	protected FinancialPosition(@NotNull LNElement element) {
		super(element);
		init(XMLUtil.getBoolean(element, "folder", false), readAccountType(element));
		readXMLAttributes(element);
	}

	protected FinancialPosition(LogConstructorElement element) {
		super(element);
	}

	protected FinancialPosition(InstanceConstructorElement element) {
		super(element);
	}

	private void init(boolean isFolder, @Nullable AccountType type) {
		Transaction transaction = Transaction.current();
		writeField(isFolder, FOLDER_FIELD, transaction);
		writeField(type, ACCOUNT_TYPE_FIELD, transaction);
		writeField(new PersistentArrayList<Account>(), ACCOUNTS_FIELD, transaction);
		writeField(false, SHOW_VALUES_FIELD, transaction);
	}

	/** The model of the root position, which every position below shares. */
	@Override
	public FinancialPositionModel getPositionModel() {
		FinancialPositionModel model = (FinancialPositionModel) readField(MODEL_FIELD, Transaction.current());
		if (model != null) {
			return model;
		}
		FinancialPosition parent = getParent();
		return parent != null ? parent.getPositionModel() : null;
	}

	@Override
	public FinancialPosition getParent() {
		return (FinancialPosition) super.getParent();
	}

	/** The parent position, typed as a financial position. */
	public FinancialPosition getParent_3() {
		return getParent();
	}

	/** Moves this position below the given financial position; references follow it. */
	@Override
	public void setParentPosition(Position parent, ParentPositionChangeProperties properties) {
		if (!(parent instanceof FinancialPosition)) {
			throw new IllegalUserActionException(UIText.textDE("Das Elternelement der Position '%1' muss eine Position oder ein Ordner sein!")
					.param("%1", getName()).build());
		}
		FinancialPosition oldParent = getParent();
		setParent(parent, properties.isForceNamespaceChange());
		if (oldParent != null && oldParent != parent) {
			ReferencePositionManager.movedReferencesTo(oldParent, this);
		}
		if (ModelRoot.isModelInitialized()) {
			LNValueStorage.current().accountValueChange(new PositionChangedAction(this));
		}
		scheduleModelEditEvent();
	}

	/** A position that holds accounts may not hold folders; a folder may hold anything. */
	@Override
	protected boolean checkChildConstraints(Position child) {
		return isFolder() || !(child instanceof FinancialPosition && ((FinancialPosition) child).isFolder());
	}

	@Override
	public UIText getPositionType() {
		return isFolder() ? UIText.DE("Ordner") : UIText.DE("Position");
	}

	@Override
	public PositionTreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormat) {
		boolean isFolder = isFolder();
		PositionTreeDataNode node = new PositionTreeDataNode(getObjectID(), getNameData(), getClass().getName(),
				isFolder ? null : getAccountType(),
				isFolder ? CreatableWorkspaceElement.FOLDER : CreatableWorkspaceElement.POSITION,
				getPositionModel().getObjectID(), isShowValuesWhileExpanded(), IdentifiableUtil.getURIPath(this));
		node.setSymbol(symbol);
		node.setRowFormatID(rowFormat);
		node.setSortChildren(isSortAlphabetically());
		node.setShowChangeEventProtocolEnabled();
		return node;
	}

	public boolean isShowValuesWhileExpanded() {
		return (Boolean) readField(SHOW_VALUES_FIELD, Transaction.current());
	}

	public void setShowValuesWhileExpanded(boolean show) {
		writeField(show, SHOW_VALUES_FIELD, Transaction.current());
		scheduleModelEditEvent();
	}

	@Override
	public void changeAccountType(AccountType newType, boolean ignoreDifferingAccountTypes,
	                              boolean resetStructureDestroyingEnhancer) {
		changeAccountType(newType, ignoreDifferingAccountTypes, null, resetStructureDestroyingEnhancer);
	}

	/**
	 * Stores the type on a position that holds accounts (a folder has none of its own) and passes it
	 * on to the child positions. The root takes the type its model gives it (a spiegel's root, whose
	 * new positions take their type from it) and is then a position, else a folder.
	 */
	@Override
	public void changeAccountType(AccountType newType, boolean ignoreDifferingAccountTypes,
	                              @Nullable AccountTypeChanger changer, boolean resetStructureDestroyingEnhancer) {
		if (readField(MODEL_FIELD, Transaction.current()) != null) {
			writeField(newType == null, FOLDER_FIELD, Transaction.current());
		}
		if (!isFolder()) {
			setAccountType(newType);
		}
		for (Position child : getChildren()) {
			if (child instanceof FinancialPosition) {
				((FinancialPosition) child).changeAccountType(newType, ignoreDifferingAccountTypes, changer,
						resetStructureDestroyingEnhancer);
			}
		}
	}

	/** Position names are unique within the position namespace of the model. */
	@Override
	public String getNamespace() {
		return getPositionModel().getPositionNamespace();
	}

	@Override
	public long getWorkspaceOID() {
		return getPositionModel().getObjectID();
	}

	@Override
	public AttributableDimensionType getAttributableDimensionType() {
		return AttributableDimensionType.VALUEHOLDER;
	}

	/** Whether this position holds only positions and no accounts of its own type. */
	public boolean isFolder() {
		return (Boolean) readField(FOLDER_FIELD, Transaction.current());
	}

	/** The accounts go with the position, as its child positions do. */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		for (Account account : getAccounts()) {
			account.kill(hints);
		}
		super.doKill(hints);
	}

	/** A position may be referenced (with its children and accounts), a folder not. */
	@Override
	public boolean supportReference() {
		return !isFolder();
	}

	/** The own account type, or for a folder the one of the nearest parent that has one. */
	@Override
	public AccountType getAccountType() {
		AccountType type = (AccountType) readField(ACCOUNT_TYPE_FIELD, Transaction.current());
		if (type == null && getParentFinancialPosition() != null) {
			return getParentFinancialPosition().getAccountType();
		}
		return type;
	}

	protected void setAccountType(@Nullable AccountType type) {
		writeField(type, ACCOUNT_TYPE_FIELD, Transaction.current());
		scheduleModelEditEvent();
	}

	@Override
	public DebitCreditType getDebitCreditType() {
		DebitCreditType type = (DebitCreditType) readField(DEBIT_CREDIT_TYPE_FIELD, Transaction.current());
		if (type != null) {
			return type;
		}
		FinancialPosition parent = getParentFinancialPosition();
		return parent != null ? parent.getDebitCreditType() : DebitCreditType.DEBIT;
	}

	@Override
	public void setDebitCreditType(DebitCreditType type) {
		writeField(type, DEBIT_CREDIT_TYPE_FIELD, Transaction.current());
		scheduleModelEditEvent();
	}

	/** Whether the debit/credit type is set on this position rather than taken from the parent. */
	public boolean hasIndividualDebitCreditType() {
		return readField(DEBIT_CREDIT_TYPE_FIELD, Transaction.current()) != null;
	}

	/** The parent if it is a financial position, else null. */
	@Nullable
	public FinancialPosition getParentFinancialPosition() {
		Position parent = getParent();
		return parent instanceof FinancialPosition ? (FinancialPosition) parent : null;
	}

	@SuppressWarnings("unchecked")
	private List<Account> accountList() {
		return (List<Account>) readField(ACCOUNTS_FIELD, Transaction.current());
	}

	/** The accounts directly below this position, in their order. */
	@NotNull
	public List<Account> getAccounts() {
		return new ArrayList<>(accountList());
	}

	/** Places the account below this position at the index (or at the end for a negative index). */
	public void addAccount(@NotNull Account account, int index) {
		List<Account> list = accountList();
		list.remove(account);
		if (index < 0 || index > list.size()) {
			list.add(account);
		} else {
			list.add(index, account);
		}
		scheduleModelEditEvent();
	}

	/** Moves a child position or an account to the index among the children of its own kind. */
	public void moveChildToIndex(@NotNull Identifiable child, int index) {
		if (child instanceof Account) {
			addAccount((Account) child, index);
			return;
		}
		List<Position> order = new ArrayList<>(getChildren());
		if (!order.remove(child)) {
			throw new IllegalArgumentException("not a child of " + getNameAsString() + ": " + child);
		}
		order.add(Math.max(0, Math.min(index, order.size())), (Position) child);
		sort(order);
	}

	public void removeAccount(@NotNull Account account) {
		if (accountList().remove(account)) {
			scheduleModelEditEvent();
		}
	}

	/** The account that books directly on this position, or null. */
	@Nullable
	public PositionAccount getPositionAccount() {
		for (Account account : accountList()) {
			if (account instanceof PositionAccount) {
				return (PositionAccount) account;
			}
		}
		return null;
	}

	/** The account that books directly on this position, created on first use. */
	@NotNull
	public PositionAccount getOrCreatePositionAccount() {
		PositionAccount account = getPositionAccount();
		return account != null ? account : PositionAccount.createPositionAccountUsingPositionConfig(this, getAccountType());
	}

	/** The child positions followed by the accounts. */
	@NotNull
	public List<Identifiable> getPositionAndAccountChildren() {
		List<Identifiable> result = new ArrayList<>(getChildren());
		result.addAll(accountList());
		return result;
	}

	/** The child positions and the accounts, as the two lists a user may sort. */
	@SuppressWarnings("rawtypes")
	public List[] getSortableChildrenLists() {
		return new List[] { getSortableChildren(), getAccounts() };
	}

	/**
	 * Puts the child positions and the accounts into the given orders; each list must hold the
	 * same members as now.
	 *
	 * @return whether anything changed
	 */
	@Override
	public boolean sort(List<Position> orderedPositions, List<Account> orderedAccounts) {
		boolean changed = sort(orderedPositions);
		List<Account> list = accountList();
		if (orderedAccounts.equals(list)) {
			return changed;
		}
		if (orderedAccounts.size() != list.size() || !list.containsAll(orderedAccounts)) {
			throw new IllegalArgumentException("Differing Members!");
		}
		list.clear();
		list.addAll(orderedAccounts);
		scheduleModelEditEvent();
		return true;
	}

	@Override
	public boolean hasNoChildren() {
		return getChildren().isEmpty() && accountList().isEmpty();
	}

	/** The accounts of this position and of all positions below it: sub-positions first, then the own accounts. */
	@NotNull
	public Iterator<Account> getAllAccountsIterator() {
		List<Account> result = new ArrayList<>();
		collectAllAccounts(result);
		return result.iterator();
	}

	private void collectAllAccounts(@NotNull List<Account> result) {
		for (Position child : getChildren()) {
			if (child instanceof FinancialPosition) {
				((FinancialPosition) child).collectAllAccounts(result);
			}
		}
		result.addAll(accountList());
	}

	/** The child positions and accounts that hold values, filtered. */
	@Override
	public Iterator<ValueHolder> getSummableValueChildren(Predicate<ValueHolder> filter) {
		List<ValueHolder> result = new ArrayList<>();
		for (Identifiable child : getPositionAndAccountChildren()) {
			if (child instanceof ValueHolder && filter.test((ValueHolder) child)) {
				result.add((ValueHolder) child);
			}
		}
		return result.iterator();
	}

	@Override
	public ValuePercentageConfigurationOwner getParentValuePercentageOwner() {
		return getParentFinancialPosition();
	}

	@Override
	public ValuePercentageConfigurationContainer getValuePercentageConfigurationContainer() {
		return (ValuePercentageConfigurationContainer) readField(VALUE_PERCENTAGE_FIELD, Transaction.current());
	}

	public void setValuePercentageConfiguration(@Nullable ValuePercentageConfigurationContainer container) {
		writeField(container, VALUE_PERCENTAGE_FIELD, Transaction.current());
		scheduleModelEditEvent();
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(index);
		}
		switch (own) {
			case FOLDER_FIELD:
				return folder;
			case ACCOUNT_TYPE_FIELD:
				return accountType;
			case DEBIT_CREDIT_TYPE_FIELD:
				return debitCreditType;
			case ACCOUNTS_FIELD:
				return accounts;
			case VALUE_PERCENTAGE_FIELD:
				return valuePercentageConfiguration;
			case MODEL_FIELD:
				return positionModel;
			case SHOW_VALUES_FIELD:
				return showValuesWhileExpanded;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int index, Object value) {
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (own) {
			case FOLDER_FIELD:
				folder = (Boolean) value;
				return;
			case ACCOUNT_TYPE_FIELD:
				accountType = (AccountType) value;
				return;
			case DEBIT_CREDIT_TYPE_FIELD:
				debitCreditType = (DebitCreditType) value;
				return;
			case ACCOUNTS_FIELD:
				accounts = (PersistentArrayList<Account>) value;
				return;
			case VALUE_PERCENTAGE_FIELD:
				valuePercentageConfiguration = (ValuePercentageConfigurationContainer) value;
				return;
			case MODEL_FIELD:
				positionModel = (FinancialPositionModel) value;
				return;
			case SHOW_VALUES_FIELD:
				showValuesWhileExpanded = (Boolean) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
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
		switch (own) {
			case FOLDER_FIELD:
				return "folder";
			case ACCOUNT_TYPE_FIELD:
				return "accountType";
			case DEBIT_CREDIT_TYPE_FIELD:
				return "debitCreditType";
			case ACCOUNTS_FIELD:
				return "accounts";
			case VALUE_PERCENTAGE_FIELD:
				return "valuePercentageConfiguration";
			case MODEL_FIELD:
				return "positionModel";
			case SHOW_VALUES_FIELD:
				return "showValuesWhileExpanded";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_isSwappedField(index);
		}
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object readField(int field, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
