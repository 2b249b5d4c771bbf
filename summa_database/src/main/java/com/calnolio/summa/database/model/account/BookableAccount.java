/*
 * Models a bookable ledger account as a node in a financial position tree. Most detail state lives
 * in a DetailsHandlerMediator that this class forwards to: debit/credit type, currency difference
 * links, general ledger carried-forward (GL-FS) settings and individual-name flags. Category reads
 * and writes go through a transaction category handler. A URI path segment is kept in step with
 * the domain ID. Moving the account through setParentPosition notifies the ledger change handler,
 * the reference position manager and the journal counter-booking handler, in that order around the
 * actual parent switch. Change events are raised on creation, rename, edit and kill. Fields are
 * exposed to the persistence layer by index, with the superclass owning indices 0 to 6 and this
 * class 7 to 9.
 */
package com.calnolio.summa.database.model.account;

import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.DefaultAccountTransactionCategoryHandler;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.TransactionCategoryHandler;
import com.calnolio.summa.database.model.account.bookableaccounthandler.DetailsHandlerMediator;
import com.calnolio.summa.database.model.account.bookableaccounthandler.DetailsHandlerMediatorCapable;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.ValueAffectingTransactionTypesProvider;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.Tuple;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolderUtil;
import com.calnolio.summa.database.model.financial.accounttype.AccountTypeChanger;
import com.calnolio.summa.database.model.financial.ledger.DebitCreditConfiguration;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedgerCarriedForwardConfiguration;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.financial.reference.ReferencePositionManager;
import com.calnolio.summa.database.model.financial.rql.account.AccountRQLCapable;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * As a CounterBookingOwner the account is always a leaf, since it reports no owner children. Its
 * parent owner is its parent position only when that position is itself a CounterBookingOwner.
 */
public class BookableAccount extends AbstractAccount
	implements CounterBookingOwner, ChangeEventOwner, ChangeEventContextProvider, AccountRQLCapable,
	           ValueAffectingTransactionTypesProvider, DefaultObjectGraphMember
{
	//-- MODEL ---------------------------------------------------------------------------------------------------------

	private DetailsHandlerMediatorCapable detailsHandlerFacade;

	/**
	 * The two public constructors set this to a DefaultAccountTransactionCategoryHandler. The log
	 * and instance constructors leave it for the persistence layer to fill through
	 * _ln_setFieldValue at absolute index 8.
	 */
	private TransactionCategoryHandler<BookableAccount> transactionCategoryHandler;

	/**
	 * Absolute field index 9 (slot 2 plus the offset 7). Domain methods read and write it only
	 * through the transaction change manager, in getPathSegment and domainIDChanged, never by
	 * direct field access.
	 */
	private URIPathSegment segment;

	/**
	 * Copies the sub-ledger carried-forward settings of the target position (atGLRoot false)
	 * before attaching the parent. Only then does setParentPosition run its move notifications.
	 */
	public static BookableAccount createBookableAccountUsingPositionConfig(
		FinancialPosition position, ParentPositionChangeProperties props)
	{
		BookableAccount acc = new BookableAccount(position.getAccountType());
		acc.setGeneralCarriedForwardAccountConfiguration(position, false);
		acc.setParentPosition(position, props);
		return acc;
	}

	/**
	 * Creates a new {@code BookableAccount} of the given account type. The parent position has to be set separately.
	 */
	public BookableAccount(AccountType accType)
	{
		super(accType);
		// Both delegates are assigned before any further call, because nearly every public
		// accessor below dereferences them.
		this.transactionCategoryHandler = new DefaultAccountTransactionCategoryHandler();
		detailsHandlerFacade = new DetailsHandlerMediator(this);
		// isChangeEventEnabled returns true in this class, so every new account raises a change
		// event with code 1005 unless a subclass overrides it.
		if (this.isChangeEventEnabled()) {
			ChangeEventService.get().create(this, this, 1005, new ChangeEventParameter[0]);
		}
		this.handleDomainID();
	}

	/**
	 * Restores an existing account from given XML container.
	 */
	public BookableAccount(LNElement accountElement)
	{
		// Unlike the type-based constructor, restoring from XML raises no change event.
		super(accountElement);
		// The mediator must exist before initFromXMLElement runs, because that method both sets
		// the category and hands the element to the mediator.
		detailsHandlerFacade = new DetailsHandlerMediator(this);
		transactionCategoryHandler = new DefaultAccountTransactionCategoryHandler();
		this.initFromXMLElement(accountElement);
		this.handleDomainID();
	}

	public final boolean isConsolidationReferenceRoundingErrorAccount()
	{
		// Only a general ledger carries a debit/credit configuration, so an account under any
		// other model type is never the consolidation rounding-error account.
		FinancialPositionModel positionModel = this.getPositionModel();
		if (!(positionModel instanceof GeneralLedger)) {
			return false;
		}
		DebitCreditConfiguration debitCreditConfig
			= ((GeneralLedger) positionModel).getDebitCreditConfiguration();

		return equals(debitCreditConfig.getConsolidationReferenceRoundingErrorAccount());
	}

	@Override
	protected void domainIDChanged()
	{
		// The transaction is captured before the superclass hook runs, so the path segment is
		// written into the transaction that was current on entry.
		Transaction txn = Transaction.current();
		super.domainIDChanged();
		// Encodes the domain ID for use as a URI path segment and stores it in slot 2, where
		// getPathSegment reads it back.
		String encodedPathSegment = AbstractDynamicRQLResourceManager.encode(this.getDomainID());
		this.setFieldValueInTransaction(URIPathSegment.valueOf(encodedPathSegment), 2, txn);
	}

	@Override
	public URIPathSegment getPathSegment()
	{
		// Reads the value as seen by the current transaction through the change manager rather
		// than the raw field.
		Transaction txn = Transaction.current();
		return (URIPathSegment) this.getFieldValueInTransaction(2, txn);
	}

	@NotNull
	@Override
	public UIText getType()
	{
		return this.detailsHandlerFacade.getType();
	}

	//-- BEGIN ValueAffectingTransactionTypesProvider METHODS ----------------------------------------------------------

	@Override
	public Collection<TransactionType> fetchValueAffectingTransactionTypes()
	{
		// The result is an unmodifiable view: callers cannot change the category's type collection
		// through it, but later changes to the category still show through.
		return Collections.unmodifiableCollection(this.getTransactionCategory().getTransactionTypes());
	}

	//-- END ValueAffectingTransactionTypesProvider METHODS ------------------------------------------------------------

	//-- BEGIN BUSINESS EVENT SUPPORT ----------------------------------------------------------------------------------

	@Override
	public final void setTransactionCategory(TransactionCategory category, boolean reset, boolean toPredecessor)
	{
		// The carried-forward check runs before the handler switches categories, so registered
		// sub-ledger accounts are reset while the old category is still in place.
		if (this.detailsHandlerFacade.isGeneralLedgerCarriedForwardAccount()) {
			// the new category lacks the carried-forward transaction type:
			// the sub-ledger accounts of this account are reset to the default transaction type
			TransactionType glfsTT = this.detailsHandlerFacade.getGeneralLedgerCarriedForwardTransactionType();
			if (!category.containsTransactionType(glfsTT)) {
				SummaRoot.current().getGeneralLedgerCarriedForwardAccountConfigManager()
					.getSubLedgerAccountsOrNullFor(this)
					.forEach(subLedgerAccount -> {
						subLedgerAccount.setGeneralLedgerCarriedForwardAccountTransactionType(
							SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType());
					});
			}
		}
		// The reset and toPredecessor flags pass through unchanged, with this account given to the
		// handler as owner.
		this.getTransactionCategoryHandler().setTransactionCategory(category, this, reset, toPredecessor);
	}

	@Override
	@NotNull
	public final TransactionCategory getTransactionCategory()
	{
		return this.getTransactionCategoryHandler().getTransactionCategory(this);
	}

	public final TransactionCategoryHandler<BookableAccount> getTransactionCategoryHandler()
	{
		return this.transactionCategoryHandler;
	}

	//-- END BUSINESS EVENT SUPPORT ----------------------------------------------------------------------------------------

	//-- BEGIN ChangeEventOwner SUPPORT --------------------------------------------------------------------------------

	public final short getChangeEventCategoryID()
	{
		// A fixed identifier for this owner kind, not derived from instance state.
		return 50;
	}

	@Override
	public long getChangeEventContextOID()
	{
		// Groups change events under the object ID of the parent position's model, so a parent
		// must be set before this is called.
		return this.getParentPosition().getPositionModel().getObjectID();
	}

	@Override
	public void setParentPosition(FinancialPosition parent, ParentPositionChangeProperties props)
	{
		FinancialPosition oldParent = this.getParentPosition();

		// Setting the same parent again, including null to null, returns early and fires none of
		// the notifications below.
		if (Util.equals(oldParent, parent)) {
			return;
		}
		BookableAccountValidator.validateAccountPlacement(this, parent, parent);
		// True when the database does not report this account as newly created. This flag gates
		// the ledger-change, counter-booking and debit/credit reference handling further down.
		boolean causedByCopyXML = !DatabaseAccess.current().isNewCreated(this);
		boolean modelInitialized = causedByCopyXML && ModelRoot.isModelInitialized();

		// While the old parent is still attached, this.getPositionModel() still names the old
		// ledger. The handler is told about a general or sub-ledger departure before the switch,
		// and receives the new model.
		if (modelInitialized && this.getParentPosition() != null) {
			PositionModelType oldModelType = this.getPositionModel().getPositionModelType();
			if (oldModelType == PositionModelType.General_Ledger || oldModelType == PositionModelType.Sub_Ledger) {
				LedgerModelChangeHandler.positionModelWillChange(parent.getPositionModel(), this);
			}
		}

		super.setParentPosition(parent, props); /* actually change the parent */

		// Only a move between two non-null parents is reported after the switch. A first
		// attachment or a detachment reports nothing here.
		if (oldParent != null && parent != null) // inform position model of successful move
		{
			LedgerModelChangeHandler.positionModelHasChanged(
				oldParent.getPositionModel(), parent.getPositionModel(), this);
		}
		// Moving from a non-folder parent into a folder pins the old parent's debit/credit type
		// onto this account. For example, an account under a credit position that moves into a
		// folder stays credit.
		boolean movedBetweenFolders
			= oldParent != null && !oldParent.isFolder() && parent != null && parent.isFolder();
		if (movedBetweenFolders) {
			this.setDebitCreditType(oldParent.getDebitCreditType());
		}

		// changeOfAccountType is false here, so auto-complete rebooking depends only on the parent
		// having changed.
		this.handleParentPositionChange(parent, oldParent, causedByCopyXML, false);

		if (oldParent != null && !Util.equals(oldParent, parent)) {
			// The reference position manager is told the account has moved away from the old
			// parent.
			ReferencePositionManager.movedReferencesTo(oldParent, this);
		}
		// debit/credit side of the parent changed
		if (causedByCopyXML && oldParent != null && oldParent.getDebitCreditType() != parent.getDebitCreditType()) {
			ReferencePositionManager.debitCreditTypeChanged(this);
		}
	}

	//-- END ChangeEventOwner SUPPORT --------------------------------------------------------------------------------------

	//-- BEGIN NAME SUPPORT ------------------------------------------------------------------------------------------------

	protected void validateName(NameData name)
	{
		// Requires a name to be present; further rules come from IdentifiableUtil.
		IdentifiableUtil.validateNamePresence(name);
	}

	@Override
	public boolean setName(NameData name, boolean addnameToHistory)
	{
		// The rename event, which carries the new name, is created only when the superclass
		// accepted the name.
		boolean success = super.setName(name, addnameToHistory);

		if (success && this.isChangeEventEnabled()) {
			ChangeEventService.get().create(this, this, 1007,
			                                new ChangeEventParameter[]{new NameParameter(name)});
		}

		return success;
	}

	//-- END NAME SUPPORT --------------------------------------------------------------------------------------------------

	//-- BEGIN TREE SUPPORT ------------------------------------------------------------------------------------------------

	@Override
	public AccountTreeDataNode createTreeDataNode(@NotNull Symbol performer, int permissions)
	{
		AccountTreeDataNode node = super.createTreeDataNode(performer, permissions);
		// Needs a parent position, since the model type is read through it.
		node.setPositionModelType(this.getPositionModel().getPositionModelType());

		if (this.isChangeEventEnabled()) {
			node.setShowChangeEventProtocolEnabled();
		}

		if (this.isCurrencyDifferenceAccount()) {
			// The assertion expects the mediator to hold a master account whenever this is a
			// currency difference account.
			Account mainAcc = this.detailsHandlerFacade.getCurrencyDifferenceMasterAccount();
			assert mainAcc != null;
			node.setCurrencyDifferenceMasterAccount(mainAcc.createIdentifiableView());
		}

		// The mediator decides how the saldo switch is shown on the node.
		this.detailsHandlerFacade.handleSaldoSwitch(node);

		node.setHasACurrencyDifferenceAccount(this.hasACurrencyDifferenceAccount());

		// The retained-earnings flag comes from the global carried-forward config manager, not
		// from the mediator.
		node.setRetainedEarningsAccount(
			SummaRoot.current().getGeneralLedgerCarriedForwardAccountConfigManager().isGeneralLedgerCarriedForwardAccount(this));

		return node;
	}

	//-- END TREE SUPPORT --------------------------------------------------------------------------------------------------

	@Override
	public void fillKillingVetos(KillingVetoableSet vetos)
	{
		super.fillKillingVetos(vetos);
		// Adding the configured carried-forward account and transaction type as vetoing subjects
		// means killing either of them is checked against this account.
		this.getTransactionCategoryHandler().fillKillingVetoerSubjects(vetos);
		// incorporate GL-FS configuration in vetos
		vetos.add(this.detailsHandlerFacade.getGeneralLedgerCarriedForwardAccount());
		vetos.add(this.detailsHandlerFacade.getGeneralLedgerCarriedForwardTransactionType());
	}

	@Override
	public void changeAccountType(AccountType newAccountType, boolean correctSaldoDirection,
	                              boolean failIfValueHolderReferenceExists)
	{
		// Delegates to the full variant with no add-or-remove changer.
		this.changeAccountType(newAccountType, correctSaldoDirection,
		                       null, failIfValueHolderReferenceExists);
	}

	@Override
	public void changeAccountType(AccountType newAccountType, boolean correctSaldoDirection,
	                              @Nullable AccountTypeChanger addOrRemoveChanger,
	                              boolean failIfValueHolderReferenceExists)
	{
		// Validation runs before the superclass changes anything, so a rejected type is caught
		// before the account type is touched.
		ValueHolderUtil.validateNewAccountTypeForDefaultValueHolder(
			this, newAccountType, failIfValueHolderReferenceExists);

		super.changeAccountType(newAccountType, correctSaldoDirection, addOrRemoveChanger,
		                        failIfValueHolderReferenceExists);

		// The mediator can be null at this point, as isGeneralLedgerCarriedForwardAccount also
		// allows for.
		if (this.detailsHandlerFacade != null) {
			this.detailsHandlerFacade.changeAccountTypeOfCurrencyDifferenceAccount(
				newAccountType, correctSaldoDirection, failIfValueHolderReferenceExists);
		}

		FinancialPosition oldParent = this.getParentPosition();
		// Passes the unchanged parent as both old and new, with viaCopyXML and changeOfAccountType
		// true. A CounterBookingOwner parent that is not a statistic book therefore gets notified
		// and has its auto-complete business events rebooked even though no move happened.
		handleParentPositionChange(oldParent, oldParent, true, true);
	}

	@Override
	public CounterBookingOwner getParentOwner()
	{
		return (this.getParentPosition() instanceof CounterBookingOwner)
		       ? (CounterBookingOwner) this.getParentPosition() : null;
	}

	@Override
	public List<CounterBookingOwner> getOwnerChildren()
	{
		return Collections.emptyList();
	}

	public boolean isRoundingErrorAccountForLedger()
	{
		// Yields true when this account's object ID matches one of the configured rounding-error
		// accounts. An unset account matches nothing.
		if (this.getParentPosition() != null &&
			this.getPositionModel().getPositionModelType() == PositionModelType.General_Ledger) {
			// Matches on object ID against either rounding-error slot. For example, if the
			// currency rounding account has ID 42 and this account's ID is 42, the result is true.
			DebitCreditConfiguration config = ((GeneralLedger) this.getPositionModel()).getDebitCreditConfiguration();
			Account currencyDifferenceAcc = config.getCurrencyRoundingErrorAccount();
			Account consDifferenceAcc = config.getConsolidationReferenceRoundingErrorAccount();

			if ((currencyDifferenceAcc != null && currencyDifferenceAcc.getObjectID() == this.getObjectID()) ||
				(consDifferenceAcc != null && consDifferenceAcc.getObjectID() == this.getObjectID())) {
				return true;
			}
		}
		return false;
	}

	//-- BEGIN DETAIL METHODS ----------------------------------------------------------------------------------------------

	public final void createEditChangeEvent()
	{
		// Not gated by isChangeEventEnabled, and it uses the same code 1007 as a rename but
		// carries no parameters.
		ChangeEventService.get().create(this, this, 1007, new ChangeEventParameter[0]);
	}

	public boolean isChangeEventEnabled()
	{
		// Not final. This true value gates the creation, rename and kill events and the protocol
		// flag on tree nodes.
		return true;
	}

	public DetailsHandlerMediatorCapable getDetailsHandlerMediator()
	{
		return detailsHandlerFacade;
	}

	public void fireAccountModelEditEvent()
	{
		this.scheduleAccountModelEditEvent(true);
	}

	@Override
	public Set<LegalEntityPartnerItem> getBookedLegalEntityPartnerItems(
		TimeLevel timeLevel, Set<FinancialArea> financialAreaSet)
	{
		// The booked-dimension queries below read from the value storage's usage data rather than
		// from the account model.
		return LNValueStorage.current().getBookedDimensionUsage().getBookedLegalEntityPartnerItemsForFinancialValueHolderOnly(
			financialAreaSet, this, timeLevel);
	}

	@Override
	public Set<ProfitCenter> getBookedProfitCenters(TimeLevel timeLevel, FinancialArea financialArea)
	{
		return LNValueStorage.current().getBookedDimensionUsage().getBookedProfitCenters(this, timeLevel, financialArea);
	}

	@Override
	public Stream<? extends Tuple<LegalEntityPartnerItem, FinancialValueHolder>>
	getBookedPartnerAndFinancialValueHolderCombinations(TimeLevel timeLevel, FinancialValueHolder holder)
	{
		return LNValueStorage.current().getBookedDimensionUsage().getBookedPartnerAndFinancialValueHolderCombinations(
			this, timeLevel, holder);
	}

	@Override
	public Iterator<Journal> getBookedJournals()
	{
		return LNValueStorage.current().getBookedDimensionUsage().getBookedValuesJournals(this);
	}

	//-- GL-related ------------------------------------------------------------------------------------------------------

	@NotNull
	@Override
	public BookableAccount getCurrencyDifferenceAccount()
	{
		// The GL-related accessors from here on forward to the mediator, which owns this state.
		return detailsHandlerFacade.getCurrencyDifferenceAccount();
	}

	public void setCurrencyDifferenceAccount(BookableAccount currencyDifferenceAcc)
	{
		detailsHandlerFacade.setCurrencyDifferenceAccount(currencyDifferenceAcc);
	}

	public void setDisclosureAccount(boolean isDisclosureAccount)
	{
		detailsHandlerFacade.setDisclosureAccount(isDisclosureAccount);
	}

	public boolean hasACurrencyDifferenceAccount()
	{
		return detailsHandlerFacade.hasCurrencyDifferenceAccount();
	}

	public boolean isCurrencyDifferenceAccount()
	{
		return detailsHandlerFacade.isCurrencyDifferenceAccount();
	}

	@Nullable
	public Account getCurrencyDifferenceMasterAccount()
	{
		return detailsHandlerFacade.getCurrencyDifferenceMasterAccount();
	}

	@Override
	public DebitCreditType getDebitCreditType()
	{
		return detailsHandlerFacade.getDebitCreditType();
	}

	@Override
	public void setDebitCreditType(DebitCreditType debitCreditType)
	{
		this.detailsHandlerFacade.setDebitCreditType(debitCreditType);
		// Every debit/credit change schedules an account model edit event, including the one
		// triggered by a folder move in setParentPosition.
		this.scheduleAccountModelEditEvent(true);
	}

	public void setGeneralLedgerCarriedForwardAccountProperties(
		GeneralLedgerCarriedForwardAccountContainer config, boolean setRegisteredTransactionType)
	{
		detailsHandlerFacade.setGeneralLedgerCarriedForwardAccountProperties(config, setRegisteredTransactionType);
	}

	public boolean isGeneralLedgerCarriedForwardAccount()
	{
		if (detailsHandlerFacade == null) /* the mediator may not be set yet */ {
			return false;
		}
		return this.detailsHandlerFacade.isGeneralLedgerCarriedForwardAccount();
	}

	@Override
	public BookableAccount getGeneralLedgerCarriedForwardAccount()
	{
		return this.detailsHandlerFacade.getGeneralLedgerCarriedForwardAccount();
	}

	public void setGeneralLedgerCarriedForwardAccount(@Nullable BookableAccount generalLedgerCarriedForwardAccount)
	{
		// Unlike setGeneralLedgerCarriedForwardAccountAndRegister, this does not update the config
		// manager's registration.
		detailsHandlerFacade.setGeneralLedgerCarriedForwardAccount(generalLedgerCarriedForwardAccount);
	}

	@Override
	public TransactionType getGeneralLedgerCarriedForwardAccountTransactionType()
	{
		return detailsHandlerFacade.getGeneralLedgerCarriedForwardTransactionType();
	}

	public void setGeneralLedgerCarriedForwardAccountTransactionType(
		@Nullable TransactionType generalLedgerCarriedForwardTransactionType)
	{
		detailsHandlerFacade.setGeneralLedgerCarriedForwardTransactionType(generalLedgerCarriedForwardTransactionType);
	}

	public boolean usesOriginalTransactionTypeForGeneralLedgerCarriedForward()
	{
		return detailsHandlerFacade.usesOriginalTransactionType();
	}

	public void usesOriginalTransactionTypeForGeneralLedgerCarriedForward(boolean usesOriginal)
	{
		detailsHandlerFacade.usesOriginalTransactionType(usesOriginal);
	}

	/**
	 * Sets the associated general ledger-FS and registers this sub-ledger with the manager
	 */
	public void setGeneralLedgerCarriedForwardAccountAndRegister(@Nullable BookableAccount generalLedgerCarriedForwardAccount)
	{
		// The account is stored on the mediator first and then registered with the manager; a null
		// account is passed on as is.
		detailsHandlerFacade.setGeneralLedgerCarriedForwardAccount(generalLedgerCarriedForwardAccount);
		SummaRoot.current().getGeneralLedgerCarriedForwardAccountConfigManager()
			.registerGeneralLedgerCarriedForwardAccount(generalLedgerCarriedForwardAccount, this);
	}

	//-- other -----------------------------------------------------------------------------------------------------------

	@Override
	public void legalEntityPartnerNameChanged()
	{
		super.legalEntityPartnerNameChanged();
		// The superclass reacts first, then the mediator.
		detailsHandlerFacade.legalEntityPartnerNameChanged();
	}

	public void nameChanged(boolean forPullUpSecurity)
	{
		detailsHandlerFacade.nameChanged(forPullUpSecurity);
	}

	//-- BEGIN INDIVIDUAL NAME SUPPORT -------------------------------------------------------------------------------------

	public boolean hasIndividualName()
	{
		return this.detailsHandlerFacade.hasIndividualName();
	}

	public boolean setIndividualName(boolean individualName)
	{
		return this.detailsHandlerFacade.setIndividualName(individualName);
	}

	//-- END INDIVIDUAL NAME SUPPORT ---------------------------------------------------------------------------------------

	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons)
	{
		super.fillWithKillRejectingReasons(reasons);
		// The rounding-error check runs only when the superclass found no reason to reject the
		// kill.
		if (reasons.isEmpty()) {
			FinancialPositionModel model = this.getPositionModel();

			// Skipped while the whole position model is being killed, since the reserved accounts
			// go with it.
			if (!model.isWithinKillContext() && model.getPositionModelType()
			                                         == PositionModelType.General_Ledger) {
				DebitCreditConfiguration debitCreditConfiguration
					= ((GeneralLedger) model).getDebitCreditConfiguration();
				Account consDiffAcc = debitCreditConfiguration.getConsolidationReferenceRoundingErrorAccount();
				Account currencyDiffAcc = debitCreditConfiguration.getCurrencyRoundingErrorAccount();

				// The account is reserved if it is either of the two configured rounding-error
				// accounts.
				boolean reserved = Util.equals(this, consDiffAcc) || Util.equals(this, currencyDiffAcc);
				if (reserved) {
					reasons.add(new ParagraphBlock(new TextContent(
						UIText.textDE("Das Konto '%1' wird für den Ausweis des Rundungsfehler verwendet und kann" +
						       " nicht gelöscht werden!")
							.param("%1", this.getModelLocaleName()).build())));
				}
			}
		}
		// Any earlier reason ends the check, so the currency difference rules only add messages to
		// an empty list. Each rule adds its own: an account that is a currency difference account
		// and also has one gets two messages.
		if (!reasons.isEmpty()) {
			return;
		}
		if (this.isCurrencyDifferenceAccount()) {
			reasons.add(new ParagraphBlock(new TextContent(
				UIText.textDE("Das Konto '%1' ist ein Währungsdifferenzkonto und kann daher nicht gelöscht" +
				       " werden.")
					.param("%1", this.getModelLocaleName()).build())));
		}
		if (this.hasACurrencyDifferenceAccount()) {
			reasons.add(new ParagraphBlock(new TextContent(
				UIText.textDE("Das Konto '%1' hat ein Währungsdifferenzkonto und kann daher nicht gelöscht" +
				       " werden.")
					.param("%1", this.getModelLocaleName()).build())));
		}
	}

	/**
	 * Takes over the general ledger carried-forward configuration (GL-FS) of the given position's sub-ledger, if the
	 * position belongs to a sub-ledger.
	 */
	protected final void setGeneralCarriedForwardAccountConfiguration(
		FinancialPosition position, boolean atGLRoot)
	{
		// Validation always runs, but only a sub-ledger position changes this account's
		// carried-forward settings; other positions leave them as they were.
		BookableAccountValidator.validateGeneralLedgerCarriedForwardConfiguration(position, atGLRoot);
		FinancialPositionModel positionModel = position.getPositionModel();
		if (positionModel.getPositionModelType() == PositionModelType.Sub_Ledger) {
			SubLedger subLedger = (SubLedger) positionModel;
			GeneralLedgerCarriedForwardConfiguration config
				= subLedger.getGeneralLedgerCarriedForwardConfiguration();
			BookableAccount glAcc = config.getAccount();
			TransactionType transactionType = config.getTransactionType();
			// Copies the account, the original-type flag and the transaction type in that order,
			// and then registers this account with the config manager.
			this.setGeneralLedgerCarriedForwardAccount(glAcc);

			boolean useOrigTt = config.usesOriginalTransactionType();
			this.usesOriginalTransactionTypeForGeneralLedgerCarriedForward(useOrigTt);
			this.setGeneralLedgerCarriedForwardAccountTransactionType(transactionType);
			SummaRoot.current().getGeneralLedgerCarriedForwardAccountConfigManager()
				.registerGeneralLedgerCarriedForwardAccount(glAcc, this);
		}
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> linkErases)
	{
		// These assertions rely on fillWithKillRejectingReasons having rejected currency
		// difference accounts before a kill is attempted.
		assert !this.isCurrencyDifferenceAccount();
		assert !this.hasACurrencyDifferenceAccount();

		// The hidden-name event is built before super.doKill runs, while the name data is still
		// readable.
		if (this.isChangeEventEnabled()) {
			ChangeEventService.get().create(this, this, //
			                                1008, new ChangeEventParameter[]{new HiddenNameParameter(
					this.getNameData())});
		}

		super.doKill(linkErases);

		// deregister from the general ledger carried-forward configuration
		this.detailsHandlerFacade.deregisterGeneralLedgerCarriedForwardAccount();
	}

	@Override
	protected void addToIndex()
	{
		super.addToIndex();
		// Keeps the class index of bookable accounts in step with the inherited index handling;
		// removeFromIndex undoes this.
		SummaIndexManager.current().getBookableAccountClassIndex().getOrAdd(this);
	}

	@Override
	protected void removeFromIndex()
	{
		super.removeFromIndex();
		SummaIndexManager.current().getBookableAccountClassIndex().remove(this);
	}

	void resetGeneralLedgerCarriedForwardAccount()
	{
		this.detailsHandlerFacade.resetGeneralLedgerCarriedForwardAccount();
	}

	boolean hasIndividualDebitCreditType()
	{
		return this.detailsHandlerFacade.hasIndividualDebitCreditType();
	}

	private void handleParentPositionChange(FinancialPosition newParent, FinancialPosition oldParent,
	                                        boolean viaCopyXML, boolean changeOfAccountType)
	{
		// Statistic books are detected only once the model root is initialised. Before that, both
		// flags stay false and the counter-booking path may run.
		boolean oldParentIsStatisticBook = false;
		boolean newParentIsStatisticBook = false;
		if (ModelRoot.isModelInitialized() /* if model is already there */) {
			if (oldParent != null && oldParent.getPositionModel().getPositionModelType() ==
				PositionModelType.General_Ledger) {
				GeneralLedger ledger = ((GeneralLedger) oldParent.getPositionModel());
				oldParentIsStatisticBook = ledger.isStatisticBook();
			}
			if (newParent != null && newParent.getPositionModel().getPositionModelType() ==
				PositionModelType.General_Ledger) {
				GeneralLedger ledger = ((GeneralLedger) newParent.getPositionModel());
				newParentIsStatisticBook = ledger.isStatisticBook();
			}
		}

		// The counter-booking work is skipped only when both parents are statistic books. A move
		// from a statistic book to a normal one still runs it.
		if (!(oldParentIsStatisticBook && newParentIsStatisticBook)) {
			// in statistic books no transaction change
			if (newParent instanceof CounterBookingOwner && viaCopyXML) {
				// Notification happens before any rebooking of auto-complete business events.
				JournalCounterBookingHandler.notifyOfParentChange(this, (CounterBookingOwner) newParent,
				                                                  (CounterBookingOwner) oldParent);
				// Rebooking needs either an account type change or a real parent change.
				if (changeOfAccountType || !Util.equals(newParent, oldParent)) {
					AccountUtil.rebookAutoCompleteBEs(this, (CounterBookingOwner) oldParent,
					                                  (CounterBookingOwner) newParent);
				}
			}
		}
	}

	//-- BEGIN XML SUPPORT -------------------------------------------------------------------------------------------------

	@Override
	public LNElement getXMLElement(String elementKey)
	{
		// The mediator appends its detail data to the element built by the superclass; its
		// initByXMLElement reads it back on restore.
		LNElement accountElement = super.getXMLElement(elementKey);
		this.detailsHandlerFacade.fillXMLElement(accountElement);
		return accountElement;
	}

	/**
	 * Initialize account from XML container.
	 */
	private void initFromXMLElement(LNElement container)
	{
		// The category is restored only when the attribute is present, with both flags false.
		// Otherwise the handler's own default applies.
		if (XMLUtil.containsAttribute(container, "transactionCategoryOID")) {
			final BookableAccount account = this;
			TransactionCategory transactionCategory = (TransactionCategory) XMLRestoreContext
				.getIdentifiableThrowRuntimeException(container, "transactionCategoryOID");
			final boolean SET_TO_PREDECESSOR_FALSE = false, ADAPT_EXISTING_TRANSITIONS_FALSE = false;
			account.setTransactionCategory(transactionCategory, SET_TO_PREDECESSOR_FALSE, ADAPT_EXISTING_TRANSITIONS_FALSE);
		}
		// The mediator reads its details after the category is set.
		this.detailsHandlerFacade.initByXMLElement(container);
	}

	//-- END XML SUPPORT ---------------------------------------------------------------------------------------------------

	//-- BEGIN GENERATED CODE --------------------------------------------------------------------------------------------

	private static int detailsHandlerFacadeIndex = 0;
	/**
	 * Slot numbers are relative to this class's first field; the absolute index is the slot plus
	 * 7.
	 */
	private static int transactionCategoryHandlerIndex = 1;
	private static int segmentIndex = 2;
	private static int reservedFieldIndex = 3;

	@Override
	@SuppressWarnings({"Unchecked"})
	public Object _ln_getFieldValue(int index)
	{
		// Indices 0 to 6 belong to the superclass. The rest map to slots 0 to 2, and any other
		// index throws.
		if (index < 7) {
			return super._ln_getFieldValue(index);
		}
		int iField = index - 7;
		switch (iField) {
			case 0:
				return this.detailsHandlerFacade;
			case 1:
				return this.transactionCategoryHandler;
			case 2:
				return this.segment;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	@SuppressWarnings({"Unchecked"})
	public void _ln_setFieldValue(int index, Object value)
	{
		if (index < 7) {
			super._ln_setFieldValue(index, value);
			return;
		}
		int iField = index - 7;
		switch (iField) {
			case 0:
				this.detailsHandlerFacade = (DetailsHandlerMediatorCapable) value;
				return;
			case 1:
				@SuppressWarnings("unchecked")
				TransactionCategoryHandler<BookableAccount> castTransactionCategoryHandler
					= (TransactionCategoryHandler<BookableAccount>) value;
				this.transactionCategoryHandler = castTransactionCategoryHandler;
				return;
			case 2:
				this.segment = (URIPathSegment) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount()
	{
		// The 7 inherited fields plus this class's 3.
		return 10;
	}

	@Override
	public String _ln_getFieldName(int index)
	{
		if (index < 7) {
			return super._ln_getFieldName(index);
		}
		int iField = index - 7;
		switch (iField) {
			case 0:
				return "detailsHandlerFacade";
			case 1:
				return "transactionCategoryHandler";
			case 2:
				return "segment";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index)
	{
		if (index < 7) {
			return super._ln_isSwappedField(index);
		}
		int iField = index - 7;
		switch (iField) {
			case 0:
				// None of this class's fields are swapped.
				return false;
			case 1:
				return false;
			case 2:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	private Object getFieldValueInTransaction(int i, Transaction txn)
	{
		// Converts the slot to its absolute index (slot plus 7) and reads through the
		// transaction's change manager.
		return this._ln_getChangeManager(txn).getFieldValue(this, i + 7, txn);
	}

	@SuppressWarnings({"UnusedDeclaration"})
	private void setFieldValueInTransaction(Object value, int i, Transaction txn)
	{
		this._ln_getChangeManager(txn).setFieldValue(this, i + 7, value, txn);
	}

	@SuppressWarnings({"UnusedDeclaration"})
	private Object readSwapDataField(int i, Transaction txn)
	{
		// Unlike the change-manager helpers, the swap offset comes from the superclass's field
		// count rather than a fixed 7.
		return txn.readSwapData(this, i + super._ln_getFieldCount());
	}

	@SuppressWarnings({"UnusedDeclaration"})
	private void writeSwapDataField(Object value, int i, Transaction txn)
	{
		txn.writeSwapData(this, i + super._ln_getFieldCount(), (Data) value);
	}

	public BookableAccount(LogConstructorElement e)
	{
		// Only the superclass constructor runs, so this class's fields stay null until the
		// persistence layer sets them by index.
		super(e);
	}

	public BookableAccount(InstanceConstructorElement i)
	{
		super(i);
	}
	//-- END GENERATED CODE ----------------------------------------------------------------------------------------------

}
