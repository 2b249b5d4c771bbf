package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.shared.container.wizard.FinalConsolidationWizardContainer;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Color;

import ln.base_data.i18n.UIText;
import ln.ui_data.ColorStore;
import ln.ui_x.XComponent;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.result.DialogResult;

/**
 * A two-step OK/Cancel dialog that picks a month and a base valuation level. It fills a
 * FinalConsolidationWizardContainer from these choices. showWizard first makes sure the context
 * has a container, then builds the wizard, whose fields take their starting values from that
 * container. It then shows the dialog and returns a result that reports the cancel flag. The
 * result builds a new container from the current field values each time getContainer is called; it
 * does not write back into the context. The valuation level field is activated when the dialog is
 * shown and deactivated when it closes.
 */
final class FinalConsolidationWizard2 {
        /**
         * The month combo's choices are the periods of the time level's month range.
         */
        private final ListSelectionField monthSelectionField = new ListSelectionField(); // step 1
    /**
     * Starts at the container's base valuation level.
     */
    private final ValuationLevelSelectionField valuationLevelField = new ValuationLevelSelectionField(); // step 2

    private final UIText title = UIText.DE("Entkonsolidierung");
    private final LNPanel contentPanel = new LNPanel();

    private FinalConsolidationWizard2(BEWizardContext context){
        initFields(context);
        buildPanels();
    }

    /**
     * getContainer is abstract, so the container is built on request from the wizard's field state
     * and not stored in the result.
     */
    abstract static class FinalConsolidationWizardResult extends DialogResult {
        FinalConsolidationWizardResult(boolean theIsCanceled) {
            super(theIsCanceled);
        }

        abstract FinalConsolidationWizardContainer getContainer();
    }

    static FinalConsolidationWizardResult showWizard(XComponent caller, UIContext uiContext, BEWizardContext contextToBuild){
        // Creates a default container from the time level and the first enabled valuation level.
        // This must happen before the constructor, because initFields reads the month and the
        // valuation level from the container.
        if(contextToBuild.getContainer() == null){
            // The time level must be a TimeLevelTreeDataNode and the app frame view config must be
            // a ClarkAppFrameViewConfig; otherwise these casts throw.
            contextToBuild.setContainer(new FinalConsolidationWizardContainer((TimeLevelTreeDataNode)contextToBuild.getTimeLevel(), ((ClarkAppFrameViewConfig)contextToBuild.getUIContext().getAppFrameViewConfig()).getFirstEnabledValuationLevel()));
        }

        // The constructor runs initFields and then buildPanels, so the fields hold values before
        // they are laid out.
        FinalConsolidationWizard2 wizard = new FinalConsolidationWizard2(contextToBuild);

        // The onShow and onClose hooks tie the valuation field's activation to the dialog's
        // lifetime.
        XDialog dialog = DialogBuilder.forOKCancel(uiContext)
                .owner(caller.getXWindowOrNull())
                .content(wizard.contentPanel)
                .title(wizard.title)
                .onShow(wizard::onShow)
                .onClose(wizard::onClose)
                .okayButtonText(UIText.DE("Assistent anwenden"))
                .create();

        // The cancel flag is read right after show() returns.
        dialog.show();

        // getContainer can be called whatever the cancel flag is; it always reads the fields as
        // they stand.
        return new FinalConsolidationWizardResult(dialog.isCanceled()) {
            @Override
            FinalConsolidationWizardContainer getContainer() {
                return wizard.buildContainer();
            }
        };
    }

    private FinalConsolidationWizardContainer buildContainer() {
        // Each call creates a new container, and the selected combo item is cast to Month.
        return  new FinalConsolidationWizardContainer((Month)monthSelectionField.getSelectedItem(), valuationLevelField.getSelectedValuationLevel());
    }

    private void onShow(Runnable runAfterwards) {
        // The field is activated before the callback runs, so it is ready by the time the dialog
        // continues.
        valuationLevelField.activate();
        runAfterwards.run();
    }

    private void onClose() {
        // Undoes the activation from onShow.
        valuationLevelField.deactivate();
    }

    private void initFields(BEWizardContext contextToBuild) {
        /* step 1 */
        FinalConsolidationWizardContainer container = (FinalConsolidationWizardContainer) contextToBuild.getContainer();
        // The month choices come from the time level's month range, fetched through
        // DimensionAccess.
        MonthRange timeLevelMonthRange = DimensionAccess.getInstance().getTimeLevelMonthRange(contextToBuild.getTimeLevel());
        DefaultLNComboBoxModel model = new DefaultLNComboBoxModel(timeLevelMonthRange.getPeriods());
        monthSelectionField.setModel(model);
        // The selection is set on the model after the model is installed, so the combo shows the
        // container's month.
        model.setSelectedItem(container.getMonth());

        /* step 2 */
        DefaultSelectionModel selectionModel = new DefaultSelectionModel();
        // The field is set up to offer valuation levels together with groups.
        valuationLevelField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_AND_GROUPS, selectionModel);
        // The valuation field starts at the container's base valuation level.
        valuationLevelField.setValuationLevel(container.getBaseValuationLevel());
    }

    private void buildPanels() {
        // The panel's background takes the ALICE_BLUE colour from ColorStore.
        contentPanel.setBackground(new Color(ColorStore.ALICE_BLUE.getRGB()));

        /* step 1 */
        FormPanel timePanel = new FormPanel(UIText.DE("Zeitpunkt"), true);

        timePanel.add(0, 1, LNLabel.createCaption(UIText.DE("Monat der Entkonsolidierung:")),  FormPanel.LABEL_WEST);
        timePanel.add(1, 1, monthSelectionField, FormPanel.HORIZONTAL_FILL);
        // Column 1, which holds the month combo, stretches when there is spare width.
        timePanel.addColToFillIfSpaceAvailable(1);

        /* step 2 */
        FormPanel valuationPanel = new FormPanel(UIText.DE("Bewertungsebene"), true);

        valuationPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Basis:")), FormPanel.LABEL_WEST);
        valuationPanel.add(1, 0, valuationLevelField, FormPanel.HORIZONTAL_FILL);
        // Column 1, which holds the valuation field, stretches when there is spare width.
        valuationPanel.addColToFillIfSpaceAvailable(1);

        /* all pieces into contentPanel */
        FormLayout contentPanelLayout = FormLayout.createEmbeddedDefault(contentPanel);

        // The time panel goes in row 0 and the valuation panel in row 1, so the month step appears
        // above the valuation step.
        contentPanelLayout.add(0, 0, timePanel, FormPanel.HORIZONTAL_FILL);
        contentPanelLayout.add(0, 1, valuationPanel, FormPanel.HORIZONTAL_FILL);
    }
}
