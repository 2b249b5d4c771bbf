/*
 * Configurable aspect for the profit or loss share contained in stocks, with two variants chosen
 * by factory. createForConfig shows a percentage field and an account entry, while createForBE
 * passes a null percentage key, so only the account entry appears. Each part is built and bound
 * only when its model key is non-null, so initGUI and initDPSection stay consistent through the
 * same two keys.
 */
package com.calnolio.summa.client.sections.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.panelwidgets.PanelPercentageNumberField;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.summa.client.misc.configurablepanel.AbstractConfigurableAspect;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorEntry;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorModel;

import java.awt.Dimension;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

public final class ProfitAdditionConfigurableModelDependentAspect extends AbstractConfigurableAspect {
    
    /**
     * The bounds are negative infinity and 1.0, so there is no lower limit and 1.0 is the largest
     * accepted value.
     */
    private final PanelPercentageNumberField percentageField = new PanelPercentageNumberField(Double.NEGATIVE_INFINITY, 1.0);
    private final LNLabel captionLabel = LNLabel.createCaption(UIText.DE("Enthaltener Gewinn- bzw. Verlustanteil:"));

    private final String percentageModelKey;
    private final String accountModelKey;

    public static ProfitAdditionConfigurableModelDependentAspect createForBE(String accountModelKey) {
        return new ProfitAdditionConfigurableModelDependentAspect(null, accountModelKey);
    }

    public static ProfitAdditionConfigurableModelDependentAspect createForConfig(String percentageModelKey, String accountModelKey) {
        return new ProfitAdditionConfigurableModelDependentAspect(percentageModelKey, accountModelKey);
    }

    private ProfitAdditionConfigurableModelDependentAspect(String percentageModelKey, String accountModelKey) {
        this.percentageModelKey = percentageModelKey;
        this.accountModelKey = accountModelKey;
    }

    @Override
    protected void initGUI() {
        if (percentageModelKey != null) {
            // A minimum width of 80 keeps the field from shrinking narrower than that; the height
            // of 0 sets no height minimum.
            percentageField.setMinimumSize(new Dimension(80,0));
            addGuiComponent(captionLabel);
            addGuiComponent(percentageField);
        }

        if (accountModelKey != null) {
            addAccountEditorEntry(new AccountEditorEntry.Builder()
                    .setCategory(UIName.DE("Gewinn- bzw. Verlustanteil"))
                    .setModelKey(accountModelKey)
                    .setLedgerAccountType(AccountEditorModel.AccountType.SUB_LEDGER_VZ_ACCOUNT)
                    .enablePaintDelimiter()
                    .getAccountEditorEntry());
        }
    }

    @Override
    protected void initDPSection(PanelModel model) {
        // Only the percentage field is bound here; the account entry already carries its model key
        // from initGUI.
        if (percentageModelKey != null) {
            percentageField.setModelAndKey(model, percentageModelKey);
        }
    }
}
