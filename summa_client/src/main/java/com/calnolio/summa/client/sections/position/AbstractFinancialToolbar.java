/*
 * Base toolbar for sections that show financial positions in an explorer with a detail panel. The
 * constructor extends the default toolbar configuration with a position search provider, an
 * expansion menu controller and a toggle-root button set from the initial detail panel state. It
 * then keeps the section's view config and builds a configuration button. Pressing that button
 * opens the view configuration dialog and copies its results into the kept view config.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.TrafficLightConfiguration;
import com.calnolio.summa.client.viewconfig.ViewConfigurationDialogCreator;
import com.calnolio.summa.shared.viewconfig.DigitAndPeriodViewConfig;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.ui_x.dialog.result.ResultMap;

/**
 * A toolbar for displaying financial positions within a section
 */
public abstract class AbstractFinancialToolbar extends ExplorerDetailSectionToolBar {

    private final ClarkAppFrameViewConfig viewConfig;
    private LNButton configButton;

    AbstractFinancialToolbar(DefaultExplorerDetailSection section, boolean initialDetailPanelState) {
        super(section, createDefaultToolBarConfiguration()
                .setSearchprovider(new FinancialPositionModelSearchProvider(section))
                .setExpansionMenuController(new PositionMultiDimNodeSupport.ExpansionController(true))
                .setShowToggleRootButton(initialDetailPanelState));
        // The section's explorer context must supply a ClarkAppFrameViewConfig; any other type
        // fails here with a ClassCastException. The dialog later writes into this same object.
        viewConfig = (ClarkAppFrameViewConfig) section.getExplorerContext().getAppFrameViewConfig();
        initConfigButton();
    }

    LNButton getConfigButton() {
        return configButton;
    }

    /** The button of the "other" group: the view configuration button. */
    LNButton getOtherGroupButton() {
        // Returns the same button as getConfigButton.
        return configButton;
    }

    protected Symbol getDetailPanelButtonOverlaySymbol() {
        return Symbol.VIEW_CHART_OVERLAY_24;
    }

    private void initConfigButton() {

        configButton = LNButton.createToolbarButton(Text.NIL, Symbol.CONFIG_24, UIText.DE("Konfiguration der Ansicht"));
        configButton.addActionListener(event -> showViewConfigDialog());
    }

    private void showViewConfigDialog() {

        ResultMap resultMap = ViewConfigurationDialogCreator.showDialog(getUiContext(), viewConfig);

        // On cancel the view config is left untouched. Otherwise each setting is read from the
        // result map by its key, so these keys must match the ones the dialog stores.
        if (!resultMap.wasDialogCanceled()) {
            viewConfig.setHideElementsConfiguration((HideElementsConfiguration) resultMap.get("hideElementsConfiguration"));
            viewConfig.setTrafficLightConfiguration((TrafficLightConfiguration) resultMap.get("trafficLightConfiguration"));
            viewConfig.setInvertRates((Boolean) resultMap.get("isInvertRates"));
            viewConfig.setShowFiveDigitsForCurrencyRates((Boolean) resultMap.get("isShowFiveDigitsForCurrencyRates"));
            viewConfig.setShouldShowComments((Boolean) resultMap.get("shouldShowComments"));
            ViewConfigurationDialogCreator.AccountShowType accountShowType = (ViewConfigurationDialogCreator.AccountShowType) resultMap.get("accountShowType");
            // For NOT_DEFINED the stored account show type is kept; any other value is converted
            // with toPersistent before it is stored.
            if (accountShowType != ViewConfigurationDialogCreator.AccountShowType.NOT_DEFINED) {
                viewConfig.setAccountShowType(accountShowType.toPersistent());
            }
            viewConfig.setDigitAndPeriodViewConfig((DigitAndPeriodViewConfig) resultMap.get("digitAndPeriodViewConfig"));
        }
    }
}
