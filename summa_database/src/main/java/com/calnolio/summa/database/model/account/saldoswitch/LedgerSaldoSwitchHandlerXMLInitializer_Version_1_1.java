/*
 * Restores account and position saldo switches from a version 1.1 XML document. handleVersion
 * picks this initializer for version "1.1". initSaldoSwitchModelByReader then reads one element
 * and handles account saldo switch entries first, then position entries. For each, it resolves the
 * referenced accounts, groups and areas by identifier through XMLRestoreContext and passes them to
 * the LedgerSaldoSwitchHandler singleton. Accounts in a disallowed currency-difference setup are
 * reported to IllegalIdentifiableImportHandler. Account entries are then skipped, but position
 * entries are still created.
 */
package com.calnolio.summa.database.model.account.saldoswitch;

import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.IllegalIdentifiableImportContextKey;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.BalanceDeltaLegacyXMLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.modelutil.legacy.IllegalIdentifiableImportHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ln.xml.LNElement;
import ln.xml.XMLReader;
import ln.xml.XMLUtil;

/**
 * Provides functionality for restoring saldo switch account and position entries from their XML
 * representation.
 */
public class LedgerSaldoSwitchHandlerXMLInitializer_Version_1_1
		implements LedgerSaldoSwitchHandler.LedgerSaldoSwitchHandlerXMLInitializer {

	@Override
	public boolean handleVersion(String version) {
		// The literal comes first, so a null version yields false instead of throwing.
		return "1.1".equals(version);
	}

	@Override
	public void initSaldoSwitchModelByReader(XMLReader reader) {
		LNElement rootElement = reader.getCompleteNext();

		// The raw List cast lets the untyped child list be iterated as LNElement.
		List<LNElement> accountSaldoSwitchSupportChildren = (List<LNElement>) (List) rootElement
				.getChild("AccountSaldoSwitchSupportElement")
				.getChildren("AccountSaldoSwitchElement");

		for (LNElement accountSaldoSwitchElement : accountSaldoSwitchSupportChildren) {
			LNElement accountSaldoSwitchBookingInformationElement =
					accountSaldoSwitchElement.getChild("saldoSwitchBookingInformation");
			BookableAccount saldoSwitchActivationAccount =
					(BookableAccount) XMLRestoreContext.getIdentifiableThrowRuntimeException(accountSaldoSwitchElement,
							"saldoSwitchActivationAccount");

			// A currency-difference account cannot activate an account saldo switch, so it is only
			// recorded as illegal and no switch is created for it.
			if (saldoSwitchActivationAccount.isCurrencyDifferenceAccount()) {
				IllegalIdentifiableImportHandler
						.addIllegalIdentifiable(saldoSwitchActivationAccount,
								IllegalIdentifiableImportContextKey.SALDO_SWITCH_ACCOUNT_ON_CURRENCY_DIFFERENCE_ACCOUNT);
			} else {
				LedgerSaldoSwitchHandler.getInstance().createAccountSaldoSwitchFromXML(saldoSwitchActivationAccount,
						(BookableAccount) XMLRestoreContext.getIdentifiableThrowRuntimeException(accountSaldoSwitchElement,
								"oppositeAccount"),
						new SaldoSwitchBookingInformation(accountSaldoSwitchBookingInformationElement));
			}
		}

		// Created once and passed to every createPositionSaldoSwitchFromXML call, so anything the
		// handler stores in it carries over between the position entries of this import.
		HashMap consolidationAccountsToTargetAccountsMapForLocalCurrency = new HashMap<>();
		List<LNElement> positionSaldoSwitchEntries = (List<LNElement>) (List) rootElement
				.getChild("PositionSaldoSwitchSupportElement")
				.getChildren("PositionSaldoSwitchEntryElement");

		for (LNElement positionSaldoSwitchEntryElement : positionSaldoSwitchEntries) {
			// Collectors.toMap throws IllegalStateException if one entry lists the same
			// consolidation group twice.
			Map<OrganisationGroup, ConsolidationAccountingArea> groupToAreaMap = ((List<LNElement>) (List) positionSaldoSwitchEntryElement
					.getChildren("consolidationGroupToConsolidationAccountingAreaEntry")).stream()
					.collect(Collectors.toMap(
							consolidationGroupToConsolidationAccountingAreaEntryElement -> (OrganisationGroup) XMLRestoreContext
									.getIdentifiableThrowRuntimeException(
											consolidationGroupToConsolidationAccountingAreaEntryElement,
											"consolidationGroupOID"),
							consolidationGroupToConsolidationAccountingAreaEntryElement -> (ConsolidationAccountingArea) XMLRestoreContext
									.getIdentifiableThrowRuntimeException(
											consolidationGroupToConsolidationAccountingAreaEntryElement,
											"consolidationAccountingAreaOID")));
			LNElement bookingInfoEl = positionSaldoSwitchEntryElement.getChild("BookingInformationElement");

			// The flag is copied from the entry element onto the booking information element,
			// defaulting to false, before SaldoSwitchBookingInformation is built from it. An
			// attribute already on the booking element wins. For example, an entry with
			// isSaldoSwitchPerLegalEntityPartner="true" and a booking element without it yields
			// "true" there.
			if (bookingInfoEl != null && !XMLUtil.containsAttribute(bookingInfoEl, "isSaldoSwitchPerLegalEntityPartner")) {
				bookingInfoEl.setAttribute("isSaldoSwitchPerLegalEntityPartner",
						XMLUtil.toString(XMLUtil.getBoolean(positionSaldoSwitchEntryElement,
								"isSaldoSwitchPerLegalEntityPartner", false)));
			}

			BookableAccount debitAccount = (BookableAccount) XMLRestoreContext.getIdentifiableThrowRuntimeException(
					positionSaldoSwitchEntryElement, "debitAccount");
			BookableAccount creditAccount = (BookableAccount) XMLRestoreContext.getIdentifiableThrowRuntimeException(
					positionSaldoSwitchEntryElement, "creditAccount");

			// Unlike the account branch, a flagged account only gets recorded; the position switch
			// below is still created.
			checkCurrencyDifferenceAccount(debitAccount);
			checkCurrencyDifferenceAccount(creditAccount);
			BalanceDeltaLegacyXMLUtil.setParentTransactionCategory(debitAccount);
			BalanceDeltaLegacyXMLUtil.setParentTransactionCategory(creditAccount);
			LedgerSaldoSwitchHandler.getInstance().createPositionSaldoSwitchFromXML(debitAccount, creditAccount,
					groupToAreaMap, new SaldoSwitchBookingInformation(bookingInfoEl),
					consolidationAccountsToTargetAccountsMapForLocalCurrency);
		}
	}

	/**
	 * Records the account as illegal when it has a currency-difference account, without aborting
	 * the import.
	 */
	private void checkCurrencyDifferenceAccount(BookableAccount account) {
		if (account.hasACurrencyDifferenceAccount()) {
			IllegalIdentifiableImportHandler.addIllegalIdentifiable(account,
					IllegalIdentifiableImportContextKey.CURRENCY_DIFFERENCE_ACCOUNT_ON_POSITION_SALDO_SWITCH_ACCOUNT);
		}
	}
}
