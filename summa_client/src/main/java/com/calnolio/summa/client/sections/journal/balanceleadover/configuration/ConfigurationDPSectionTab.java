/*
 * Builds a configuration tab for balance lead-over with three modes, each switched by a checkbox:
 * lead-over based on sub-ledgers (a booking-rule list editor plus a sub-position flag), lead-over
 * by payment rule with a cash account, and manual lead-over with a cash account. Each checkbox is
 * tied to a boolean property of the shared section model, and propertyListener reacts to those
 * properties by clearing dependent values, keeping rule and manual mode exclusive, and calling
 * updateVisibility to redraw texts, fonts, panels and gaps. initDPSection must run before
 * activate, because it stores the model and context that every listener reads. activate and
 * deactivate add and remove the same listeners in pairs.
 */
package com.calnolio.summa.client.sections.journal.balanceleadover.configuration;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelCheckBoxModel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorSelection;
import com.calnolio.lisa.widgets.listeditor.ListEditorUserAction;
import com.calnolio.summa.client.sections.AbstractBEDPSection;
import com.calnolio.summa.client.sections.journal.automaticbooking.TimeLevelRelativeMonth;
import com.calnolio.summa.client.sections.journal.balanceleadover.BalanceLeadOverBEDPSectionModel;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.automaticbooking.PaymentRuleContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.ValueDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.Util;
import ln.ui_data.geom.Size;

public class ConfigurationDPSectionTab extends DPSectionTab {

    /**
     * Assigned in initDPSection and read by every listener and helper, so nothing here may run
     * before that call.
     */
    private DPSectionModel sectionModel;
    /**
     * Taken from the owning AbstractBEDPSection; passed to the dialogs, the account field configs
     * and the booking-rule editor model.
     */
    private DetailPanelContext detailPanelContext;

    // lead-over delta
    private final LNCheckBox leadOverDeltaCheckBox = new LNCheckBox(UIText.DE("Überleitung auf Basis der Nebenbücher"));
    /**
     * Shown only while the sub-ledger checkbox is selected; holds the booking-rule editor in row 0
     * and the sub-position checkbox in row 1.
     */
    private final InnerFormPanel leadOverDeltaPanel = new InnerFormPanel();
    private final FormLayout deltaFormLayout = FormLayout.createEmbeddedDefault(leadOverDeltaPanel);
    private final ListEditor bookingRuleListEditor = new ListEditor();
    private final LNCheckBox provideSubPositionCheckBox = new LNCheckBox(
            UIText.DE("Werte untergeordneter Positionen/Konten mit Buchungsregeln nicht berücksichtigen."));

    // lead-over by rule
    private final LNCheckBox leadOverRuleCheckBox = new LNCheckBox();
    private final InnerFormPanel ruleFormPanel = new InnerFormPanel();
    private final FormLayout ruleFormLayout = FormLayout.createEmbeddedDefault(ruleFormPanel);
    private final AccountSelectionField cashAccountField = new AccountSelectionField();
    private final LNLabel paymentDescriptionLabel = LNLabel.createEmptyText();
    private final LNHyperlink editPaymentLink = new LNHyperlink(UIText.DE("Bearbeiten"));

    // manual lead-over
    private final AccountSelectionField manualCashAccountField = new AccountSelectionField();
    /**
     * Label set in updateVisibility, the same way as leadOverRuleCheckBox.
     */
    private final LNCheckBox manualCheckBox = new LNCheckBox();
    private final InnerFormPanel manualFormPanel = new InnerFormPanel();
    private final FormLayout manualFormLayout = FormLayout.createEmbeddedDefault(manualFormPanel);

    /**
     * Opens the payment rule dialog on the container returned by
     * clone(BasePeriodMode.CURRENTMONTH) and writes the dialog's result to "PaymentRule" only when
     * the dialog was not canceled, so a cancel leaves the model unchanged.
     */
    private final ActionListener editPaymentListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            PaymentRuleContainer devPaymentContainer = getPaymentConfig().clone(BasePeriodMode.CURRENTMONTH);
            PaymentRuleDialog.PaymentRuleResult result = PaymentRuleDialog.showForTimeLevel(ConfigurationDPSectionTab.this,
                    detailPanelContext, devPaymentContainer, getTimeLevel());
            if (!result.wasDialogCanceled()) {
                PaymentRuleContainer newContainer = result.getPaymentConfig();
                sectionModel.set("PaymentRule", newContainer);
            }
        }

    };

    /**
     * Redraws the payment description whenever "PaymentRule" changes, including after a confirmed
     * edit dialog; registered only while the tab is active.
     */
    private final PropertyChangeListener paymentRuleListener = event -> refreshPaymentDescription();

    /**
     * A new financial area can bring a new general ledger OID, so both account fields are set up
     * again and the booking-rule model is rebuilt.
     */
    private final PropertyChangeListener financialAreaListener = event -> initSelectionFields();

    /**
     * Handles only the four mode properties registered in activate; any other property name
     * reaches the final branch and throws. Each branch casts the new value to Boolean and unboxes
     * it, so a null new value would fail with a NullPointerException.
     */
    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent event) {
            if (Util.equals(event.getPropertyName(), "LeadOverDeltaEnabled")) {
                // Turning sub-ledger mode off empties the booking-rule list in place, so the
                // change is announced by an explicit firePropertyChange; the sub-position flag is
                // reset to true at the same time.
                if (!(Boolean) event.getNewValue()) {
                    getBookingRuleList().clear();
                    sectionModel.firePropertyChange("BookingRuleList");
                    sectionModel.set("LeadOverDeltaProvideSubPositionAndAccount",
                            true);
                }
                updateVisibility();

            } else if (Util.equals(event.getPropertyName(), "LeadOverRuleEnabled")) {
                // Turning rule mode on forces manual mode off; turning it off clears the rule cash
                // account and swaps in an empty payment rule.
                if ((Boolean) event.getNewValue()) {
                    toggleExclusiveFlag(event.getPropertyName());
                } else {
                    sectionModel.set("RuleCashAccount", null);
                    sectionModel.set("PaymentRule", PaymentRuleContainer.createEmpty());
                }
                updateVisibility();

            } else if (Util.equals(event.getPropertyName(), "LeadOverManualEnabled")) {
                if ((Boolean) event.getNewValue()) {
                    toggleExclusiveFlag(event.getPropertyName());
                } else {
                    // Clearing manual mode drops its cash account and resets the manual values to
                    // an empty value map.
                    sectionModel.set("ManualCashAccount", null);
                    sectionModel.set("manualValues", ValueDataContainer.createEmptyValueMap());
                }
                updateVisibility();

            } else if (Util.equals(event.getPropertyName(), "LeadOverDeltaProvideSubPositionAndAccount")) {
                // Rebuilds the model's container with false as the second argument, while
                // BookingRuleAction passes true after the user confirms.
                BalanceLeadOverBEDPSectionModel model = (BalanceLeadOverBEDPSectionModel) sectionModel;
                model.refreshContainer(detailPanelContext, false);
                updateVisibility();

            } else {
                // Only reachable if a listener is registered for a property this method does not
                // handle.
                throw new IllegalArgumentException("snh: unsupported property " + event.getPropertyName());

            }
        }

        // Only acts when the two flags hold equal values. Example: rule mode is switched on while
        // manual mode is already true, so both read true; the rule flag is set true again and the
        // manual flag set false. If manual mode was already false, the values differ and nothing
        // is changed. The values are compared with ==, so this depends on the model holding the
        // same Boolean instances.
        private void toggleExclusiveFlag(final String propertyName) {
            String other = Util.equals(propertyName, "LeadOverRuleEnabled")
                    ? "LeadOverManualEnabled"
                    : "LeadOverRuleEnabled";
            if (sectionModel.get(propertyName) == sectionModel.get(other)) {
                sectionModel.set(propertyName, true);
                sectionModel.set(other, false);
            }
        }

    };

    /**
     * Only the tab title is set here; the model is not available yet, so the wiring waits for
     * initDPSection.
     */
    public ConfigurationDPSectionTab() {
        super(UIName.DE("Konfiguration"));
    }

    @Override
    protected void initDPSection(DPSection dpSection) {
        // Stored first because the checkbox models, initSelectionFields and all listeners read
        // these two fields.
        this.sectionModel = dpSection.getDPSectionModel();
        this.detailPanelContext = ((AbstractBEDPSection) dpSection).getContext();

        leadOverDeltaCheckBox.setModel(new PanelCheckBoxModel(sectionModel,
                "LeadOverDeltaEnabled", Boolean.TRUE, Boolean.FALSE));
        provideSubPositionCheckBox.setModel(new PanelCheckBoxModel(sectionModel,
                "LeadOverDeltaProvideSubPositionAndAccount",
                Boolean.TRUE, Boolean.FALSE));
        manualCheckBox.setModel(new PanelCheckBoxModel(sectionModel,
                "LeadOverManualEnabled", Boolean.TRUE, Boolean.FALSE));
        // Reads "financialArea" from the model; the value must be a FinancialAreaTreeDataNode, and
        // a null value would fail at getGeneralLedgerOID.
        initSelectionFields();
        leadOverRuleCheckBox.setModel(new PanelCheckBoxModel(sectionModel,
                "LeadOverRuleEnabled", Boolean.TRUE, Boolean.FALSE));

        // Registered once here rather than in activate, so financial area changes are also picked
        // up while the tab is inactive; deactivate does not remove it.
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
                "financialArea", financialAreaListener);

        // Added once, like the financial area listener, so the edit link works independently of
        // activate and deactivate.
        editPaymentLink.addActionListener(editPaymentListener);
    }

    @Override
    protected void activate() {
        // Listeners are attached only while active; updateVisibility at the end brings the UI in
        // line with any model changes made while the tab was inactive.
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
                "LeadOverDeltaEnabled", propertyListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
                "LeadOverRuleEnabled", propertyListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
                "LeadOverManualEnabled", propertyListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
                "LeadOverDeltaProvideSubPositionAndAccount", propertyListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
                "PaymentRule", paymentRuleListener);
        cashAccountField.activate();
        manualCashAccountField.activate();
        updateVisibility();
    }

    @Override
    protected void deactivate() {
        // Mirrors activate property by property, so repeated activate/deactivate cycles do not
        // pile up duplicate listeners.
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener(
                "LeadOverDeltaEnabled", propertyListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener(
                "LeadOverRuleEnabled", propertyListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener(
                "LeadOverManualEnabled", propertyListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener(
                "LeadOverDeltaProvideSubPositionAndAccount", propertyListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener(
                "PaymentRule", paymentRuleListener);
        cashAccountField.deactivate();
        manualCashAccountField.deactivate();
    }

    @Override
    protected void initUI() {
        // Rows 0 to 5 alternate each mode checkbox with the panel it shows or hides.
        FormLayout layout = getContentPanelLayout();

        layout.add(0, 0, leadOverDeltaCheckBox, HORIZONTAL_FILL);
        layout.add(0, 1, leadOverDeltaPanel, BOTH_FILL);
        layout.add(0, 2, leadOverRuleCheckBox, HORIZONTAL_FILL);
        layout.add(0, 3, ruleFormPanel, BOTH_FILL);
        layout.add(0, 4, manualCheckBox, HORIZONTAL_FILL);
        layout.add(0, 5, manualFormPanel, BOTH_FILL);

        layout.setRowToCrunchIfNecessary(leadOverDeltaPanel, 50);
        layout.addColumnToFillIfSpaceAvailable(0);

        // Keeps the editor's current maximum width but caps its maximum height at 300.
        bookingRuleListEditor.setMaximumSize(new Dimension(bookingRuleListEditor.getMaximumSize().width, 300));
        bookingRuleListEditor.setMoveAvailable(true);
        bookingRuleListEditor.setPrintAvailable(true);
        bookingRuleListEditor.setButtonOrientation(ListEditor.ButtonOrientation.NORTH);
        // Adds the action that takes over the booking rules after a confirm dialog.
        bookingRuleListEditor.addListEditorUserAction(new BookingRuleAction());
        deltaFormLayout.add(0, 0, bookingRuleListEditor, HORIZONTAL_FILL);
        deltaFormLayout.add(0, 1, provideSubPositionCheckBox, HORIZONTAL_FILL);
        deltaFormLayout.addColumnToFillIfSpaceAvailable(0);
        deltaFormLayout.setRowToCrunchIfNecessary(0, 20);

        // Rule form: row 0 holds the caption, the payment description and the edit link; row 1
        // holds the cash account field spanning columns 1 and 2.
        ruleFormLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Zahlungswirksamkeit:")), LABEL_WEST);
        ruleFormLayout.add(1, 0, paymentDescriptionLabel, WEST);
        ruleFormLayout.add(2, 0, editPaymentLink, WEST);

        ruleFormLayout.add(0, 1, LNLabel.createCaption(UIText.DE("Bankkonto:")), LABEL_WEST);
        ruleFormLayout.add(1, 1, 2, 1, cashAccountField, WEST);
        ruleFormLayout.addColumnToFillIfSpaceAvailable(2);
        ruleFormLayout.setColumnToCrunchIfNecessary(1, 100);

        manualFormLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Bankkonto:")), LABEL_WEST);
        manualFormLayout.add(1, 0, manualCashAccountField, WEST);
        manualFormLayout.addColumnToFillIfSpaceAvailable(1);

    }

    /**
     * Rebuilds the booking-rule model first so the editor shows the current list, for example
     * right after it was cleared. Texts, fonts and visibility are then derived from the checkbox
     * selection state, not read from the model. Example: with sub-ledger mode selected the rule
     * checkbox reads "zusätzlich Überleitung gemäß Regel", and the gap before it widens to
     * GAP_BETWEEN_ROWS because the sub-ledger panel sits above it.
     */
    private void updateVisibility() {
        refreshBookingRuleModel();
        leadOverRuleCheckBox.setText(leadOverDeltaCheckBox.isSelected()
                ? UIText.DE("zusätzlich Überleitung gemäß Regel")
                : UIText.DE("Überleitung gemäß Regel"));
        manualCheckBox.setText(leadOverDeltaCheckBox.isSelected()
                ? UIText.DE("zusätzlich manuelle Überleitung")
                : UIText.DE("Manuelle Überleitung"));
        refreshPaymentDescription();
        leadOverDeltaCheckBox.setFont(leadOverDeltaCheckBox.isSelected() ? LookAndFeel.FONT_STANDARD_BOLD
                : LookAndFeel.FONT_STANDARD);
        leadOverRuleCheckBox.setFont(leadOverRuleCheckBox.isSelected() ? LookAndFeel.FONT_STANDARD_BOLD
                : LookAndFeel.FONT_STANDARD);
        manualCheckBox.setFont(manualCheckBox.isSelected() ? LookAndFeel.FONT_STANDARD_BOLD
                : LookAndFeel.FONT_STANDARD);
        provideSubPositionCheckBox.setFont(provideSubPositionCheckBox.isSelected() ? LookAndFeel.FONT_STANDARD_BOLD
                : LookAndFeel.FONT_STANDARD);
        leadOverDeltaPanel.setVisible(leadOverDeltaCheckBox.isSelected());
        ruleFormPanel.setVisible(leadOverRuleCheckBox.isSelected());
        manualFormPanel.setVisible(manualCheckBox.isSelected());
        getContentPanelLayout().setVerticalGapBefore(leadOverRuleCheckBox, leadOverDeltaCheckBox.isSelected()
                ? FormGap.GAP_BETWEEN_ROWS
                : FormGap.DEFAULT_GAP);
        getContentPanelLayout().setVerticalGapBefore(manualCheckBox, leadOverRuleCheckBox.isSelected()
                ? FormGap.GAP_BETWEEN_ROWS
                : FormGap.DEFAULT_GAP);
    }

    /**
     * Both account fields get the same general ledger OID, the same field config and the same
     * validator, and differ only in the model property they write: "RuleCashAccount" or
     * "ManualCashAccount".
     */
    private void initSelectionFields() {
        refreshBookingRuleModel();
        FinancialAreaTreeDataNode financialArea = (FinancialAreaTreeDataNode) sectionModel
                .get("financialArea");
        long generalLedgerOID = financialArea.getGeneralLedgerOID();
        cashAccountField.initSelectionField(
                (ClarkAppFrameViewConfig) detailPanelContext.getAppFrameViewConfig(),
                AccountSelectionFieldConfig.createGeneralWithSubLedgers(generalLedgerOID, detailPanelContext),
                AccountSelectionFieldValidatorFactory.createBookableAndSaldoSwitchAccountsValidator(),
                sectionModel, "RuleCashAccount");
        manualCashAccountField.initSelectionField(
                (ClarkAppFrameViewConfig) detailPanelContext.getAppFrameViewConfig(),
                AccountSelectionFieldConfig.createGeneralWithSubLedgers(generalLedgerOID, detailPanelContext),
                AccountSelectionFieldValidatorFactory.createBookableAndSaldoSwitchAccountsValidator(),
                sectionModel, "ManualCashAccount");
    }

    /**
     * Reads the payment rule and the time level from the model on each call, so the label always
     * matches the current model values.
     */
    private void refreshPaymentDescription() {
        PaymentRuleContainer config = getPaymentConfig();
        paymentDescriptionLabel.setText(TimeLevelRelativeMonth.createPaymentConfigDescription(config, getTimeLevel()));
    }

    private TimeLevelTreeDataNode getTimeLevel() {
        return (TimeLevelTreeDataNode) sectionModel.get("timeLevel");
    }

    private PaymentRuleContainer getPaymentConfig() {
        return (PaymentRuleContainer) sectionModel.get("PaymentRule");
    }

    /**
     * Returns the model's own list; propertyListener clears it in place, which is why it fires
     * "BookingRuleList" itself.
     */
    private List getBookingRuleList() {
        return (List) sectionModel.get("BookingRuleList");
    }

    /**
     * Replaces the editor model with a new instance on each call instead of updating the existing
     * one.
     */
    private void refreshBookingRuleModel() {
        bookingRuleListEditor
                .setModel(new BookingRuleListEditorModel(detailPanelContext, sectionModel, "BookingRuleList"));
    }

    /**
     * Takes over the booking rules once the user has confirmed the dialog.
     */
    private final class BookingRuleAction extends ListEditorUserAction {

        BookingRuleAction() {
            super(bookingRuleListEditor, UIText.DE("Buchungsregeln übernehmen"), Symbol.NIL, null, true);
        }

        @Override
        protected boolean isUsable(ListEditorSelection selection) {
            // Always usable, even with an empty selection, since the action works on the whole
            // list.
            return true;
        }

        @Override
        protected void execute(ListEditorSelection selection) {
            // Fixed size of 600 by 300 for the confirm dialog.
            Size dim = Size.valueOf(600, 300);
            // The scope follows the type of the receivable target, so the dialog wording matches
            // an account or a position.
            OverwriteConfirmDialog.OverwriteScope overwriteScope = resolveOverwriteScope();
            if (!OverwriteConfirmDialog.confirm(detailPanelContext, overwriteScope, dim).wasDialogCanceled()) {
                BalanceLeadOverBEDPSectionModel model = (BalanceLeadOverBEDPSectionModel) sectionModel;
                // Runs only when the user confirms; passes true to refreshContainer, unlike the
                // sub-position change in propertyListener, which passes false.
                model.refreshContainer(detailPanelContext, true);
            }
        }

        private OverwriteConfirmDialog.OverwriteScope resolveOverwriteScope() {
            Object target = sectionModel.get("ReceivableAccountOrPosition");
            // Only an AccountTreeDataNode gives ACCOUNT scope; every other value, null included,
            // falls through to POSITION.
            if (target instanceof AccountTreeDataNode) {
                return OverwriteConfirmDialog.OverwriteScope.ACCOUNT;
            }
            return OverwriteConfirmDialog.OverwriteScope.POSITION;
        }

    }

}
