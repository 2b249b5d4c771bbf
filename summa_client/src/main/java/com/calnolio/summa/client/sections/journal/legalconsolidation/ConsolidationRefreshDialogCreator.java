/*
 * Builds and shows an OK/Cancel dialog in which the user picks one legal consolidation
 * configuration of a financial area and chooses how much of it to refresh, then reports that
 * choice as a Result. showDialog creates the instance, whose constructor lays out the widgets.
 * When the dialog is shown, activate registers a data model listener, loads the configuration list
 * from the server and only then opens the dialog. On close the listeners are removed again. The OK
 * button stays disabled until the selected configuration reports itself valid, and the result is
 * read from the widgets once show returns, whether or not the user canceled.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.FormattedObjectListCellRenderer;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.ConsolidationSubType;
import com.calnolio.summa.shared.communication.datamodel.LegalConsolidationTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationUpdateType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.LegalConsolidationConfigTreeDataNode;

import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;

/**
 * Auxiliary class for creating and showing a dialog to refresh a legal consolidation.
 */
public final class ConsolidationRefreshDialogCreator {
    /**
     * Each constant pairs a main and a sub consolidation type, which filter the server request for
     * configurations, with three German captions: the first radio button, its checkbox, and the
     * detail line under the second radio button.
     */
    public enum DialogConfig {
        PARTNER_ACCOUNT_CONSOLIDATION_LIABILITIES_CONSOLIDATION(ConsolidationMainType.LIABILITIES_CONSOLIDATION,
                ConsolidationSubType.PARTNER_ACCOUNT_CONSOLIDATION,
                UIText.DE("Paarkombinationen aktualisieren"),
                UIText.DE("Einstellungen für bereits vorhandene Kombinationen beibehalten"),
                UIText.DE("(inkl. KSt, Weitere Einstellungen, etc.)")),

        PARTNER_ACCOUNT_CONSOLIDATION_PROFITLOSS_CONSOLIDATION(ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION,
                ConsolidationSubType.PARTNER_ACCOUNT_CONSOLIDATION,
                UIText.DE("Paarkombinationen aktualisieren"),
                UIText.DE("Einstellungen für bereits vorhandene Kombinationen beibehalten"),
                UIText.DE("(inkl. KSt, etc.)")),

        IC_PROFIT_ELIMINATION_IN_STOCKS_CONFIGURATION(ConsolidationMainType.IC_PROFIT_ELIMINATION,
                ConsolidationSubType.IC_PROFIT_ELIMINATION_IN_STOCKS,
                UIText.DE("Leistungsbeziehungen aktualisieren"),
                UIText.DE("Einstellungen für bereits vorhandene Leistungsbeziehungen beibehalten"),
                UIText.DE("(inkl. KSt, Weitere Einstellungen, etc.)"));

        private final ConsolidationMainType mainType;
        private final ConsolidationSubType subType;
        private final UIText refreshTabValuesOnlyText;
        private final UIText keepHoldingTabValuePropertiesText;
        private final UIText refreshAllDetailText;

        DialogConfig(ConsolidationMainType consolidationMainType, ConsolidationSubType consolidationSubType,
                     @NotNull UIText refreshTabValuesOnlyText, @NotNull UIText keepHoldingTabValuePropertiesText,
                     @NotNull UIText refreshAllDetailText) {
            this.mainType = consolidationMainType;
            this.subType = consolidationSubType;
            this.refreshTabValuesOnlyText = refreshTabValuesOnlyText;
            this.keepHoldingTabValuePropertiesText = keepHoldingTabValuePropertiesText;
            this.refreshAllDetailText = refreshAllDetailText;
        }

        public ConsolidationMainType getConsolidationMainType() {
            return mainType;
        }

        public ConsolidationSubType getConsolidationSubType() {
            return subType;
        }

        @NotNull
        public UIText getRefreshTabValuesOnlyText() {
            return refreshTabValuesOnlyText;
        }

        @NotNull
        public UIText getKeepHoldingTabValuePropertiesText() {
            return keepHoldingTabValuePropertiesText;
        }

        @NotNull
        public UIText getRefreshAllDetailText() {
            return refreshAllDetailText;
        }
    }

    /**
     * The config and update type are filled even when the dialog was canceled, so callers must
     * check the canceled flag before using them.
     */
    public static class Result extends DialogResult {
        private final LegalConsolidationConfigTreeDataNode config;
        private final LegalConsolidationUpdateType updateType;

        Result(boolean canceled, LegalConsolidationConfigTreeDataNode config,
               LegalConsolidationUpdateType updateType) {
            super(canceled);
            this.config = config;
            this.updateType = updateType;
        }

        public LegalConsolidationConfigTreeDataNode getConfig() {
            return config;
        }

        public LegalConsolidationUpdateType getUpdateType() {
            return updateType;
        }
    }

    private final FormPanel formPanel = new FormPanel(true);
    private final LNRadioButton tabValuesOnlyButton = new LNRadioButton();
    private final LNCheckBox keepHoldingTabPropertiesBox = new LNCheckBox();
    private final LNRadioButton refreshAllButton = new LNRadioButton(UIText.DE("Assistent vollständig aktualisieren"));
    private final LNLabel detailLabel = LNLabel.createEmptyText();

    // "Konfiguration"
    private final DefaultLNComboBoxModel configModel = new DefaultLNComboBoxModel(Collections.emptyList());
    private final ListSelectionField configField = new ListSelectionField(configModel);

    // Listeners
    private final DataModelListener dataModelListener = this::onDataModelChanged;

    /**
     * Listens to both radio buttons. The checkbox mirrors the tab-values-only button: it is
     * checked and usable while that button is selected, and unchecked and unusable otherwise.
     * Switching back to tab-values-only therefore checks the box again, even if the user had
     * unchecked it before.
     */
    private final PropertyChangeListener selectionListener = evt -> {
        keepHoldingTabPropertiesBox.setSelected(tabValuesOnlyButton.isSelected());
        keepHoldingTabPropertiesBox.setUsable(tabValuesOnlyButton.isSelected());
    };

    // Managed stuff.
    private final LegalConsolidationConfigTreeDataNode preselectedConfig;
    private final DialogConfig dialogConfig;
    /**
     * The financial area's object ID is read once in the constructor and sent with every list
     * request.
     */
    private final long objectId;

    private final UIContext uiContext;

    @NotNull
    public static Result showDialog(UIContext uiContext, LegalConsolidationConfigTreeDataNode selectedConfig,
            DialogConfig dialogConfig, FinancialAreaTreeDataNode financialAreaTreeDataNode) {
        final ConsolidationRefreshDialogCreator dialogCreator = new ConsolidationRefreshDialogCreator(
                uiContext, selectedConfig, dialogConfig, financialAreaTreeDataNode);

        // OK starts disabled and is enabled only by updateOkButton. onShow hands activate the
        // runnable that really shows the dialog, so the list is loaded before the dialog becomes
        // visible.
        final XOKCancelDialog dialog = DialogBuilder.forOKCancel(uiContext)
                .owner(uiContext)
                .title(UIText.DE("Assistent aktualisieren"))
                .content(dialogCreator.formPanel)
                .okayButtonUsable(false)
                .onShow(dialogCreator::activate)
                .onClose(dialogCreator::deactivateListeners)
                .create();

        dialog.show();
        // Built from the widget state as it is after show returns, so getUpdateType2 reflects the
        // final radio button and checkbox state.
        return new Result(dialog.isCanceled(),
                dialogCreator.getSelectedConfig(),
                dialogCreator.getUpdateType2());
    }

    /**
     * Create a new instance.
     *
     * @param uiContext                 ui context.
     * @param selectedConfig            the configuration to preselect
     * @param dialogConfig              dialog configuration enum
     * @param financialAreaTreeDataNode the financial area whose configurations are listed
     */
    private ConsolidationRefreshDialogCreator(UIContext uiContext,
                                              LegalConsolidationConfigTreeDataNode selectedConfig,
                                              DialogConfig dialogConfig,
                                              FinancialAreaTreeDataNode financialAreaTreeDataNode) {
        this.uiContext = uiContext;
        this.preselectedConfig = selectedConfig;
        this.dialogConfig = dialogConfig;
        // The financial area node must not be null here, because only its ID is kept.
        this.objectId = financialAreaTreeDataNode.getObjectID();
        initComponents();
    }

    private void initComponents() {

        tabValuesOnlyButton.setText(dialogConfig.getRefreshTabValuesOnlyText());
        keepHoldingTabPropertiesBox.setText(dialogConfig.getKeepHoldingTabValuePropertiesText());
        detailLabel.setText(dialogConfig.getRefreshAllDetailText());

        ButtonGroup bg = new ButtonGroup();
        bg.add(tabValuesOnlyButton);
        bg.add(refreshAllButton);
        // These defaults mean an untouched dialog yields COMBINATION_VALUES.
        tabValuesOnlyButton.setSelected(true);
        keepHoldingTabPropertiesBox.setSelected(true);
        tabValuesOnlyButton.getPropertyChangeFacade().addPropertyChangeListener("property/selection",
                selectionListener);
        refreshAllButton.getPropertyChangeFacade().addPropertyChangeListener("property/selection",
                selectionListener);

        // Both sub-options get an empty border sized by the radio-button gap, so they line up as
        // dependents of the radio button above them.
        keepHoldingTabPropertiesBox.setBorder(com.calnolio.lisa.widgets.layout.FormGap.GAP_BETWEEN_HORIZONTAL_RADIO_BUTTONS.createEmptyBorder(false, true, false, false));
        detailLabel.setBorder(com.calnolio.lisa.widgets.layout.FormGap.GAP_BETWEEN_HORIZONTAL_RADIO_BUTTONS.createEmptyBorder(false, true, false, false));

        // Choosing another configuration re-evaluates whether OK may be pressed.
        configModel.getPropertyChangeFacade().addPropertyChangeListener("selectionChanged", evt -> updateOkButton());
        configField.setRenderer(new FormattedObjectListCellRenderer());

        // Row 1
        formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Konfiguration:")), FormLayout.LABEL_WEST);
        formPanel.add(1, 0, configField);

        // The radio buttons, checkbox and detail label each span both columns on rows 1 to 4,
        // below the configuration row.
        formPanel.add(0, 1, 2, 1, tabValuesOnlyButton);
        formPanel.add(0, 2, 2, 1, keepHoldingTabPropertiesBox);
        formPanel.add(0, 3, 2, 1, refreshAllButton);
        formPanel.add(0, 4, 2, 1, detailLabel);
        formPanel.setVerticalGapBefore(detailLabel, FormGap.MINOR_GAP);
    }

    /**
     * Fetches the configurations for the stored object ID and the dialog's main and sub type, then
     * replaces the combo box items and selects the preselected configuration again. On a server
     * error the message is shown to the user, and the exception is rethrown unchecked, which
     * aborts activate before the dialog opens, or aborts the data model callback.
     */
    private void loadConfigList() {
        try {
            final LegalConsolidationServlet legalConsolidationServlet = ServletAccess.get(LegalConsolidationServlet.class);
            final List<LegalConsolidationConfigTreeDataNode> configs = legalConsolidationServlet
                    .readLegalConsolidationList(
                            objectId,
                            dialogConfig.getConsolidationMainType(),
                            dialogConfig.getConsolidationSubType(),
                            false);
            // Items are set before selecting, so the preselection refers to the new list.
            // Reselecting on each reload also discards any choice the user made in between.
            configModel.setItemList(configs);
            configModel.setSelectedItem(preselectedConfig);

            updateOkButton();
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(uiContext, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Walks up from the form panel to its dialog. This only works once the panel sits inside the
     * XOKCancelDialog, which holds by the time activate or a selection change calls it. OK is
     * enabled only when a configuration is selected and isValidConfiguration returns true.
     */
    private void updateOkButton() {
        ((XOKCancelDialog) LNSwingUtilities.getXDialogAncestor(formPanel)).setOKButtonUsable(
                getSelectedConfig() != null
                        && getSelectedConfig().isValidConfiguration());
    }

    /**
     * The listener is registered before the first load, so a change to the legal consolidation
     * tree data model while the dialog is open triggers a reload. The order is: listen, activate
     * the model, load, then show.
     */
    private void activate(@NotNull Runnable innerShowDialog) {
        DataModelAccess.addDataModelListener(
                DimensionAccess.getInstance().getLegalConsolidationTreeDataModel(),
                dataModelListener);
        configModel.activate();

        loadConfigList();
        innerShowDialog.run();
    }

    /**
     * Undoes activate in reverse order, so no reloads reach this instance after the dialog has
     * closed.
     */
    private void deactivateListeners() {
        configModel.deactivate();
        DataModelAccess.removeDataModelListener(
                DimensionAccess.getInstance().getLegalConsolidationTreeDataModel(),
                dataModelListener);
    }

    private void onDataModelChanged(@NotNull DataModelEvent event) {
        // Only events from the legal consolidation tree data model generator are expected, and
        // they trigger a full reload. Any other generator key throws IllegalStateException.
        if (event.getDataModelGeneratorParameter().getClassKey()
                == DataModelAccess.getClassKey(LegalConsolidationTreeDataModelGenerator.class)) {
            loadConfigList();
        } else {
            throw new IllegalStateException("snh: unknown data model key: " + event.getDataModelGeneratorParameter());
        }
    }

    /**
     * returns the selected {@link LegalConsolidationConfigTreeDataNode}.
     *
     * @return the selected {@link LegalConsolidationConfigTreeDataNode}.
     */
    private LegalConsolidationConfigTreeDataNode getSelectedConfig() {
        // Returns null when nothing is selected, which keeps OK disabled and puts null into the
        // result.
        return (LegalConsolidationConfigTreeDataNode) configModel.getSelectedItem();
    }

    /**
     * returns the selected update type
     *
     * @return the selected update type
     */
    private LegalConsolidationUpdateType getUpdateType2() {
        // Maps the controls to an update type. Tab-values-only with the checkbox checked gives
        // COMBINATION_VALUES, and without it COMBINATIONS_COMPLETE. Refresh-all gives COMPLETE,
        // whatever the checkbox state, which the selection listener has cleared anyway.
        if (tabValuesOnlyButton.isSelected()) {
            if (keepHoldingTabPropertiesBox.isSelected()) {
                return LegalConsolidationUpdateType.COMBINATION_VALUES;
            } else {
                return LegalConsolidationUpdateType.COMBINATIONS_COMPLETE;
            }
        } else {
            return LegalConsolidationUpdateType.COMPLETE;
        }
    }
}
