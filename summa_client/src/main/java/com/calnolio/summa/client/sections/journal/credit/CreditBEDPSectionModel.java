/*
 * Adds credit-specific permission checks and field ordering to the business-event detail-panel
 * model. The read check builds one warning paragraph for each missing permission and puts them in
 * a list. The superclass's warnings come first, then one for each work area around the financial
 * area's general ledger, then one for the valuation level. getDPSectionMode switches to NO_ACCESS
 * as soon as that list is non-empty. extractKeys puts the model's keys into a fixed, known order
 * so the panel lists them consistently.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.client.sections.journal.BusinessEventDPSectionModel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBEBookingDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public class CreditBEDPSectionModel extends BusinessEventDPSectionModel {

	/**
	 * Editing needs both valuation-level access for the booking container's valuation level and
	 * whatever the superclass requires. The valuation check runs first, and the edit check passes
	 * true where the read warning passes false.
	 */
	@Override
	protected boolean isEditPermissionGranted() {
		CreditBEDataContainer beDataContainer = get("container");
		return SummaPermissions.isValuationLevelAccessPermissionGranted(beDataContainer.getBookingContainer().getValuationLevel(), true)
				&& super.isEditPermissionGranted();
	}

	/**
	 * The consolidatable comes from the "profitCenter" entry. When that entry is null, it falls
	 * back to the container's financial area, so the set always holds exactly one element.
	 */
	@Override
	protected Set<IdentifiableView> getBookedConsolidatables() {
		IdentifiableView profitCenter = get("profitCenter");
		if (profitCenter == null) {
			BusinessEventDataContainer beDataContainer = get("container");
			profitCenter = beDataContainer.getFinancialAreaIdentifiable();
		}
		return Collections.singleton(profitCenter);
	}

	/**
	 * Any read-permission warning forces NO_ACCESS before the superclass's mode is consulted. Each
	 * call rebuilds the whole warning list, including the ledger lookup.
	 */
	@Override
	public DPSectionModel.DPSectionMode getDPSectionMode() {
		if (!getMissingReadPermissionParagraphBlocks().isEmpty()) {
			return DPSectionModel.DPSectionMode.NO_ACCESS;
		}
		return super.getDPSectionMode();
	}

	/**
	 * The order of the warnings is the superclass's blocks, then the section warnings in the order
	 * StatisticsUtil returns the ledger OIDs, then the valuation-level warning.
	 */
	@Override
	protected List<ParagraphBlock> getMissingReadPermissionParagraphBlocks() {
		List<ParagraphBlock> paragraphBlocks = new ArrayList<>();
		paragraphBlocks.addAll(super.getMissingReadPermissionParagraphBlocks());
		// The "financialArea" entry must be a FinancialAreaTreeDataNode. Its general ledger OID is
		// expanded into the OIDs of the surrounding ledgers, and each of those is checked on its
		// own.
		long[] surroundingLedgerOIDs = StatisticsUtil.readSurroundingLedgerOIDs(((FinancialAreaTreeDataNode) getMap().get("financialArea")).getGeneralLedgerOID(), context);
		for (long l : surroundingLedgerOIDs) {
			addSectionAccessWarning(paragraphBlocks, l);
		}
		addValuationLevelWarning(paragraphBlocks, (CreditBEDataContainer) get("container"));
		return paragraphBlocks;
	}

	/**
	 * The LinkedHashSet keeps insertion order. Known keys that the model holds come first, in the
	 * array's order, and any other keys follow in the model's own iteration order. Known names
	 * that the model lacks are skipped, so they never appear in the result.
	 */
	@NotNull
	@Override
	protected Collection<String> extractKeys(@NotNull Map<String, Object> model) {
		Set<String> sortedKeys = new LinkedHashSet<>();
		Set<String> keySet = model.keySet();
		String[] historicallyKnownCreditBEDataKeys = new String[]{
				"fExpenseVisualisation",
				"commitmentInterestEnabled",
				CreditBEBookingDataContainer.Key.ACCRUAL_BALANCE.name(),
				"startDay",
				CreditBEBookingDataContainer.Key.RUNNING_INTEREST_GUV.name(),
				"monthCount",
				CreditBEBookingDataContainer.Key.REPAYMENT_BANK.name(),
				"rrInterestElements",
				"ssSubsequentBorrowingElements",
				"rrShowInterestCostsInEveryMonth",
				"rrAmortizationValidation",
				"feesEnabled",
				"ciStartDay",
				"rrValueCalcBase",
				"financialArea",
				CreditBEBookingDataContainer.Key.BORROWING_BANK.name(),
				CreditBEBookingDataContainer.Key.COMMITMENT_INTEREST_BANK.name(),
				"wizardConfigContainer",
				"fFeeElements",
				"creditPartnerName",
				"creditType",
				"creditAmount",
				"remainderDebtAmount",
				CreditBEBookingDataContainer.Key.COMMITMENT_INTEREST_GUV.name(),
				"profitCenter",
				"remainderAmortizationEnabled",
				CreditBEBookingDataContainer.Key.CREDIT_BALANCE.name(),
				"rrAddInterestToRemainingDebt",
				"interCompanyCreditBE",
				"ciUntilDayBeforeBorrowing",
				CreditBEBookingDataContainer.Key.UNSCHEDULED_REPAYMENT_BANK.name(),
				"subsequentBorrowingEnabled",
				CreditBEBookingDataContainer.Key.FEE_GUV.name(),
				"transactionCurrency",
				"interCompanyFinancialArea",
				"interCompanyConsolidationUnit",
				"amortizationType",
				"urUnscheduledAmortizationElements",
				"valuationLevel",
				"name",
				"fAddFeesToRemainder",
				"ciShowInterestCostsInEveryMonth",
				"ciInterestPaymentElements",
				"interestCalculationMethod",
				"ciEndDay",
				"unscheduledRepaymentEnabled",
				"rrRateElements",
				CreditBEBookingDataContainer.Key.RUNNING_INTEREST_BANK.name(),
				"timeLevel",
				CreditBEBookingDataContainer.Key.FEE_BANK.name(),
				"ciValueCalcBaseAmount",
				"ciStartingCreditAmount"};
		for (String key : historicallyKnownCreditBEDataKeys) {
			if (keySet.contains(key)) {
				sortedKeys.add(key);
			}
		}
		// addAll returns true only when it adds at least one key that is not in the known list.
		// Such extra keys are still returned, at the end, and a warning is logged.
		if (sortedKeys.addAll(keySet)) {
			Logger.log("CreditBEDPSectionModel.extractKeys warning", Text.valueOf("unsorted keys added"));
		}
		return sortedKeys;
	}

	/**
	 * A warning is added only when the current SecurityManager denies section access for this
	 * ledger OID. %1 is filled with the name StatisticsUtil gives for that OID.
	 */
	private void addSectionAccessWarning(List<ParagraphBlock> createdParagraphBlocks,
										 long requiredSection) {
		SecurityManager securityManager = SecurityManager.current();
		if (!securityManager.hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(requiredSection))) {
			UIText message = UIText.textDE("Leserecht auf den Arbeitsbereich <c_strong>%1</c_strong>.")
					.param("%1", StatisticsUtil.getPositionModelDataName(requiredSection))
					.build();
			createdParagraphBlocks.add(new PhraseTokenizer(message).createParagraphBlock());
		}
	}

	/**
	 * The warning names the booking container's valuation level and is added only when access to
	 * that level is not granted.
	 */
	private void addValuationLevelWarning(List<ParagraphBlock> createdParagraphBlocks,
										  CreditBEDataContainer beDataContainer) {
		if(!SummaPermissions.isValuationLevelAccessPermissionGranted(beDataContainer.getBookingContainer().getValuationLevel(), false)) {
			UIText message = UIText.textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.")
					.param("%1", beDataContainer.getBookingContainer().getValuationLevel().getNameData())
					.build();
			createdParagraphBlocks.add(new PhraseTokenizer(message).createParagraphBlock());
		}
	}

}
