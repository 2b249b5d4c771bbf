/*
 * Wraps a percentage column config, exposing the value column it refers to and its decimals
 * setting as a digit count. Its headline is always the fixed text "in %".
 */
package com.calnolio.summa.client.sections.position.columns.financialViewConfig;

import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValuePercentageFinancialViewColumnConfig;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Adds useful methods to the config instance of a column.
 *
 */
public class ValuePercentageFinancialViewColumnConfigContext extends AbstractFinancialViewColumnConfigContext {

    public ValuePercentageFinancialViewColumnConfigContext(ClarkAppFrameViewConfig viewConfig,
                                                           AbstractFinancialViewColumnConfig viewColumnConfig) {
        super(viewConfig, viewColumnConfig);
    }

    public ValueFinancialViewColumnConfig getRefValueColumnConfig() {
        // The double cast through Object is needed to reach the percentage-specific accessor. It
        // fails at runtime if the config is of another type.
        return ((ValuePercentageFinancialViewColumnConfig) (Object) getFinancialViewColumnConfig()).getRefValueColumnConfig();
    }

    public int getDecimalDigits() {
        // NO_DECIMALS maps to 0 digits and TWO_DECIMALS to 2. Any other value throws a
        // RuntimeException.
        switch (((ValuePercentageFinancialViewColumnConfig) (Object) getFinancialViewColumnConfig()).getDecimals()) {
            case NO_DECIMALS:
                return 0;
            case TWO_DECIMALS:
                return 2;
            default:
                throw new RuntimeException("unknown decimals type!");
        }
    }

    @Override
    @NotNull
    protected UIText doGetHeadline(PeriodDimObject periodDimObject) {
        // The period object is ignored, so every percentage column gets the same headline.
        return UIText.DE("in %");
    }
}
