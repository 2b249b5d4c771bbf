/*
 * Supplies the cell, row and column formats for the intercompany consolidation tree table,
 * including the in-place editors for account, quota, partner and transaction type cells. The
 * constructor builds one format per editable column kind, and getCellFormat picks among them by
 * the row's node class and by the column type the context reports for the column index, then hands
 * the result to the context's tooltip support. Column widths live in the view config's partner
 * account consolidation widths: reads scale the stored value, and resizes write a new widths
 * object back only when a value changed. Sum rows turn red and bold while the value distributor
 * reports a nonzero unallocated difference.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.intercompanyconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext;
import com.calnolio.summa.client.sections.journal.legalconsolidation.UnsubstantialConsolidationFormatNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationBookingProfitCenterHolderEntryNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.QuoteConsolidationEntryNode;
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

final class IntercompanyConsolidationFormatModel extends NodeFormatModel {
  // aborts instead of committing when no account was chosen
  private static class AccountCellEditor extends AccountSelectionField {

    @Override
    public void commitEditing() {
      // A null editor value goes to abortEditing, so super.commitEditing never runs and the row
      // never receives a committed null account from this editor.
      if (getCellEditorValue() == null) {
        abortEditing();
      } else {
        super.commitEditing();
      }
    }
  }

  /**
   * Each of these formats is built once in the constructor and returned for every matching cell,
   * so one editor instance serves all rows of that column kind.
   */
  private final LNCellFormat accountCellFormat;

  private final LNCellFormat quotaCellFormat;

  private final LNCellFormat partnerCellFormat;

  private final LNCellFormat bookingCellFormat;

  private final LNCellFormat debitCreditCellFormat;

  private final LNCellFormat linkCellFormat;

  private final LNCellFormat sumCellFormat;

  private final LNCellFormat labelCellFormat;

  private final InterCompanyConsolidationContext context;
  /**
   * Caches one format per transaction category, filled lazily by getTransactionTypeFormat; a
   * HashMap also accepts a null category as a key.
   */
  private final Map<IdentifiableView, LNCellFormat> transactionTypeFormats;

  /**
   * Used only for SUM_TOTAL rows in the booking and debit/credit columns, to ask for the
   * difference still unallocated in a period.
   */
  private final InterCompanyValueDistributor sumSource;

  IntercompanyConsolidationFormatModel(InterCompanyConsolidationContext context,
                                       InterCompanyValueDistributor sumSource,
                                       DPSectionModel sectionModel) {
    // Factory formats are cloned before editors, alignment or borders are set, so the changes stay
    // on these copies and leave the factory templates as they are.
    accountCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
    quotaCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
    partnerCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    bookingCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
    debitCreditCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
    linkCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
    // Created empty rather than cloned, so it carries only the red foreground and bold font set
    // below.
    sumCellFormat = new LNCellFormat();
    transactionTypeFormats = new HashMap<IdentifiableView, LNCellFormat>();

    this.context = context;
    this.sumSource = sumSource;

    labelCellFormat = LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER.cloneFormat();
    labelCellFormat.setBorderStyle(3, LNCellBorderStyle.BLACK);

    final AccountSelectionField accountField = new AccountCellEditor();
    accountCellFormat.setCellEditor(accountField);
    accountCellFormat.setHorizontalAlignment(2);
    accountCellFormat.setBorderStyle(3, LNCellBorderStyle.BLACK);

    final PercentageNumberField quotaField = new PercentageNumberField();
    quotaCellFormat.setCellEditor(quotaField);
    quotaCellFormat.setHorizontalAlignment(3);
    quotaCellFormat.setBorderStyle(3, LNCellBorderStyle.BLACK);

    final LegalEntityPartnerSelectionField partnerField = new LegalEntityPartnerSelectionField(
            LegalEntityPartnerSelectionField.Config.LEGAL_ENTITY_PARTNER_OR_DEFAULT);
    partnerCellFormat.setCellEditor(partnerField);

    bookingCellFormat.setHorizontalAlignment(3);
    debitCreditCellFormat.setHorizontalAlignment(1);

    sumCellFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
    linkCellFormat.setForeground(LookAndFeel.COLOR_HYPERLINK);
    sumCellFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);

    // The section model must hold an AccountingAreaTreeDataNode under "financialArea"; any other
    // type fails this cast, and a missing entry fails on the next line.
    AccountingAreaTreeDataNode nodeFA = (AccountingAreaTreeDataNode) sectionModel.get("financialArea");
    long ledgerOID = nodeFA.getGeneralLedgerOID();
    // The surrounding ledgers are copied into a linked set, which drops duplicates, keeps their
    // order and allows the area's own ledger to be removed before the array goes into the account
    // field config.
    Set<Long> accountLedgers = CollectionUtil.buildLinkHashSet(StatisticsUtil.readSurroundingLedgerOIDs(ledgerOID, context.getDetailPanelContext()));
    accountLedgers.remove(ledgerOID);
    AccountSelectionFieldConfig accountSelectionFieldConfig = AccountSelectionFieldConfig.create(
            CollectionUtil.tolongArrayBySet(accountLedgers),
            true,
            false);

    // The quota editor accepts values from 0 to 1 only, so a full quota is entered as 1.
    quotaField.setMaxValue(1d);
    quotaField.setMinValue(0d);

    // The account editor is limited by the validator to bookable accounts and then tied to the
    // context's accounting area.
    accountField.initSelectionField(context.getClarkAppFrameViewConfig(), accountSelectionFieldConfig, AccountSelectionFieldValidatorFactory.createBookableAccountsValidator());
    accountField.setConsolidatable(context.getAccountingArea());
    partnerField.initSelectionField(new DefaultSelectionModel());
  }

  /**
   * Returns 0 for each column, so none of them gets a share of width by weight.
   */
  public double getColumnAdjustingWeight(int col) {
    return 0;
  }

  /**
   * The width stored per column type, not per index, is passed through the scale context; for the
   * debit/credit column the stored value comes from the locale manager instead.
   */
  public int getColumnWidth(int col, UIScaleContext uiScaleContext) {
    LegalConsolidationBEContext.ColumnType columnType = context.getColumnType(col);
    int columnWidth = getConfiguredColumnWidth(columnType);
    return uiScaleContext.scaleValue(columnWidth);
  }

  /**
   * The new width is stored under the column's type first, then handed to the base table model.
   */
  @Override
  public void setColumnWidth(int col, int width) {
    LegalConsolidationBEContext.ColumnType columnType = context.getColumnType(col);
    setConfiguredColumnWidth(columnType, width);
    super.setColumnWidth(col, width);
  }

  @Override
  public void setColumnWidth(ColumnWidthContainer[] w) {
    for (ColumnWidthContainer cwc: w) {
      LegalConsolidationBEContext.ColumnType columnType = context.getColumnType(cwc.getColumn());
      int width = cwc.getWidth();
      setConfiguredColumnWidth(columnType, width);
    }
    super.setColumnWidth(w);
  }

  @Override
  public LNCellFormat getColumnLabelFormat(int col, int row, boolean focus) {
    return labelCellFormat;
  }

  @Override
  public LNCellFormat getColumnCellFormat(int col, boolean focus) {
    // The base column format is adjusted here on every call: border index 2 is cleared and index 3
    // set black, and debit/credit columns also get alignment 1.
    LNCellFormat format = super.getColumnCellFormat(col, focus);
    format.setBorderStyle(2, null);
    format.setBorderStyle(3, LNCellBorderStyle.BLACK);

    if (context.getColumnType(col) == LegalConsolidationBEContext.ColumnType.DEBITCREDITKEY) {
      format.setHorizontalAlignment(1);
    }
    return format;
  }

  @Override
  public LNCellFormat getRowFormat(Object row, boolean focussed) {
    // Border changes are made on a clone, so the object returned by super is not modified; a null
    // base format is returned as null.
    LNCellFormat format = super.getRowFormat(row, focussed);

    if (format != null) {
      format = format.cloneFormat();
      try {
        // Header rows and the last booking entry row of a block get a gray border at index 1.
        if (row instanceof UnsubstantialConsolidationFormatNode
                && ((UnsubstantialConsolidationFormatNode) row).getType() == UnsubstantialConsolidationFormatNode.Type.HEADER) {
          format.setBorderStyle(1, LNCellBorderStyle.GRAY);
        }

        if (row instanceof ConsolidationBookingProfitCenterHolderEntryNode) {
          final ConsolidationBookingProfitCenterHolderEntryNode bookingRow = (ConsolidationBookingProfitCenterHolderEntryNode) row;
          final boolean lastBookingEntryRow = bookingRow.isLastBookingEntryRow();
          if (lastBookingEntryRow) {
            format.setBorderStyle(1, LNCellBorderStyle.GRAY);
          }
        }
      } catch (IllegalArgumentException x) {
        throw wrapIllegalArgument(x);
      }

    }
    return format;
  }

  @Override
  public LNCellFormat getCellFormat(Object row, int column, boolean focussed) {
    // The format starts as null and each branch below may replace it; when no branch matches, null
    // reaches the column-0 step and the tooltip support.
    LNCellFormat format = null;
    LegalConsolidationBEContext.ColumnType columnType = context.getColumnType(column);

    // For booking holder rows, the transaction type editor follows the category of the container's
    // account; with no account the cell keeps no format.
    if (row instanceof ConsolidationBookingProfitCenterHolderEntryNode) {
      final AccountTreeDataNode account = ((ConsolidationBookingProfitCenterHolderEntryNode) row).getContainer().getAccount();
      if (columnType == LegalConsolidationBEContext.ColumnType.TRANSACTIONTYPE) {
        if (account != null) {
          format = getTransactionTypeFormat(account.getTransactionCategory());
        }
      } else if (columnType == LegalConsolidationBEContext.ColumnType.LEGALENTITYPARTNER) {
        format = partnerCellFormat;
      } else if (columnType == LegalConsolidationBEContext.ColumnType.BASEQUOTA
              && ((ConsolidationBookingProfitCenterHolderEntryNode) row).isLastBookingEntryRow()) {
        format = new LNCellFormat();
        format.setHorizontalAlignment(1);
      }
    }
    // This check runs even after the block above, so for a row matching both it replaces any
    // format chosen there with the quote row's choice, unless the switch hits its default.
    if (row instanceof QuoteConsolidationEntryNode) {
      final AccountTreeDataNode account = ((QuoteConsolidationEntryNode) row).getContainer().getAccount();

      switch (columnType) {
        case ACCOUNT:
          format = accountCellFormat;
          break;
        case TRANSACTIONTYPE:
          if (account != null) {
            format = getTransactionTypeFormat(account.getTransactionCategory());
          }
          break;
        case LEGALENTITYPARTNER:
          format = partnerCellFormat;
          break;
        case BOOKING:
          format = bookingCellFormat;
          break;
        case DEBITCREDITKEY:
          format = debitCreditCellFormat;
          break;
        case BASEQUOTA:
          format = quotaCellFormat;
          break;
        default:
          break;
      }
    } else if (row instanceof UnsubstantialConsolidationFormatNode
            && (columnType == LegalConsolidationBEContext.ColumnType.BOOKING
            || columnType == LegalConsolidationBEContext.ColumnType.DEBITCREDITKEY)) {
      if (((UnsubstantialConsolidationFormatNode) row).getType() == UnsubstantialConsolidationFormatNode.Type.SUM_TOTAL) {
        final Long value = sumSource.getUnallocatedDifference(context.getBaseEntries(), context.getTargetEntries(), context.getPeriod(column));
        if (value != null) {
          // A difference of 250 selects the red bold sum format; exactly 0 clears it, and a null
          // difference leaves the format as it was.
          if (value != 0l) {
            format = sumCellFormat;
          } else {
            format = null;
          }
        }
      }
    } else if(columnType == LegalConsolidationBEContext.ColumnType.BOOKING
            && row instanceof ConsolidationProfitCenterEntryNode) {
      format = linkCellFormat;
    }

    // Column 0 always gets the black border at index 3, using a new format when none was chosen; a
    // shared format chosen above gets the border on the shared object itself.
    if (column == 0) {
      if (format == null) {
        format = new LNCellFormat();
      }
      format.setBorderStyle(3, LNCellBorderStyle.BLACK);
    }

    // apply tooltip if set
    format = context.getTooltipPeriodDataSupport().getTooltipFormat(format, row, column);
    return format;
  }

  /**
   * Builds the editor for a category only on first use: a field limited to bookable transaction
   * types, allowing null, rooted at that category, inside a left-traversable format.
   */
  private LNCellFormat getTransactionTypeFormat(IdentifiableView transactionType) {
    LNCellFormat transactionTypeFormat = transactionTypeFormats.get(transactionType);
    if (transactionTypeFormat == null) {
      final TransactionTypeSelectionField field = new TransactionTypeSelectionField();
      field.initSelectionField(TransactionTypeSelectionFieldConfig.BOOKABLE_TRANSACTION_TYPES_NULL_ALLOWED);
      field.setRoot(transactionType);
      transactionTypeFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
      transactionTypeFormat.setCellEditor(field);
      transactionTypeFormats.put(transactionType, transactionTypeFormat);
    }
    return transactionTypeFormat;
  }

  /**
   * Reads the stored width for a column type; account uses the explorer first-column width and
   * booking uses the value column width.
   */
  private int getConfiguredColumnWidth(LegalConsolidationBEContext.ColumnType columnType) {
    ClarkAppFrameViewConfig clarkAppFrameViewConfig = context.getClarkAppFrameViewConfig();
    PartnerAccountConsolidationBEColumnWidths partnerAccountConsolidationBEColumnWidths = clarkAppFrameViewConfig.getPartnerAccountConsolidationBEColumnWidths();
    int columnWidth;
    switch (columnType) {
      case ACCOUNT:
        columnWidth = partnerAccountConsolidationBEColumnWidths.getExplorerFirstColumnWidth();
        break;
      case TRANSACTIONTYPE:
        columnWidth = partnerAccountConsolidationBEColumnWidths.getTransactionTypeColumnWidth();
        break;
      case LEGALENTITYPARTNER:
        columnWidth = partnerAccountConsolidationBEColumnWidths.getLegalEntityPartnerColumnWidth();
        break;
      case BOOKING:
        columnWidth = partnerAccountConsolidationBEColumnWidths.getValueColumnWidth();
        break;
      case DEBITCREDITKEY:
        // Debit/credit width is computed from the locale manager each time instead of read from
        // the stored widths.
        columnWidth = UILocaleManager.getInstance().calcActualDebitCreditWidth();
        break;
      case BASEQUOTA:
        columnWidth = partnerAccountConsolidationBEColumnWidths.getQuotaColumnWidth();
        break;
      default:
        // Any column type not listed here throws, so adding a column type needs a case here and in
        // setConfiguredColumnWidth.
        throw new IllegalArgumentException("unknown columnType: " + columnType);
    }
    return columnWidth;
  }

  /**
   * Each setter returns a new widths object rather than changing the stored one, so a change takes
   * effect only when that object is set back on the view config.
   */
  private void setConfiguredColumnWidth(LegalConsolidationBEContext.ColumnType columnType, int columnWidth) {
    ClarkAppFrameViewConfig clarkAppFrameViewConfig = context.getClarkAppFrameViewConfig();
    PartnerAccountConsolidationBEColumnWidths partnerAccountConsolidationBEColumnWidths = clarkAppFrameViewConfig.getPartnerAccountConsolidationBEColumnWidths();
    // Stays null when the width is unchanged or the column is debit/credit; for example, with a
    // stored booking width of 90, a resize to 110 writes a new object, while a resize to 90 writes
    // nothing.
    PartnerAccountConsolidationBEColumnWidths partnerAccountConsolidationBEColumnWidthsNew = null;
    switch (columnType) {
      case ACCOUNT:
        if(partnerAccountConsolidationBEColumnWidths.getExplorerFirstColumnWidth() != columnWidth){
          partnerAccountConsolidationBEColumnWidthsNew = partnerAccountConsolidationBEColumnWidths.setExplorerFirstColumnWidth(columnWidth);
        }
        break;
      case TRANSACTIONTYPE:
        if(partnerAccountConsolidationBEColumnWidths.getTransactionTypeColumnWidth() != columnWidth){
          partnerAccountConsolidationBEColumnWidthsNew = partnerAccountConsolidationBEColumnWidths.setTransactionTypeColumnWidth(columnWidth);
        }
        break;
      case LEGALENTITYPARTNER:
        if(partnerAccountConsolidationBEColumnWidths.getLegalEntityPartnerColumnWidth() != columnWidth){
          partnerAccountConsolidationBEColumnWidthsNew = partnerAccountConsolidationBEColumnWidths.setLegalEntityPartnerColumnWidth(columnWidth);
        }
        break;
      // The debit/credit width comes from the locale manager, so a resized debit/credit column is
      // not stored.
      case DEBITCREDITKEY:
        break;
      case BOOKING:
        if(partnerAccountConsolidationBEColumnWidths.getValueColumnWidth() != columnWidth){
          partnerAccountConsolidationBEColumnWidthsNew = partnerAccountConsolidationBEColumnWidths.setValueColumnWidth(columnWidth);
        }
        break;
      case BASEQUOTA:
        if(partnerAccountConsolidationBEColumnWidths.getQuotaColumnWidth() != columnWidth){
          partnerAccountConsolidationBEColumnWidthsNew = partnerAccountConsolidationBEColumnWidths.setQuotaColumnWidth(columnWidth);
        }
        break;
      default:
        throw new IllegalArgumentException("snh: unknown columnType: " + columnType);
    }
    if(partnerAccountConsolidationBEColumnWidthsNew != null) {
      clarkAppFrameViewConfig.setPartnerAccountConsolidationBEColumnWidths(partnerAccountConsolidationBEColumnWidthsNew);
    }
  }

  /**
   * Returns its argument unchanged.
   */
  private static IllegalArgumentException wrapIllegalArgument(IllegalArgumentException x){
    return x;
  }
}
