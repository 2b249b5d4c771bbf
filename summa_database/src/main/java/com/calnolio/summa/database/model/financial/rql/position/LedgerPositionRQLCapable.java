/*
 * Serves a LedgerPosition, obtained through getCastedInstance, as an RQL resource in one of two
 * forms, chosen by isFolder: a folder or a plain position. The domain ID methods send the instance
 * to the account hierarchy folder manager or to the position manager on that same test. Each read
 * and update pair first rejects the wrong form. Reads then copy fields and a filtered child list
 * into the read object. Updates pass each current value as the fallback argument when fetching the
 * new one. The saldo switch methods pass the casted instance to the LedgerSaldoSwitchHandler
 * singleton.
 */
package com.calnolio.summa.database.model.financial.rql.position;

import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.DebitCredit;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.ValueAffectingTransactionTypesProvider;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.financial.rql.ValueHolderRQLUtil;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLFinancialPositionModelElement;
import com.calnolio.summa.database.model.financial.rql.position._message._AccountHierarchyFolderRQLCapable;
import com.calnolio.summa.database.model.financial.rql.position._message._PositionRQLCapable;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.CalculatedPositionType;
import com.calnolio.summa.shared.container.PositionSaldoSwitchContainer;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.Castable;
import ln.base_util.Util;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.UpdateException;
import calnolio.plaf.jre.service.res.operation.OperationArgumentException;

public interface LedgerPositionRQLCapable extends AccountHierarchyFolderRQLCapable, ValueAffectingTransactionTypesProvider, Castable<LedgerPosition> {

	/**
	 * Registration, creation and removal all pick the manager by isFolder at call time, so an ID
	 * created or registered with one manager is only removed from that manager while the
	 * instance's folder state stays unchanged.
	 */
	default int createDomainID() {
		if (getCastedInstance().isFolder()) {
			return SummaRoot.current().getAccountHierarchyFolderRestManager().createDomainID(getCastedInstance());
		}

		return SummaRoot.current().getPositionRestManager().createDomainID(getCastedInstance());
	}

	default void removeDomainID() {
		if (getCastedInstance().isFolder()) {
			SummaRoot.current().getAccountHierarchyFolderRestManager().removeDomainID(getCastedInstance());
		} else {
			SummaRoot.current().getPositionRestManager().removeDomainID(getCastedInstance());
		}
	}

	default void registerDomainID() {
		if (getCastedInstance().isFolder()) {
			SummaRoot.current().getAccountHierarchyFolderRestManager().registerDomainID(getCastedInstance());
		} else {
			SummaRoot.current().getPositionRestManager().registerDomainID(getCastedInstance());
		}
	}

	@Read
	default void readLedgerPosition(_PositionRQLCapable.Read read) throws ResourceException {
		LedgerPosition casted = getCastedInstance();
		if (casted.isFolder()) {
			throw new OperationArgumentException((Data) UIText.DE("Der Typ des abgefragten Elements entspricht nicht dem in der RQL-Abfrage angegebenen Typ!"));
		}
		
		read.setName(SkinUtil.getUserDefinedName(casted));
		final NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(casted);
		// Name, any name and name with attributes all come from the same NameAndAttributes built
		// from the position.
		read.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
		read.setNameAndAttributes(nameAndAttributes);
		read.setParent(casted.getParent());
		read.setLevel(ValueHolderRQLUtil.calculateLevelForPosition(casted));
		read.setIcon(casted.getSymbol());
		read.setRowFormat(RQLUtil.getRowFormat(casted.getRowFormatID()));
		read.setAccountHierarchy(casted.getPositionModel());
		final AccountType accountType = casted.getAccountType();
		// The assert only runs with assertions enabled; otherwise a null account type reaches the
		// three ValueHolderRQLUtil calls below unchecked.
		assert accountType != null;
		read.setAccountDataType(ValueHolderRQLUtil.getAccountDataType(accountType));
		read.setDebitCredit(ValueHolderRQLUtil.getDebitCredit(casted.getDebitCreditType()));
		read.setPeriodType(ValueHolderRQLUtil.getPeriodType(accountType));
		read.setTransactionTypeCategory(casted.getTransactionCategory());

		List<Position> children = casted.getChildren();
		List<Account> accounts = casted.getAccounts();
		// Children of type Position pass only if they implement RQLFinancialPositionModelElement.
		// Accounts are cast without a check. The positions come first, then the accounts, in list
		// order.
		final Stream<RQLFinancialPositionModelElement> child_stream = Stream.concat(children.stream()
				.filter((Object pos) -> pos instanceof RQLFinancialPositionModelElement)
				.map((Object pos) -> (RQLFinancialPositionModelElement) pos),
				accounts.stream().map((account) -> (RQLFinancialPositionModelElement) account));
		// Time series positions are not listed as children
		read.setChildrenIterator(child_stream
				.filter((RQLFinancialPositionModelElement element) -> {
					// Only CalculatedPosition elements can be dropped here, and only those of type
					// TIME_SERIES. Other calculated types and all accounts stay. The filter runs
					// as the iterator is advanced, not when it is set.
					if (element instanceof CalculatedPosition) {
						if (((CalculatedPosition) element).getType().equals(CalculatedPositionType.TIME_SERIES)) {
							return false;
						}
					}
					return true;
				}).iterator());
		read.fillRowData();

	}
	
	@Override
	@Child(value = "P")
	default PositionSaldoSwitchInformationRQLCapable getPositionSaldoSwitchRestInformation() {
		return new PositionSaldoSwitchInformationRQLCapable(this);
	}
	
	
	@Update
	default void updateLedgerPosition(_PositionRQLCapable.Update update) throws ResourceException {
		LedgerPosition casted = getCastedInstance();
		if (casted.isFolder()) {
			throw new UpdateException((Data) UIText.DE("Diese Operation ist nur für Positionen zulässig!"));
		}
		
		casted.setParent((FinancialPosition) update.getParent(casted.getParent()), true);
		final AccountType accountType = casted.getAccountType();
		assert accountType != null;
		// The account data type is always taken from the current account type; only the period
		// type can come from the update. Example: a position with data type D and period P,
		// updated with period Q, gets the account type for (D, Q). With no period in the update,
		// the current P is the fallback, giving (D, P).
		casted.changeAccountType(
				ValueHolderRQLUtil.getAccountType(
						ValueHolderRQLUtil.getAccountDataType(accountType), update.getPeriodType(ValueHolderRQLUtil.getPeriodType(accountType))),
				false);

		// The current debit/credit type is converted to its RQL value to serve as the fallback.
		// The resulting RQL value is converted back before it is set.
		casted.setDebitCreditType(ValueHolderRQLUtil.getDebitCreditType(update.getDebitCredit(ValueHolderRQLUtil.getDebitCredit(casted.getDebitCreditType()))));
		casted.validateAndSetTransactionCategory((TransactionCategory) update.getTransactionTypeCategory(casted.getTransactionCategory()), true, true);
		RQLUtil.updateNameAndAttributes(casted, update.getNameAndAttributes(SkinUtil.createNameAndAttributes(casted)));
		// The icon is fetched with null as its fallback. Whether setSymbol then runs is decided by
		// RQLParameterUpdateHelper.updateSymbol.
		final Symbol icon = update.getIcon(null);
		RQLParameterUpdateHelper.updateSymbol(icon, () -> casted.setSymbol(icon));
	}

	@Read
	default void readLedgerPositionFolder(_AccountHierarchyFolderRQLCapable.Read read) throws ResourceException {
		if (!getCastedInstance().isFolder()) {
			throw new UpdateException((Data) UIText.DE("Diese Operation ist nur für Ordner zulässig!"));
		}

		LedgerPosition casted = getCastedInstance();
		read.setName(SkinUtil.getUserDefinedName(casted));
		final NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(casted);
		read.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
		read.setNameAndAttributes(nameAndAttributes);
		read.setParent(getCastedInstance().getParent());
		read.setLevel(ValueHolderRQLUtil.calculateLevelForPosition(getCastedInstance()));
		read.setIcon(getCastedInstance().getSymbol());
		read.setRowFormat(RQLUtil.getRowFormat(casted.getRowFormatID()));
		read.setAccountHierarchy(getCastedInstance().getPositionModel());

		List<Position> childPositions = getCastedInstance().getChildren();
		List<Account> childAccounts = getCastedInstance().getAccounts();

		// Time series positions are not listed as children
		final List<RQLFinancialPositionModelElement> fPMElements = Stream.concat(childPositions.stream()
				.filter((Object pos) -> pos instanceof RQLFinancialPositionModelElement)
				.map((Object pos) -> (RQLFinancialPositionModelElement) pos)
				.filter((RQLFinancialPositionModelElement element) -> {
					if (element instanceof CalculatedPosition) {
						if (((CalculatedPosition) element).getType().equals(CalculatedPositionType.TIME_SERIES)) {
							return false;
						}
					}
					return true;
				}), childAccounts.stream()
				.filter((Object account) -> account instanceof RQLFinancialPositionModelElement)
				.map((Object account) -> (RQLFinancialPositionModelElement) account)).collect(Collectors.toList());
		read.setChildrenIterator(fPMElements.iterator());
		// Fill the row data of subelements:
		read.fillRowData();
	}
	
	@Update
	default void updateLedgerPositionFolder(_AccountHierarchyFolderRQLCapable.Update update) throws ResourceException {		
		LedgerPosition casted = getCastedInstance();
		if (!casted.isFolder()) {
			throw new UpdateException((Data) UIText.DE("Diese Operation ist nur für Ordner zulässig!"));
		}
		
		casted.setParent((FinancialPosition) update.getParent(casted.getParent()), true);
		final Symbol icon = update.getIcon(null);
		RQLParameterUpdateHelper.updateSymbol(icon, () -> casted.setSymbol(icon));
		RQLUtil.updateNameAndAttributes(casted, update.getNameAndAttributes(SkinUtil.createNameAndAttributes(casted)));
	}
	
	default boolean isAccountSaldoSwitchEnabled() {
		return LedgerSaldoSwitchHandler.getInstance().isSaldoSwitchPosition(getCastedInstance());
	}
	
	/**
	 * Returns DEBIT only when the handler returns a debit saldo switch account whose parent
	 * position equals this position. Example: a debit account under some other position gives
	 * CREDIT, and so does a null account.
	 */
	default DebitCredit getSaldoSwitchValueType() {
		final BookableAccount debitPositionSaldoSwitchAccount = LedgerSaldoSwitchHandler.getInstance().getDebitPositionSaldoSwitchAccount(getCastedInstance());
		return debitPositionSaldoSwitchAccount != null && Util.equals(debitPositionSaldoSwitchAccount.getParentPosition(), getCastedInstance())
				? DebitCredit.DEBIT
				: DebitCredit.CREDIT;
	}
	
	default PositionRQLCapable getOppositePosition() {
		return LedgerSaldoSwitchHandler.getInstance().getOppositePositionOrNull(getCastedInstance());
	}
	
	/**
	 * These four getters each ask the handler for the booking information again and call a method
	 * on the result directly, with no null check here.
	 */
	default TransactionType getCreditTransactionTypeForCreditAccount() {
		return LedgerSaldoSwitchHandler.getInstance().getSaldoSwitchBookingInformationForPosition(getCastedInstance()).getCreditTransactionTypeForCreditAccount();
	}
	
	default TransactionType getCreditTransactionTypeForDebitAccount() {
		return LedgerSaldoSwitchHandler.getInstance().getSaldoSwitchBookingInformationForPosition(getCastedInstance()).getCreditTransactionTypeForDebitAccount();
	}
	
	default TransactionType getDebitTransactionTypeForCreditAccount() {
		return LedgerSaldoSwitchHandler.getInstance().getSaldoSwitchBookingInformationForPosition(getCastedInstance()).getDebitTransactionTypeForCreditAccount();
	}
	
	default TransactionType getDebitTransactionTypeForDebitAccount() {
		return LedgerSaldoSwitchHandler.getInstance().getSaldoSwitchBookingInformationForPosition(getCastedInstance()).getDebitTransactionTypeForDebitAccount();
	}
	
	default boolean isSaldoSwitchPerLegalEntityPartner() {
		return LedgerSaldoSwitchHandler.getInstance().isPositionSaldoSwitchPerLegalEntityPartner(getCastedInstance());
	}
	
	default boolean isConsolidationPositionSaldoSwitch() {
		return LedgerSaldoSwitchHandler.getInstance().isConsolidationPositionSaldoSwitch(getCastedInstance());
	}
	
	default Collection<ConsolidationAccountingArea> getConsolidationAccountingAreas() {
		return LedgerSaldoSwitchHandler.getInstance().getConsolidationAccountingAreas(getCastedInstance());
	}
	
	default void enableSaldoSwitch(PositionSaldoSwitchContainer positionSaldoSwitchContainer) {
		LedgerSaldoSwitchHandler.getInstance().enablePositionSaldoSwitch(positionSaldoSwitchContainer);
	}
	
	default void disableSaldoSwitch() {
		LedgerSaldoSwitchHandler.getInstance().disablePositionSaldoSwitch(getCastedInstance());
	}
	
	default void modifySaldoSwitch(PositionSaldoSwitchContainer positionSaldoSwitchContainer) {
		final FinancialPosition activationPosition = LedgerSaldoSwitchHandler.getInstance().getActivationPosition(getCastedInstance());
		// The second argument is true when the handler's activation position for this position
		// equals this position itself.
		LedgerSaldoSwitchHandler.getInstance().modifyPositionSaldoSwitch(positionSaldoSwitchContainer, Util.equals(activationPosition, getCastedInstance()));
	}
}
