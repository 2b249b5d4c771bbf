/*
 * Abstract base for accounts, the leaves of a financial position hierarchy. Permissions, the
 * position model, value-percentage configuration and the workspace are all reached through the
 * parent position, so most of these methods need a parent to be set. The class keeps the account
 * class index in step with the account. It also schedules account-specific notification events: a
 * put event on plain construction, edit events on rename, sort events, and a remove event on kill.
 * Edit events can spread to linked saldo-switch accounts. A shared visited set stops that
 * spreading from scheduling the same account twice.
 */
package com.calnolio.summa.database.model.account;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.AttributableType;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.accountvalue.changeactions.AccountParentChangeAction;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.Tuple;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.ValuePercentageConfigurationOwner;
import com.calnolio.summa.database.model.financial.accounttype.AccountTypeOwner;
import com.calnolio.summa.database.model.financial.comment.CommentManager;
import com.calnolio.summa.database.model.financial.reference.ReferencePositionManager;
import com.calnolio.summa.database.model.statistic.PersistentAssignmentStateController;
import com.calnolio.summa.database.notification.AccountFIModelSortEvent;
import com.calnolio.summa.database.notification.AccountModelEditEvent;
import com.calnolio.summa.database.notification.AccountModelMoveEvent;
import com.calnolio.summa.database.notification.AccountModelPutEvent;
import com.calnolio.summa.database.notification.AccountModelRemoveEvent;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.eclipse.collections.impl.set.mutable.UnifiedSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Account extends DefaultIdentifiable implements TransactionCategoryCapable, Navigatable, ValuePercentageConfigurationOwner,
        ManagedNameIdentifiable, DefaultObjectGraphMember {

    /**
     * One key for every account instance, built from the class name.
     */
    public static NotificationKey NOTIFICATION_KEY = new ClassNotificationKey(Account.class.getName());

    private static int counter = 0;

    /**
     * Only this no-argument constructor schedules an AccountModelPutEvent. The constructors that
     * take an LNElement, LogConstructorElement or InstanceConstructorElement only pass the element
     * to the superclass and schedule nothing.
     */
    public Account() {
        NotificationHandler.current().schedule(new AccountModelPutEvent(this));
    }

    public Account(LNElement element) {
        super(element);
    }

    @Override
    @NotNull
    public Set<Permission> getWriteAccessPermissions() {
        // Reached through getParentPosition(), so an account without a parent position cannot
        // answer this.
        return getPositionModel().getWriteAccessPermissions();
    }

    @Override
    @NotNull
    public NameData<?> getWorkspaceName() {
        return UIName.DE("Kontenhierarchien");
    }

    @NotNull
    public Data<?> getFacetType() {
        return UIText.DE("Konto");
    }

    public final AttributableType getAttributableType() {
        return AttributableType.ATTRIBUTE_BASED_ATTRIBUTABLE;
    }

    /**
     * Delegates entirely to AccountUtil and passes along the flag for updating the children list.
     */
    public void changeTransactionTypeCategoryForAccount(TransactionCategory newCategory, boolean updateChildrenList) {
        AccountUtil.changeTransactionTypeCategoryForAccount(this, newCategory, updateChildrenList);
    }

    public void fillKillingVetos(KillingVetoableSet killingVetoableSet) {
    }

    @Override
    public ValuePercentageConfigurationOwner getParentValuePercentageOwner() {
        return getParentPosition();
    }

    @Override
    public ValuePercentageConfigurationContainer getValuePercentageConfigurationContainer() {
        // The configuration is stored in the value-percentage manager of the parent's position
        // model, keyed by this account. It is not held on the account itself, which is why
        // setValuePercentageConfiguration goes through the same manager.
        return getParentPosition().getPositionModel().getValuePercentageManager().getValuePercentageConfigurationContainer(this);
    }

    @Override
    public Iterator<ValueHolder> getSummableValueChildren(Predicate<ValueHolder> predicate) {
        // An account is a leaf, so there is never anything to sum below it, whatever the
        // predicate.
        return IteratorUtil.getEmptyIterator(); // no children
    }

    public final void setValuePercentageConfiguration(ValuePercentageConfigurationContainer valuePercentageConfigurationContainer) {
        getParentPosition().getPositionModel().getValuePercentageManager().setValuePercentageConfiguration(this,
                valuePercentageConfigurationContainer);
    }

    @Override
    public boolean hasNoChildren() {
        return true;
    }

    @Override
    public boolean supportReference() {
        return true;
    }

    @Override
    public LinkedHashSet<AccountTypeOwner> getAllDependentAccountTypeOwners() {
        // The set holds exactly one element, this account, because no other account type owners
        // depend on a leaf.
        LinkedHashSet<AccountTypeOwner> accountTypeOwners = new LinkedHashSet<>();
        accountTypeOwners.add(this);
        return accountTypeOwners;
    }

    @Override
    public abstract FinancialPosition getParentPosition();

    public abstract void setParentPosition(FinancialPosition position, ParentPositionChangeProperties parentPositionChangeProperties);

    public abstract Account getCurrencyDifferenceAccount();

    public abstract Iterator<Journal> getBookedJournals();

    public abstract Set<ProfitCenter> getBookedProfitCenters(TimeLevel timeLevel, FinancialArea financialArea);

    public abstract Stream<? extends Tuple<LegalEntityPartnerItem, FinancialValueHolder>> getBookedPartnerAndFinancialValueHolderCombinations(
            TimeLevel mandatoryTimelevelFilter, FinancialValueHolder financialValueHolder);

    public abstract Set<LegalEntityPartnerItem> getBookedLegalEntityPartnerItems(TimeLevel timeLevel, Set<FinancialArea> financialAreas);

    /**
     * Wraps the single area with Set.of and delegates to the set-based overload. Set.of throws
     * NullPointerException for a null element, so financialArea must not be null here.
     */
    public Set<LegalEntityPartnerItem> getBookedLegalEntityPartnerItems(TimeLevel timeLevel, FinancialArea financialArea) {
        return getBookedLegalEntityPartnerItems(timeLevel, Set.of(financialArea));
    }

    public abstract byte getColor();

    public abstract void setColor(Byte value);

    @Override
    public abstract AccountTreeDataNode createIdentifiableView();

    @NotNull
    public abstract AccountType getNullsafeAccountType();

    @Override
    public long getWorkspaceOID() {
        // Uses the object ID of the position model, not one of the account's own.
        return AccountUtil.getPositionModelOID(this);
    }

    @Override
    public void setDebitCreditType(DebitCreditType value) {
    }

    @Override
    public FinancialPositionModel getPositionModel() {
        return getParentPosition().getPositionModel();
    }

    @Override
    public AttributableDimensionType getAttributableDimensionType() {
        return AttributableDimensionType.VALUEHOLDER;
    }

    public abstract String getDescription();

    public abstract void setDescription(final String description);

    @Override
    public InternalNavigationPoint createNavigationPoint() throws NavigationException {
        // Each checkPermission adds one more requirement to the navigation point. Opening it needs
        // the position model's permission plus both the show-accounts and
        // show-consolidation-hierarchy permissions.
        FinancialPositionModel positionModel = getParentPosition().getPositionModel();
        return new ObjectIDNavigationPoint("accountViewSection_", getNameData(), getObjectID())
                .checkPermission(positionModel.getPermission(false))
                .checkPermission(SummaPermissions.AccountPermissions.SHOW_ACCOUNTS)
                .checkPermission(SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY);
    }

    public void legalEntityPartnerNameChanged() {
        // Passes true so that partner-specific saldo-switch accounts get edit events too. Each
        // account's rows may show the partner name.
        scheduleAccountModelEditEvent(true);
    }

    public final void setParentPosition(@Nullable FinancialPosition position, boolean forceNamespaceChange) {
        setParentPosition(position, forceNamespaceChange, false);
    }

    /**
     * Starts from the default properties and adds each requested option. For example, (position,
     * true, false) passes ParentPositionChangeProperties.getDefault().forceNamespaceChange() to
     * the abstract setter.
     */
    public final void setParentPosition(@Nullable FinancialPosition position, boolean forceNamespaceChange, boolean adoptTransactionCategory) {
        ParentPositionChangeProperties properties = ParentPositionChangeProperties.getDefault();
        if (forceNamespaceChange) {
            properties = properties.forceNamespaceChange();
        }
        if (adoptTransactionCategory) {
            properties = properties.adoptTransactionCategory();
        }
        setParentPosition(position, properties);
    }

    @Override
    public void scheduleModelEditEvent() {
        // do nothing
    }

    @Override
    public final void scheduleModelInsertEvent(Identifiable something, int index) {
        // An account has no children, so child insert and remove events can never apply to it, and
        // both methods fail at once.
        throw new UnsupportedOperationException("snh!");
    }

    @Override
    public final void scheduleModelRemoveEvent(Identifiable something, int index) {
        throw new UnsupportedOperationException("snh!");
    }

    public final void scheduleAccountModelMoveEvent(AccountModelMoveEvent event) {
        // Schedules the given event unchanged, with none of the guards the sort and edit
        // schedulers use.
        NotificationHandler.current().schedule(event);
    }

    public final void scheduleAccountModelSortEvent() {
        // No sort event is scheduled before the model is initialized, nor for an account created
        // in the current database access, nor when the account has no notification key.
        if (!ModelRoot.isModelInitialized()) {
            return;
        }
        DatabaseAccess databaseAccess = DatabaseAccess.current();
        if (databaseAccess.isNewCreated(this)) {
            return;
        }
        if (getNotificationKey() == null) {
            return;
        }
        NotificationHandler.current().schedule(new AccountFIModelSortEvent(this));
    }

    public final void scheduleAccountModelEditEvent(boolean byName) {
        // The visited set is only written when byName is true, so an immutable empty set is enough
        // otherwise. A mutable UnifiedSet is needed when the walk may recurse.
        Set<Account> visistedAccounts = byName ? new UnifiedSet<>() : Collections.<Account> emptySet();
        scheduleAccountModelEditEvent(byName, visistedAccounts);
    }

    /**
     * @param schedulePartnerSpecificAccounts indicates whether partner specific saldo-switch accounts should be scheduled
     */
    public final void scheduleAccountModelEditEvent(boolean schedulePartnerSpecificAccounts, Set<Account> visistedAccounts) {
        // All of these steps are skipped while the model is not yet initialized.
        if (!ModelRoot.isModelInitialized()) {
            return;
        }
        DatabaseAccess databaseAccess = DatabaseAccess.current();
        // The account's own edit event uses the same conditions as the sort event: not newly
        // created and with a notification key. The saldo-switch propagation below still runs when
        // this event is skipped.
        if (!databaseAccess.isNewCreated(this) && getNotificationKey() != null) {
            NotificationHandler.current().schedule(new AccountModelEditEvent(this));
        }

        if (schedulePartnerSpecificAccounts) {
            // This account is marked before any recursion. Two accounts under the same
            // partner-specific saldo-switch position each find the other while walking up, and
            // this mark stops them from scheduling each other without end.
            visistedAccounts.add(this);
            LedgerSaldoSwitchHandler ledgerSaldoSwitchHandler = SummaRoot.current().getLedgerSaldoSwitchHandler();

            // the opposite saldo switch account is notified of the name change as well
            if (ledgerSaldoSwitchHandler.isAccountSaldoSwitchAccount(this)) {
                // The cast requires every saldo-switch account to be a BookableAccount. Passing
                // false to nameChanged is separate from the visited set, so the opposite account
                // is notified without sharing it.
                ledgerSaldoSwitchHandler.getOppositeSaldoSwitchAccount((BookableAccount) this).nameChanged(false);
            }

            // if one of the parents is a "partner specific saldo switch"-position, we also need edit events for the corresponding accounts
            for (FinancialPosition position = getParentPosition(); position != null; position = position.getParent()) {
                if (ledgerSaldoSwitchHandler.isSaldoSwitchPosition(position)
                        && ledgerSaldoSwitchHandler.isPositionSaldoSwitchPerLegalEntityPartner(position)) {
                    // Both the credit and the debit account of the position are scheduled. Each
                    // one recursively checks its own ancestors with the same visited set.
                    scheduleEditEventIfNotVisited(visistedAccounts, ledgerSaldoSwitchHandler.getCreditPositionSaldoSwitchAccount(position));
                    scheduleEditEventIfNotVisited(visistedAccounts, ledgerSaldoSwitchHandler.getDebitPositionSaldoSwitchAccount(position));
                }
            }
        }
    }

    @Override
    protected boolean setName(NameData<?> name, boolean updateReferences) {
        // propagate the new name to the references of this account
        ReferencePositionManager.setNameReferencesTo(this, name, updateReferences);
        if (Util.equals(getNameData(), name)) {
            return false;
        }

        // A false result from the superclass means the name was not applied. No account edit event
        // is scheduled then, and false is passed back to the caller.
        if (!super.setName(name, updateReferences)) {
            return false;
        }

        // accounts show their rows by account model events, not by the model edit event
        scheduleAccountModelEditEvent(true);
        return true;
    }

    // uses the index cached in the transaction context, if present
    int indexInParentPosition() {
        // A map stored in the transaction context under the parent position and the key
        // "accountIndexMap" supplies precomputed indexes. Without a map, or without an entry for
        // this account, the index is found by searching the parent's account list.
        Transaction tx = Transaction.current();
        Map<Account, Integer> indexMap = (Map<Account, Integer>) tx.getContext(getParentPosition(), "accountIndexMap", null);
        if (indexMap != null) {
            Integer result = indexMap.get(this);
            if (result != null) {
                return result;
            }
        }
        return getParentPosition().getAccounts().indexOf(this);
    }

    @Override
    protected void addToIndex() {
        // The superclass index is updated first, then the account-specific class index.
        // removeFromIndex undoes both in the same order.
        super.addToIndex();

        SummaIndexManager.current().getAccountClassIndex().getOrAdd(this);
    }

    @Override
    protected void removeFromIndex() {
        super.removeFromIndex();

        SummaIndexManager.current().getAccountClassIndex().remove(this);
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> optionalHints) {
        // The superclass kill runs first. The steps after it still call getParentPosition(), so
        // the parent must still be reachable after super.doKill.
        super.doKill(optionalHints);

        // if the account is reference use by other positions, the references should be removed
        ReferencePositionManager.removeReferencesTo(this);

        if (ModelRoot.isModelInitialized()) {
            // Only in an initialized model does the value storage receive a kill-account action
            // built with the current parent position. The assignment states are then rechecked,
            // the remove event scheduled and the comments checked.
            LNValueStorage.current().accountValueChange(AccountParentChangeAction.createKillAccountAction(this, getParentPosition()));
            PersistentAssignmentStateController.getInstance().checkAllPersistentAssignmentStateConfigOwner();
            NotificationHandler.current().schedule(new AccountModelRemoveEvent(this));

            // check the comments connected to the account
            CommentManager.dimensionObjectKilled(this);
        }
    }

    private void scheduleEditEventIfNotVisited(Set<Account> visistedAccounts, BookableAccount account) {
        // Accounts already in the set are skipped. Otherwise the same set is passed into the
        // recursive call, so visits collect across the whole walk.
        if (!visistedAccounts.contains(account)) {
            account.scheduleAccountModelEditEvent(true, visistedAccounts);
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public LNElement getXMLElement(String namespacePrefix) {
        // The transactionCategoryOID attribute is written only when a transaction category is set.
        // Without one the element carries just what getLNXMLElement produced.
        LNElement result = getLNXMLElement(namespacePrefix, false);
        if (getTransactionCategory() != null) {
            result.setAttribute("transactionCategoryOID", XMLUtil.toString(getTransactionCategory().getObjectID()));
        }

        return result;
    }

    public Account(LogConstructorElement element) {
        super(element);
    }

    public Account(InstanceConstructorElement element) {
        super(element);
    }

}
