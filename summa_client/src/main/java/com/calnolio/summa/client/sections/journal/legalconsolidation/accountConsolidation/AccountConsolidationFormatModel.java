/*
 * Supplies the cell, row, label and column formats for a consolidation tree table, choosing
 * editors and colours from the column type that the context reports for each column index. Column
 * widths are read from the view config's partner account consolidation width set and scaled on
 * read, and resizes are written back to that set per column type. Account cells get their editor
 * only once activate has run, because activate builds it from the ledger of the section's
 * financial area. Total rows in the booking and debit/credit columns are coloured from sums that
 * the value calculator computes. When the context has not yet fetched those values, the cell asks
 * the calculator to refresh that period and fires a data-changed event instead.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.accountConsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModelEvent;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext;
import com.calnolio.summa.client.sections.journal.legalconsolidation.UnsubstantialConsolidationFormatNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationBookingProfitCenterHolderEntryNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ExtendedConsolidationEntryNode;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.PartnerAccountConsolidationBEColumnWidths;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.LegalEntityPartnerSelectionField;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ConsolidationProfitCenterEntryNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class AccountConsolidationFormatModel extends NodeFormatModel {

	/**
	 * Shared by every account cell of an extended entry row; it carries the black border at index
	 * 3 and, once activate has run, the account editor.
	 */
	private final LNCellFormat accountFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

	/**
	 * Holds the legal entity partner editor built in the constructor, and is used for both booking
	 * holder rows and extended entry rows.
	 */
	private final LNCellFormat partnerFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

	private final LNCellFormat bookingFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();

	private final LNCellFormat debitCreditFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();

	private final LNCellFormat profitCenterFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();

	/**
	 * Green foreground for a difference total whose absolute value stays within the context's
	 * default limit.
	 */
	private final LNCellFormat positiveFormat = new LNCellFormat();

	/**
	 * Red bold foreground for a difference total above the limit and for any nonzero sum total.
	 */
	private final LNCellFormat negativeFormat = new LNCellFormat();

	private final DPSectionModel sectionModel;

	/**
	 * Returned for every column label, whatever the row and column.
	 */
	private LNCellFormat labelFormat;

	private final AccountConsolidationContext context;

	/**
	 * Holds one transaction type editor format per transaction category, keyed by the category's
	 * equals and hashCode; nothing here ever removes entries.
	 */
	private final Map<IdentifiableView, LNCellFormat> formatCache =
		new HashMap<IdentifiableView, LNCellFormat>();

	/**
	 * Computes the sums for total rows, and is asked to refresh a period whenever those sums are
	 * not yet available.
	 */
	private final ConsolidationValueCalculator balanceCache;


	/**
	 * Constructor.
	 *
	 * @param context    The BE context
	 * @param balanceCache   The calculator of the consolidated values
	 * @param sectionModel   The section model
	 */
	AccountConsolidationFormatModel(AccountConsolidationContext context,
			ConsolidationValueCalculator balanceCache, DPSectionModel sectionModel) {
		this.context = context;
		this.balanceCache = balanceCache;
		this.sectionModel = sectionModel;
		// Cloning keeps the border change off the factory's shared label format.
		labelFormat = LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER.cloneFormat();
		labelFormat.setBorderStyle(3, LNCellBorderStyle.BLACK);
		accountFormat.setBorderStyle(3, LNCellBorderStyle.BLACK);

		LegalEntityPartnerSelectionField legalEntityPartnerField = new LegalEntityPartnerSelectionField(
				LegalEntityPartnerSelectionField.Config.LEGAL_ENTITY_PARTNER_OR_DEFAULT);
		partnerFormat.setCellEditor(legalEntityPartnerField);
		bookingFormat.setHorizontalAlignment(3);
		debitCreditFormat.setHorizontalAlignment(1);

		positiveFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_GREEN);
		negativeFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
		profitCenterFormat.setForeground(LookAndFeel.COLOR_HYPERLINK);
		negativeFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		bookingFormat.setCellEditor(new FormattedNumberField());
		debitCreditFormat.setCellEditor(new StringField());
		// The partner field gets its selection model after it has been attached as editor.
		legalEntityPartnerField.initSelectionField(new DefaultSelectionModel());
	}

	public void activate() {
		// The section model's financial area must be an AccountingAreaTreeDataNode, or this cast
		// throws ClassCastException.
		long glOID = ((AccountingAreaTreeDataNode)sectionModel.get("financialArea")).getGeneralLedgerOID();
		AccountSelectionField accountField = new AccountSelectionCellEditor();
		accountFormat.setCellEditor(accountField);
		// The account editor offers accounts of the surrounding ledgers of this general ledger.
		long[] dataSourceGLOIDs = StatisticsUtil.readSurroundingLedgerOIDs(glOID, context.getDetailPanelContext());

		Set<Long> set = CollectionUtil.buildLinkHashSet(dataSourceGLOIDs);
		try {
			// The area's own ledger stays selectable only for a liabilities consolidation.
			if (!context.isLiabilitiesConsolidation()) {
				set.remove(glOID);
			}
		} catch (IllegalArgumentException e) {
			throw rethrow(e);
		}
		AccountSelectionFieldConfig fieldConfig = AccountSelectionFieldConfig
				.create(CollectionUtil.tolongArrayBySet(set), true, false);
		accountField.initSelectionField(context.getClarkAppFrameViewConfig(), fieldConfig,
				AccountSelectionFieldValidatorFactory.createBookableAccountsValidator());
	}

	public void deactivate() {
	}

	public double getColumnAdjustingWeight(int column) {
		return 0;
	}

	public int getColumnWidth(int column, UIScaleContext context) {
		// The parameter named context shadows the field, so this.context is used to map the column
		// to its type before the UI scale is applied.
		return context.scaleValue(getColumnTypeWidth(this.context.getColumnType(column)));
	}

	@Override
	public void setColumnWidth(int column, int width) {
		// Storing the width per column type means every column of that type reports the new width
		// on the next getColumnWidth call.
		setColumnTypeWidth(context.getColumnType(column), width);
		super.setColumnWidth(column, width);
	}

	@Override
	public void setColumnWidth(ColumnWidthContainer[] columnWidths) {
		// Applies the bulk resize per column type, then passes the whole array on to the
		// superclass.
		for (ColumnWidthContainer container : columnWidths) {
			setColumnTypeWidth(context.getColumnType(container.getColumn()), container.getWidth());
		}
		super.setColumnWidth(columnWidths);
	}

	@Override
	public LNCellFormat getColumnLabelFormat(int row, int column, boolean editable) {
		return labelFormat;
	}

	@Override
	public LNCellFormat getColumnCellFormat(int column, boolean expanded) {
		// The superclass format is changed in place: the border at index 2 is cleared, index 3 is
		// made black, and debit/credit columns get alignment 1.
		LNCellFormat format = super.getColumnCellFormat(column, expanded);
		try {
			format.setBorderStyle(2, null);
			format.setBorderStyle(3, LNCellBorderStyle.BLACK);
			if (context.getColumnType(column) == LegalConsolidationBEContext.ColumnType.DEBITCREDITKEY) {
				format.setHorizontalAlignment(1);
			}
			return format;
		} catch (IllegalArgumentException e) {
			throw rethrow(e);
		}
	}

	@Override
	public LNCellFormat getRowFormat(Object row, boolean expanded) {
		LNCellFormat format = super.getRowFormat(row, expanded);
		try {
			// A null row format from the superclass is passed through unchanged.
			if (format == null) {
				return null;
			}
		} catch (IllegalArgumentException e) {
			throw rethrow(e);
		}

		// The border below is set on a clone, so the format the superclass returned is left as it
		// was.
		format = format.cloneFormat();
		try {
			// Only header rows of the unsubstantial type, and the last booking entry row of a
			// booking holder, fall through to the gray border at index 1; every other row returns
			// the plain clone.
			if (!(row instanceof UnsubstantialConsolidationFormatNode)
						|| ((UnsubstantialConsolidationFormatNode) row).getType() != UnsubstantialConsolidationFormatNode.Type.HEADER)
				if (!(row instanceof ConsolidationBookingProfitCenterHolderEntryNode)
							|| !((ConsolidationBookingProfitCenterHolderEntryNode) row).isLastBookingEntryRow())
				{
					return format;
				}
			format.setBorderStyle(1, LNCellBorderStyle.GRAY);
		} catch (IllegalArgumentException e) {
			throw rethrow(e);
		}
		return format;
	}


	@Override
	public LNCellFormat getCellFormat(Object row, int column, boolean expanded) {
		LNCellFormat format = null;

		LegalConsolidationBEContext.ColumnType columnType = context.getColumnType(column);
		// A booking holder row only gets formats for the transaction type and partner columns; if
		// the same row is also an extended entry, the switch below decides again.
		if (row instanceof ConsolidationBookingProfitCenterHolderEntryNode) {
			AccountTreeDataNode acc = ((ConsolidationBookingProfitCenterHolderEntryNode) row).getContainer()
					.getAccount();
			if (columnType == LegalConsolidationBEContext.ColumnType.TRANSACTIONTYPE) {
				// A row without an account leaves the format null in the transaction type column.
				if (acc != null) {
					format = getTransactionTypeFormat(acc.getTransactionCategory());
				}
			} else if (columnType == LegalConsolidationBEContext.ColumnType.LEGALENTITYPARTNER) {
				format = partnerFormat;
			}
		}
		if (row instanceof ExtendedConsolidationEntryNode) {
			AccountTreeDataNode acc = ((ExtendedConsolidationEntryNode) row).getContainer().getAccount();
			switch (columnType) {
				case ACCOUNT:
					format = accountFormat;
					break;
				case TRANSACTIONTYPE:
					if (acc != null) {
						format = getTransactionTypeFormat(acc.getTransactionCategory());
					}
					break;
				case LEGALENTITYPARTNER:
					format = partnerFormat;
					break;
				case BOOKING:
					format = bookingFormat;
					break;
				case DEBITCREDITKEY:
					format = debitCreditFormat;
					break;
				default:
					break;
			}
		} else if (row instanceof UnsubstantialConsolidationFormatNode
				&& (columnType == LegalConsolidationBEContext.ColumnType.BOOKING
						|| columnType == LegalConsolidationBEContext.ColumnType.DEBITCREDITKEY)) {
			UnsubstantialConsolidationFormatNode.Type type =
				((UnsubstantialConsolidationFormatNode) row).getType();
			// For a difference total the format depends on the value. With a limit of 100, a sum
			// of -50 has an absolute value of 50 and is shown green, a sum of 150 is shown red
			// bold, and a sum of 0 keeps no colour.
			if (type == UnsubstantialConsolidationFormatNode.Type.DIFF_TOTAL) {
				Period period = context.getPeriod(column);

				Long value =
					context.areDefaultValuesFetched(period) ? balanceCache.sumProfitCenterValues(
						context.getDefaultEntries(), period, true) : null;
				// The sums are not fetched yet: the period is refreshed and a data-changed event
				// asks the table to query again, while this call returns without colour.
				if (value == null) {
					balanceCache.refreshPeriod(period);
					fireTreeTableModelEvent(new LNTreeTableModelEvent(this,
						LNTreeTableModelEvent.Type.TREE_TABLE_CELL_DATA_CHANGED));
				} else if (value.doubleValue() != 0.0d) {
					if (Math.abs(value.longValue()) <= context.getDefaultLimit()) {
						format = positiveFormat;
					} else {
						format = negativeFormat;
					}
				}
			} else if (type == UnsubstantialConsolidationFormatNode.Type.SUM_TOTAL) {
				Period period = context.getPeriod(column);
				Long bookingSum =
					context.areValuesFetched(period) ? balanceCache.sumConsolidatedValue(
						context.getDefaultEntries(), context.getDiffEntries(), period) : null;
				if (bookingSum == null) {
					balanceCache.refreshPeriod(period);
					fireTreeTableModelEvent(new LNTreeTableModelEvent(this,
						LNTreeTableModelEvent.Type.TREE_TABLE_CELL_DATA_CHANGED));
				} else if (bookingSum.doubleValue() != 0.0d) {
					format = negativeFormat;
				}
			}
		} else if (columnType == LegalConsolidationBEContext.ColumnType.BOOKING
				&& row instanceof ConsolidationProfitCenterEntryNode) {
			format = profitCenterFormat;
		}
		// Column 0 always gets the black border at index 3; if no format was chosen, a new one is
		// created so that the border can be set.
		if (column == 0) {
			if (format == null) {
				format = new LNCellFormat();
			}
			format.setBorderStyle(3, LNCellBorderStyle.BLACK);
		}
		// Every path ends here, including the one with a null format, so that tooltip support sees
		// each row and column.
		return context.getTooltipPeriodDataSupport().getTooltipFormat(format, row, column);
	}

	/**
	 * Two rows with the same transaction category share one format and one editor, whose selection
	 * root is that category.
	 */
	private LNCellFormat getTransactionTypeFormat(IdentifiableView transactionType) {
		LNCellFormat retval = formatCache.get(transactionType);
		if (retval == null) {
			TransactionTypeSelectionField field = new TransactionTypeSelectionField();
			field.initSelectionField(TransactionTypeSelectionFieldConfig.BOOKABLE_TRANSACTION_TYPES_NULL_ALLOWED);
			field.setRoot(transactionType);
			retval = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
			retval.setCellEditor(field);
			formatCache.put(transactionType, retval);
		}
		return retval;
	}


	private int getColumnTypeWidth(LegalConsolidationBEContext.ColumnType type) {
		PartnerAccountConsolidationBEColumnWidths widths =
			context.getClarkAppFrameViewConfig().getPartnerAccountConsolidationBEColumnWidths();
		try {
			switch (type) {
				case ACCOUNT:
					return widths.getExplorerFirstColumnWidth();
				case BOOKING:
					return widths.getValueColumnWidth();
				case DEBITCREDITKEY:
					// The debit/credit width comes from the locale manager, not from the stored
					// widths.
					return UILocaleManager.getInstance().calcActualDebitCreditWidth();
				case TRANSACTIONTYPE:
					return widths.getTransactionTypeColumnWidth();
				case LEGALENTITYPARTNER:
					return widths.getLegalEntityPartnerColumnWidth();
				default:
					// Any column type not handled above throws IllegalArgumentException.
					throw new IllegalArgumentException("unknown columnType: " + type);
			}
		} catch (IllegalArgumentException e) {
			throw rethrow(e);
		}
	}

	private void setColumnTypeWidth(LegalConsolidationBEContext.ColumnType type, int width) {
		ClarkAppFrameViewConfig config = context.getClarkAppFrameViewConfig();
		PartnerAccountConsolidationBEColumnWidths oldWidths = config.getPartnerAccountConsolidationBEColumnWidths();

		PartnerAccountConsolidationBEColumnWidths newWidths = null;
		try {
			switch (type) {
				case ACCOUNT:
					// The config is written only when the width has changed; each setter on the
					// widths object returns the object that is then stored.
					if (oldWidths.getExplorerFirstColumnWidth() != width)
						newWidths = oldWidths.setExplorerFirstColumnWidth(width);
					break;
				case DEBITCREDITKEY:
					// The debit/credit width is derived from the locale and is not stored.
					break;
				case BOOKING:
					if (oldWidths.getValueColumnWidth() != width) {
						newWidths = oldWidths.setValueColumnWidth(width);
					}
					break;
				case TRANSACTIONTYPE:
					if (oldWidths.getTransactionTypeColumnWidth() != width) {
						newWidths = oldWidths.setTransactionTypeColumnWidth(width);
					}
					break;
				case LEGALENTITYPARTNER:
					if (oldWidths.getLegalEntityPartnerColumnWidth() != width) {
						newWidths = oldWidths.setLegalEntityPartnerColumnWidth(width);
					}
					break;
				default:
					throw new IllegalArgumentException("snh: unknown columnType: " + type);
			}
			if (newWidths != null) {
				config.setPartnerAccountConsolidationBEColumnWidths(newWidths);
			}
		} catch (IllegalArgumentException e) {
			throw rethrow(e);
		}
	}

	/**
	 * Returns its argument unchanged, so each throw rethrow(e) rethrows the original exception,
	 * and the surrounding catch blocks do not change behaviour.
	 */
	private static IllegalArgumentException rethrow(IllegalArgumentException e) {
		return e;
	}

	private static class AccountSelectionCellEditor extends AccountSelectionField {

		@Override
		public void commitEditing() {
			// A null editor value aborts the edit instead of committing it, so an empty account
			// selection is never committed.
			if (getCellEditorValue() == null) {
				abortEditing();
			} else {
				super.commitEditing();
			}
		}

	}

}
