/*
 * Supplies cell formats for dimension columns in the BI integration screens. Both factory methods
 * start from a fresh clone of the traversable left-aligned format. createEditorFormat picks and
 * initialises a selection editor that matches the dimension type. createListFormat loads the
 * financial dimension subsets for the type from the server and offers them in a list selection
 * field. Subsets are displayed by name only, through a shared content formatter.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserCellEditor;
import com.calnolio.lisa.widgets.table.LNCellContentFormatter;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNCellImage;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.ListDataModel;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionFieldConfig;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.DisplayCurrencySelectionField;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.LegalEntityPartnerSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.biintegration.FinancialDimensionSubsetContainer;
import com.calnolio.summa.shared.communication.datamodel.YearToDateDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BIIntegrationManagerServlet;
import com.calnolio.summa.shared.datamodel.YearToDateDataModel;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.util.List;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

class DimensionCellFormats
{

  /**
   * One formatter instance shared by every list format. It renders a subset as its display name,
   * with no gap, symbol or image.
   */
  private static LNCellContentFormatter CONTENT_FORMATTER =
      new LNCellContentFormatter<FinancialDimensionSubsetContainer>() {
        @Override
        public int getGap(final FinancialDimensionSubsetContainer obj,
            final byte lnCellFormatGapSize,
            final UIScaleContext uiScaleContext)
        {
          return 0;
        }

        @Override
        public String toString(final FinancialDimensionSubsetContainer obj) {
          // A null subset gives a null string rather than an empty one.
          return obj != null
              ? DisplayDataFormatContextManager.toDisplayString(obj.getName())
              : null;
        }

        @Override
        @NotNull
        public Symbol getSymbol(final FinancialDimensionSubsetContainer obj) {
          return Symbol.NIL;
        }

        @Override
        public LNCellImage getImage(final FinancialDimensionSubsetContainer obj) {
          return null;
        }
      };

  /**
   * Every call builds a new editor instance, so each returned format has its own editor and
   * selection state.
   */
  static LNCellFormat createEditorFormat(final DimensionType type,
      final ClarkAppFrameViewConfig viewConfig)
  {
    LNCellEditor selectionField = null;

    switch (type) {
      case ACCOUNT: {
        // The account editor covers the position models of every ledger financial position model
        // type. The validator allows all accounts and positions except references.
        selectionField = new AccountSelectionField();
        final AccountSelectionFieldConfig config =
            AccountSelectionFieldConfig
                .create(StatisticsUtil
                    .getAllPositionModelOIDs(StatisticsUtil.LedgerFinancialPositionModelType
                        .values()), true, true, true);
        ((AccountSelectionField) selectionField).initSelectionField(viewConfig,
            config, AccountSelectionFieldValidatorFactory
                .createAllAccountsAndPositionsWithoutReferencesValidator());
        break;
      }
      case ADJUSTMENTLEVEL:
        // Each of these editors is created and then initialised with a fixed config constant from
        // its own config class.
        selectionField = new ValuationLevelSelectionField();
        ((ValuationLevelSelectionField) selectionField)
            .initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_AND_GROUPS);
        break;
      case CONSOLIDATIONUNIT:
        selectionField = new OrganisationElementSelectionField();
        ((OrganisationElementSelectionField) selectionField)
            .initSelectionField(OrganisationElementSelectionFieldConfig.ALL_BUT_FOLDER_FILTERED);
        break;
      case DISPLAYCURRENCY: {
        // Display currency starts from the default display currency and allows several currencies
        // to be selected.
        final DisplayCurrencySelectionField currencySelectionField =
            DisplayCurrencySelectionField.createWithDefaultDisplayCurrency(true);
        currencySelectionField.setMultipleSelection(true);
        currencySelectionField.initSelectionField();
        selectionField = currencySelectionField;
        break;
      }
      case DATALEVEL:
        selectionField = new TimeLevelSelectionField();
        ((TimeLevelSelectionField) selectionField)
            .initSelectionField(TimeLevelSelectionFieldConfig.TIME_LEVEL_INCLUDED_DEACTIVATED);
        break;
      case PERIOD:
        // The month range is computed through DimensionAccess on each call, and every month in
        // that range can be picked.
        selectionField =
            PeriodRangeChooserCellEditor
                .createForMonthSelection(
                    DimensionAccess
                        .getInstance()
                        .calculateCompleteTimeLevelMonthRange(),
                    PeriodRangeChooserCellEditor.MonthSelectMode.ALL_MONTH);
        break;
      case TRANSACTIONTYPE:
        selectionField = new TransactionTypeSelectionField();
        ((TransactionTypeSelectionField) selectionField)
            .initSelectionField(TransactionTypeSelectionFieldConfig.ALL);
        break;
      case YEARTODATE:
        // The year-to-date choices come from the list in the client-side year-to-date data model.
        selectionField = new YearToDateTreeSelectionField();
        final ListDataModel yearToDateListDataModel =
            ((YearToDateDataModel) DataModelAccess
                .get(YearToDateDataModelGenerator.class))
                .getListDataModel();
        ((YearToDateTreeSelectionField) selectionField)
            .initSelectionField(yearToDateListDataModel.getList());
        break;
      case LEGALENTITYPARTNER:
        selectionField =
            new LegalEntityPartnerSelectionField(
                LegalEntityPartnerSelectionField.Config.LEGAL_ENTITY_PARTNER_OR_QUERY_OR_DEFAULT_OR_GROUP);
        ((LegalEntityPartnerSelectionField) selectionField)
            .initSelectionField(new DefaultSelectionModel());
        break;
    }
    // The format is cloned after the switch, so every branch shares one wrapping step.
    final LNCellFormat format =
        LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    format.setCellEditor(selectionField);
    return format;
  }

  static LNCellFormat createListFormat(final UIContext uiContext,
      final DimensionType type)
  {
    // Cloned before the server call, so a format is returned even when loading fails.
    final LNCellFormat format =
        LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    try {
      final BIIntegrationManagerServlet integrationManager =
          ServletAccess.get(BIIntegrationManagerServlet.class);
      final List<FinancialDimensionSubsetContainer> subsetContainers =
          integrationManager.readFinancialDimensionSubsetContainers(type);
      final DefaultLNComboBoxModel selectionFieldModel =
          new DefaultLNComboBoxModel();
      // The combo model holds the subset containers themselves, and CONTENT_FORMATTER turns them
      // into display text.
      selectionFieldModel.setItemList(subsetContainers);

      final ListSelectionField<FinancialDimensionSubsetContainer> selectionField =
          new ListSelectionField<FinancialDimensionSubsetContainer>(
              selectionFieldModel);
      format.setCellEditor(selectionField);
      format.setCellContentFormatter(CONTENT_FORMATTER);
    }
    catch (final ServerAccessException e) {
      // On failure the error is shown and the format comes back with neither editor nor formatter,
      // so the cell cannot be edited.
      ServerAccessUIUtil.showErrorMessage(uiContext, e);
    }
    return format;
  }
}
