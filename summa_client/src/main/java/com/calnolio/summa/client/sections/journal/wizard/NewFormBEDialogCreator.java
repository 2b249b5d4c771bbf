/*
 * Builds the dialog for creating a form-based business event. The user picks a form in a form
 * chooser, a valuation level, and a base valuation level or group. For period forms in a financial
 * area with profit centers, the user also chooses whether the profit center applies globally or
 * per row, and which columns are visible. All of this state lives in the DialogModel: the radio
 * buttons are bound to its "profitCenterMode" key, with 2 meaning global and 1 meaning individual.
 * Form selection and mode changes both rerun updateVisibility and updateBEInfoTable, and
 * getBEInfoTableConfig uses those same conditions to pick the info table config. Listeners are
 * added in onShow and removed in onClose, and the last used form node is restored at construction
 * and saved after super.onShow returns.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldModel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.client.sections.journal.formbe.gui.formchooser.FormChooserNode;
import com.calnolio.summa.client.sections.journal.formbe.gui.formchooser.FormChooserSelectionField;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormBlockData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

public final class NewFormBEDialogCreator extends AbstractBEDialogCreator {
    /**
     * Static, so every instance shares this config, which is used whenever the profit-center
     * conditions in getBEInfoTableConfig do not all hold.
     */
    private static final BEInfoTableConfig defaultInfoTableConfig = new BEInfoTableConfig(
            false, true, true, true, null, BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE,
            BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS, null);
    /**
     * Starts empty; its text is set from the model in updateVisibility.
     */
    private final LNLabel unitLabel = LNLabel.createCaption(Text.NIL);
    private final FormChooserSelectionField formChooser = new FormChooserSelectionField();
    private final LNRadioButton globalRadioButton =
            new LNRadioButton(UIText.DE("global für das ganze Formular auswählen"));
    private final LNRadioButton individualRadioButton = new LNRadioButton(UIText.DE("individuell je Zeile auswählbar"));
    private final PanelRadioButtonModel globalRadioModel = new PanelRadioButtonModel();
    private final PanelRadioButtonModel individualRadioModel = new PanelRadioButtonModel();
    private final ButtonGroup radioGroup = new ButtonGroup();
    /**
     * The account column starts checked.
     */
    private final LNCheckBox accountCheckBox = new LNCheckBox(UIText.DE("Konto/Position"), true);
    private final LNCheckBox partnerCheckBox = new LNCheckBox(UIText.DE("Partner"));
    /**
     * Starts without text; updateVisibility sets the singular unit label without a colon.
     */
    private final LNCheckBox unitCheckBox = new LNCheckBox(Text.NIL);
    /**
     * Assigned in initialize because its supplier captures the creation context.
     */
    private BEInfoTableConfig profitCenterInfoTableConfig;

    /**
     * Reacts to form changes because both the visibility of the profit-center controls and the
     * info table config depend on whether a period form is selected.
     */
    private TreeSelectionFieldModel.SelectionListener formSelectionListener =
            (oldPath, newTreePath) -> {
                updateVisibility();
                updateBEInfoTable();
            };

    /**
     * Registered only for "profitCenterMode", which the radio buttons write through their bound
     * models.
     */
    private final PropertyChangeListener profitCenterModeListener = evt -> {
        updateVisibility();
        updateBEInfoTable();
    };

    private NewFormBEDialogCreator(final GlobalBusinessEventCreationContext creationContext) {
        super(creationContext, UIText.DE("Formular"), Symbol.BUSINESSEVENT_FORM,
                new BusinessEventHelpIDGenerator(creationContext,
                        HelpID.create("NewAccountingAreaForm"),
                        HelpID.create("NewConsolidationAccountingAreaForm")));
        // The panel models replace the buttons' default models here; they are bound to the dialog
        // model's key only later, in initialize, once setModel has run.
        globalRadioButton.setModel(globalRadioModel);
        individualRadioButton.setModel(individualRadioModel);
        // Rows are laid out before initialize, so every component already exists when initialize
        // selects buttons and calls updateVisibility.
        addFormRows();
        initialize(creationContext);
    }

    /**
     * Shows the dialog.
     * @param creationContext The context where to create the new value.
     * @return The result map.
     */
    public static ResultMap<String> showDialog(final GlobalBusinessEventCreationContext creationContext) {
        final NewFormBEDialogCreator dialogCreator = new NewFormBEDialogCreator(creationContext);
        return AbstractNewElementOKCancelDialogCreator.showDialog(creationContext.getUIContext(), dialogCreator);
    }

    @Override
    public void onCommit(final Runnable onAfterCommit) {
        // The checks run in a fixed order: name, form, valuation level, then base valuation level.
        // The first failure shows its message and returns without committing.
        if (((NameData) getModel().get("name")).isNIL()) {
            LNOptionPane.showErrorMessage(getMainPanel(), this.getTitleData(),
                    UIText.DE("Bitte geben Sie einen Namen ein!"));
        } else if (getSelectedFormBlockData() == null) {
            LNOptionPane.showErrorMessage(getMainPanel(), UIText.DE("Formular wählen"),
                    UIText.DE("Bitte wählen Sie ein Formular!"));
        } else if (getSelectedValuationLevel() == null) {
            LNOptionPane.showErrorMessage(getMainPanel(), UIText.DE("Bewertungsebene wählen"),
                    UIText.DE("Bitte wählen Sie eine Bewertungsebene!"));
        } else if (getSelectedBaseValuationLevel() == null) {
            LNOptionPane.showErrorMessage(getMainPanel(),
                    UIText.DE("Bewertungsebene oder Bewertungsebenengruppe wählen"),
                    UIText.DE("Bitte wählen Sie eine Bewertungsebene oder eine Bewertungsebenengruppe!"));
        } else {
            super.onCommit(onAfterCommit);
        }
    }

    @Override
    public void onShow(@NotNull final Runnable onAfterShown) {
        // These registrations are paired with the removals in onClose; showing again without
        // closing would register them twice.
        formChooser.getTreeSelectionFieldModel().addSelectionListener(formSelectionListener);
        getModel().getPropertyChangeFacade().addPropertyChangeListener("profitCenterMode", profitCenterModeListener);
        // The selection is saved only after super.onShow returns. It may be null, and
        // restoreLastFormChooserNode ignores a null node.
        super.onShow(onAfterShown);
        ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig())
                .setLastUsedFormChooserNode(formChooser.getSelectedFormChooserNode());
    }

    FormBlockData getSelectedFormBlockData() {
        final FormChooserNode selectedFormChooserNode = formChooser.getSelectedFormChooserNode();
        // Null when no form is selected, which onCommit treats as a missing form.
        return selectedFormChooserNode == null ? null : selectedFormChooserNode.getFormBlockData();
    }

    ValuationLevelTreeDataNode getSelectedBaseValuationLevel() {
        // Filled from the creation context in populateModel, and null until a base level or group
        // exists.
        return (ValuationLevelTreeDataNode) getModel().get("baseValuationLevel");
    }

    boolean isGlobalSelected() {
        // Read from the button itself rather than from the model's "profitCenterMode" value.
        return globalRadioButton.isSelected();
    }

    boolean isColumnAccountSelected() {
        return accountCheckBox.isSelected();
    }

    boolean isColumnLegalEntityPartnerSelected() {
        return partnerCheckBox.isSelected();
    }

    boolean isColumnProfitCenterSelected() {
        return unitCheckBox.isSelected();
    }

    public IdentifiableView getSelectedProfitCenter() {
        return (IdentifiableView) getModel().get("profitCenter");
    }

    @Override
    protected void updateResult(final ResultMap<String> result) {
        // Each entry is written whether or not its control is visible, so, for example, the profit
        // center from the model is included even for non-period forms.
        super.updateResult(result);
        result.set("bookingName", getBookingName());
        result.set("selectedValuationLevel", getSelectedValuationLevel());
        result.set("selectedBaseValuationLevel", getSelectedBaseValuationLevel());
        result.set("selectedTransactionCurrency", getTransactionCurrency());
        result.set("selectedFormBlockData", getSelectedFormBlockData());
        result.set("selectedProfitCenter", getSelectedProfitCenter());
        result.set("isGlobalSelected", isGlobalSelected());
        result.set("isColumnAccountSelected", isColumnAccountSelected());
        result.set("isColumnLegalEntityPartnerSelected", isColumnLegalEntityPartnerSelected());
        result.set("isColumnProfitCenterSelected", isColumnProfitCenterSelected());
    }

    /**
     * Undoes the work of onShow and initialize: it removes both listeners and deactivates the
     * chooser that initialize activated.
     */
    protected void onClose() {
        formChooser.getTreeSelectionFieldModel().removeSelectionListener(formSelectionListener);
        formChooser.deactivate();
        getModel().getPropertyChangeFacade().removePropertyChangeListener("profitCenterMode", profitCenterModeListener);
    }

    @Override
    protected BEInfoTableConfig getBEInfoTableConfig() {
        // Unboxes "profitCenterMode", which populateModel always sets before the model is
        // installed. Example: mode 2 in an area with profit centers and a PeriodFormBlockData
        // selected returns the profit-center config; mode 1, or any non-period form, returns the
        // default.
        final byte profitCenterMode = (Byte) getModel().get("profitCenterMode");
        if (profitCenterMode == 2
                && getFinancialArea().hasProfitCenters()
                && isPeriodFormBlock(getSelectedFormBlockData())) {
            return profitCenterInfoTableConfig;
        }
        return defaultInfoTableConfig;
    }

    private FinancialAreaTreeDataNode getFinancialArea() {
        return (FinancialAreaTreeDataNode) getModel().get("financialArea");
    }

    //builds the form chooser and column selection
    private void addFormRows() {
        // The unit label shares a row with the radio panel: it takes the label column and the
        // panel fills the rest of the row.
        addLabelWithComponentRow(UIText.DE("Formulartyp:"), formChooser, FormAlignment.HORIZONTAL_FILL, true);
        addComponentRow(1, 1, unitLabel, FormAlignment.LABEL_WEST, false);
        addComponentToCurrentRow(createGlobalPanel(), FormAlignment.HORIZONTAL_FILL, true);
        addLabelWithComponentRow(UIText.DE("Sichtbare Spalten:"), createColumnsPanel(),
                FormAlignment.HORIZONTAL_FILL, true);
    }

    private InnerFormPanel createColumnsPanel() {
        final InnerFormPanel panel = new InnerFormPanel();
        final FormLayout layout = FormLayout.createEmbeddedDefault(panel);
        layout.add(0, 0, accountCheckBox);
        // Without a user-defined partner dimension, row 1 stays empty and the partner box is never
        // laid out. Its initial state then goes into the result unchanged.
        final boolean hasPartnerDimension = DimensionAccess.getInstance().hasUserDefinedLegalEntityPartner();
        if (hasPartnerDimension) {
            layout.add(0, 1, partnerCheckBox);
            layout.setVerticalGapBefore(partnerCheckBox, FormGap.MINOR_GAP);
        }
        layout.add(0, 2, unitCheckBox, FormAlignment.NORTHWEST);
        layout.setVerticalGapBefore(unitCheckBox, FormGap.MINOR_GAP);
        // Lets the last row take any extra height, and NORTHWEST keeps the box pinned to the
        // top-left.
        layout.addRowToFillIfSpaceAvailable(unitCheckBox);
        return panel;
    }

    private InnerFormPanel createGlobalPanel() {
        final InnerFormPanel panel = new InnerFormPanel();
        final FormLayout layout = FormLayout.createEmbeddedDefault(panel);
        layout.add(0, 0, globalRadioButton);
        layout.add(0, 1, individualRadioButton);
        layout.setVerticalGapBefore(individualRadioButton, FormGap.MINOR_GAP);
        return panel;
    }

    private void initialize(final GlobalBusinessEventCreationContext creationContext) {
        // The group keeps the two radio buttons mutually exclusive.
        radioGroup.add(globalRadioButton);
        radioGroup.add(individualRadioButton);

        final DialogModel model = new DialogModel(creationContext);
        // The model is filled before it is installed, so "profitCenterMode" already holds a value
        // before any listener or radio binding reads it.
        populateModel(creationContext, model);

        // The supplier reads the profit center from the context each time it is called, rather
        // than copying it once here.
        profitCenterInfoTableConfig = new BEInfoTableConfig(false, true, true, true,
                BEInfoTableConfig.ConsolidatableSelectionType.AREA_AND_UNIT_AND_NULL,
                BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE,
                BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS,
                (() -> (ConsolidatableElementTreeDataNode) creationContext.getProfitCenter()));

        // The chooser is initialised with the context's time level and business entity before the
        // saved node is restored and the chooser activated, so the restored node is applied to an
        // initialised chooser.
        formChooser.initSelectionField((TimeLevelTreeDataNode) creationContext.getTimeLevel(),
                creationContext.getBusinessEntity());
        restoreLastFormChooserNode();
        formChooser.activate();

        setModel(model);

        // Selecting a button writes its byte into "profitCenterMode", so the model and the buttons
        // stay in step.
        globalRadioModel.setModelAndKey(getModel(), "profitCenterMode", (byte) 2);
        individualRadioModel.setModelAndKey(getModel(), "profitCenterMode", (byte) 1);

        // Selects the button whose byte matches the value populateModel already wrote.
        if (creationContext.isGlobalSelected()) {
            globalRadioButton.setSelected(true);
        } else {
            individualRadioButton.setSelected(true);
        }

        // Runs once now, because the listeners that normally trigger it are only added in onShow.
        updateVisibility();
    }

    /**
     * Keeps whatever default selection the chooser has when nothing has been saved.
     */
    private void restoreLastFormChooserNode() {
        final ClarkUserViewConfig userViewConfig = (ClarkUserViewConfig) UIController.getInstance()
                .getUserViewConfig();
        final FormChooserNode node = userViewConfig.getLastUserFormChooserNode();
        if (node != null) {
            formChooser.setSelectedFormChooserNode(node);
        }
    }

    /**
     * Encodes the global choice as byte 2 and the individual choice as byte 1, the same values
     * bound to the radio models.
     */
    private void populateModel(final GlobalBusinessEventCreationContext creationContext,
                               final DialogModel model) {
        model.set("profitCenter", creationContext.getProfitCenter());
        model.set("baseValuationLevel", creationContext.getBaseValuationTimeLevel());
        if (creationContext.isGlobalSelected()) {
            model.set("profitCenterMode", (byte) 2);
        } else {
            model.set("profitCenterMode", (byte) 1);
        }
    }

    private void updateVisibility() {
        // Both texts come from the model, so they follow the financial area's unit wording; the
        // label keeps its colon and the checkbox drops it.
        this.unitLabel.setText(ConsolidatableElementClientUtil.getLabel(getModel(), ConsolidatableElementClientUtil.Numerus
                        .SINGULAR,
                ConsolidatableElementClientUtil.Financial.UNIT,
                ConsolidatableElementClientUtil.Colon.WITH_COLON));

        this.unitCheckBox.setText(ConsolidatableElementClientUtil.getLabel(getModel(), ConsolidatableElementClientUtil.Numerus.SINGULAR,
                ConsolidatableElementClientUtil.Financial.UNIT,
                ConsolidatableElementClientUtil.Colon.WITHOUT_COLON));

        // Example: a period form in an area without profit centers hides every profit-center
        // control; a period form in an area with profit centers shows the radio buttons and the
        // label.
        final boolean visible = isPeriodFormBlock(getSelectedFormBlockData()) && getFinancialArea().hasProfitCenters();
        globalRadioButton.setVisible(visible);
        individualRadioButton.setVisible(visible);
        unitLabel.setVisible(visible);
        // The unit column checkbox appears only in individual mode. It is refreshed whenever
        // "profitCenterMode" changes through profitCenterModeListener.
        unitCheckBox.setVisible(visible && individualRadioButton.isSelected());
    }

    private boolean isPeriodFormBlock(final Object selected) {
        // A null selection is not an instance of PeriodFormBlockData, so it yields false.
        return selected instanceof PeriodFormBlockData;
    }
}
