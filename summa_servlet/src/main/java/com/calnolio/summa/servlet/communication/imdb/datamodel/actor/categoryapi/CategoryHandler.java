package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.categoryapi;

import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.listset.WListSet;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.WBranch;
import com.calnolio.base.collection.tree.WTree;
import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.category.Category;
import com.calnolio.fi_api.category.CategoryRef;
import com.calnolio.fi_api.category.Item;
import com.calnolio.fi_api.category.ItemRef;
import com.calnolio.fi_api.category.container.CategoryShiftConfiguration;
import com.calnolio.fi_api.category.implementation.AccountProperties;
import com.calnolio.fi_api.category.implementation.ItemProperties;
import com.calnolio.fi_api.category.paste.CategoryPasteResult;
import com.calnolio.fi_api.category.paste.PasteErrorCode;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.PasteType;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.common.bindings.TreeFilterModification;
import com.calnolio.fi_api.ledger.LedgerRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeCategoryRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.statistic.StatisticPosition;
import com.calnolio.summa.database.notification.AccountModelEvent;
import com.calnolio.summa.database.notification.AccountTreeDataNodeModelEvent;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AbstractActorAccess;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The logic behind the category actor: the account trees of the ledgers asked for, kept up to date from the model
 * events, and the reads and changes of single category elements (items are positions, accounts are accounts).
 * The trees are keyed by the OID of their ledger (position model); the trees handed out are filtered by the
 * section permissions of the session.
 */
public final class CategoryHandler {

	@NotNull
	private final String sessionID;
	@NotNull
	private final Consumer<Runnable> runner;
	private final WMap<Long, WTree<NamedRef>> trees = WMap.of();
	private final PositionCategoryUpdater positionUpdater;
	private final AccountCategoryUpdater accountUpdater;

	public CategoryHandler(@NotNull String sessionID, @NotNull Consumer<Runnable> runner) {
		this.sessionID = sessionID;
		this.runner = runner;
		this.positionUpdater = new PositionCategoryUpdater(runner, trees);
		this.accountUpdater = new AccountCategoryUpdater(this, runner, trees.values());
	}

	/** The keys of the events that change account trees: those of accounts, positions and model locales. */
	@NotNull
	public static IList<NotificationKey> notificationKeys() {
		return IList.of(Account.NOTIFICATION_KEY, new ClassNotificationKey(Position.class.getName()),
				new ClassNotificationKey(LedgerPosition.class.getName()), new ClassNotificationKey(StatisticPosition.class.getName()),
				AbstractActorAccess.MODEL_LOCALE_CHANGE_NOTIFICATION_KEY);
	}

	// --- trees

	boolean hasTree(long positionModelOID) {
		return trees.containsKey(positionModelOID);
	}

	@NotNull
	WTree<NamedRef> getTree(long positionModelOID) {
		return trees.get(positionModelOID);
	}

	public boolean hasAccountTree(long officeID) {
		return hasTree(officeID);
	}

	/** The account tree of the ledger as the session may see it. */
	@NotNull
	public RTree<NamedRef> accountTree(long officeID) {
		WTree<NamedRef> tree = getTree(officeID);
		return new TreeFilterModification<>(tree, new NamedRefFilter(sessionID, officeID)).apply(tree);
	}

	/**
	 * Builds the account tree of the ledger from the model and keeps it from then on (the access runs this in its
	 * write access); hands out the view of it the session may see.
	 */
	@NotNull
	public RTree<NamedRef> loadAccountTree(long officeID, @NotNull AbstractActorAccess<?> access) {
		WTree<NamedRef> tree = WTree.of(createTree(lookup(officeID, FinancialPositionModel.class)));
		trees.force(officeID, tree);
		return accountTree(officeID);
	}

	/** Rebuilds every tree, e.g. for names shown in another locale. */
	public void reload() {
		List<Long> positionModelOIDs = new ArrayList<>();
		trees.keys().forEach(positionModelOIDs::add);
		for (Long positionModelOID : positionModelOIDs) {
			Identifiable model = IdentifiableManager.current().<Identifiable>getIdentifiableOptional(positionModelOID).orElse(null);
			if (model instanceof FinancialPositionModel) {
				WBranch<NamedRef> root = createTree((FinancialPositionModel) model);
				runner.accept(() -> getTree(positionModelOID).reset(root));
			} else {
				runner.accept(() -> trees.absent(positionModelOID));
			}
		}
	}

	/** Hands account events to the account updater and the events of positions to the position updater. */
	public void modelChanged(@NotNull ModelEvent event) {
		if (event instanceof AccountModelEvent || event instanceof AccountTreeDataNodeModelEvent) {
			accountUpdater.handleEvent(event);
		} else if (concernsLoadedTree(event)) {
			positionUpdater.handleEvent(event);
		}
	}

	/** Whether the event changes a position of a ledger whose tree is loaded. */
	private boolean concernsLoadedTree(@NotNull ModelEvent event) {
		Identifiable position = null;
		if (event instanceof IdentifiableEditEvent) {
			position = ((IdentifiableEditEvent) event).getIdentifiable();
		} else if (event instanceof IdentifiableInsertEvent) {
			position = ((IdentifiableInsertEvent) event).getInsertedChild();
		} else if (event instanceof IdentifiableRemoveEvent) {
			position = IdentifiableManager.current().<Identifiable>getIdentifiableOptional(
					((IdentifiableRemoveEvent) event).getParent().getObjectID()).orElse(null);
		}
		return position instanceof Position && ((Position) position).getPositionModel() != null
				&& hasTree(((Position) position).getPositionModel().getObjectID());
	}

	@NotNull
	private static WBranch<NamedRef> createTree(@NotNull FinancialPositionModel model) {
		WBranch<NamedRef> root = WBranch.of(CategoryElementConverter.convert(model));
		FinancialPosition rootPosition = model.getRoot();
		if (rootPosition != null) {
			WBranch<NamedRef> rootBranch = WBranch.of(CategoryElementConverter.convert(rootPosition));
			CategoryElementConverter.appendChildBranches(rootBranch, rootPosition);
			root.children().inject(rootBranch);
		}
		return root;
	}

	// --- reads

	/** The items and accounts of the ledger the session may see, in tree order. */
	@NotNull
	public IList<CategoryRef> categories(@NotNull LedgerRef ledgerRef) {
		FinancialPositionModel model = lookup(ledgerRef.oid, FinancialPositionModel.class);
		List<CategoryRef> result = new ArrayList<>();
		if (model.getRoot() != null) {
			collectCategories(model.getRoot(), result);
		}
		CategoryFilter filter = new CategoryFilter(sessionID, ledgerRef.oid);
		return result.stream().filter(filter).collect(IList.collector());
	}

	/** The items and accounts directly below the item. */
	@NotNull
	public IList<CategoryRef> childCategoriesOf(@NotNull ItemRef itemRef) {
		FinancialPosition position = lookup(itemRef.oid, FinancialPosition.class);
		List<CategoryRef> result = new ArrayList<>();
		for (Identifiable child : position.getPositionAndAccountChildren()) {
			Ref ref = CategoryElementConverter.convert(child).getRef();
			if (ref instanceof CategoryRef) {
				result.add((CategoryRef) ref);
			}
		}
		CategoryFilter filter = new CategoryFilter(sessionID, position.getPositionModel().getObjectID());
		return result.stream().filter(filter).collect(IList.collector());
	}

	private static void collectCategories(@NotNull FinancialPosition position, @NotNull List<CategoryRef> result) {
		for (Identifiable child : position.getPositionAndAccountChildren()) {
			Ref ref = CategoryElementConverter.convert(child).getRef();
			if (ref instanceof CategoryRef) {
				result.add((CategoryRef) ref);
			}
			if (child instanceof FinancialPosition) {
				collectCategories((FinancialPosition) child, result);
			}
		}
	}

	/** Whether the element belongs to the general ledger. */
	public boolean isGeneralLedgerCategory(@NotNull CategoryRef categoryRef) {
		return positionModelOf(lookup(categoryRef.oid, Identifiable.class)) instanceof GeneralLedger;
	}

	/** Whether the element holds flows of money (a currency type without a carried balance), as profit and loss accounts do. */
	public boolean isProfitLossCategory(@NotNull CategoryRef categoryRef) {
		AccountType type = accountTypeOf(lookup(categoryRef.oid, Identifiable.class));
		return type != null && type.getUnitType() == AccountType.UNIT_CURRENCY && type.getValueType() == AccountType.VALUE_TYPE_DELTA;
	}

	@NotNull
	public Category lookupCategory(@NotNull CategoryRef categoryRef) {
		Identifiable element = lookup(categoryRef.oid, Identifiable.class);
		String name = DisplayDataFormatContextManager.toDisplayString(element.getNameData());
		AccountType type = accountTypeOf(element);
		Category.DataType dataType = toDataType(type);
		Category.DebitCreditType debitCredit = toDebitCreditType(element instanceof Account ? ((Account) element).getDebitCreditType()
				: element instanceof FinancialPosition ? ((FinancialPosition) element).getDebitCreditType() : null);
		if (element instanceof Account) {
			return new com.calnolio.fi_api.category.Account(AccountRef.of(element.getObjectID()), name, dataType, debitCredit);
		}
		if (element instanceof FinancialPosition) {
			return new Item(ItemRef.of(element.getObjectID()), name, dataType, debitCredit);
		}
		throw new IdentifiableNotFoundException(categoryRef.oid);
	}

	/** The balance shifts (saldo switches) between items of the ledger: each activating item with its opposite item. */
	@NotNull
	public IList<CategoryShiftConfiguration> lookUpCategoryShiftConfigurations(@NotNull LedgerRef ledgerRef) {
		FinancialPositionModel model = lookup(ledgerRef.oid, FinancialPositionModel.class);
		List<CategoryShiftConfiguration> result = new ArrayList<>();
		if (model.getRoot() != null) {
			collectShifts(model.getRoot(), result);
		}
		return IList.ofAll(result);
	}

	private static void collectShifts(@NotNull FinancialPosition position, @NotNull List<CategoryShiftConfiguration> result) {
		LedgerSaldoSwitchHandler switches = LedgerSaldoSwitchHandler.getInstance();
		if (switches.isSaldoSwitchPosition(position) && switches.getActivationPosition(position) == position) {
			FinancialPosition opposite = switches.getOppositePositionOrNull(position);
			if (opposite != null) {
				result.add(new CategoryShiftConfiguration(ItemRef.of(position.getObjectID()), ItemRef.of(opposite.getObjectID())));
			}
		}
		for (Position child : position.getChildren()) {
			if (child instanceof FinancialPosition) {
				collectShifts((FinancialPosition) child, result);
			}
		}
	}

	/** The transaction type category of the account; the category of its position for an item. */
	@NotNull
	public TransactionTypeCategoryRef transactionTypeCategoryRefForAccount(@NotNull CategoryRef accountRef) {
		Identifiable element = lookup(accountRef.oid, Identifiable.class);
		Identifiable category = element instanceof Account ? ((Account) element).getTransactionCategory()
				: element instanceof LedgerPosition ? ((LedgerPosition) element).getTransactionCategory() : null;
		if (category == null) {
			throw new IllegalArgumentException("The element " + accountRef.oid + " has no transaction type category.");
		}
		return TransactionTypeCategoryRef.of(category.getObjectID());
	}

	/** The child items and the accounts of the item, as the two lists a user may sort. */
	@NotNull
	public IList<IList<? extends NamedRef>> getSortableChildrenLists(@NotNull NamedRef parentRef) {
		List<?>[] lists = lookup(parentRef.oid(), FinancialPosition.class).getSortableChildrenLists();
		List<IList<? extends NamedRef>> result = new ArrayList<>();
		for (List<?> list : lists) {
			result.add(list.stream().map(child -> CategoryElementConverter.convert((Identifiable) child)).collect(IList.collector()));
		}
		return IList.ofAll(result);
	}

	// --- changes

	/** A new account below the item, or beside the account given, named as given and typed as its item. */
	@NotNull
	public AccountRef newAccount(@NotNull Ref containingFolderOrAnotherAccount, @NotNull String name) {
		Identifiable container = lookup(containingFolderOrAnotherAccount.oid, Identifiable.class);
		FinancialPosition position = container instanceof Account ? ((Account) container).getParentPosition()
				: lookup(container.getObjectID(), FinancialPosition.class);
		BookableAccount account = BookableAccount.createBookableAccountUsingPositionConfig(position, ParentPositionChangeProperties.getDefault());
		account.setName(Name.valueOf(name));
		return AccountRef.of(account.getObjectID());
	}

	/** A new item below the item given, of the kind of the items of its ledger. */
	@NotNull
	public ItemRef newItem(@NotNull Ref containingFolder, @NotNull String name) {
		FinancialPosition parent = lookup(containingFolder.oid, FinancialPosition.class);
		AccountType type = parent.getAccountType();
		FinancialPosition item;
		if (parent instanceof StatisticPosition) {
			item = type != null ? new StatisticPosition(type) : new StatisticPosition(false);
		} else {
			item = type != null ? new LedgerPosition(type) : new LedgerPosition(false);
		}
		item.setParentPosition(parent, ParentPositionChangeProperties.getDefault());
		item.setName(Name.valueOf(name), true);
		return ItemRef.of(item.getObjectID());
	}

	public void updateAccount(@NotNull AccountProperties properties) {
		lookup(properties.ref().oid, Account.class).setName(Name.valueOf(properties.name()));
	}

	public void updateItem(@NotNull ItemProperties properties) {
		lookup(properties.ref().oid, FinancialPosition.class).setName(Name.valueOf(properties.name()), true);
	}

	/** Deletes the element unless something refuses it; the reasons are reported then. */
	public void deleteCategoryElement(@NotNull Ref ref) {
		AbstractActorAccess.deleteIdentifiable(lookup(ref.oid, Identifiable.class));
	}

	/**
	 * Puts the child items (first list) and the accounts (second list) of the item into a new order: the child now at
	 * index i moves to the index the list holds at i.
	 */
	@SuppressWarnings("unchecked")
	public void orderChildren(@NotNull NamedRef parentRef, @NotNull IList<IIntList> orderPerFoldersAndPositions) {
		FinancialPosition parent = lookup(parentRef.oid(), FinancialPosition.class);
		List<?>[] lists = parent.getSortableChildrenLists();
		List<Position> positions = (List<Position>) lists[0];
		List<Account> accounts = (List<Account>) lists[1];
		if (orderPerFoldersAndPositions.size() > 0) {
			positions = WListSet.reorder(positions, orderPerFoldersAndPositions.get(0));
		}
		if (orderPerFoldersAndPositions.size() > 1) {
			accounts = WListSet.reorder(accounts, orderPerFoldersAndPositions.get(1));
		}
		parent.sort(positions, accounts);
	}

	@NotNull
	public CategoryPasteResult paste(@NotNull Ref targetLocation, @NotNull Ref source, @NotNull PasteType pasteType,
			@NotNull ISet<PasteErrorCode> acceptedErrorCodes) throws ServerAccessException {
		return CategoryPasteCommand.of(source, targetLocation, pasteType, acceptedErrorCodes).execute();
	}

	// --- helpers

	@NotNull
	private static <T> T lookup(long oid, @NotNull Class<T> type) throws IdentifiableNotFoundException {
		Identifiable identifiable = IdentifiableManager.current().getIdentifiable(oid);
		if (!type.isInstance(identifiable)) {
			throw new IdentifiableNotFoundException(oid);
		}
		return type.cast(identifiable);
	}

	@Nullable
	private static FinancialPositionModel positionModelOf(@NotNull Identifiable element) {
		if (element instanceof Account) {
			return ((Account) element).getPositionModel();
		}
		if (element instanceof Position) {
			return ((Position) element).getPositionModel();
		}
		return element instanceof FinancialPositionModel ? (FinancialPositionModel) element : null;
	}

	@Nullable
	private static AccountType accountTypeOf(@NotNull Identifiable element) {
		if (element instanceof Account) {
			return ((Account) element).getAccountType();
		}
		return element instanceof FinancialPosition ? ((FinancialPosition) element).getAccountType() : null;
	}

	@Nullable
	private static Category.DataType toDataType(@Nullable AccountType type) {
		if (type == null) {
			return null;
		}
		switch (type.getUnitType()) {
			case AccountType.UNIT_CURRENCY:
				return Category.DataType.CURRENCY_AMOUNT;
			case AccountType.UNIT_PERCENTAGE:
				return Category.DataType.PERCENTAGE;
			case AccountType.UNIT_QUANTITY:
				return Category.DataType.DECIMAL_NUMBER;
			default:
				return Category.DataType.NONE;
		}
	}

	@Nullable
	private static Category.DebitCreditType toDebitCreditType(@Nullable DebitCreditType type) {
		if (type == null) {
			return null;
		}
		switch (type) {
			case DEBIT:
				return Category.DebitCreditType.DEBIT;
			case CREDIT:
				return Category.DebitCreditType.CREDIT;
			default:
				return Category.DebitCreditType.NONE;
		}
	}
}
