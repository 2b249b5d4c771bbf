/*
 * Stores a legal consolidation setting that pairs a list of bookable accounts with, per account, a
 * rule for which consolidation circle members take part, plus a critical value and one or two
 * default difference accounts. The scalar settings live in persistent slots that readField15 and
 * writeField15 reach through the current transaction's change manager at offset 10, after the
 * superclass's fields. The account list and the account-to-unit-type map are persistent
 * collections that are cleared and refilled in place. Data comes in through setPanelData,
 * loadFromXML or the copy constructor, and goes out through getPanelData, fillXMLElement and
 * createDefaultEntryContainerListForBE. Setters report changes with fireVetoerModified and
 * scheduleModelEditEvent. The account list must be set before the map, because
 * setAccountConsolidationUnitMap drops map keys that are not in accountList.
 */
package com.calnolio.summa.database.model.legalconsolidation.accountconsolidation;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.WantedPlacementType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircleMember;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationUnitType;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationConfig;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationConfigFolder;
import com.calnolio.summa.database.model.legalconsolidation.TransactionTypeChangeHelper;
import com.calnolio.summa.database.model.legalconsolidation.ValidateConsolidationAccountPlacementHelper;
import com.calnolio.summa.database.model.legalconsolidation.ValidateConsolidationPositionPlacementHelper;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.ConsolidationSubType;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ConsolidationUnitValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ProfitCenterHolderEntryContainer;
import com.calnolio.summa.shared.container.wizard.ConsolidationUnitTypeContainer;
import com.calnolio.summa.shared.container.wizard.ConsolidationUnitTypeContainer.ConsolidationUnitsType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialConsolidation_1_0_UnitElementTreeDataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Tuple;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

import static com.calnolio.sarah.database.model.xml.XMLRestoreContext.getIdentifiableLegacyImportObjectMapping;
import static com.calnolio.summa.database.model.balancedeltalegacy.saldoswitchlegacy.OldSaldoSwitchLegacyFactory.getSaldoSwitchAccountsForMaster;
import static com.calnolio.summa.database.model.balancedeltalegacy.saldoswitchlegacy.OldSaldoSwitchLegacyFactory.isSaldoSwitchMasterAccountOID;
import static com.calnolio.summa.shared.container.wizard.ConsolidationUnitTypeContainer.ConsolidationUnitsType.ALL_DIRECT;
import static com.calnolio.summa.shared.container.wizard.ConsolidationUnitTypeContainer.ConsolidationUnitsType.ALL_DIRECT_AND_INDIRECT;
import static com.calnolio.summa.shared.container.wizard.ConsolidationUnitTypeContainer.ConsolidationUnitsType.INDIVIDUAL;

public class AccountConsolidationConfig
        extends LegalConsolidationConfig
        implements
        DefaultObjectGraphMember {

    //<editor-fold desc="notification keys" defaultstate="collapsed">
    public static NotificationKey LIABILITIES_CONSOLIDATION_NOTIFICATION_KEY =
            new ClassNotificationKey(AccountConsolidationConfig.class.getName() + "|Liabilities");

    /**
     * There is one key per main type, so listeners can follow liabilities and profit-and-loss
     * configs separately; getNotificationKey picks between the two. Both fields are public static
     * and not final.
     */
    public static NotificationKey PROFIT_LOSS_CONSOLIDATION_NOTIFICATION_KEY =
            new ClassNotificationKey(AccountConsolidationConfig.class.getName() + "|ProfitLoss");
    //</editor-fold>

    //<editor-fold desc="AccountConsolidationConfig - Constructors" defaultstate="collapsed">
    public AccountConsolidationConfig(LogConstructorElement element) {
        // This constructor and the next one only delegate to the superclass; unlike the three
        // constructors below, they create no account list or unit map of their own.
        super(element);
    }

    public AccountConsolidationConfig(InstanceConstructorElement element) {
        super(element);
    }

    public AccountConsolidationConfig(ConsolidationMainType type, final Name name, final long consolidationCategoryOID) {
        // The category OID is resolved through the current IdentifiableManager and cast to a
        // folder, so an OID that names an object of another type fails here with a
        // ClassCastException.
        super(type, (LegalConsolidationConfigFolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                consolidationCategoryOID)
        );
        // A new config starts with no accounts, so isValid stays false until at least two accounts
        // are added.
        accountList = new PersistentArrayList<>();
        accountConsolidationUnitMap = new PersistentHashMap<>();
        // The cast means the given Name must be a NameData; any other implementation throws
        // ClassCastException.
        setName((NameData) name);
    }

    public AccountConsolidationConfig(final LNElement configElement, final ConsolidationCircle consolidationCircle) {
        super(configElement, consolidationCircle);
        accountList = new PersistentArrayList<>();
        accountConsolidationUnitMap = new PersistentHashMap<>();
        // This runs after both collections exist, because the setters called from loadFromXML
        // clear and refill them rather than replacing them.
        loadFromXML(configElement, consolidationCircle);
    }

    private AccountConsolidationConfig(AccountConsolidationConfig original) {
        super(original);
        final Transaction txn = Transaction.current();
        accountList = new PersistentArrayList<>();
        accountConsolidationUnitMap = new PersistentHashMap<>();
        // The scalar settings are copied slot by slot in the current transaction. The default
        // difference accounts are copied by reference, so both configs point at the same account
        // objects.
        writeField15(original.getDefaultCriticalValue(), DEFAULT_CRITICAL_VALUE_INDEX, txn);
        writeField15(original.getDefaultDifferenceOrDebitAccount(), DEFAULT_DIFFERENCE_DEBIT_ACCOUNT_INDEX, txn);
        writeField15(original.getDefaultDifferenceCreditAccount(), DEFAULT_DIFFERENCE_CREDIT_ACCOUNT_INDEX, txn);

        // The accounts are shared by reference; only the list holding them is new.
        accountList.addAll(original.accountList);

        // Each unit type is copied with createCopy, so the copy does not hold the original's
        // ConsolidationUnitType instances and can change its unit selections on its own.
        original.accountConsolidationUnitMap.forEach((k, v) -> {
            accountConsolidationUnitMap.put(k, v.createCopy());
        });
    }
    //</editor-fold>

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        final Transaction txn = Transaction.current();
        final ConsolidationCircle consolidationCircle = getConsolidationCircle();
        Map<String, Object> panelData = super.getPanelData();
        // The editor gets the OID of the circle's general ledger under this key.
        panelData.put("financialPositionModelOID",
                consolidationCircle.getGeneralLedger().getObjectID()
        );
        // Each default account is sent as a view, or as null when no account is set, so the panel
        // can show an empty choice.
        panelData.put("defaultDifferenceOrDebitAccount",
                getDefaultDifferenceOrDebitAccount() == null
                        ? null
                        : getDefaultDifferenceOrDebitAccount().createIdentifiableView()
        );
        panelData.put("defaultDifferenceCreditAccount",
                getDefaultDifferenceCreditAccount() == null
                        ? null
                        : getDefaultDifferenceCreditAccount().createIdentifiableView()
        );
        // The stored long is wrapped with the decimal digits of the circle's transaction currency.
        // This is the same FormattedNumber form that setPanelData reads back with longValue.
        panelData.put("defaultCriticalValue",
                new FormattedNumber(getDefaultCriticalValue(), getCriticalValueDecimals(), true)
        );
        panelData.put("accountList",
                getAccountListViews()
        );
        // The map is keyed by account views, and each value is a container built from the stored
        // unit type.
        panelData.put("accountConsolidationUnitMap",
                getConsolidationUnitMapContainer()
        );
        // The false and true arguments select the two lists under their matching keys, so the
        // panel can offer either direct units only or direct and indirect ones.
        panelData.put("directConsolidationUnitList",
                consolidationCircle.getConsolidationUnitContainerList(false)
        );
        panelData.put("directAndIndirectConsolidationUnitList",
                consolidationCircle.getConsolidationUnitContainerList(true)
        );

        return panelData;
    }

    @Override
    public void setPanelData(Map panelData) {
        final Transaction txn = Transaction.current();

        // The superclass settings are applied first; the fields of this class are written
        // afterwards in the same transaction.
        super.setPanelData(panelData);
        // This expects a FormattedNumber under the key. A missing entry throws
        // NullPointerException and another type throws ClassCastException, before any account is
        // touched.
        writeField15(((FormattedNumber) panelData.get("defaultCriticalValue")).longValue(), DEFAULT_CRITICAL_VALUE_INDEX, txn);
        BookableAccount differenceAccount = (BookableAccount) panelData.get("defaultDifferenceOrDebitAccount");
        BookableAccount differenceCreditAccount = (BookableAccount) panelData.get("defaultDifferenceCreditAccount");
        // Both setters return early when the value is unchanged, so an unchanged account fires no
        // veto or edit event.
        setDefaultDifferenceOrDebitAccount(differenceAccount);
        setDefaultDifferenceCreditAccount(differenceCreditAccount);
        // The list must be set before the map, because setAccountConsolidationUnitMap removes
        // every map key that is not in accountList.
        setAccountList((List<BookableAccount>) panelData.get("accountList"));
        setAccountConsolidationUnitMap((Map<BookableAccount, ?>) panelData.get("accountConsolidationUnitMap"));
        // This check runs last, on the map just written. If an INDIVIDUAL entry names a unit the
        // circle no longer offers, it throws IllegalUserActionException after the writes above
        // have already happened.
        checkUnitsSelectable();
    }

    @Override
    public void fillKillingVetos(KillingVetoableSet vetos) {
        // Everything this config points to is added to the veto set: the listed accounts, the
        // mapped accounts, both default difference accounts (which may be null) and the units
        // chosen for each account.
        super.fillKillingVetos(vetos);
        vetos.addAll(accountList);
        vetos.addAll(accountConsolidationUnitMap.keySet());

        vetos.add(getDefaultDifferenceOrDebitAccount());
        vetos.add(getDefaultDifferenceCreditAccount());

        for (ConsolidationUnitType consolidationUnitType : accountConsolidationUnitMap.values()) {
            // For every type this adds whatever getFinancialConsolidatables returns, not only for
            // INDIVIDUAL entries.
            vetos.addAll(consolidationUnitType.getFinancialConsolidatables());
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Eclipse-Editor - AccountConsolidationConfig - Getter/Setter">
    public long getDefaultCriticalValue() {
        final Transaction txn = Transaction.current();

        // The slot is cast to Long and unboxed, so it must hold a Long. Every writer in this class
        // stores a long value there.
        return ((Long) readField15(DEFAULT_CRITICAL_VALUE_INDEX, txn)).longValue();
    }

    public BookableAccount getDefaultDifferenceOrDebitAccount() {
        final Transaction txn = Transaction.current();

        return (BookableAccount) readField15(DEFAULT_DIFFERENCE_DEBIT_ACCOUNT_INDEX, txn);
    }

    public BookableAccount getDefaultDifferenceCreditAccount() {
        final Transaction txn = Transaction.current();

        return (BookableAccount) readField15(DEFAULT_DIFFERENCE_CREDIT_ACCOUNT_INDEX, txn);
    }

    //</editor-fold>

    public List<ProfitCenterHolderEntryContainer> createDefaultEntryContainerListForBE(final ConsolidationCircle consolidationCircle) {
        // This builds one ProfitCenterHolderEntryContainer per account, in list order. Each one
        // holds an entry for every circle member that the account's unit type selects, and uses
        // the default legal entity partner.
        final List<ProfitCenterHolderEntryContainer> result = new ArrayList<>();
        for (BookableAccount accountRef : accountList) {
            // Every listed account is expected to have a map entry. An account without one makes
            // getType throw NullPointerException below.
            final ConsolidationUnitType consolidationUnitType = accountConsolidationUnitMap.get(accountRef);
            final Iterator<ConsolidationCircleMember> consolidationUnitIt;
            Set<FinancialValueHolder> relevantFinancialConsolidatables = null;
            // ALL_DIRECT walks only the circle's own member list. The other two types use the
            // sub-circle member iterator, and INDIVIDUAL then filters that down to the chosen
            // units.
            if (consolidationUnitType.getType() == ALL_DIRECT) {
                consolidationUnitIt = consolidationCircle.getConsolidationCircleMemberList().iterator();
            } else if (consolidationUnitType.getType() == INDIVIDUAL) {
                consolidationUnitIt = consolidationCircle.getConsolidationSubCircleMemberIterator();
                // The chosen units are copied into a HashSet so the per-member contains check
                // below is a hash lookup.
                relevantFinancialConsolidatables = new HashSet<>(consolidationUnitType.getFinancialConsolidatables());
            } else if (consolidationUnitType.getType() == ALL_DIRECT_AND_INDIRECT) {
                consolidationUnitIt = consolidationCircle.getConsolidationSubCircleMemberIterator();
            } else {
                throw new IllegalArgumentException("Unknown Type: " + consolidationUnitType.getType());
            }
            final ProfitCenterHolderEntryContainer profitCenterHolderEntryContainer
                    = new ProfitCenterHolderEntryContainer();

            final List<ConsolidationUnitValueEntryContainer> entryContainerList = new ArrayList<>();
            while (consolidationUnitIt.hasNext()) {
                final ConsolidationCircleMember consolidationCircleMember
                        = consolidationUnitIt.next();
                // A null filter means every member the iterator yields is taken.
                if (relevantFinancialConsolidatables != null
                        && !relevantFinancialConsolidatables.contains(consolidationCircleMember.getFinancialConsolidatable())) {
                    continue;
                }

                double quote = consolidationCircleMember.getQuote();
                final IdentifiableView fcOrgElement = consolidationCircleMember.getFinancialConsolidatable().createIdentifiableView();

                // A member held at less than 100 % gets its quote appended to its name. For
                // example, a quote of 0.75 puts 75 (the quote times 100, passed to FormattedNumber
                // with five decimals) in parentheses after the name, followed by a percent sign.
                // Members with a quote of 1.0 or more keep their plain name.
                if (quote < 1.0) {
                    fcOrgElement.setNameData((NameData) UIName.nameGlobal("%1 (" + new FormattedNumber(quote * 100, 5, false) + " %)")
                            .param("%1", fcOrgElement.getNameData())
                            .build()
                    );
                }

                // The view must be a FinancialConsolidation_1_0_UnitElementTreeDataNode, or this
                // cast throws ClassCastException.
                final ConsolidationUnitValueEntryContainer consolidationUnitValueEntryContainer = new ConsolidationUnitValueEntryContainer(
                        profitCenterHolderEntryContainer,
                        (FinancialConsolidation_1_0_UnitElementTreeDataNode) fcOrgElement, quote);
                entryContainerList.add(consolidationUnitValueEntryContainer);
            }
            profitCenterHolderEntryContainer.setAccount(accountRef.createIdentifiableView());
            // Every container gets the same default legal entity partner, fetched once per
            // account.
            profitCenterHolderEntryContainer.setLegalEntityPartnerItem(
                    SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner().createIdentifiableView()
            );
            profitCenterHolderEntryContainer.setConsolidationUnitEntries(entryContainerList);

            result.add(profitCenterHolderEntryContainer);
        }

        return result;
    }

    //<editor-fold desc="AccountConsolidationConfig - Overrides and Validation" defaultstate="collapsed">
    @Override
    public final NotificationKey getNotificationKey() {
        // Any main type other than LIABILITIES_CONSOLIDATION gets the profit-and-loss key.
        return (getConsolidationMainType() == ConsolidationMainType.LIABILITIES_CONSOLIDATION
                ? LIABILITIES_CONSOLIDATION_NOTIFICATION_KEY
                : PROFIT_LOSS_CONSOLIDATION_NOTIFICATION_KEY);
    }

    @Override
    public AccountConsolidationConfig createCopy() {
        // The copy goes through the private copy constructor, which duplicates the unit types and
        // shares the accounts.
        return new AccountConsolidationConfig(this);
    }

    @Override
    public boolean isValid() {

        // The checks run in this order: superclass, at least two accounts, the difference accounts
        // the main type needs, and no INDIVIDUAL entry with an empty selection. For example, a
        // liabilities config with three accounts but only a debit account is invalid.
        if (!super.isValid()) {
            return false;
        } else if (accountList.size() < 2) {
            return false;
        } else if (!hasDifferenceAccounts()) {
            return false;
        } else if (!areIndividualUnitsNonEmpty()) {
            return false;
        }
        return true;

    }

    @Override
    protected void fillWithKillRejectingReasons(@NotNull final List<MediaBlock> killRejectingReasons) {
    }

    @Override
    protected int getListIndex() {
        // This relies on List.indexOf, so it returns -1 if the parent's children do not contain
        // this config.
        return getParent().getChildren().indexOf(this);
    }

    @NotNull
    @Override
    protected UIText getTypeDescription() {
        // Only the two main types have a description here; any other main type throws
        // IllegalStateException.
        switch (getConsolidationMainType()) {
            case LIABILITIES_CONSOLIDATION:
                return UIText.DE("Pauschale Schuldenkonsolidierung");
            case PROFIT_LOSS_CONSOLIDATION:
                return UIText.DE("Pauschale Aufwands- und Ertragskonsolidierung");
            default:
                throw new IllegalStateException("snh: Unexpected type: " + getConsolidationMainType());
        }
    }

    @Override
    protected void consolidationUnitAdded(final boolean isDirect) {
    }

    @Override
    protected void consolidationUnitRemoved(final boolean isDirect, FinancialConsolidatable consolidationUnit) {
        // The removal is refused when an INDIVIDUAL entry still selects the unit; entries of the
        // other types never block it.
        for (ConsolidationUnitType consolidationUnitType : accountConsolidationUnitMap.values()) {
            if (consolidationUnitType.getType() != INDIVIDUAL) {
                continue;
            }
            final FinancialConsolidatable consolidationUnitEntityToDelete = consolidationUnit;
            if (consolidationUnitType.getFinancialConsolidatables().contains(consolidationUnitEntityToDelete)) {
                // A direct unit is rejected at once, and the message names the unit and this
                // config.
                if (isDirect) {
                    throw new IllegalUserActionException(UIText.textDE(
                            "Das Organisationselement '%1' kann nicht entfernt werden, "
                                    + "da es noch in der abh\u00e4ngigen Konfiguration '%2' verwendet wird.")
                            .param("%1", consolidationUnit.getName())
                            .param("%2", this.getName())
                            .build()
                    );
                } else {
                    // For an indirect unit, this throws only if some circle known to the
                    // consolidation manager still contains the unit, and the message names that
                    // circle. If no circle contains it, the removal goes through.
                    for (ConsolidationCircle consolidationSubCircle : SummaRoot.current().getLegalConsolidationManager().getConsolidationCircles()) {
                        if (consolidationSubCircle.containsConsolidationUnit(consolidationUnit)) {
                            throw new IllegalUserActionException(UIText.textDE(
                                    "Der untergeordnete Konsolidierungskreis '%1' kann nicht entfernt werden, "
                                            + "da das Organisationselement '%2' noch in der abh\u00e4ngigen Konfiguration '%3' verwendet wird.")
                                    .param("%1", consolidationSubCircle.getName())
                                    .param("%2", consolidationUnit.getName())
                                    .param("%3", this.getName())
                                    .build()
                            );
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void clearForDifferentConsolidationCircle() {
        Map<BookableAccount, ConsolidationUnitType> map = new HashMap<>();
        // Each entry is rebuilt from its type alone, so the unit selections are not carried over
        // to the new circle. An INDIVIDUAL entry then fails areIndividualUnitsNonEmpty until units
        // are picked again.
        accountConsolidationUnitMap.forEach((k, v) -> map.put(k, new ConsolidationUnitType(v.getType())));
        // The new entries are collected in a side map first, then the persistent map is cleared
        // and refilled, so the map is never modified while forEach is iterating it.
        accountConsolidationUnitMap.clear();
        accountConsolidationUnitMap.putAll(map);
    }

    private boolean isProfitLossConsolidation() {
        return (getConsolidationMainType() == ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION);
    }

    /**
     * This returns true when the map is empty or holds no INDIVIDUAL entries; only an INDIVIDUAL
     * entry with no units makes it false.
     */
    private boolean areIndividualUnitsNonEmpty() {
        for (ConsolidationUnitType consolidationUnitType : accountConsolidationUnitMap.values()) {
            if (consolidationUnitType.getType() != INDIVIDUAL) {
                continue;
            }
            if (consolidationUnitType.getFinancialConsolidatables().isEmpty()) {
                return false;
            }
        }
        return true;
    }
    //</editor-fold>

    //<editor-fold desc="AccountConsolidationConfig - PrivateMethods" defaultstate="collapsed">
    private void setDefaultDifferenceOrDebitAccount(final BookableAccount defaultDifferenceAccount) {
        final Transaction txn = Transaction.current();

        // The setter returns without any notification when the stored slot already equals the new
        // account.
        if (Util.equals(defaultDifferenceAccount, readField15(DEFAULT_DIFFERENCE_DEBIT_ACCOUNT_INDEX, txn))) {
            return;
        }

        // The slot is written before the notifications fire, so listeners see the new account.
        writeField15(defaultDifferenceAccount, DEFAULT_DIFFERENCE_DEBIT_ACCOUNT_INDEX, txn);
        fireVetoerModified();
        scheduleModelEditEvent();
    }

    private void setDefaultDifferenceCreditAccount(final BookableAccount defaultDifferenceCreditAccount) {
        final Transaction txn = Transaction.current();

        if (Util.equals(defaultDifferenceCreditAccount, readField15(DEFAULT_DIFFERENCE_CREDIT_ACCOUNT_INDEX, txn))) {
            return;
        }

        writeField15(defaultDifferenceCreditAccount, DEFAULT_DIFFERENCE_CREDIT_ACCOUNT_INDEX, txn);
        fireVetoerModified();
        scheduleModelEditEvent();
    }

    private void setAccountList(List<BookableAccount> list) {
        // The list must not be accountList itself, since it is cleared before the copy.
        // Notifications fire on every call, even when the contents are unchanged.
        accountList.clear();
        accountList.addAll(list);
        fireVetoerModified();
        scheduleModelEditEvent();
    }

    private void setAccountConsolidationUnitMap(Map<BookableAccount, ?> map) {
        //TODO compare old/new content and do not call scheduleModelEditEvent in case there are no changes

        accountConsolidationUnitMap.clear();
        // Values may be ConsolidationUnitTypeContainer objects from the panel or
        // ConsolidationUnitType objects from XML loading. The latter are copied with createCopy;
        // any other value type throws ClassCastException.
        for (Map.Entry<BookableAccount, ?> entry : map.entrySet()) {
            final Object val = entry.getValue();
            if (val instanceof ConsolidationUnitTypeContainer) {
                accountConsolidationUnitMap.put(entry.getKey(), new ConsolidationUnitType((ConsolidationUnitTypeContainer) val));
            } else {
                accountConsolidationUnitMap.put(entry.getKey(), ((ConsolidationUnitType) val).createCopy());
            }
        }

        // The key set is copied first, so entries are removed from the persistent map without
        // iterating its own key set. For example, map keys {A, B, C} with an account list [A, B]
        // leave entries for A and B only.
        for (BookableAccount accountRef : new HashSet<>(accountConsolidationUnitMap.keySet())) {
            if (!accountList.contains(accountRef)) {
                accountConsolidationUnitMap.remove(accountRef);
            }
        }

        fireVetoerModified();
        scheduleModelEditEvent();
    }

    private void checkUnitsSelectable() {
        // The true argument asks for direct and indirect units; each chosen unit must appear in
        // that list.
        final List<? extends FinancialValueHolder> consolidatableList = getConsolidationCircle().getConsolidationUnitList(true);
        for (Map.Entry<BookableAccount, ConsolidationUnitType> e : accountConsolidationUnitMap.entrySet()) {
            if (e.getValue().getType() != INDIVIDUAL) {
                continue;
            }
            for (FinancialValueHolder consolidatable : e.getValue().getFinancialConsolidatables()) {
                // The first unit that cannot be selected stops the check with an
                // IllegalUserActionException naming the account and the unit.
                if (!consolidatableList.contains(consolidatable)) {
                    final UIUnicodeData unicodeData = (UIUnicodeData) UIText.textDE("Fehler bei Konto '%1': Das Organisationselement '%2' ist nicht (mehr) ausw\u00e4hlbar!")
                            .param("%1", e.getKey().getName())
                            .param("%2", consolidatable.getName()).build();
                    throw new IllegalUserActionException(unicodeData);
                }
            }
        }
    }

    @Override
    protected void transactionCategoryChange(TransactionTypeChangeHelper helper) {
    }

    @Override
    protected void accountPlacementChanged(ValidateConsolidationAccountPlacementHelper helper) {
        final Transaction txn = Transaction.current();

        // Profit-and-loss configs check placements against sub-ledger accounts only and use just
        // the debit slot. The other branch checks both default accounts against the general and
        // sub ledger.
        if (isProfitLossConsolidation()) {
            // The helper's result is written back through the setter, which writes and notifies
            // only if it differs from the stored account.
            setDefaultDifferenceOrDebitAccount(helper.validateAccountPlacement(
                    WantedPlacementType.ONLY_SUB_LEDGER, (BookableAccount) readField15(DEFAULT_DIFFERENCE_DEBIT_ACCOUNT_INDEX, txn)));
            // The live persistent accountList is passed to the helper; nothing returned here is
            // written back by this method.
            helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, accountList);
        } else {
            setDefaultDifferenceOrDebitAccount(helper.validateAccountPlacement(
                    WantedPlacementType.GENERAL_AND_SUB_LEDGER, (BookableAccount) readField15(DEFAULT_DIFFERENCE_DEBIT_ACCOUNT_INDEX, txn)));
            setDefaultDifferenceCreditAccount(helper.validateAccountPlacement(
                    WantedPlacementType.GENERAL_AND_SUB_LEDGER, (BookableAccount) readField15(DEFAULT_DIFFERENCE_CREDIT_ACCOUNT_INDEX, txn)));
            helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER, accountList);
        }

        // Map entries whose account is no longer in accountList are removed, which keeps the same
        // rule that setAccountConsolidationUnitMap applies.
        Set<BookableAccount> toBeRemoved = new HashSet<>(accountConsolidationUnitMap.keySet());
        toBeRemoved.removeAll(accountList);
        for (BookableAccount account : toBeRemoved) {
            accountConsolidationUnitMap.remove(account);
        }

        // These events depend only on the helper's change flag. The default-account setters above
        // already notify on their own when they write.
        if (helper.hasChanged()) {
            scheduleModelEditEvent();
            fireVetoerModified();
        }
    }

    @Override
    protected void positionPlacementChanged(ValidateConsolidationPositionPlacementHelper helper) {
    }

    private boolean hasDifferenceAccounts() {
        final Transaction txn = Transaction.current();

        // Profit-and-loss needs only the debit slot; liabilities needs both the debit and the
        // credit slot.
        if (isProfitLossConsolidation()) {
            return readField15(DEFAULT_DIFFERENCE_DEBIT_ACCOUNT_INDEX, txn) != null;
        } else {
            if (readField15(DEFAULT_DIFFERENCE_DEBIT_ACCOUNT_INDEX, txn) == null) {
                return false;
            } else if (readField15(DEFAULT_DIFFERENCE_CREDIT_ACCOUNT_INDEX, txn) == null) {
                return false;
            } else {
                return true;
            }
        }
    }

    private int getCriticalValueDecimals() {
        // Critical values are shown with as many decimals as the circle's transaction currency
        // has.
        return getConsolidationCircle().getTransactionCurrency().getDecimalDigits();
    }

    /**
     * This returns a raw list of account views in the order of accountList.
     */
    private List getAccountListViews() {
        final List resultList = new ArrayList();
        for (BookableAccount accountRef : accountList) {
            resultList.add(accountRef.createIdentifiableView());
        }
        return resultList;
    }

    private Map<IdentifiableView, ConsolidationUnitTypeContainer> getConsolidationUnitMapContainer() {
        // The keys are fresh views, so lookups in this map depend on how IdentifiableView defines
        // equality.
        final Map<IdentifiableView, ConsolidationUnitTypeContainer> resultMap = new HashMap<>();
        for (Map.Entry<BookableAccount, ConsolidationUnitType> accountEntry : accountConsolidationUnitMap.entrySet()) {
            resultMap.put(accountEntry.getKey().createIdentifiableView(), accountEntry.getValue().createContainer());
        }
        return resultMap;
    }
    //</editor-fold>

    //<editor-fold desc="AccountConsolidationConfig - XML" defaultstate="collapsed">
    private static String DEFAULT_CRITICAL_VALUE_KEY = "defaultCriticalValue";
    private static String DEFAULT_DIFFERENCE_DEBIT_ACCOUNT_KEY = "defaultDifferenceOrDebitAccount";
    private static String DEFAULT_DIFFERENCE_CREDIT_ACCOUNT_KEY = "defaultDifferenceCreditAccount";
    private static String ACCOUNT_LIST_KEY = "accountList";
    private static String ACCOUNT_CONSOLIDATION_UNIT_MAP_KEY = "accountConsolidationUnitMap";
    private static String DIRECT_CONSOLIDATION_UNIT_LIST_KEY = "directConsolidationUnitList";
    private static String DIRECT_AND_INDIRECT_CONSOLIDATION_UNIT_LIST_KEY = "directAndIndirectConsolidationUnitList";

    private void loadFromXML(final LNElement rootElement, final ConsolidationCircle consolidationCircle) {
        final Transaction txn = Transaction.current();

        // Files with defaultCriticalValue store the long directly. Otherwise the double attribute
        // criticalValue is converted through FormattedNumber with two decimals.
        if (XMLUtil.containsAttribute(rootElement, "defaultCriticalValue")) {
            writeField15(XMLUtil.getLong(rootElement, "defaultCriticalValue"),
                    DEFAULT_CRITICAL_VALUE_INDEX, txn
            );
        } else {
            final double criticalValue = XMLUtil.getDouble(rootElement, "criticalValue");
            writeField15(
                    new FormattedNumber(criticalValue, 2, true).longValue(),
                    DEFAULT_CRITICAL_VALUE_INDEX, txn
            );
        }
        // A positive differenceAccountOID is the older single-account form. Profit-and-loss uses
        // it only as the debit account. For liabilities, a saldo-switch account is split into its
        // debit and credit switch accounts; otherwise the same account serves as both.
        if (XMLUtil.getLong(rootElement, "differenceAccountOID") > 0) {
            final BookableAccount defaultDifferenceAccount = (BookableAccount) getIdentifiableLegacyImportObjectMapping(
                    XMLUtil.getLong(rootElement, "differenceAccountOID"));
            setDefaultDifferenceOrDebitAccount(defaultDifferenceAccount);
            if (isProfitLossConsolidation()) {
                //do nothing
            } else if (defaultDifferenceAccount.isAccountSaldoSwitchEnabled()) {
                setDefaultDifferenceOrDebitAccount(SummaRoot.current().getLedgerSaldoSwitchHandler().getDebitSaldoSwitchAccount(defaultDifferenceAccount));
                setDefaultDifferenceCreditAccount(SummaRoot.current().getLedgerSaldoSwitchHandler().getCreditSaldoSwitchAccount(defaultDifferenceAccount));
            } else {
                setDefaultDifferenceCreditAccount(defaultDifferenceAccount);
            }
        }
        // The explicit debit and credit OIDs are read after the single-account form, so when
        // present they override what it set. An OID of zero or less is treated as absent.
        if (XMLUtil.getLong(rootElement, "differenceDebitAccountOID") > 0) {
            setDefaultDifferenceOrDebitAccount((BookableAccount) getIdentifiableLegacyImportObjectMapping(
                    XMLUtil.getLong(rootElement, "differenceDebitAccountOID")));
        }
        if (XMLUtil.getLong(rootElement, "differenceCreditAccountOID") > 0) {
            setDefaultDifferenceCreditAccount((BookableAccount) getIdentifiableLegacyImportObjectMapping(
                    XMLUtil.getLong(rootElement, "differenceCreditAccountOID")));
        }

        // This local list shadows the field until it is handed to setAccountList.
        final List<BookableAccount> accountList = new ArrayList<>();
        for (LNElement accountSubElement : (List<LNElement>) rootElement.getChildren("Account")) {
            long accountOID = XMLUtil.getLong(accountSubElement, "oid");
            // A saldo-switch master OID expands into its two switch accounts, so one Account
            // element can add two accounts to the list.
            if (isSaldoSwitchMasterAccountOID(accountOID)) {
                Tuple<Long, Long> saldoSwitchAccounts = getSaldoSwitchAccountsForMaster(accountOID);
                accountList.add((BookableAccount) getIdentifiableLegacyImportObjectMapping(saldoSwitchAccounts.getElement1()));
                accountList.add((BookableAccount) getIdentifiableLegacyImportObjectMapping(saldoSwitchAccounts.getElement2()));
            } else {
                accountList.add((BookableAccount) getIdentifiableLegacyImportObjectMapping(accountOID));
            }
        }

        // The list is stored before the map is built, because setAccountConsolidationUnitMap later
        // prunes keys against it.
        setAccountList(accountList);

        final Map<BookableAccount, ConsolidationUnitType> accountToConsolidationUnitMap = new HashMap<>();
        // The newer element name is read first; the older name is used only when no element with
        // the newer name exists.
        Iterator<LNElement> elements = rootElement.getChildren("AccountConsolidationUnitMapElement").iterator();
        if (!elements.hasNext()) {
            elements = rootElement.getChildren("AccountCompanyBenMapElement").iterator();
        }
        while (elements.hasNext()) {
            final LNElement accountCompanyBenElement = elements.next();
            final LNElement keyElement = accountCompanyBenElement.getChild("Key");
            final LNElement valueElement = accountCompanyBenElement.getChild("Value");
            final List<BookableAccount> accounts = new ArrayList<>();
            long accountOID = XMLUtil.getLong(keyElement, "accountOID");
            // The same saldo-switch expansion is applied to the key, so both switch accounts
            // receive equal unit settings from this one element.
            if (isSaldoSwitchMasterAccountOID(accountOID)) {
                Tuple<Long, Long> saldoSwitchAccounts = getSaldoSwitchAccountsForMaster(accountOID);
                accounts.add((BookableAccount) getIdentifiableLegacyImportObjectMapping(saldoSwitchAccounts.getElement1()));
                accounts.add((BookableAccount) getIdentifiableLegacyImportObjectMapping(saldoSwitchAccounts.getElement2()));
            } else {
                accounts.add((BookableAccount) getIdentifiableLegacyImportObjectMapping(accountOID));
            }
            // This assert only runs when assertions are enabled; otherwise a missing Value child
            // fails in the XMLUtil calls below.
            assert valueElement != null;
            // When none of the four type markers is present, the entry becomes INDIVIDUAL with an
            // empty unit list. CompanyBenElement children under such an entry make the load fail
            // instead.
            if (!XMLUtil.containsAttribute(valueElement, "consolidationUnitType")
                    && !XMLUtil.containsAttribute(valueElement, "newConsolidationUnitType")
                    && !XMLUtil.containsAttribute(valueElement, "benType")
                    && accountCompanyBenElement.getChild("persistentConsolidationUnitType") == null) {
                //legacy case without a consolidation unit type
                final List<FinancialConsolidatable> consolidationUnits = new ArrayList<>();

                final List<LNElement> legacyUnitElements = valueElement.getChildren("CompanyBenElement");
                if (!legacyUnitElements.isEmpty()) {
                    throw new UnsupportedOperationException("legacy not supported anymore!");
                }

                for (BookableAccount accountRef : accounts) {
                    accountToConsolidationUnitMap.put(
                            accountRef, new ConsolidationUnitType(INDIVIDUAL, consolidationUnits)
                    );
                }
            } else {
                final ConsolidationUnitsType consolidationUnitType;
                final LNElement consolidationUnitTypeElement = accountCompanyBenElement.getChild("persistentConsolidationUnitType");
                // The type sources take precedence in this order: the
                // persistentConsolidationUnitType child, then the newConsolidationUnitType name,
                // then the byte codes consolidationUnitType and benType.
                if (consolidationUnitTypeElement != null) {
                    consolidationUnitType = ConsolidationUnitsType.legacyInit(
                            XMLUtil.getString(consolidationUnitTypeElement, "persistentName")
                    );
                } else if (XMLUtil.containsAttribute(valueElement, "newConsolidationUnitType")) {
                    // Enum valueOf throws IllegalArgumentException for a name that
                    // ConsolidationUnitsType does not define.
                    consolidationUnitType = ConsolidationUnitsType.valueOf(XMLUtil.getString(valueElement, "newConsolidationUnitType"));
                } else if (XMLUtil.containsAttribute(valueElement, "consolidationUnitType")) {
                    consolidationUnitType = ConsolidationUnitsType.getFromLegacy(XMLUtil.getByte(valueElement, "consolidationUnitType"));
                } else if (XMLUtil.containsAttribute(valueElement, "benType")) {
                    consolidationUnitType = ConsolidationUnitsType.getFromLegacy(XMLUtil.getByte(valueElement, "benType"));
                } else {
                    // The enclosing condition already guarantees one of the four markers, so this
                    // branch is reached only if these checks and that condition disagree.
                    throw new IllegalStateException("snh");
                }
                if (consolidationUnitType == INDIVIDUAL) {
                    final List<FinancialConsolidatable> consolidationUnits = new ArrayList<>();

                    // ConsolidationUnitElement children are read first; the older
                    // CompanyBenElement name is tried only when there are none.
                    List<LNElement> consolidationUnitElements = valueElement.getChildren("ConsolidationUnitElement");
                    if (consolidationUnitElements.isEmpty()) { //fall back to the legacy element name
                        consolidationUnitElements = valueElement.getChildren("CompanyBenElement");
                    }
                    for (LNElement consolidationUnitElement : consolidationUnitElements) {
                        // Each unit must be given as consolidationUnitOID and must not resolve to
                        // a QuoteDependentReferenceTarget; both other cases throw
                        // UnsupportedOperationException.
                        if (XMLUtil.containsAttribute(consolidationUnitElement, "consolidationUnitOID")) {

                            final Identifiable identifiableRef = XMLRestoreContext.getIdentifiableThrowRuntimeException(
                                    consolidationUnitElement, "consolidationUnitOID"
                            );
                            if (identifiableRef instanceof QuoteDependentReferenceTarget) {
                                throw new UnsupportedOperationException("legacy not supported anymore!");
                            } else {
                                consolidationUnits.add((FinancialConsolidatable) identifiableRef);
                            }
                        } else {
                            throw new UnsupportedOperationException("legacy not supported anymore!");
                        }
                    }
                    // Each account gets its own copy of the list, so the two accounts of a
                    // saldo-switch pair do not share one list.
                    for (BookableAccount accountRef : accounts) {
                        accountToConsolidationUnitMap.put(
                                accountRef, new ConsolidationUnitType(consolidationUnitType, new ArrayList<>(consolidationUnits))
                        );
                    }
                } else {
                    for (BookableAccount accountRef : accounts) {
                        // Non-INDIVIDUAL types carry no unit list; any unit children in the XML
                        // are ignored.
                        accountToConsolidationUnitMap.put(accountRef, new ConsolidationUnitType(consolidationUnitType));
                    }
                }
            }
        }
        // The map is stored last. This prunes keys missing from the account list and copies each
        // value with createCopy.
        setAccountConsolidationUnitMap(accountToConsolidationUnitMap);
    }

    @Override
    protected void fillXMLElement(LNElement rootElement) {
        final Transaction txn = Transaction.current();

        // Only the current format is written: the critical value as a long, plus separate debit
        // and credit OIDs and never differenceAccountOID. loadFromXML therefore reads these files
        // back through its newer branches.
        rootElement.setAttribute("defaultCriticalValue", XMLUtil.toString(((Long) readField15(DEFAULT_CRITICAL_VALUE_INDEX, txn)).longValue()));
        rootElement.setAttribute("newConsolidationSubType", ConsolidationSubType.ACCOUNT_CONSOLIDATION.name());
        if (getDefaultDifferenceOrDebitAccount() != null) {
            rootElement.setAttribute("differenceDebitAccountOID", XMLUtil.toString(getDefaultDifferenceOrDebitAccount().getObjectID()));
        }
        if (getDefaultDifferenceCreditAccount() != null) {
            rootElement.setAttribute("differenceCreditAccountOID", XMLUtil.toString(getDefaultDifferenceCreditAccount().getObjectID()));
        }
        // One Account element is written per list entry, in list order, so reloading restores the
        // same order.
        for (BookableAccount account : accountList) {
            final LNElement element = new LNElement("Account");
            rootElement.addChild(element);
            element.setAttribute("oid", XMLUtil.toString(account.getObjectID()));
        }
        for (Map.Entry<BookableAccount, ConsolidationUnitType> e : accountConsolidationUnitMap.entrySet()) {
            final LNElement accountConsolidationUnitMapElement = new LNElement("AccountConsolidationUnitMapElement");

            final LNElement keyElement = new LNElement("Key");
            keyElement.setAttribute("accountOID", XMLUtil.toString(e.getKey().getObjectID()));
            accountConsolidationUnitMapElement.addChild(keyElement);

            final ConsolidationUnitType value = e.getValue();
            final LNElement valueElement = new LNElement("Value");
            // The enum name is written here and is read back with ConsolidationUnitsType.valueOf.
            valueElement.setAttribute("newConsolidationUnitType", value.getType().name());
            accountConsolidationUnitMapElement.addChild(valueElement);
            // Unit children are written only for INDIVIDUAL entries, matching loadFromXML, which
            // reads them only for that type.
            if (value.getType() == INDIVIDUAL) {
                for (FinancialValueHolder fc : value.getFinancialConsolidatables()) {
                    final LNElement consolidationUnitElement = new LNElement("ConsolidationUnitElement");
                    consolidationUnitElement.setAttribute("consolidationUnitOID", XMLUtil.toString(fc.getObjectID()));
                    valueElement.addChild(consolidationUnitElement);
                }
            }

            rootElement.addChild(accountConsolidationUnitMapElement);
        }
    }
    //</editor-fold>

    //<editor-fold desc="AccountConsolidationConfig - GeneratedCode" defaultstate="collapsed">
    // the fields of this class follow the 10 fields of the superclass
    private static int DEFAULT_CRITICAL_VALUE_INDEX = 0;
    private long defaultCriticalValue;
    /**
     * Slot i of this class is field i + 10 overall; for example,
     * DEFAULT_DIFFERENCE_CREDIT_ACCOUNT_INDEX 2 reads field 12, which _ln_getFieldValue maps back
     * to case 2. Reads go through the transaction's change manager, not the Java field.
     */
    private Object readField15(int i, Transaction txn) {
        return  _ln_getChangeManager(txn).getFieldValue(this, i + 10, txn);
    }
    /**
     * Writes use the same offset of 10, and the getters in this class see them through the change
     * manager.
     */
    private void writeField15(Object val, int i, Transaction txn) {
          _ln_getChangeManager(txn).setFieldValue(this, i + 10, val, txn);
    }
    private static int DEFAULT_DIFFERENCE_DEBIT_ACCOUNT_INDEX = 1;
    private BookableAccount defaultDifferenceOrDebitAccount;
    private static int DEFAULT_DIFFERENCE_CREDIT_ACCOUNT_INDEX = 2;
    private BookableAccount defaultDifferenceCreditAccount;
    private static int ACCOUNT_LIST_INDEX = 3;
    private PersistentList<BookableAccount> accountList;
    private static int ACCOUNT_CONSOLIDATION_UNIT_MAP_INDEX = 4;
    private PersistentMap<BookableAccount, ConsolidationUnitType> accountConsolidationUnitMap;
    private static int UNUSED_FIELD_INDEX_5 = 5;
    private Object readSwapField28(int i, Transaction txn) {
        // Swap slots are offset by the superclass's field count as returned by its
        // _ln_getFieldCount, not by the fixed 10 used in readField15.
        return  txn.readSwapData(this, i + super._ln_getFieldCount());
    }
    private void writeSwapField28(Object val, int i, Transaction txn) {
          txn.writeSwapData(this, i + super._ln_getFieldCount(), (Data) val);
    }

    @Override
    public Object _ln_getFieldValue(int i) {
        // Indices below 10 belong to the superclass, 10 to 14 map to this class's five fields, and
        // anything higher throws IllegalStateException.
        if (i < 10) {
            return super._ln_getFieldValue(i);
        }
        switch (i - 10) {
            case 0:
                return defaultCriticalValue;
            case 1:
                return defaultDifferenceOrDebitAccount;
            case 2:
                return defaultDifferenceCreditAccount;
            case 3:
                return accountList;
            case 4:
                return accountConsolidationUnitMap;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public void _ln_setFieldValue(int i, Object val) {
        if (i < 10) {
            super._ln_setFieldValue(i, val);
            return;
        }
        switch (i - 10) {
            case 0:
                // The value is cast to Long and unboxed, so a null here throws
                // NullPointerException.
                defaultCriticalValue = (Long) val;
                return;
            case 1:
                defaultDifferenceOrDebitAccount = (BookableAccount) val;
                return;
            case 2:
                defaultDifferenceCreditAccount = (BookableAccount) val;
                return;
            case 3:
                accountList = (PersistentList<BookableAccount>) val;
                return;
            case 4:
                accountConsolidationUnitMap = (PersistentMap<BookableAccount, ConsolidationUnitType>) val;
                return;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // 15 is the superclass's 10 fields plus the five fields handled in the switches of this
        // class.
        return 15;
    }

    @Override
    public String _ln_getFieldName(int i) {
        // These names match the keys that getPanelData uses for the same settings.
        if (i < 10) {
            return super._ln_getFieldName(i);
        }
        switch (i - 10) {
            case 0:
                return "defaultCriticalValue";
            case 1:
                return "defaultDifferenceOrDebitAccount";
            case 2:
                return "defaultDifferenceCreditAccount";
            case 3:
                return "accountList";
            case 4:
                return "accountConsolidationUnitMap";
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int i) {
        // None of this class's five fields is swapped; indices below 10 are answered by the
        // superclass.
        if (i < 10) {
            return super._ln_isSwappedField(i);
        }
        switch (i - 10) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    //</editor-fold>

}
