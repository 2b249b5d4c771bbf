/*
 * Dimensions a user can select in a web report. Each constant overrides getDimensionConfig to pick
 * its own part of a ValueFinancialViewColumnConfig. A caller holding a constant and a column
 * config gets the matching DimensionConfig without a switch.
 */
package com.calnolio.summa.servlet.rest.webclient.container;

import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;

public enum WebReportDimension{
  period {
    @Override
    public ValueFinancialViewColumnConfig.DimensionConfig getDimensionConfig(ValueFinancialViewColumnConfig columnConfig) {
      return columnConfig.getPeriodDimensionConfig();
    }
  },
  /**
   * adjustmentlevel reads the valuation-level config.
   */
  adjustmentlevel {
    @Override
    public ValueFinancialViewColumnConfig.DimensionConfig getDimensionConfig(ValueFinancialViewColumnConfig columnConfig) {
      return columnConfig.getValuationLevelDimensionConfig();
    }
  },
  /**
   * datalevel reads the time-level config.
   */
  datalevel {
    @Override
    public ValueFinancialViewColumnConfig.DimensionConfig getDimensionConfig(ValueFinancialViewColumnConfig columnConfig) {
      return columnConfig.getTimeLevelDimensionConfig();
    }
  },
  /**
   * reportingunit reads the consolidatable config.
   */
  reportingunit {
    @Override
    public ValueFinancialViewColumnConfig.DimensionConfig getDimensionConfig(ValueFinancialViewColumnConfig columnConfig) {
      return columnConfig.getConsolidatableDimensionConfig();
    }
  },
  transactionCurrency {
    @Override
    public ValueFinancialViewColumnConfig.DimensionConfig getDimensionConfig(ValueFinancialViewColumnConfig columnConfig) {
      return columnConfig.getTransactionCurrencyDimensionConfig();
    }
  },
  displayCurrency {
    @Override
    public ValueFinancialViewColumnConfig.DimensionConfig getDimensionConfig(ValueFinancialViewColumnConfig columnConfig) {
      return columnConfig.getDisplayCurrencyDimensionConfig();
    }
  },
  /**
   * partner reads the legal-entity partner config.
   */
  partner {
    @Override
    public ValueFinancialViewColumnConfig.DimensionConfig getDimensionConfig(ValueFinancialViewColumnConfig columnConfig) {
      return columnConfig.getLegalEntityPartnerDimensionConfig();
    }
  };

  /**
   * Returns the DimensionConfig of this WebReportDimension
   */
  public abstract ValueFinancialViewColumnConfig.DimensionConfig getDimensionConfig(ValueFinancialViewColumnConfig columnConfig);
}
