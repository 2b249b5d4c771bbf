/*
 * Manages saldo switches (balance switches) in the ledger at two levels: single accounts through
 * an AccountSaldoSwitchSupport and financial positions through a PositionSaldoSwitchSupport. These
 * two support objects are the handler's only state, and most public methods just delegate to one
 * of them, often after a check call on the account or position. Every method that enables,
 * modifies, disables, changes or creates a switch calls fireVetoerModified after the support has
 * changed its state. The handler also supplies killing vetoes and their message, and exports and
 * imports both supports as XML under version "1.1". The _ln_ accessors expose the two supports as
 * persistent fields 3 and 4, after the superclass's mandatory fields.
 */
package com.calnolio.summa.database.model.account.saldoswitch;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.listener.SarahCustomKillingVetoerMessage;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger.RecalculateSinglePositionSaldoSwitchEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger.SingleValuationLevelAccountSaldoSwitchEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger.SingleValuationLevelPositionSaldoSwitchEnhancer;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.shared.container.PositionSaldoSwitchContainer;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoable;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLReader;

import org.jetbrains.annotations.NotNull;

public class LedgerSaldoSwitchHandler extends DefaultIdentifiable implements KillingVetoer, SarahCustomKillingVetoerMessage, DefaultObjectGraphMember {

    /**
     * Number of leading field indices owned by the superclass; every _ln_ accessor passes indices
     * below this value to super.
     */
    private static final int MANDATORY_FIELDS_SIZE = 3;
    /**
     * Three mandatory fields plus the two support fields gives 5, so valid indices run from 0 to
     * 4.
     */
    private static final int FIELD_COUNT = MANDATORY_FIELDS_SIZE + 2;

    private static int initialState = 0;
    private static int activeState = 1;
    private static int closedState =2;

    //Events
    public static String PROPERTY_ACCOUNT_SALDO_SWITCH_CHANGED = "saldoSwitchDisabled";
    /**
     * Event property names; the field names and string values say "disabled", and they are kept as
     * they stand.
     */
    public static String PROPERTY_ACCOUNT_SALDO_SWITCH_CHANGED_FINISHED= "saldoSwitchDisabledFinished";

    /**
     * Holds the state of switches between single accounts; it is assigned in the id constructor or
     * through _ln_setFieldValue index 3.
     */
    private AccountSaldoSwitchSupport accountSaldoSwitchSupport;
    /**
     * Holds the state of switches between positions; it is assigned in the id constructor or
     * through _ln_setFieldValue index 4.
     */
    private PositionSaldoSwitchSupport positionSaldoSwitchSupport;

    public LedgerSaldoSwitchHandler(final long id) {
        // Each handler built by this constructor starts with two fresh, separate support objects.
        super(id, (NameData) Name.valueOf("LedgerSaldoSwitchHandler"));
        this.accountSaldoSwitchSupport = new AccountSaldoSwitchSupport();
        this.positionSaldoSwitchSupport = new PositionSaldoSwitchSupport();
    }

    /**
     * Returns the handler held by the current SummaRoot instead of creating one, so callers share
     * that root's switch state.
     */
    public static LedgerSaldoSwitchHandler getInstance() {
        return SummaRoot.current().getLedgerSaldoSwitchHandler();
    }

    public Set<FinancialPosition> retrievePositionsForConsolidationSaldoSwitch(ConsolidationAccountingArea consolidationAccountingArea) {
        return positionSaldoSwitchSupport.retrievePositionsForConsolidationSaldoSwitch(consolidationAccountingArea);
    }

    @Override
    public void fillKillingVetos(final KillingVetoableSet vetoables) {
        // The position support fills the veto set first and the account support second, both into
        // the same set.
        positionSaldoSwitchSupport.fillKillingVetos(vetoables);
        accountSaldoSwitchSupport.fillKillingVetos(vetoables);
    }

    @Override
    public MediaContent getCustomKillingVetoerMessage(final KillingVetoable killingVetoable) {
        // Builds a German message saying a saldo switch is active for the object and asking the
        // user to disable it before deleting. The %1 placeholder is replaced with the vetoed
        // object's toString.
        return new TextContent(UIText.textDE("" +
                "F\u00fcr das Objekt '%1' ist ein Saldowechsel aktiviert. " +
                "Bitte deaktivieren Sie den Saldowechsel, bevor Sie das Objekt l\u00f6schen.")
                .param("%1", Text.valueOf(killingVetoable.toString()))
                .build());
    }

    /**
     * Chooses the transaction type by switch kind. The account-level switch is checked first, so
     * an account that is in both kinds takes the account path. Otherwise the account's parent
     * position decides. An account in neither kind raises IllegalStateException.
     */
    public TransactionType getTransactionTypeFor(BookableAccount account, long amount) {
        if(isAccountSaldoSwitchAccount(account)){
            return accountSaldoSwitchSupport.getTransactionTypeFor(account, amount);
        }
        else if(positionSaldoSwitchSupport.isSaldoSwitchPosition(account.getParentPosition())){
            return positionSaldoSwitchSupport.getTransactionTypeFor(account, amount);
        } else {
            throw new IllegalStateException("snh: account "+ account + " doesn't belong to saldoSwitch");
        }
    }

    public void enableAccountSaldoSwitch(final BookableAccount debitAccount, final FinancialPosition creditPosition, final SaldoSwitchBookingInformation saldoSwitchBookingInformation) {
        accountSaldoSwitchSupport.enableAccountSaldoSwitch(debitAccount, creditPosition, saldoSwitchBookingInformation);
        fireVetoerModified();
    }

    public void modifyAccountSaldoSwitch(final BookableAccount debitAccount, final SaldoSwitchBookingInformation newSaldoSwitchBookingInformation) {
        accountSaldoSwitchSupport.modifyAccountSaldoSwitch(debitAccount, newSaldoSwitchBookingInformation);
        fireVetoerModified();
    }

    /**
     * Any account of a pair can be passed in, because the activation account is resolved first and
     * the opposite account is derived from it.
     */
    public void disableAccountSaldoSwitch(BookableAccount account) {
        BookableAccount saldoSwitchActivationAccount = getSaldoSwitchActivationAccount(account);
        BookableAccount oppositeAccount = getOppositeSaldoSwitchAccount(saldoSwitchActivationAccount);

        // Both accounts are captured before the switch is disabled, so the recalculation and the
        // finishing call below work on the same pair.
        accountSaldoSwitchSupport.disableAccountSaldoSwitch(saldoSwitchActivationAccount, oppositeAccount);
        fireVetoerModified();

        // After the account switch is gone, the position saldo switches above each account, and
        // above any currency difference account, are recalculated.
        verifySaldoSwitchAccount(saldoSwitchActivationAccount);
        verifySaldoSwitchAccount(oppositeAccount);

        // The finishing notification runs last, after the veto change and both recalculations.
        accountSaldoSwitchSupport.disableAccountSaldoSwitchFinished(saldoSwitchActivationAccount, oppositeAccount);
    }

    public Set<BookableAccount> getAllSaldoSwitchActivationAccounts() {
        return accountSaldoSwitchSupport.getAllSaldoSwitchActivationAccounts();
    }

    public boolean isAccountSaldoSwitchAccount(final Account account) {
        return accountSaldoSwitchSupport.isAccountSaldoSwitchAccount(account);
    }

    /**
     * Each lookup below first runs checkAccountSaldoSwitchAccount and only then casts to
     * BookableAccount. A caller should pass an account that passes that check.
     */
    public BookableAccount getDebitSaldoSwitchAccount(final Account ledgerAccount) {
        accountSaldoSwitchSupport.checkAccountSaldoSwitchAccount(ledgerAccount);
        return accountSaldoSwitchSupport.getDebitSaldoSwitchAccount((BookableAccount)ledgerAccount);
    }

    public BookableAccount getCreditSaldoSwitchAccount(final Account ledgerAccount) {
        accountSaldoSwitchSupport.checkAccountSaldoSwitchAccount(ledgerAccount);
        return accountSaldoSwitchSupport.getCreditSaldoSwitchAccount((BookableAccount)ledgerAccount);
    }

    public BookableAccount getSaldoSwitchActivationAccount(final Account ledgerAccount) {
        accountSaldoSwitchSupport.checkAccountSaldoSwitchAccount(ledgerAccount);
        return accountSaldoSwitchSupport.getSaldoSwitchActivationAccount((BookableAccount)ledgerAccount);
    }

    public SaldoSwitchBookingInformation getSaldoSwitchBookingInformationForAccount(final Account account) {
        accountSaldoSwitchSupport.checkAccountSaldoSwitchAccount(account);
        return accountSaldoSwitchSupport.getSaldoSwitchBookingInformation((BookableAccount)account);
    }

    /**
     * Returns the other account of the pair that the given account belongs to;
     * disableAccountSaldoSwitch uses it to find the partner of the activation account.
     */
    public BookableAccount getOppositeSaldoSwitchAccount(final BookableAccount ledgerAccount) {
        accountSaldoSwitchSupport.checkAccountSaldoSwitchAccount(ledgerAccount);
        return accountSaldoSwitchSupport.getOppositeSaldoSwitchAccount(ledgerAccount);
    }

    /**
     * Passes straight to the support without the account check, so it can be called for an account
     * that has no switch yet.
     */
    public Name getNameForOppositeAccount(final BookableAccount ledgerAccount, final SaldoSwitchBookingInformation saldoSwitchBookingInformationLedger) {
        return accountSaldoSwitchSupport.getNameForOppositeAccount(ledgerAccount, saldoSwitchBookingInformationLedger);
    }

    @Override
    @NotNull
    public Set<Permission> getWriteAccessPermissions() {
        // An empty set: this handler asks for no write-access permissions.
        return Collections.emptySet();
    }



    // ==========================================================================================================================================
    // =================================== Saldenwechselverbuchung auf Positionsebene ===========================================================
    // ==========================================================================================================================================

    /**
     * Recalculates the position saldo switch of the given account and, if it lies below another position,
     * the one of its currency difference account.
     */
    private void verifySaldoSwitchAccount(BookableAccount sourceAccount) {
        recalculatePositionSaldoSwitch(sourceAccount);
        // Accounts without a currency difference account stop after their own recalculation.
        if (!sourceAccount.hasACurrencyDifferenceAccount()) {
            return;
        }
        //if same parent position, then it was already recalculated.
        if(sourceAccount.getParentPosition() == sourceAccount.getCurrencyDifferenceAccount().getParentPosition()) {
            return;
        }
        recalculatePositionSaldoSwitch(sourceAccount.getCurrencyDifferenceAccount());
    }

    /**
     * Iterates the saldo switch positions above the account in the order the support returns them
     * and stops after the first one. Only that position's debit and credit accounts are
     * recalculated, and nothing happens if the set is empty. The position getters also run
     * checkSaldoSwitchPosition on it.
     */
    private void recalculatePositionSaldoSwitch(BookableAccount account){
        for (final FinancialPosition financialPosition : positionSaldoSwitchSupport.getAllSaldoSwitchParentPositionsIncludingItself(account)) {
            RecalculateSinglePositionSaldoSwitchEnhancer.recalculateLedgerPositionSaldoSwitchEnhancer(getDebitPositionSaldoSwitchAccount(financialPosition), getCreditPositionSaldoSwitchAccount(financialPosition), false);
            break;
        }
    }

    /**
     * Dispatches on the runtime type: organisation groups and consolidation accounting areas each
     * have their own support query. Any other object, and null, gives false.
     */
    public boolean isConsolidationSaldoSwitchActivatedFor(final Object parentObject) {
        if (parentObject instanceof OrganisationGroup) {
            return positionSaldoSwitchSupport.isConsolidationSaldoSwitchActivatedFor((OrganisationGroup)parentObject);
        }
        if (parentObject instanceof ConsolidationAccountingArea) {
            return positionSaldoSwitchSupport.isConsolidationSaldoSwitchActivatedFor((ConsolidationAccountingArea) parentObject);
        }
        return false;
    }

    /**
     * Returns true if the position saldoswitch is activated for this combination of organisation group and saldoswich position.
     */
    public boolean isConsolidationSaldoSwitchActivatedFor(final FinancialValueHolder parentObject, final FinancialPosition position) {
        // Non-switch positions return false before the parent type is looked at, and only an
        // OrganisationGroup parent reaches the support. A ConsolidationAccountingArea here gives
        // false, unlike in the one-argument overload.
        if (!isSaldoSwitchPosition(position)) {
            return false;
        }
        if(!(parentObject instanceof OrganisationGroup))
            return false;
        return positionSaldoSwitchSupport.isConsolidationSaldoSwitchActivatedFor((OrganisationGroup) parentObject, position);
    }

    public Map<FinancialPosition, Set<OrganisationGroup>> retrieveDebitPositionsToConsolidationGroupsSubset(
            final Set<OrganisationGroup> organisationGroups) {
        return positionSaldoSwitchSupport.retrieveDebitPositionsToConsolidationGroupsSubset(organisationGroups);
    }

    public PositionSaldoSwitchContainer createPositionSaldoSwitchContainerInLedgerContext(LedgerPosition selectedPosition) {
        // Collects the current saldo switch positions, passing a new empty map, and builds the
        // container for the selected ledger position from that list.
        final List<FinancialPosition> financialPositions = positionSaldoSwitchSupport.retrieveSaldoSwitchPositions(new HashMap<>());
        return positionSaldoSwitchSupport.createPositionSaldoSwitchContainer(selectedPosition, financialPositions);
    }

    public SaldoSwitchBookingInformation getSaldoSwitchBookingInformationForPosition(FinancialPosition position) {
        return positionSaldoSwitchSupport.getSaldoSwitchBookingInformation(position);
    }

    public void enablePositionSaldoSwitch(PositionSaldoSwitchContainer positionSaldoSwitchContainer) {
        positionSaldoSwitchSupport.enablePositionSaldoSwitch(positionSaldoSwitchContainer);
        fireVetoerModified();
    }

    public void modifyPositionSaldoSwitch(PositionSaldoSwitchContainer positionSaldoSwitchContainer, boolean reducedModificationMode) {
        // Resolves the container's debit position back to its object. This is the switch state
        // before the change, and it must pass checkSaldoSwitchPosition before it is passed to the
        // modification.
        FinancialPosition oldDebitPosition = (FinancialPosition) SarahServerUtil.getIdentifiableOrNull(positionSaldoSwitchContainer.getDebitPosition());
        positionSaldoSwitchSupport.checkSaldoSwitchPosition(oldDebitPosition);
        positionSaldoSwitchSupport.modifyPositionSaldoSwitch(positionSaldoSwitchContainer, reducedModificationMode, oldDebitPosition);
        fireVetoerModified();
    }

    public FinancialPosition getActivationPosition(FinancialPosition position) {
        // Throws through checkSaldoSwitchPosition for positions that are not saldo switch
        // positions, then returns the position that activated the switch.
        positionSaldoSwitchSupport.checkSaldoSwitchPosition(position);
        return positionSaldoSwitchSupport.getActivationPosition(position);
    }

    /**
     * Called when a switch position's transaction category has changed; it checks the position,
     * lets the support react and refreshes the vetoes.
     */
    public void saldoSwitchPositionTransactionCategoryChanged(FinancialPosition position) {
        positionSaldoSwitchSupport.checkSaldoSwitchPosition(position);
        positionSaldoSwitchSupport.transactionCategoryChanged(position);
        fireVetoerModified();
    }

    /**
     * Checks the position before disabling; the vetoes are refreshed after the support has removed
     * the switch.
     */
    public void disablePositionSaldoSwitch(FinancialPosition position) {
        positionSaldoSwitchSupport.checkSaldoSwitchPosition(position);
        positionSaldoSwitchSupport.disablePositionSaldoSwitch(position);
        fireVetoerModified();
    }

    public boolean isSaldoSwitchPosition(FinancialPosition financialPosition) {
        return positionSaldoSwitchSupport.isSaldoSwitchPosition(financialPosition);
    }

    public boolean isConsolidationPositionSaldoSwitch(FinancialPosition position) {
        return positionSaldoSwitchSupport.isConsolidationPositionSaldoSwitch(position);
    }

    /**
     * Recalculates the nearest saldo switch position above the old parent and above the new
     * parent, so both affected switches are updated after a position moves. For example, a move
     * from a switched subtree into a tree without any switch recalculates only the old side. The
     * support getters are called without a check because findSaldoSwitchParentPosition has already
     * confirmed the position.
     */
    public void checkRecalculateForParentPositionChange(FinancialPosition oldParentPosition, FinancialPosition newParentPosition) {
        if(oldParentPosition != null){
            FinancialPosition oldSaldoSwitchPositionParent = oldParentPosition == null ? null : findSaldoSwitchParentPosition(oldParentPosition);
            if(oldSaldoSwitchPositionParent != null) {
                RecalculateSinglePositionSaldoSwitchEnhancer.recalculateLedgerPositionSaldoSwitchEnhancer(positionSaldoSwitchSupport.getDebitAccount(oldSaldoSwitchPositionParent), positionSaldoSwitchSupport.getCreditAccount(oldSaldoSwitchPositionParent), false);
            }
        }
        if(newParentPosition != null){
            FinancialPosition newSaldoSwitchPositionParent = newParentPosition == null ? null : findSaldoSwitchParentPosition(newParentPosition);
            if(newSaldoSwitchPositionParent != null) {
                RecalculateSinglePositionSaldoSwitchEnhancer.recalculateLedgerPositionSaldoSwitchEnhancer(positionSaldoSwitchSupport.getDebitAccount(newSaldoSwitchPositionParent), positionSaldoSwitchSupport.getCreditAccount(newSaldoSwitchPositionParent), false);
            }
        }
    }

    /**
     * Each valuation level group gets the account-level recalculation first and then the
     * position-level recalculation over all debit switch positions. The set of debit positions is
     * fetched again for each group, and an empty group set does nothing.
     */
    public void recalculateAllSaldoSwitches(Set<ValuationLevelGroup> groups) {
        for (ValuationLevelGroup group : groups) {
            SingleValuationLevelAccountSaldoSwitchEnhancer.recalculateLedgerAccountSaldoSwitchEnhancer(group);
            SingleValuationLevelPositionSaldoSwitchEnhancer.recalculateLedgerPositionSaldoSwitchEnhancer(group, positionSaldoSwitchSupport.getAllDebitSaldoSwitchPositions());
        }
    }

    /**
     * Returns the other position of a switch pair, or null, as the method name indicates.
     */
    public FinancialPosition getOppositePositionOrNull(FinancialPosition financialPosition) {
        return positionSaldoSwitchSupport.getOppositePositionOrNull(financialPosition);
    }

    public boolean isPositionSaldoSwitchAccount(Account account) {
        return positionSaldoSwitchSupport.isPositionSaldoSwitchAccount(account);
    }

    /**
     * Checks the position, then reports whether its switch is kept per legal entity partner.
     */
    public boolean isPositionSaldoSwitchPerLegalEntityPartner(FinancialPosition position) {
        positionSaldoSwitchSupport.checkSaldoSwitchPosition(position);
        return positionSaldoSwitchSupport.isPerLegalEntityPartner(position);
    }

    public Collection<ConsolidationAccountingArea> getConsolidationAccountingAreas(FinancialPosition position) {
        return positionSaldoSwitchSupport.getConsolidationAccountingAreas(position);
    }

    public Set<OrganisationGroup> getConsolidationGroups(FinancialPosition position) {
        return positionSaldoSwitchSupport.getConsolidationGroups(position);
    }

    public ConsolidationAccountingArea getConsolidationAccountingAreaOrNullFor(FinancialPosition position, FinancialValueHolder financialValueHolder) {
        return positionSaldoSwitchSupport.getConsolidationAccountingAreaOrNullFor(position, financialValueHolder);
    }

    public Set<FinancialPosition> getAllDebitSaldoSwitchPositions() {
        return positionSaldoSwitchSupport.getAllDebitSaldoSwitchPositions();
    }

    /**
     * Both position account getters run checkSaldoSwitchPosition first;
     * recalculatePositionSaldoSwitch relies on them to get the pair of accounts to recalculate.
     */
    public BookableAccount getCreditPositionSaldoSwitchAccount(FinancialPosition position) {
        positionSaldoSwitchSupport.checkSaldoSwitchPosition(position);
        return positionSaldoSwitchSupport.getCreditAccount(position);
    }

    public BookableAccount getDebitPositionSaldoSwitchAccount(FinancialPosition position) {
        positionSaldoSwitchSupport.checkSaldoSwitchPosition(position);
        return positionSaldoSwitchSupport.getDebitAccount(position);
    }

    public String getPositionAccountName(FinancialPosition position) {
        return positionSaldoSwitchSupport.getPositionAccountName(position);
    }

    /**
     * Returns an ordered set that can include the value holder's own position;
     * recalculatePositionSaldoSwitch uses only its first element.
     */
    public LinkedHashSet<FinancialPosition> getAllSaldoSwitchParentPositionsIncludingItself(ValueHolder valueHolder) {
        return positionSaldoSwitchSupport.getAllSaldoSwitchParentPositionsIncludingItself(valueHolder);
    }

    public BookableAccount getSaldoSwitchPositionChildAccount(FinancialPosition position) {
        return positionSaldoSwitchSupport.getSaldoSwitchPositionChildAccount(position);
    }

    // adds no further kill rejecting reasons
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {}


    // ==========================================================================================================================================
    // ===================================================== XML =====================================================================
    // ==========================================================================================================================================



    public void exportXML(XMLFileWriter writer){
        // Writes version "1.1", the only version the initializers in importXML accept, followed by
        // one element for the account support and one for the position support.
        writer.setVersionID("1.1");
        LNElement rootElement = writer.getLNRootElement();
        rootElement.addChild(accountSaldoSwitchSupport.createXMLElement("AccountSaldoSwitchSupportElement"));
        rootElement.addChild(positionSaldoSwitchSupport.createXMLElement("PositionSaldoSwitchSupportElement"));
    }

    /**
     * Reads the file's version ID and opens its reader; an IOException is rethrown as
     * IllegalStateException carrying the exception's message.
     */
    public void importXML(XMLFileReader xmlFileReader){
        String versionID = xmlFileReader.getVersionID();
        XMLReader reader = null;
        try {
            reader = xmlFileReader.getReader();
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }

        // The first initializer whose handleVersion accepts the ID fills the model and ends the
        // import. If no initializer matches, IllegalArgumentException reports the ID; with the one
        // initializer here, only "1.1" is accepted.
        for (final LedgerSaldoSwitchHandlerXMLInitializer initializer : new LedgerSaldoSwitchHandlerXMLInitializer[]{new LedgerSaldoSwitchHandlerXMLInitializer_Version_1_1()}) {
            if (initializer.handleVersion(versionID)) {
                initializer.initSaldoSwitchModelByReader(reader);
                return;
            }
        }

        throw new IllegalArgumentException("unsupported versionID = "+versionID);
    }

    // ==========================================================================================================================================
    // ===================================================== FILL FOR XML =====================================================================
    // ==========================================================================================================================================

    public void createPositionSaldoSwitchFromXML(BookableAccount oldDebitAccount,
                                                 BookableAccount oldCreditAccount,
                                                 Map<OrganisationGroup, ConsolidationAccountingArea> organisationElementMap,
                                                 SaldoSwitchBookingInformation saldoSwitchBookingInformationPosition,
                                                 Map<OrganisationElement, Integer> caarea2Shadowcalcflag) {

        // The account value caching flags of the organisation groups are set from the shadow
        // calculation map before the position switch is created from the old debit and credit
        // accounts.
        SummaRoot.current().getOrganisationElementFacade().setOrganisationGroupsDoCacheAccountValuesHereFlag(organisationElementMap, caarea2Shadowcalcflag);

        positionSaldoSwitchSupport.createPositionSaldoSwitchFromXML(oldDebitAccount, oldCreditAccount, organisationElementMap, saldoSwitchBookingInformationPosition);
        fireVetoerModified();
    }

    /**
     * Rebuilds an account switch pair with its booking information during XML import, then
     * refreshes the vetoes like enableAccountSaldoSwitch does.
     */
    public void createAccountSaldoSwitchFromXML(BookableAccount debitAccountActivation, BookableAccount oppositeAccountActivation, SaldoSwitchBookingInformation saldoSwitchBookingInformationActivation) {
        accountSaldoSwitchSupport.createAccountSaldoSwitchFromXML(debitAccountActivation, oppositeAccountActivation, saldoSwitchBookingInformationActivation);
        fireVetoerModified();
    }


    /**
     * Walks up the parent chain, starting with the position itself, and returns the first saldo
     * switch position found. It returns null when the chain ends without one, or when null is
     * passed in.
     */
    private FinancialPosition findSaldoSwitchParentPosition(FinancialPosition financialPosition) {
        while(financialPosition != null){
            if(isSaldoSwitchPosition(financialPosition)){
                return financialPosition;
            } else {
                financialPosition = financialPosition.getParent();
            }
        }
        return null;
    }

    /**
     * Indices below 3 belong to the superclass. For example, index 4 becomes 4 - 3 = 1 and returns
     * the position support, while index 5 throws IllegalStateException.
     */
    @Override
    public Object _ln_getFieldValue(int index) {
        if (index < MANDATORY_FIELDS_SIZE) {
            return super._ln_getFieldValue(index);
        }
        switch (index - MANDATORY_FIELDS_SIZE) {
            case 0:
                return accountSaldoSwitchSupport;

            case 1:
                return positionSaldoSwitchSupport;

            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < MANDATORY_FIELDS_SIZE) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - MANDATORY_FIELDS_SIZE) {
            case 0:
                this.accountSaldoSwitchSupport = (AccountSaldoSwitchSupport) value;
                break;

            case 1:
                this.positionSaldoSwitchSupport = (PositionSaldoSwitchSupport) value;
                break;

            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return FIELD_COUNT;
    }

    /**
     * Uses the same index mapping and returns the Java field names for index 3 and index 4.
     */
    @Override
    public String _ln_getFieldName(int index) {
        if (index < MANDATORY_FIELDS_SIZE) {
            return super._ln_getFieldName(index);
        }
        switch (index - MANDATORY_FIELDS_SIZE) {
            case 0:
                return "accountSaldoSwitchSupport";

            case 1:
                return "positionSaldoSwitchSupport";

            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Neither support field is marked as swapped; the superclass decides for the indices below 3.
     */
    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < MANDATORY_FIELDS_SIZE) {
            return super._ln_isSwappedField(index);
        }
        switch (index - MANDATORY_FIELDS_SIZE) {
            case 0:
                return false;

            case 1:
                return false;

            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Takes an index counted from the first field after the superclass's fields and reads through
     * the transaction's change manager. For example, index 0 becomes absolute index 3, which is
     * the account support.
     */
    private Object readFieldValue(int indexWithoutMagic, Transaction tx) {
        return _ln_getChangeManager(tx).getFieldValue(this, MANDATORY_FIELDS_SIZE + indexWithoutMagic, tx);
    }

    /**
     * Writes through the transaction's change manager, using the same index offset as
     * readFieldValue.
     */
    private void writeFieldValue(Object value, int indexWithoutMagic, Transaction tx) {
        _ln_getChangeManager(tx).setFieldValue(this, MANDATORY_FIELDS_SIZE + indexWithoutMagic, value, tx);
    }

    /**
     * Swap data is addressed after the superclass's field count as reported by
     * super._ln_getFieldCount().
     */
    private Object readSwapField(int indexWithoutMagic, Transaction tx) {
        return tx.readSwapData(this, super._ln_getFieldCount() + indexWithoutMagic);
    }

    /**
     * Uses the same offset as readSwapField; the value must be a Data object because of the cast.
     */
    private void writeSwapField(Object value, int indexWithoutMagic, Transaction tx) {
        tx.writeSwapData(this, super._ln_getFieldCount() + indexWithoutMagic, (Data) value);
    }


    //#######################################################################
    //Cast Constructors
    //#######################################################################

    public LedgerSaldoSwitchHandler(LogConstructorElement logConstructorElement) {
        // Neither support field is assigned in this constructor or the next; the only other code
        // in this class that sets them is _ln_setFieldValue.
        super(logConstructorElement);
    }

    public LedgerSaldoSwitchHandler(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }

    /**
     * Contract for the XML readers used by importXML: handleVersion says whether the version ID is
     * accepted, and initSaldoSwitchModelByReader is then called once with the open reader.
     */
    public interface LedgerSaldoSwitchHandlerXMLInitializer {
        boolean handleVersion(String versionID);
        void initSaldoSwitchModelByReader(XMLReader file);
    }

}
