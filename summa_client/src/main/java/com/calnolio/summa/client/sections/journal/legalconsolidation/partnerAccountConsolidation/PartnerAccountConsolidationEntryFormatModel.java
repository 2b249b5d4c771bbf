/*
 * Decides cell and row formats, including their cell editors, for the editable entry table of a
 * partner account consolidation. getCellFormat picks a shared format based on node type and column
 * type. Editable entry rows get account, transaction type, partner, number and debit/credit
 * editors. The sum total row turns red wherever the container sum and the difference entries do
 * not cancel out. Transaction type editors are created lazily and cached per transaction category
 * root. The account editor is configured only in updateEditors, which sets the general ledgers it
 * offers.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.summa.client.sections.journal.legalconsolidation.AbstractLegalConsolidationBEFormatModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext.ColumnType;
import com.calnolio.summa.client.sections.journal.legalconsolidation.UnsubstantialConsolidationFormatNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDeferredTaxesNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ExtendedConsolidationEntryNode;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.LegalEntityPartnerSelectionField;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationValueAggregationHelper;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class PartnerAccountConsolidationEntryFormatModel
		extends AbstractLegalConsolidationBEFormatModel<PartnerAccountConsolidationSelection> {

	private final LNCellFormat errorFormat = new LNCellFormat();
	private final LNCellFormat leftFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
	private final LNCellFormat accountFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
	private final LNCellFormat partnerFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
	private final LNCellFormat rightFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
	private final LNCellFormat debitCreditFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
	/**
	 * Subclass that aborts instead of committing when no account is chosen, so an empty selection
	 * is never committed to the entry.
	 */
	private final AccountSelectionField accountField = new PartnerAccountConsolidationEntryFormatModel.NullSafeAccountSelectionField();
	/**
	 * Cache keyed by the account's transaction category, holding one editor format per root;
	 * filled by getTransactionTypeFormat.
	 */
	private final Map<IdentifiableView, LNCellFormat> transactionTypeFormats = new HashMap();
	private final DPSectionModel sectionModel;

	public PartnerAccountConsolidationEntryFormatModel(PartnerAccountConsolidationSelection panelContext,
			DPSectionModel sectionModel) {
		super(panelContext, false);
		this.sectionModel = sectionModel;
		this.accountFormat.setCellEditor(this.accountField);
		LegalEntityPartnerSelectionField partnerField = new LegalEntityPartnerSelectionField(LegalEntityPartnerSelectionField.Config.LEGAL_ENTITY_PARTNER_OR_DEFAULT);
		partnerField.initSelectionField(new DefaultSelectionModel());
		this.partnerFormat.setCellEditor(partnerField);
		this.rightFormat.setHorizontalAlignment(3);
		this.rightFormat.setCellEditor(new FormattedNumberField());
		this.debitCreditFormat.setHorizontalAlignment(1);
		this.debitCreditFormat.setCellEditor(new StringField());
		this.errorFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
		this.errorFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
	}

	@Override
	public LNCellFormat getCellFormat(Object node, int colIndex, boolean forEdit) {
		LNCellFormat retVal = null;
		// The formats returned here are shared fields. The only exceptions are the new format made
		// for an account cell that matched no case and the copy of the error format for the sum
		// total account cell.
		ColumnType type = this.getPanelContext().getColumnType(colIndex);
		AccountTreeDataNode account;
		if (node instanceof ExtendedConsolidationEntryNode) {
			account = ((ExtendedConsolidationEntryNode) node).getContainer().getAccount();
			switch (type) {
			case ACCOUNT:
				retVal = this.accountFormat;
				break;
			case TRANSACTIONTYPE:
				// An entry without an account has no category to root the transaction type editor,
				// so it falls back to the plain left format.
				if (account == null) {
					retVal = this.leftFormat;
				} else {
					retVal = this.getTransactionTypeFormat(account.getTransactionCategory());
				}
				break;
			case LEGALENTITYPARTNER:
				retVal = this.partnerFormat;
				break;
			case BOOKING:
				retVal = this.rightFormat;
				break;
			case DEBITCREDITKEY:
				retVal = this.debitCreditFormat;
			}
		} else if ((node instanceof ConsolidationDefaultEntryNode || node instanceof ConsolidationDeferredTaxesNode)
				&& (type == ColumnType.TRANSACTIONTYPE || type == ColumnType.LEGALENTITYPARTNER)) {
			// Default and deferred-tax entries get a plain left format only in these two columns;
			// their other columns fall through and may stay null.
			retVal = this.leftFormat;
		} else if (node instanceof UnsubstantialConsolidationFormatNode && ((UnsubstantialConsolidationFormatNode) node)
				.getType() == UnsubstantialConsolidationFormatNode.Type.SUM_TOTAL) {
			if (type == ColumnType.ACCOUNT) {
				// For the account cell every period counts; when consolidation is not monthly, the
				// periods are first collapsed into one aggregated range. Any period with a
				// difference gives the error format, and later periods only repeat it.
				Period[] periods = this.getPanelContext().getPeriods();
				if (!this.getPanelContext().isConsolidationEveryMonth()) {
					periods = new Period[] {
							LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(periods) };
				}

				Period[] periodArray = periods;
				int accountLen = periods.length;

				for (int accountInd = 0; accountInd < accountLen; ++accountInd) {
					Period period = periodArray[accountInd];
					if (this.hasDifference(period)) {
						// A copy is used because the account border is set on it below, and the
						// shared errorFormat is also returned for booking and debit/credit cells.
						retVal = this.errorFormat.cloneFormat();
					}
				}
			} else if ((type == ColumnType.BOOKING || type == ColumnType.DEBITCREDITKEY)
					&& this.hasDifference(this.getPanelContext().getPeriod(colIndex))) {
				// Booking and debit/credit cells check only their own column's period.
				retVal = this.errorFormat;
			}
		}

		if (type == ColumnType.ACCOUNT) {
			// A new format rather than a shared one, so the black border below is not stamped on
			// formats used by other columns.
			if (retVal == null) {
				retVal = new LNCellFormat();
			}

			retVal.setBorderStyle(3, LNCellBorderStyle.BLACK);
		}

		// Every result, null included, passes through the tooltip support, whose return value is
		// the format actually used for the cell.
		return this.getPanelContext().getTooltipPeriodDataSupport().getTooltipFormat(retVal, node,
				colIndex);
	}

	@Override
	public LNCellFormat getRowFormat(Object node, boolean forEdit) {
		LNCellFormat retVal = super.getRowFormat(node, forEdit);
		if (node instanceof UnsubstantialConsolidationFormatNode && ((UnsubstantialConsolidationFormatNode) node)
				.getType() == UnsubstantialConsolidationFormatNode.Type.HEADER) {
			// Copied before adding the gray border so that the inherited format stays unchanged
			// for other rows.
			retVal = retVal.cloneFormat();
			retVal.setBorderStyle(1, LNCellBorderStyle.GRAY);
		}

		return retVal;
	}

	public void updateEditors() {
		// Reads the ledger from the section model's financialArea value, which must hold an
		// AccountingAreaTreeDataNode.
		long generalLedgerOID = ((AccountingAreaTreeDataNode) this.sectionModel.get("financialArea"))
				.getGeneralLedgerOID();
		boolean containsLiabilitiesExpenseRelation = this.getPanelContext().isLiabilitiesConsolidation();
		Set<Long> relevantGLOIDs = CollectionUtil
				.buildLinkHashSet(StatisticsUtil.readSurroundingLedgerOIDs(generalLedgerOID,
						this.getPanelContext().getDetailPanelContext()));
		// The own ledger stays selectable only for liabilities consolidation. Example: own ledger
		// 10 with surrounding ledgers {10, 20, 30} gives {20, 30} unless liabilities consolidation
		// is on.
		if (!containsLiabilitiesExpenseRelation) {
			relevantGLOIDs.remove(generalLedgerOID);
		}

		AccountSelectionFieldConfig config = AccountSelectionFieldConfig
				.create(CollectionUtil.tolongArrayBySet(relevantGLOIDs), true, false);
		this.accountField.initSelectionField(this.getPanelContext().getClarkAppFrameViewConfig(), config,
				AccountSelectionFieldValidatorFactory.createBookableAccountsValidator());
	}

	// the negated container sum has to match the sum of the difference entries
	private boolean hasDifference(Period period) {
		boolean useBookingLogicUntil80 = this.getPanelContext().getContainer().useBookingLogicUntil80();
		// Sums the second container for the given period with the third argument true, whereas the
		// combinations view passes false.
		long sum = PartnerAccountConsolidationSums.sumContainer(this.getPanelContext().getContainer2(), period, true,
				useBookingLogicUntil80);
		long diff = PartnerAccountConsolidationSums.sumDifferenceEntries(this.getPanelContext().getContainer2(),
				period);
		// Example: a container sum of 250 needs difference entries totalling -250. Since 250 * -1
		// equals -250, no difference is reported, while entries totalling -200 would report one.
		return sum * -1L != diff;
	}

	private LNCellFormat getTransactionTypeFormat(IdentifiableView root) {
		LNCellFormat retVal = this.transactionTypeFormats.get(root);
		// Built on first use per root and reused afterwards, so all entries with the same category
		// share one editor.
		if (retVal == null) {
			TransactionTypeSelectionField transactionTypeSelectionField = new TransactionTypeSelectionField();
			transactionTypeSelectionField.initSelectionField(
					TransactionTypeSelectionFieldConfig.BOOKABLE_TRANSACTION_TYPES_NULL_ALLOWED);
			transactionTypeSelectionField.setRoot(root);
			retVal = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
			retVal.setCellEditor(transactionTypeSelectionField);
			this.transactionTypeFormats.put(root, retVal);
		}

		return retVal;
	}

	private static class NullSafeAccountSelectionField extends AccountSelectionField {

		@Override
		public void commitEditing() {
			// A null value cancels the edit instead of committing a missing account.
			if (this.getCellEditorValue() == null) {
				this.abortEditing();
			} else {
				super.commitEditing();
			}

		}
	}
}
