/*
 * Models a general ledger whose three own fields (gs mnemonic, debit/credit configuration and the
 * OIDs of assigned sub ledgers) are read and written through the current Transaction's change
 * manager, at indices offset past the superclass fields. Edits arrive through the panel-data map,
 * through ledger creation or through XML import. Each path sends the configuration through
 * setDebitCreditConfigurationChecked and the mnemonic through setGsMnemonic, which validate the
 * value before storing it and scheduling edit events. XML import defers the configuration and
 * mnemonic to a finalizer that later resolves the rounding-error accounts by OID. As a persistent
 * listener, the ledger registers on its two rounding-error accounts and rejects moving either of
 * them into another position model.
 */
package com.calnolio.summa.database.model.financial.ledger;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.MultiManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.NameManager;
import com.calnolio.identifiable.database.model.NameManagerPostDatabaseAccessRunner;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.summa.database.accountvalue.changeactions.ModifyRoundingErrorAccountChangeAction;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.financial.CreatableElementsConfiguration;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.LedgerModelConfigContainer;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;
import com.calnolio.summa.shared.ledger.LedgerType;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;
import ln.base_util.StringUtil;
import ln.base_util.Util;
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
 * A general ledger with its debit credit configuration, its mnemonic including sub ledgers
 * and the sub ledgers assigned to it.
 */
public class GeneralLedger extends AbstractLedger
        implements PersistentPropertyChangeListener, MultiManagedNameIdentifiable, DefaultObjectGraphMember {

    /**
     * Returns the first GeneralLedger of the workspace.
     */
    @Deprecated
    public static GeneralLedger getUniqueGeneralLedger() {
        // Takes whatever element the workspace iterator yields first; with several general
        // ledgers, the one returned depends on the workspace manager's order.
        return SummaRoot.current().getWorkspaceManager().getAllWorkspaceElements(GeneralLedger.class).next();
    }

    /**
     * Joined with the object ID to give each ledger its own position namespace, e.g. OID 42 gives
     * "ledgerPosition_42".
     */
    private static String positionNamespacePrefix = "ledgerPosition_";

    /**
     * Joined with the object ID in getAccountNamespace, e.g. OID 42 gives "ledgerAccount_42".
     */
    private static String accountNamespacePrefix = "ledgerAccount_";

    /**
     * Mnemonic for the general ledger including its sub ledgers.
     */
    private String gsMnemonic;

    /**
     * Configuration for debit credit accounting.
     */
    @NotNull
    private DebitCreditConfiguration debitCreditConfiguration;

    /**
     * OIDs of the sub ledgers assigned to this GeneralLedger.
     */
    private PersistentArrayList<Long> subLedgerOIDs;

    /**
     * Field indices are relative: getFieldAt and setFieldAt add 13, so index 0 is absolute field
     * 13, matching case 0 in _ln_getFieldValue.
     */
    private static int gsMnemonicFieldIndex = 0;

    private static int debitCreditConfigurationFieldIndex = 1;

    private static int subLedgerOIDsFieldIndex = 2;

    private static int reservedFieldIndex = 3;

    /**
     * Used when a new {@link GeneralLedger} is created.
     */
    GeneralLedger() {
        // All field writes below go through this transaction's change manager, so a transaction
        // must be current during construction.
        Transaction transaction = Transaction.current();

        // A new ledger starts with debitEqualsCredit false, which makes it a statistic book until
        // initializeLedger replaces the configuration. Because only the debit=credit to
        // non-debit=credit change is blocked, either choice is still allowed later.
        setFieldAt(DebitCreditConfiguration.createFromNewLedger(this, false), debitCreditConfigurationFieldIndex, transaction);
        // An empty list rather than null lets every sub-ledger method iterate without checks.
        setFieldAt(new PersistentArrayList<Long>(), subLedgerOIDsFieldIndex, transaction);
        handleDomainID();
    }

    /**
     * Used when importing from xml.
     */
    public GeneralLedger(LNElement lnxmlElement) {
        super(lnxmlElement);

        Transaction transaction = Transaction.current();

        // The default configuration must exist before loadFromXmlElement, because setGsMnemonic
        // there may validate through isStatisticBook, which reads this field.
        setFieldAt(DebitCreditConfiguration.createFromNewLedger(this, false), debitCreditConfigurationFieldIndex, transaction);
        setFieldAt(new PersistentArrayList<Long>(), subLedgerOIDsFieldIndex, transaction);
        // Runs after both fields exist; a debit=credit configuration from the XML is only queued
        // here, not applied yet.
        loadFromXmlElement(lnxmlElement);

        handleDomainID();
    }

    /**
     * Returns true unless this ledger is a statistic book.
     */
    @Override
    public boolean isAutoBookingCapable() {
        // Statistic books are the one case excluded from auto booking.
        return !isStatisticBook();
    }

    /**
     * Returns true if this is a statistic_book.
     *
     */
    public boolean isStatisticBook() {
        final Transaction transaction = Transaction.current();
        // No separate flag exists: a ledger counts as a statistic book exactly when its
        // configuration is not debit equals credit.
        return !((DebitCreditConfiguration) getFieldAt(debitCreditConfigurationFieldIndex, transaction)).isDebitEqualsCredit();
    }


    /**
     * Read through the current configuration, so after setDebitCreditConfigurationChecked the
     * getter returns the new account.
     */
    public Account getCurrencyRoundingErrorAccount() {
        final Transaction transaction = Transaction.current();
        return ((DebitCreditConfiguration) getFieldAt(debitCreditConfigurationFieldIndex, transaction)).getCurrencyRoundingErrorAccount();
    }

    public Account getConsolidationReferenceRoundingErrorAccount() {
        final Transaction transaction = Transaction.current();
        return ((DebitCreditConfiguration) getFieldAt(debitCreditConfigurationFieldIndex, transaction)).getConsolidationReferenceRoundingErrorAccount();
    }

    @Override
    public PositionModelType getPositionModelType() {
        return PositionModelType.General_Ledger;
    }

    /**
     * Extends the parent's map with type, rounding-error accounts, debit=credit flag, sub-ledger
     * views and gs mnemonic; setPanelData reads the same keys back.
     */
    @Override
    public @NotNull Map<String, Object> getPanelData() {
        final Transaction transaction = Transaction.current();

        Map<String, Object> panelData = super.getPanelData();

        // The type label depends on both the ledger type and the debit=credit flag, so the UI can
        // tell a general ledger from a statistic book.
        panelData.put("key_type", LedgerType.getName(LedgerType.GENERAL_LEDGER, ((DebitCreditConfiguration) getFieldAt(debitCreditConfigurationFieldIndex, transaction)).isDebitEqualsCredit()));
        panelData.put("consolidationRoundingErrorAccount",
                SarahServerUtil.createIdentifiableViewOrNull(((DebitCreditConfiguration) getFieldAt(debitCreditConfigurationFieldIndex, transaction)).getConsolidationReferenceRoundingErrorAccount()));
        panelData.put("currencyRoundingErrorAccount",
                SarahServerUtil.createIdentifiableViewOrNull(((DebitCreditConfiguration) getFieldAt(debitCreditConfigurationFieldIndex, transaction)).getCurrencyRoundingErrorAccount()));
        panelData.put("debitEqualsCredit", ((DebitCreditConfiguration) getFieldAt(debitCreditConfigurationFieldIndex, transaction)).isDebitEqualsCredit());
        // Views follow the stored OID order.
        panelData.put("assignedSubLedgers", createSubLedgerViews());
        panelData.put("gsMnemonic", (String) getFieldAt(gsMnemonicFieldIndex, transaction));

        return panelData;
    }

    /**
     * Reads the keys written by getPanelData; the map must contain an "assignedSubLedgers" list of
     * SubLedger objects, not views.
     */
    @Override
    public void setPanelData(final @NotNull Map<String, Object> panelData) {
        final Transaction transaction = Transaction.current();

        // Parent fields are applied first; this ledger's own fields follow.
        super.setPanelData(panelData);

        /*
         * Rounding error accounts are only taken over for debit=credit ledgers.
         */
        if (((DebitCreditConfiguration) getFieldAt(debitCreditConfigurationFieldIndex, transaction)).isDebitEqualsCredit()) {
            // Only reached for debit=credit ledgers; for statistic books the rounding-error
            // accounts in the map are ignored.
            Account newCurrencyRoundingErrorAccount = (Account) panelData.get("currencyRoundingErrorAccount");
            Account newConsolidationRoundingErrorAccount = (Account) panelData.get("consolidationRoundingErrorAccount");

            // The old accounts are captured before the configuration is replaced, since afterwards
            // the getters return the new ones and updateRoundingErrorAccounts needs both.
            Account oldCurrencyRoundingErrorAccount = getCurrencyRoundingErrorAccount();
            Account oldConsolidationRoundingErrorAccount = getConsolidationReferenceRoundingErrorAccount();

            // If createFromAccounts does not produce a debit=credit configuration,
            // setDebitCreditConfigurationChecked throws before anything is stored.
            setDebitCreditConfigurationChecked(DebitCreditConfiguration.createFromAccounts(this, newCurrencyRoundingErrorAccount, newConsolidationRoundingErrorAccount));

            // Runs only after the new configuration is stored, and moves account values only for
            // each account that actually changed.
            updateRoundingErrorAccounts(oldCurrencyRoundingErrorAccount, newCurrencyRoundingErrorAccount, oldConsolidationRoundingErrorAccount, newConsolidationRoundingErrorAccount);
        }

        ((PersistentArrayList<Long>) getFieldAt(subLedgerOIDsFieldIndex, transaction)).clear();
        // The stored list was cleared just before, so the map replaces the assignment rather than
        // merging with it.
        for (SubLedger subLedger : (List<SubLedger>) panelData.get("assignedSubLedgers")) {
            ((PersistentArrayList<Long>) getFieldAt(subLedgerOIDsFieldIndex, transaction)).add(subLedger.getObjectID());
        }

        // setGsMnemonic skips validation when the value is unchanged, so resubmitting the same
        // mnemonic always passes.
        setGsMnemonic((String) panelData.get("gsMnemonic"));

        // A change event with no parameters is recorded for this ledger on every panel save,
        // whether or not any value changed.
        ChangeEventService.get().create(this, 1007, new ChangeEventParameter[0]);
        // For debit=credit ledgers setDebitCreditConfigurationChecked already notified once, so
        // listeners fire twice on that path.
        notifyModified();
    }

    /**
     * Null for a ledger built by the no-argument constructor until initializeLedger sets it.
     */
    public @Nullable String getGsMnemonic() {
        final Transaction transaction = Transaction.current();
        return (String) getFieldAt(gsMnemonicFieldIndex, transaction);
    }

    public @NotNull DebitCreditConfiguration getDebitCreditConfiguration() {
        final Transaction transaction = Transaction.current();
        return (DebitCreditConfiguration) getFieldAt(debitCreditConfigurationFieldIndex, transaction);
    }

    /**
     * Reacts only to parent-position changes delivered as DefaultPropertyChangeEvent; every other
     * event returns at once. Events come from the accounts registered in register().
     */
    public void propertyChange(PersistentNotificationKey key,
            PropertyChangeEvent event) {
        if (!Util.equals(event.getPropertyName(), "ParentPositionChangeProperties.property_parentPositionChange")) {
            return;
        }
        if (!(event instanceof DefaultPropertyChangeEvent)) {
            return;
        }
        DefaultPropertyChangeEvent defaultEvent = (DefaultPropertyChangeEvent) event;
        // The casts assume old and new values are Positions; the move is judged by comparing their
        // position models.
        boolean sameGroup = Util.equals(((Position) defaultEvent.getOldValue()).getPositionModel(), ((Position) defaultEvent.getNewValue()).getPositionModel());
        // A move within the same position model passes; a move to another model throws an
        // IllegalUserActionException naming the event owner.
        if (sameGroup) {
            return;
        }
        // rounding error accounts may not be moved to another position model
        throw new IllegalUserActionException(
                UIText.textDE("Das Konto '%1' kann nicht verschoben werden, da es in der Rundungsfehlerkonfiguration verwendet wird!")
                        .param("%1", Text.safeValueOf(defaultEvent.getOwner().toString())).build());
    }

    @Override
    public void register(ListenerRegistrationHelper helper) {
        // Registering on both current rounding-error accounts is what routes their parent-position
        // changes into propertyChange.
        final Transaction transaction = Transaction.current();

        helper.register(((DebitCreditConfiguration) getFieldAt(debitCreditConfigurationFieldIndex, transaction)).getConsolidationReferenceRoundingErrorAccount());
        helper.register(((DebitCreditConfiguration) getFieldAt(debitCreditConfigurationFieldIndex, transaction)).getCurrencyRoundingErrorAccount());
    }

    /**
     * Empty: nothing is done when a listened-to subject is killed.
     */
    public void subjectKilled(PersistentListenerSubject sarahChangeSubject) {
    }

    public void setGsMnemonic(String gsMnemonic) {
        final Transaction transaction = Transaction.current();

        // Comparing first means an unchanged value skips validation, the name-manager update and
        // the edit event; e.g. setting "GL" twice validates once.
        if (!Util.equals((String) getFieldAt(gsMnemonicFieldIndex, transaction), gsMnemonic)) {
            // a new, possibly valid gsMnemonic has been set
            checkGsMnemonicValid(gsMnemonic);

            // Stored only after validation passes, so a rejected mnemonic leaves the old value in
            // place.
            setFieldAt(gsMnemonic, gsMnemonicFieldIndex, transaction);
            // The name manager is told so that the gs mnemonic, returned by
            // getAdditionalNamesToManage, is tracked under its new value.
            NameManagerPostDatabaseAccessRunner.getInstance().nameChanged(this, false);
            scheduleModelEditEvent();
        }
    }

    /**
     * Only debit=credit ledgers manage the gs mnemonic as an extra name, matching
     * checkGsMnemonicValid, which refuses a gs mnemonic on statistic books.
     */
    public Set<String> getAdditionalNamesToManage() {
        final Transaction transaction = Transaction.current();

        if (((DebitCreditConfiguration) getFieldAt(debitCreditConfigurationFieldIndex, transaction)).isDebitEqualsCredit()) {
            return  Collections.singleton(getGsMnemonic());
        }

        return Collections.emptySet();
    }

    @Override
    public String getPositionNamespace() {
        // e.g. OID 7 gives "ledgerPosition_7"; the OID makes each ledger's namespace distinct.
        return positionNamespacePrefix + Long.toString(getObjectID());
    }

    @Override
    public String getAccountNamespace() {
        return accountNamespacePrefix + Long.toString(getObjectID());
    }

    public byte getWorkspaceType() {
        return 17;
    }

    /**
     * A long argument cannot narrow to an int index, so this resolves to removal by value: the
     * boxed OID, not a position.
     */
    public void removeSubLedger(long oid) {
        final Transaction transaction = Transaction.current();

        ((PersistentArrayList<Long>) getFieldAt(subLedgerOIDsFieldIndex, transaction)).remove(oid);
        scheduleModelEditEvent();
    }

    /**
     * Appends at the end; getSubLedgers and the panel views follow this insertion order.
     */
    public void addSubLedger(long oid) {
        final Transaction transaction = Transaction.current();

        ((PersistentArrayList<Long>) getFieldAt(subLedgerOIDsFieldIndex, transaction)).add(oid);
        scheduleModelEditEvent();
    }

    /**
     * Each stored OID is resolved through the identifiable manager; the HashSet drops the list
     * order and collapses repeated OIDs.
     */
    public @NotNull Set<SubLedger> createSubLedgersSet() {
        final Transaction transaction = Transaction.current();

        Set<SubLedger> subLedgers = new HashSet<SubLedger>();
        for (Long subLedgerOID : (PersistentArrayList<Long>) getFieldAt(subLedgerOIDsFieldIndex, transaction)) {
            subLedgers.add(IdentifiableManager.current().getIdentifiableThrowRuntimeException(subLedgerOID));
        }
        return subLedgers;
    }

    /**
     * Returns <code>true</code> for debit=credit ledgers; for statistic books the result of
     * {@link AbstractLedger#isSusaImportEnabled()}.
     */
    @Override
    public boolean isSusaImportEnabled() {
        // debit=credit ledger gives true; a statistic book gives whatever the parent returns.
        if (isStatisticBook() && !super.isSusaImportEnabled()) {
            return false;
        }
        return true;
    }

    @Override
    protected void checkMnemonicUsed(String mnemonic) {
        // The ledger mnemonic gets the same extended check as the gs mnemonic, so both share one
        // set of names across general ledgers.
        checkMnemonicUnique(mnemonic);
    }

    /**
     * Checks if the given gsMnemonic may be set
     * @param gsMnemonic the new gsMnemonic
     */
    protected void checkGsMnemonicUsed(String gsMnemonic) {
        // Identical to the ledger-mnemonic check, so a gs mnemonic may not reuse a name already
        // used by a general ledger or statistic book.
        checkMnemonicUnique(gsMnemonic);
    }

    @Override
    public LedgerType getLedgerType() {
        return LedgerType.GENERAL_LEDGER;
    }

    /**
     * Returns the oids of this general ledger and of the {@link SubLedger}s assigned to it.
     */
    @Override
    public Collection<Long> getSurroundingLedgerOIDs() {
        // A set, so this ledger's OID and each sub-ledger OID appear once.
        Set<Long> result = new HashSet<Long>();
        result.add(getObjectID());
        result.addAll(getSubLedgerOIDList());
        return result;
    }

    public Iterator<SubLedger> getSubLedgers() {
        final Transaction transaction = Transaction.current();

        // Lazy: each OID is resolved only when the iterator reaches it, walking the persistent
        // list directly.
        return new IteratorUtil.UnwrapIterator<SubLedger, Long>(((PersistentArrayList<Long>) getFieldAt(subLedgerOIDsFieldIndex, transaction)).iterator()) {
            @Override
            public SubLedger unwrap(Long t) {
                return IdentifiableManager.current().getIdentifiableThrowRuntimeException(t);
            }
        };
    }

    /**
     * Copies into a plain ArrayList, so callers can change the result without touching the
     * persistent field.
     */
    public List<Long> getSubLedgerOIDList() {
        final Transaction transaction = Transaction.current();

        List<Long> result = new ArrayList<Long>();
        for (Long assignedLedgerOID : (PersistentArrayList<Long>) getFieldAt(subLedgerOIDsFieldIndex, transaction)) {
            result.add(assignedLedgerOID);
        }
        return result;
    }

    @Override
    protected LedgerModelConfigContainer createFinancialPositionModelConfigContainer() {
        final Transaction transaction = Transaction.current();

        // Fetched once and used for both the creatable elements and the position model OIDs.
        CreatableElementsConfiguration creatableElementConfiguration = getCreatableElementsConfiguration();

        return new LedgerModelConfigContainer(getRoot_2().getAccountType(), getLedgerType(), isSusaImportEnabled(),
                creatableElementConfiguration.getCreatableWorkspaceElements(),
                CollectionUtil.addAllToCollection(new ArrayList<Long>(),
                        SarahServerUtil.getOIDs(creatableElementConfiguration.getFinancialPositionModelList())),
                ((DebitCreditConfiguration) getFieldAt(debitCreditConfigurationFieldIndex, transaction)).isDebitEqualsCredit(), PositionModelType.General_Ledger, getObjectID());
    }

    /**
     * Performs ledger-specific initialization
     * @param ledgerCreationInfo creation info, must not be null
     */
    @Override
    protected void initializeLedger(LedgerCreationInfo ledgerCreationInfo) {
        final Transaction transaction = Transaction.current();

        // Rejects identical mnemonics before anything is stored; e.g. "GL" and "GL" throws, while
        // "GL" and "GLS" proceeds.
        if (Util.equals(ledgerCreationInfo.getMnemonic(), ledgerCreationInfo.getGsMnemonic())) {
          throw new IllegalUserActionException(UIText.textDE(
                  "Bitte w\u00e4hlen Sie unterschiedliche K\u00fcrzel f\u00fcr das Hauptbuch ('%1') und das Hauptbuch inklusive Nebenbuch ('%2')!")
                  .param("%1", Text.safeValueOf(ledgerCreationInfo.getMnemonic()))
                  .param("%2", Text.safeValueOf(ledgerCreationInfo.getGsMnemonic()))
                  .build(), "MnemonicAlreadyInUse", (String) getFieldAt(gsMnemonicFieldIndex, transaction));
        }
        // The configuration must be set before the gs mnemonic: the constructor left the ledger as
        // a statistic book, and checkGsMnemonicValid rejects any gs mnemonic on one.
        setDebitCreditConfigurationChecked(DebitCreditConfiguration.createFromNewLedger(this, ledgerCreationInfo.isDebitEqualsCredit()));
        // For a statistic book, a gs mnemonic that differs from the stored one is rejected once
        // the model is initialized.
        setGsMnemonic(ledgerCreationInfo.getGsMnemonic());
     }

    @Override
    protected Set<CreatableWorkspaceElement> getNotCreatableWorkspaceElements() {
        // The parent's exclusions apply, with REFERENCE re-allowed for statistic books only.
        Set<CreatableWorkspaceElement> notCreatableWorkspaceElements = super.getNotCreatableWorkspaceElements();

        if (isStatisticBook()) {
            // reference positions may be created in a statistic book
            notCreatableWorkspaceElements.remove(CreatableWorkspaceElement.REFERENCE);
        }

        return notCreatableWorkspaceElements;
    }

    private void checkGsMnemonicValid(String gsMnemonic) {
        // While the model initializes, every check below is skipped, uniqueness included.
        if (!SummaRoot.isModelInitialized()) {
            // the model is still being initialized, don't have to check
            return;
        }
        if (isStatisticBook()) {
            throw new IllegalUserActionException(
                    (Data) UIText.DE("Das K\u00fcrzel f\u00fcr 'K\u00fcrzel inkl. Nebenb\u00fccher' darf nur f\u00fcr Hauptb\u00fccher vergeben werden!"));
        }
        // Null, empty and whitespace-only values such as "  " are rejected.
        if (StringUtil.isEmpty(gsMnemonic) || gsMnemonic.trim().length() == 0) {
            throw new IllegalUserActionException(
                    UIText.textDE("Bitte geben Sie ein K\u00fcrzel f\u00fcr 'K\u00fcrzel inkl. Nebenb\u00fccher' f\u00fcr das Hauptbuch '%1' an!")
                    .param("%1", getName_2()).build());
        }
        // Uniqueness is checked last, after the kind and emptiness checks.
        checkGsMnemonicUsed(gsMnemonic);
    }

    /**
     * Just like {@link AbstractLedger#checkMnemonicUsed(String)}, but also checks the names managed by other general ledgers.
     */
    private void checkMnemonicUnique(String mnemonic) {
        // The parent's check runs first; the general-ledger search only adds further rejections.
        super.checkMnemonicUsed(mnemonic);

        // Any match throws; only the first match decides whether the message names a statistic
        // book or a general ledger.
        Iterator<GeneralLedger> otherLedgers = NameManager.searchAll(mnemonic, GeneralLedger.class, null, true);
        if (otherLedgers.hasNext()) {
            GeneralLedger otherLedger = otherLedgers.next();
            if (otherLedger.isStatisticBook()) {
                throw new IllegalUserActionException(
                        UITextBlock.textDE("Das K\u00fcrzel '%1' wird bereits im Statistikbuch ('%2') verwendet.\n"
                                    + "Bitte geben Sie ein anderes K\u00fcrzel an!")
                                .param("%1", Text.safeValueOf(mnemonic))
                                .param("%2", otherLedger.getName_2())
                                .build(), "MnemonicAlreadyInUse", mnemonic);
            } else {
                throw new IllegalUserActionException(
                        UITextBlock.textDE("Das K\u00fcrzel '%1' wird bereits im Hauptbuch ('%2') verwendet.\n"
                                    + "Bitte geben Sie ein anderes K\u00fcrzel an!")
                                .param("%1", Text.safeValueOf(mnemonic))
                                .param("%2", otherLedger.getName_2())
                                .build(), "MnemonicAlreadyInUse", mnemonic);
            }
        }
    }

    private void notifyModified() {
        // Listeners are fired before the model edit event is scheduled.
        fireListenerModified();
        scheduleModelEditEvent();
    }

    /**
     * Sets debit credit configuration to <code>newConfiguration</code>. A debit = credit ledger
     * may not be changed to a configuration that is not debit = credit.
     *
     * @param newConfiguration the new configuration.
     */
    private void setDebitCreditConfigurationChecked(@NotNull final DebitCreditConfiguration newConfiguration) {
        final Transaction transaction = Transaction.current();

        // Only a debit=credit to non-debit=credit change is rejected; non-debit=credit to
        // debit=credit, and replacements of the same kind, pass.
        if(((DebitCreditConfiguration) getFieldAt(debitCreditConfigurationFieldIndex, transaction)).isDebitEqualsCredit()
                && !newConfiguration.isDebitEqualsCredit()) {
            throw new IllegalUserActionException((Data) UIText.DE("Bitte geben Sie die Rundungsfehlerkonten an!"), "missingRoundingErrorAccount");

            /*
             * It should not be a problem if noDebitEqualsCredit is changed
             * to debitEqualsCredit, no exception should be thrown.
             */
        }

        // Stored and reported only after the check passes, so a rejected configuration leaves the
        // old one untouched.
        setFieldAt(newConfiguration, debitCreditConfigurationFieldIndex, transaction);

        notifyModified();
    }

    /**
     * Update rounding error accounts in AccountValues
     *
     * @param oldCurrencyAccount the old currency rounding account.
     * @param newCurrencyAccount the new currency rounding account.
     * @param oldConsolidationAccount the old consolidation rounding account.
     * @param newConsolidationAccount the new consolidation rounding account.
     */
    private void updateRoundingErrorAccounts(Account oldCurrencyAccount, Account newCurrencyAccount, Account oldConsolidationAccount, Account newConsolidationAccount) {
        // Each changed account gets its own change action, tagged with its value source, so
        // currency and consolidation values move independently.
        if (!newCurrencyAccount.equals(oldCurrencyAccount)) {
            LNValueStorage.current().accountValueChange(
                    new ModifyRoundingErrorAccountChangeAction(oldCurrencyAccount, newCurrencyAccount, ValueSource.CURRENCY_ROUNDING_ERROR));
        }

        if (!newConsolidationAccount.equals(oldConsolidationAccount)) {
            LNValueStorage.current().accountValueChange(
                    new ModifyRoundingErrorAccountChangeAction(oldConsolidationAccount, newConsolidationAccount, ValueSource.QUOTE_ROUNDING_ERROR));
        }
    }

    /**
     * Resolves each stored OID to its SubLedger and keeps the stored order.
     */
    private List<IdentifiableView> createSubLedgerViews() {
        final Transaction transaction = Transaction.current();

        List<IdentifiableView> identifiableViews = new ArrayList<IdentifiableView>();
        for (Long subLedgerOID : (PersistentArrayList<Long>) getFieldAt(subLedgerOIDsFieldIndex, transaction)) {
            SubLedger subLedger = IdentifiableManager.current().getIdentifiableThrowRuntimeException(subLedgerOID.longValue());
            identifiableViews.add(subLedger.createIdentifiableView());
        }
        return identifiableViews;
    }

    /**
     * Sets the debit credit configuration; throws an IllegalUserActionException when a
     * debit-equals-credit ledger would lose that setting.
     */
    public void legacySetDebitCreditConfiguration(@NotNull final DebitCreditConfiguration newConfiguration) {
        // Same check as the panel and import paths, so a debit=credit ledger cannot be downgraded
        // here either.
        setDebitCreditConfigurationChecked(newConfiguration);
    }

    @Override public LNElement getLNXMLElement(String nodeName) {
        final Transaction transaction = Transaction.current();
        LNElement lnxmlElement = super.getLNXMLElement(nodeName);

        // The gs mnemonic is written for every ledger, statistic books included.
        lnxmlElement.setAttribute("gsMnemonic", XMLUtil.toString((String) getFieldAt(gsMnemonicFieldIndex, transaction)));

        // The configuration child is written only for debit=credit ledgers. On import its absence
        // keeps the constructor's default, so statistic books round-trip.
        if (((DebitCreditConfiguration) getFieldAt(debitCreditConfigurationFieldIndex, transaction)).isDebitEqualsCredit()) {
            LNElement e_debitCreditOptions = new LNElement("debitCreditConfiguration");
            ((DebitCreditConfiguration) getFieldAt(debitCreditConfigurationFieldIndex, transaction)).setXMLAttributes(e_debitCreditOptions);
            lnxmlElement.addChild(e_debitCreditOptions);
        }

        return lnxmlElement;
    }

    private void loadFromXmlElement(LNElement lnxmlElement) {
        // Its presence is what marks a debit=credit ledger on import.
        LNElement e_debitCreditConfiguration = lnxmlElement.getChild("debitCreditConfiguration");
        String gsMnemonic = XMLUtil.getString(lnxmlElement, "gsMnemonic");

        // With a configuration element, setting the mnemonic now could fail validation on a ledger
        // that is still a statistic book, so both are applied later by the finalizer.
        if (e_debitCreditConfiguration != null) {
            AccountUtil.XMLSequence.getOrCreateFinalizer().addFinalizer(new DebitCreditConfigurationFinalizer(
                    getObjectID(), e_debitCreditConfiguration, gsMnemonic));
        }
        else {
            // No configuration element: the ledger stays a statistic book and the mnemonic is set
            // directly.
            setGsMnemonic(gsMnemonic);
        }
    }

    /**
     * Holds the ledger OID, both rounding-error account OIDs read from the configuration element
     * and the gs mnemonic, then in execute resolves them by OID, applies the configuration and
     * afterwards the mnemonic.
     */
    static private class DebitCreditConfigurationFinalizer implements XMLImportFinalizer.Finalizer {

        private final Long ledgerOID;

        private final Long currencyRoundingErrorAccountOID;

        private final Long consolidationRoundingErrorAccountOID;

        private final String gsMnemonic;

        /**
         * Reads the OIDs from the element at once, so the finalizer stores only Longs and the
         * mnemonic.
         */
        DebitCreditConfigurationFinalizer(Long ledgerOID, LNElement e_debitCreditOptions, String gsMnemonic) {
            this.currencyRoundingErrorAccountOID = XMLUtil.getLong(e_debitCreditOptions, "currencyRoundingErrorAccountOID");
            this.consolidationRoundingErrorAccountOID = XMLUtil.getLong(e_debitCreditOptions, "consolidationReferenceRoundingErrorAccountOID");
            this.ledgerOID = ledgerOID;
            this.gsMnemonic = gsMnemonic;
        }

        @Override
        public void execute() {
            // The ledger is resolved by OID at execution time rather than held as a reference.
            GeneralLedger ledger = IdentifiableManager.current().getIdentifiableThrowRuntimeException(ledgerOID);
            // The configuration is set before the gs mnemonic for the same reason as in
            // initializeLedger: a gs mnemonic is refused while the ledger is a statistic book.
            ledger.setDebitCreditConfigurationChecked(DebitCreditConfiguration.createFromAccounts(ledger,
                IdentifiableManager.current().getIdentifiableThrowRuntimeException(currencyRoundingErrorAccountOID.longValue()),
                IdentifiableManager.current().getIdentifiableThrowRuntimeException(consolidationRoundingErrorAccountOID.longValue())));
            ledger.setGsMnemonic(gsMnemonic);
        }
    }

    /**
     * Indices 0 to 12 go to the parent; 13 to 15 map to the three own fields, e.g. 14 gives 14 -
     * 13 = 1, debitCreditConfiguration. Any other index throws.
     */
    @Override
    public Object _ln_getFieldValue(int i) {
        if (i < 13)
            return super._ln_getFieldValue(i);
        switch (i - 13) {
            case 0:
                return this.gsMnemonic;
            case 1:
                return this.debitCreditConfiguration;
            case 2:
                return this.subLedgerOIDs;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    /**
     * Mirrors _ln_getFieldValue: same delegation below 13 and same offset, assigning the Java
     * field directly.
     */
    @Override
    public void _ln_setFieldValue(int i, Object newValue) {
        if (i < 13) {
            super._ln_setFieldValue(i, newValue);
            return;
        }
        switch (i - 13) {
            case 0:
                this.gsMnemonic = (String)newValue;
                return;
            case 1:
                this.debitCreditConfiguration = (DebitCreditConfiguration)newValue;
                return;
            case 2:
                this.subLedgerOIDs = (PersistentArrayList<Long>)newValue;
                return;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    /**
     * 13 parent indices plus the three own fields handled by the switches, giving 16.
     */
    @Override
    public int _ln_getFieldCount() {
        return 16;
    }

    /**
     * Names follow the same offsets, e.g. index 15 gives "subLedgerOIDs".
     */
    @Override
    public String _ln_getFieldName(int i) {
        if (i < 13)
            return super._ln_getFieldName(i);
        switch (i - 13) {
            case 0:
                return "gsMnemonic";
            case 1:
                return "debitCreditConfiguration";
            case 2:
                return "subLedgerOIDs";
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    /**
     * None of the three own fields is swapped; lower indices follow the parent.
     */
    @Override
    public boolean _ln_isSwappedField(int i) {
        if (i < 13)
            return super._ln_isSwappedField(i);
        switch (i - 13) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    /**
     * Offsets the relative index by 13 and reads through txn's change manager, e.g.
     * subLedgerOIDsFieldIndex 2 reads absolute field 15.
     */
    private Object getFieldAt(int fieldIdx, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, 13 + fieldIdx, txn);
    }

    /**
     * Same offset as getFieldAt; writes go through txn's change manager rather than straight to
     * the Java field.
     */
    private void setFieldAt(Object value, int fieldIdx, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, 13 + fieldIdx, value, txn);
    }

    /**
     * Here the offset comes from the parent's field count rather than the literal 13.
     */
    private Object readSwapField(int fieldIdx, Transaction txn) {
        return txn.readSwapData(this, fieldIdx + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int fieldIdx, Transaction txn) {
        txn.writeSwapData(this, fieldIdx + super._ln_getFieldCount(), (Data)value);
    }

    /**
     * Only passes the element to the parent; no own fields are set here.
     */
    public GeneralLedger(LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }

    /**
     * Only passes the element to the parent, like the log constructor.
     */
    public GeneralLedger(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }

    private static IllegalUserActionException asRuntimeException(IllegalUserActionException e) {
        return e;
    }
}
