package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.server.model.Sortable;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.DatabaseAccess;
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
 * A category of transaction types: it holds transaction groups, which hold the types, and names
 * the types that postings on the debit side (addition) and on the credit side (separation) get by
 * default.
 */
public class TransactionCategory extends TransactionTypeModelElement implements Sortable<TransactionGroup>,
                                                                            TransactionCategoryRQLCapable,
                                                                            DefaultObjectGraphMember {

	/** Object ID of the default category. */
	public static final long DEFAULT_TRANSACTION_CATEGORY_OID = 1510L;

	private PersistentArrayList<TransactionGroup> transactionGroups;
	private TransactionType additionTransactionType;
	private TransactionType separationTransactionType;
	private Symbol symbol;

	private static final int GROUPS_FIELD = 0;
	private static final int ADDITION_FIELD = 1;
	private static final int SEPARATION_FIELD = 2;
	private static final int SYMBOL_FIELD = 3;
	private static final int OWN_FIELD_COUNT = 4;

	/**
	 * A new category with one transaction group, added to the model behind the present categories.
	 *
	 * @param insertDefaultTransaction whether the group gets the default transaction type rather
	 *                                 than a new user defined one
	 */
	public TransactionCategory(@NotNull NameAndAttributes name, boolean insertDefaultTransaction, @NotNull Symbol symbol) {
		this(name, insertDefaultTransaction, -1, symbol);
	}

	/**
	 * Like {@link #TransactionCategory(NameAndAttributes, boolean, Symbol)}, but placed at the index
	 * in the model's categories (behind them for an index out of range).
	 */
	public TransactionCategory(@NotNull NameAndAttributes name, boolean insertDefaultTransaction, int position,
	                           @NotNull Symbol symbol) {
		super((NameData) name);
		init(symbol);
		setNameInternal((NameData) name, true);
		new TransactionGroup(this, (NameData) name, insertDefaultTransaction);
		completeInitialization();
		TransactionTypeModel model = SummaRoot.current().getTransactionTypeModel();
		model.addTransactionCategory(this);
		List<TransactionCategory> categories = new ArrayList<>(model.getSortableChildren());
		if (position >= 0 && position < categories.size() - 1) {
			categories.remove(this);
			categories.add(position, this);
			model.sort(categories);
		}
		handleDomainID();
	}

	/** A category with a fixed object ID, filled by the caller (legacy import). */
	public TransactionCategory(long objectID, @NotNull NameData name) {
		super(objectID, name);
		init(Symbol.FOLDER_16);
		handleDomainID();
	}

	/** Restores a category with its groups from the element written by {@link #getXMLElement(String)}. */
	public TransactionCategory(@NotNull LNElement element) {
		super(element);
		init(XMLUtil.containsAttribute(element, "symbol") ? Symbol.valueOf(XMLUtil.getInteger(element, "symbol")) : Symbol.FOLDER_16);
		for (LNElement child : element.getChildren("TransactionGroup")) {
			new TransactionGroup(child);
		}
		if (XMLUtil.containsAttribute(element, "additionTransactionType")) {
			setAdditionTransactionType(
					(TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "additionTransactionType"));
		}
		if (XMLUtil.containsAttribute(element, "separationTransactionType")) {
			setSeparationTransactionType(
					(TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "separationTransactionType"));
		}
		completeInitialization();
		handleDomainID();
	}

	public TransactionCategory(LogConstructorElement element) {
		super(element);
	}

	public TransactionCategory(InstanceConstructorElement element) {
		super(element);
	}

	private void init(Symbol initialSymbol) {
		Transaction transaction = Transaction.current();
		writeField(new PersistentArrayList<TransactionGroup>(), GROUPS_FIELD, transaction);
		writeField(initialSymbol, SYMBOL_FIELD, transaction);
	}

	/**
	 * Called once the groups are attached: a posting side without its own transaction type gets
	 * the first bookable type of the default group.
	 */
	public void completeInitialization() {
		TransactionGroup defaultGroup = getDefaultTransactionGroup();
		if (defaultGroup == null) {
			return;
		}
		if (getAdditionTransactionType() == null) {
			setAdditionTransactionType(defaultGroup.getFirstBookableTransactionTypePreferDefault());
		}
		if (getSeparationTransactionType() == null) {
			setSeparationTransactionType(defaultGroup.getFirstBookableTransactionTypePreferDefault());
		}
	}

	@Override
	public TransactionCategory getCastedInstance() {
		return this;
	}

	@Override
	public TransactionTypeModelElement getParent() {
		return null;
	}

	/** Its insertion into the model is told under the category key, which the transaction type trees hear. */
	@Override
	public IdentifiableInsertEvent createInsertEvent(Identifiable parent, int idx) {
		return new IdentifiableInsertEvent(getNotificationKey(), parent, this, idx);
	}

	@Override
	public IdentifiableRemoveEvent createRemoveEvent(Identifiable parent, int idx) {
		return new IdentifiableRemoveEvent(getNotificationKey(), parent, this, idx);
	}

	/** Sets the name directly, without renaming the groups; used by the group of a one-group category. */
	void setNameInternal(NameData name, boolean fireChangeEvent) {
		super.setName(name, fireChangeEvent);
	}

	/** A category with a single group is shown as that group, so the group takes the name too. */
	@Override
	protected boolean setName(NameData name, boolean fireChangeEvent) {
		boolean result = super.setName(name, fireChangeEvent);
		List<TransactionGroup> list = groups();
		if (list != null && list.size() == 1) {
			list.get(0).setNameInternal(name, false);
		}
		return result;
	}

	public boolean isDefaultTransactionCategory() {
		return getObjectID() == DEFAULT_TRANSACTION_CATEGORY_OID;
	}

	@NotNull
	public UIText getType() {
		return UIText.DE("Bewegungsartenkategorie");
	}

	@Override
	@NotNull
	public Data getAttributableTypeDescription() {
		return getType();
	}

	@Override
	public Symbol getSymbol() {
		return (Symbol) readField(SYMBOL_FIELD, Transaction.current());
	}

	/** The symbol laid over the symbols of the accounts in this category: the category's own symbol. */
	@NotNull
	public Symbol getOverlaySymbol() {
		return getSymbol();
	}

	public void setSymbol(@NotNull Symbol newSymbol) {
		writeField(newSymbol, SYMBOL_FIELD, Transaction.current());
		scheduleModelEditEvent();
	}

	@Override
	public int getRowFormatID() {
		return Resources.FORMAT_CONTENT_BLACK;
	}

	@Override
	public final IdentifiableView createIdentifiableView() {
		// a folder with the category's own symbol over it
		return createTreeDataNode(Symbol.createCascadingSymbol(Symbol.FOLDER_16, getSymbol()), getRowFormatID());
	}

	public final InternalNavigationPoint createNavigationPoint() throws NavigationException {
		return new ObjectIDNavigationPoint("transactionTypesSection_", getNameData(), getObjectID())
				.checkPermission(SummaPermissions.TransactionTypePermissions.SHOW_TRANSACTION_TYPES);
	}

	public short getChangeEventCategoryID() {
		return 60;
	}

	@Override
	public long getChangeEventContextOID() {
		return getObjectID();
	}

	@Override
	public int getListIndex() {
		return SummaRoot.current().getTransactionTypeModel().getTransactionCategories().indexOf(this);
	}

	@SuppressWarnings("unchecked")
	private List<TransactionGroup> groups() {
		return (List<TransactionGroup>) readField(GROUPS_FIELD, Transaction.current());
	}

	@NotNull
	public List<TransactionGroup> getTransactionGroups() {
		return new ArrayList<>(groups());
	}

	/** The object IDs of the currency difference transaction types of all groups of this category. */
	@NotNull
	public long[] getAllCurrencyDifferenceTransactionTypeOIDs() {
		return groups().stream()
				.map(TransactionGroup::getCurrencyDifferenceTT)
				.filter(java.util.Objects::nonNull)
				.mapToLong(TransactionType::getObjectID)
				.toArray();
	}

	/** The first group, which new accounts of this category book on; null while there is none. */
	@Nullable
	public TransactionGroup getDefaultTransactionGroup() {
		List<TransactionGroup> list = groups();
		return list.isEmpty() ? null : list.get(0);
	}

	/** Called by {@link TransactionGroup#setParent(TransactionCategory)}. */
	void addTransactionGroup(@NotNull TransactionGroup group) {
		List<TransactionGroup> list = groups();
		if (list.contains(group)) {
			return;
		}
		list.add(group);
		// as a group does for its types: a category being built is told whole when it is inserted
		if (!DatabaseAccess.current().isNewCreated(this)) {
			scheduleModelInsertEvent(group, list.size() - 1);
		}
	}

	/** Called by {@link TransactionGroup#setParent(TransactionCategory)}. */
	void removeTransactionGroup(@NotNull TransactionGroup group) {
		List<TransactionGroup> list = groups();
		int index = list.indexOf(group);
		if (index < 0) {
			return;
		}
		list.remove(index);
		if (!isKillingInProgress()) {
			scheduleModelRemoveEvent(group, index);
		}
	}

	public int indexOfTransactionGroup(TransactionGroup group) {
		return groups().indexOf(group);
	}

	public boolean containsTransactionGroup(TransactionGroup group) {
		return groups().contains(group);
	}

	/** The types of all groups, group by group. */
	@NotNull
	public List<TransactionType> getTransactionTypes() {
		List<TransactionType> result = new ArrayList<>();
		for (TransactionGroup group : groups()) {
			result.addAll(group.getTransactionTypes());
		}
		return result;
	}

	@NotNull
	public Iterator<TransactionType> getTransactionTypesAsIterator() {
		return getTransactionTypes().iterator();
	}

	public int getTransactionTypesCount() {
		return getTransactionTypes().size();
	}

	public boolean containsTransactionType(TransactionType type) {
		for (TransactionGroup group : groups()) {
			if (group.containsTransactionType(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The children shown below the category: its groups, then the query transaction types that
	 * belong to no category.
	 */
	@NotNull
	public Iterator<TransactionTypeModelElement> getChildElementsAsIterator() {
		return childElements().iterator();
	}

	/** Position of the uncategorized query type among the children. */
	public int getIndexOf(NonCategorizedQueryTransactionType type) {
		return childElements().indexOf(type);
	}

	private List<TransactionTypeModelElement> childElements() {
		List<TransactionTypeModelElement> children = new ArrayList<>(groups());
		TransactionTypeModel model = SummaRoot.current().getTransactionTypeModel();
		children.add(model.getStandardNonCategorizedQueryTransactionType());
		children.add(model.getStartNonCategorizedQueryTransactionType());
		children.add(model.getChangeNonCategorizedQueryTransactionType());
		children.add(model.getEndNonCategorizedQueryTransactionType());
		return children;
	}

	/** The types the category holds itself, outside its groups: addition and separation, where set. */
	@NotNull
	public List<TransactionType> getAdditionalTransactionTypes() {
		List<TransactionType> result = new ArrayList<>(2);
		if (getAdditionTransactionType() != null) {
			result.add(getAdditionTransactionType());
		}
		if (getSeparationTransactionType() != null) {
			result.add(getSeparationTransactionType());
		}
		return result;
	}

	public TransactionType getAdditionTransactionType() {
		return (TransactionType) readField(ADDITION_FIELD, Transaction.current());
	}

	public void setAdditionTransactionType(TransactionType type) {
		writeField(type, ADDITION_FIELD, Transaction.current());
		scheduleModelEditEvent();
	}

	public TransactionType getSeparationTransactionType() {
		return (TransactionType) readField(SEPARATION_FIELD, Transaction.current());
	}

	public void setSeparationTransactionType(TransactionType type) {
		writeField(type, SEPARATION_FIELD, Transaction.current());
		scheduleModelEditEvent();
	}

	@Override
	public List<TransactionGroup> getSortableChildren() {
		return getTransactionGroups();
	}

	@Override
	public boolean sort(List<TransactionGroup> newOrder) {
		List<TransactionGroup> list = groups();
		if (newOrder.equals(list)) {
			return false;
		}
		if (newOrder.size() != list.size() || !new HashSet<>(newOrder).equals(new HashSet<>(list))) {
			throw new IllegalArgumentException("Differing Members!");
		}
		for (int i = list.size() - 1; i >= 0; i--) {
			TransactionGroup group = list.remove(i);
			scheduleModelRemoveEvent(group, i);
		}
		for (int i = 0; i < newOrder.size(); i++) {
			list.add(newOrder.get(i));
			scheduleModelInsertEvent(newOrder.get(i), i);
		}
		return true;
	}

	/** The order is always manual. */
	@Override
	public boolean isSortAlphabetically() {
		return false;
	}

	@Override
	public void setSortAlphabetically(boolean sortAlphabetically) {
		throw new UnsupportedOperationException("transaction categories are sorted by hand");
	}

	/** Kills the groups first, then leaves the model. */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		for (TransactionGroup group : getTransactionGroups()) {
			group.kill();
		}
		super.doKill(hints);
		TransactionTypeModel model = SummaRoot.current().getTransactionTypeModel();
		if (model.getTransactionCategories().contains(this)) {
			model.removeTransactionCategory(this);
		}
	}

	/** The category with its groups and its two posting types. */
	protected LNElement getXMLElement(String rootTagName) {
		LNElement root = getLNXMLElement(rootTagName, false);
		root.setAttribute("symbol", XMLUtil.toString(getSymbol().getIconID()));
		for (TransactionGroup group : groups()) {
			root.addChild(group.getXMLElement("TransactionGroup"));
		}
		if (getAdditionTransactionType() != null) {
			root.setAttribute("additionTransactionType", XMLUtil.toString(getAdditionTransactionType().getObjectID()));
		}
		if (getSeparationTransactionType() != null) {
			root.setAttribute("separationTransactionType", XMLUtil.toString(getSeparationTransactionType().getObjectID()));
		}
		return root;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(index);
		}
		switch (own) {
			case GROUPS_FIELD:
				return transactionGroups;
			case ADDITION_FIELD:
				return additionTransactionType;
			case SEPARATION_FIELD:
				return separationTransactionType;
			case SYMBOL_FIELD:
				return symbol;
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
			case GROUPS_FIELD:
				transactionGroups = (PersistentArrayList<TransactionGroup>) value;
				return;
			case ADDITION_FIELD:
				additionTransactionType = (TransactionType) value;
				return;
			case SEPARATION_FIELD:
				separationTransactionType = (TransactionType) value;
				return;
			case SYMBOL_FIELD:
				symbol = (Symbol) value;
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
			case GROUPS_FIELD:
				return "transactionGroups";
			case ADDITION_FIELD:
				return "additionTransactionType";
			case SEPARATION_FIELD:
				return "separationTransactionType";
			case SYMBOL_FIELD:
				return "symbol";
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
