/*
 * Exposes the balance switch settings of one ledger position as an RQL resource whose parent is
 * that position. Read copies the following only while the switch is enabled: value type, opposite
 * position, four posting transaction types, per-partner and consolidation flags, accounting areas
 * and the handler's child accounts. Update compares the current state with the requested enabled
 * flag and then enables, modifies or disables the switch. The enable and modify paths both
 * assemble their settings with buildSaldoSwitchContainer. Access checks are delegated to the
 * owning ledger position.
 */
package com.calnolio.summa.database.model.financial.rql.position;

import com.calnolio.summa.database.model.DebitCredit;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.account.saldoswitch.SaldoSwitchBookingInformation;
import com.calnolio.summa.database.model.businessevent.transactiontype.DefaultTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.AccountingAreaRQLCapable;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.financial.rql.ValueHolderRQLUtil;
import com.calnolio.summa.database.model.financial.rql.position._message._PositionSaldoSwitchInformationRQLCapable;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.PositionSaldoSwitchContainer;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.stream.Collectors;

import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Bool;
import ln.base_util.Util;

import calnolio.api.rest.AbstractResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.UpdateException;

public class PositionSaldoSwitchInformationRQLCapable extends AbstractResource {

	/**
	 * Holds all state read and written by this resource; it is also returned as the parent
	 * resource.
	 */
	private final LedgerPositionRQLCapable ledgerPosition; 
	
	public PositionSaldoSwitchInformationRQLCapable(LedgerPositionRQLCapable ledgerPosition) {
		super("P");
		this.ledgerPosition = ledgerPosition;
	}

	
    @Override
    public Resource getParentResource() {
        return this.ledgerPosition;
    }

    /**
     * @throws ResourceException if the data could not be read or read access has
     *         been denied
     */
    @Read
    public void read(_PositionSaldoSwitchInformationRQLCapable.Read Read) throws ResourceException {
    	
        
        // When the switch is off, only enabled=false is reported. No other field is set and
        // fillRowData is not called.
        boolean isSaldoSwitchActivated = this.ledgerPosition.isAccountSaldoSwitchEnabled();
        Read.setEnabled(isSaldoSwitchActivated);
        if (isSaldoSwitchActivated) {
	        final DebitCredit postingValueType = this.ledgerPosition.getSaldoSwitchValueType();
	        Read.setDebitCredit(postingValueType);
	        Read.setBalanceSwitchItem(this.ledgerPosition.getOppositePosition());
	        
	        // These getters are paired crosswise with the message fields. For example, the
	        // credit-account type for debit postings comes from
	        // getDebitTransactionTypeForCreditAccount. Each stored type must implement
	        // PostingTransactionTypeRQLCapable or the cast fails.
	        final PostingTransactionTypeRQLCapable fromTransactionTypeCreditSide = (PostingTransactionTypeRQLCapable) this.ledgerPosition.getCreditTransactionTypeForCreditAccount();
	    	final PostingTransactionTypeRQLCapable toTransactionTypeDebitSide = (PostingTransactionTypeRQLCapable) this.ledgerPosition.getCreditTransactionTypeForDebitAccount();
	    	final PostingTransactionTypeRQLCapable fromTransactionTypeDebitSide = (PostingTransactionTypeRQLCapable) this.ledgerPosition.getDebitTransactionTypeForCreditAccount();
	    	final PostingTransactionTypeRQLCapable toTransactionTypeCreditSide  = (PostingTransactionTypeRQLCapable) this.ledgerPosition.getDebitTransactionTypeForDebitAccount(); 
	    	
	    	Read.setCreditAccountTransactionTypeForCreditPostings(fromTransactionTypeCreditSide);
	    	Read.setCreditAccountTransactionTypeForDebitPostings(fromTransactionTypeDebitSide);
	    	
	    	Read.setDebitAccountTransactionTypeForCreditPostings(toTransactionTypeDebitSide);
	    	Read.setDebitAccountTransactionTypeForDebitPostings(toTransactionTypeCreditSide);
	    	
	    	
	    	// Accounting areas are listed only when consolidation applies; otherwise an empty
	    	// iterator is set so the field is never left out.
	    	boolean balanceSwitchByConsolidationGroup = this.ledgerPosition.isConsolidationPositionSaldoSwitch();
	    	boolean balanceSwitchPerLegalEntityPartner = this.ledgerPosition.isSaldoSwitchPerLegalEntityPartner();
	    	Read.setBalanceSwitchPerPartner(balanceSwitchPerLegalEntityPartner);
	    	
	    	Read.setConsolidationOfBalanceSwitch(balanceSwitchByConsolidationGroup);
	    	if (balanceSwitchByConsolidationGroup) {
	    		final Collection<ConsolidationAccountingArea> accountingAreas = this.ledgerPosition.getConsolidationAccountingAreas();
	    		// Collecting into a Set drops duplicate areas and gives no fixed order.
	    		final Collection<AccountingAreaRQLCapable> returnAccountingAreas = accountingAreas.stream().map(caa -> (AccountingAreaRQLCapable) caa).collect(Collectors.toSet());
		    	Read.setAccountingAreasForConsolidationOfBalanceSwitchIterator(returnAccountingAreas.iterator());
	    	} else {
	    		Read.setAccountingAreasForConsolidationOfBalanceSwitchIterator(Collections.emptyIterator());
	    	}

	    	final LedgerSaldoSwitchHandler saldoSwitchHandler = LedgerSaldoSwitchHandler.getInstance();
	        // Child accounts are looked up for this position and for its opposite position, so an
	        // opposite position must exist whenever the switch is enabled.
	        Read.setSaldoSwitchAccount(saldoSwitchHandler.getSaldoSwitchPositionChildAccount((FinancialPosition)this.ledgerPosition));
	        Read.setBalanceSwitchItemAccount(saldoSwitchHandler.getSaldoSwitchPositionChildAccount((FinancialPosition)this.ledgerPosition.getOppositePosition()));
	        
	        // Called last, after every field has been set.
	        Read.fillRowData();
        }
    }
    
    @Update
    public void update(_PositionSaldoSwitchInformationRQLCapable.Update update) throws ResourceException {
       // An omitted enabled flag counts as false. On an active switch, an update that leaves it
       // out therefore disables the switch. On an inactive switch, enabled=false does nothing and
       // all other fields are ignored.
       final Bool activateNewSettings = update.getEnabled(Bool.valueOf(false));

       final boolean ledgerPositionHasSaldoSwitch = this.ledgerPosition.isAccountSaldoSwitchEnabled();
	   if (ledgerPositionHasSaldoSwitch) {
		   if (activateNewSettings.booleanValue()) {
			   modifySaldoSwitchFromUpdate(update);
		   } else {
			   this.ledgerPosition.disableSaldoSwitch();
		   }
	   } else {
		   if (activateNewSettings.booleanValue()) {
			   enableSaldoSwitchFromUpdate(update);
		   }
	   }
    }    

    @Override
    public boolean hasStructureReadAccess() {
        // Read and write access to this resource follow the owning ledger position.
        return this.ledgerPosition.hasStructureReadAccess();
    }

    @Override
    public boolean hasStructureWriteAccess() {
        return this.ledgerPosition.hasStructureWriteAccess();
    }

	/**
	 * Omitted posting types fall back to the model's default transaction type, debit/credit to
	 * DEBIT, and the per-partner flag to false. The opposite position is mandatory, and it is cast
	 * to LedgerPosition when the container is built.
	 */
	private void enableSaldoSwitchFromUpdate(_PositionSaldoSwitchInformationRQLCapable.Update update) throws ResourceException {
		final DefaultTransactionType defaultTransactionType =  SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType();
		   

		   final PositionRQLCapable oppositePositionRQL = update.getBalanceSwitchItem( null);
		   if (oppositePositionRQL == null) {
			   throw new UpdateException(UITextBlock.DE("Für die Aktivierung des Saldowechsels muss eine Gegenposition angegeben werden."));
		   }
		   
		   final Iterator<AccountingAreaRQLCapable> newaccountingAreasForConsolidationOfBalanceSwitchector = update.getAccountingAreasForConsolidationOfBalanceSwitchIteratorOrNull();
		   // A null or empty accounting-area iterator is accepted. Any non-empty one is rejected,
		   // because consolidation cannot be switched on over RQL.
		   if (newaccountingAreasForConsolidationOfBalanceSwitchector != null && newaccountingAreasForConsolidationOfBalanceSwitchector.hasNext()) {
			   throw new UpdateException(UITextBlock.DE("Der Saldowechel für Konsolidierungsbuchungen kann zur Zeit nicht über RQL aktiviert werden. Diese Funktion wird erst in einer der Folgeversionen implementiert!"));
		   }
		   
		   final DebitCredit debitCredit = update.getDebitCredit( DebitCredit.DEBIT);		   
		   final PositionSaldoSwitchContainer saldoSwitchInfo = buildSaldoSwitchContainer(
				   update.getCreditAccountTransactionTypeForCreditPostings(defaultTransactionType)  
				   ,update.getCreditAccountTransactionTypeForDebitPostings(defaultTransactionType)		   
				   ,update.getDebitAccountTransactionTypeForCreditPostings(defaultTransactionType)  
				   ,update.getDebitAccountTransactionTypeForDebitPostings(defaultTransactionType)
				   ,debitCredit
				   ,update.isbalanceSwitchPerPartner(false)
				   ,(LedgerPosition) oppositePositionRQL
		   );
		   
		   this.ledgerPosition.enableSaldoSwitch(saldoSwitchInfo);
	}
	
	/**
	 * Each requested value defaults to the current setting, so omitted fields count as unchanged.
	 * The position is written only if at least one field differs. A changed opposite position is
	 * applied by disable plus enable; other changes go through modifySaldoSwitch.
	 */
	private void modifySaldoSwitchFromUpdate(_PositionSaldoSwitchInformationRQLCapable.Update update) throws ResourceException {
		final boolean saldoSwitchHasChanged;

		final DebitCredit oldDebitCredit = this.ledgerPosition.getSaldoSwitchValueType();
		final  DebitCredit newDebitCredit = update.getDebitCredit(oldDebitCredit);
		// Values are compared after conversion to DebitCreditType, so two DebitCredit values that
		// map to the same type count as unchanged.
		boolean saldoSwitchHasChanged2 = (ValueHolderRQLUtil.getDebitCreditType(oldDebitCredit) != ValueHolderRQLUtil.getDebitCreditType(newDebitCredit));
		
		final TransactionType oldcreditTransactionTypeForCreditPostings = this.ledgerPosition.getCreditTransactionTypeForCreditAccount();
		final  PostingTransactionTypeRQLCapable fromTransactionTypeCreditSide = update.getCreditAccountTransactionTypeForCreditPostings((PostingTransactionTypeRQLCapable) oldcreditTransactionTypeForCreditPostings );
		if (! Util.equals(oldcreditTransactionTypeForCreditPostings, fromTransactionTypeCreditSide)) {
			saldoSwitchHasChanged2 = true;
		}

		final TransactionType oldcreditTransactionTypeForDebitPostings = this.ledgerPosition.getCreditTransactionTypeForDebitAccount();
		// The credit type of the debit account is matched against the
		// debit-account-for-credit-postings field, the same pairing read uses.
		final  PostingTransactionTypeRQLCapable toTransactionTypeDebitSide = update.getDebitAccountTransactionTypeForCreditPostings((PostingTransactionTypeRQLCapable)oldcreditTransactionTypeForDebitPostings);
		if (!Util.equals(oldcreditTransactionTypeForDebitPostings,toTransactionTypeDebitSide)) {
			saldoSwitchHasChanged2 = true;
		}

		final TransactionType olddebitTransactionTypeForCreditPostings = this.ledgerPosition.getDebitTransactionTypeForCreditAccount();
		final  PostingTransactionTypeRQLCapable fromTransactionTypeDebitSide = update.getCreditAccountTransactionTypeForDebitPostings((PostingTransactionTypeRQLCapable) olddebitTransactionTypeForCreditPostings);
		if (!Util.equals(olddebitTransactionTypeForCreditPostings, fromTransactionTypeDebitSide)) {
			saldoSwitchHasChanged2 = true;
		}

		final TransactionType olddebitTransactionTypeForDebitPostings = this.ledgerPosition.getDebitTransactionTypeForDebitAccount();
		final  PostingTransactionTypeRQLCapable toTransactionTypeCreditSide  = update.getDebitAccountTransactionTypeForDebitPostings( (PostingTransactionTypeRQLCapable)olddebitTransactionTypeForDebitPostings);
		if (!Util.equals(olddebitTransactionTypeForDebitPostings, toTransactionTypeCreditSide)) {
			saldoSwitchHasChanged2 = true;
		}
		
		final boolean oldSaldoSwitchPerPartner = this.ledgerPosition.isSaldoSwitchPerLegalEntityPartner();		
		final   boolean newSaldoSwitchPerPartner = update.isbalanceSwitchPerPartner(oldSaldoSwitchPerPartner);
		if (!Util.equals(Boolean.valueOf(oldSaldoSwitchPerPartner), Boolean.valueOf(newSaldoSwitchPerPartner))) {
			saldoSwitchHasChanged2 = true;
		}
	
		// Only a change of opposite position sets saldoSwitchItemHasChanged, which selects the
		// disable-and-enable path below.
		final PositionRQLCapable oldOppositePositionRQL = this.ledgerPosition.getOppositePosition();
		final  PositionRQLCapable oppositePositionRQL = update.getBalanceSwitchItem(oldOppositePositionRQL);
		boolean saldoSwitchItemHasChanged = false;
		if (!Util.equals(oldOppositePositionRQL, oppositePositionRQL)) {
			saldoSwitchItemHasChanged = true;
			saldoSwitchHasChanged2 = true;
		}
			
			
		saldoSwitchHasChanged = saldoSwitchHasChanged2;
			if (saldoSwitchHasChanged) {

		
			   final PositionSaldoSwitchContainer saldoSwitchInfo =  buildSaldoSwitchContainer(fromTransactionTypeCreditSide, fromTransactionTypeDebitSide
					   ,toTransactionTypeDebitSide, toTransactionTypeCreditSide ,newDebitCredit, newSaldoSwitchPerPartner, (LedgerPosition) oppositePositionRQL);

			   
			   if (saldoSwitchItemHasChanged) {
				   // a changed opposite position is applied by disabling and re-enabling the balance switch
				   this.ledgerPosition.disableSaldoSwitch();
				   this.ledgerPosition.enableSaldoSwitch(saldoSwitchInfo);
			   } else {
				   this.ledgerPosition.modifySaldoSwitch(saldoSwitchInfo);
			   }
	       } 
	}
	

	/**
	 * Copies the value type, the four posting types and the per-partner flag into booking
	 * information. It then orders the two positions by this position's debit/credit type. If this
	 * position is DEBIT, it is the "from" side and the opposite position is "to". If it is CREDIT,
	 * it is "to" and the opposite is "from".
	 */
	private PositionSaldoSwitchContainer buildSaldoSwitchContainer (
			PostingTransactionTypeRQLCapable  fromTransactionTypeCreditSide
			,PostingTransactionTypeRQLCapable  fromTransactionTypeDebitSide
			
			,PostingTransactionTypeRQLCapable  toTransactionTypeDebitSide
			,PostingTransactionTypeRQLCapable  toTransactionTypeCreditSide
			
			,DebitCredit newDebitCredit
			, boolean balanceSwitchPerPartner
			, LedgerPosition oppositePositionRQL) {
		
		final SaldoSwitchBookingInformation saldoSwitchBookingInformation = new SaldoSwitchBookingInformation();
		saldoSwitchBookingInformation.setActivationAccountValueType(ValueHolderRQLUtil.getDebitCreditType( newDebitCredit));
		saldoSwitchBookingInformation.setCreditTransactionTypeForCreditAccount(fromTransactionTypeCreditSide);
		saldoSwitchBookingInformation.setCreditTransactionTypeForDebitAccount(toTransactionTypeDebitSide);
		saldoSwitchBookingInformation.setDebitTransactionTypeForCreditAccount(fromTransactionTypeDebitSide);
		saldoSwitchBookingInformation.setDebitTransactionTypeForDebitAccount(toTransactionTypeCreditSide);
		saldoSwitchBookingInformation.setSaldoSwitchPerLegalEntityPartner(balanceSwitchPerPartner);
	
		LedgerPosition fromPosition = ((LedgerPosition)this.ledgerPosition).getDebitCreditType() == DebitCreditType.DEBIT ? (LedgerPosition) this.ledgerPosition : oppositePositionRQL;
		LedgerPosition toPosition = ((LedgerPosition)this.ledgerPosition).getDebitCreditType() == DebitCreditType.CREDIT ? (LedgerPosition) this.ledgerPosition : oppositePositionRQL;
		
		final PositionSaldoSwitchContainer saldoSwitchInfo = new PositionSaldoSwitchContainer(
				(PositionTreeDataNode) fromPosition.createIdentifiableView(),
				(PositionTreeDataNode) toPosition.createIdentifiableView(),
				Collections.emptyList()
		);
		
		// The booking information is attached as a container after the position views have been
		// set in the constructor.
		saldoSwitchInfo.setSaldoSwitchBookingInformationContainer(saldoSwitchBookingInformation.createContainer());
		return saldoSwitchInfo;
	}
	
}
