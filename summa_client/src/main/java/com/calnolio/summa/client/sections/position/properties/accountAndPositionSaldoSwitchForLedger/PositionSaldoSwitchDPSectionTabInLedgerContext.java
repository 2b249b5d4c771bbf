/*
 * Builds and drives the balance-switch tab of a ledger position, binding a toggle, an
 * opposite-position account field, a debit/credit display choice, four transaction-type fields, a
 * per-partner toggle and a consolidation panel to section model keys. initUI lays out the widgets.
 * initDPSection then binds them, registers one listener on six model keys, and runs an initial
 * transaction-type update and visibility refresh. From then on the listener routes changes: the
 * toggle or container refreshes visibility, a new position model reinitialises the account field,
 * and the opposite position, display type or category recompute transaction types.
 */
package com.calnolio.summa.client.sections.position.properties.accountAndPositionSaldoSwitchForLedger;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.client.sections.position.properties.ValueHolderPropertyDPSectionTab;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.positionelement.LedgerPositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

public class PositionSaldoSwitchDPSectionTabInLedgerContext extends ValueHolderPropertyDPSectionTab {

    /**
     * Created in the constructor with this tab. It is refreshed on every visibility update but
     * only added to the layout when isFC1Enabled or isFC2Enabled returns true.
     */
    private final ConsolidationSaldoSwitchPanel consolidationPanel;

    private final PanelCheckBox perPartnerCheckBox = new PanelCheckBox(UIText.DE("Saldowechsel je Partner")); //$NON-NLS-1$

    private final PanelCheckBox activateCheckBox = new PanelCheckBox(UIText.DE("Saldowechsel aktivieren")); //$NON-NLS-1$
    private final AccountSelectionField oppositePositionField = new AccountSelectionField();
    private final LNLabel positionCaption = LNLabel.createCaption(UIText.DE("Position für Saldowechsel:")); //$NON-NLS-1$
    private final TransactionTypePanel transactionTypePanel = new TransactionTypePanel();
    private final LNLabel displayPositionCaption = LNLabel.createCaption(UIText.DE("Anzeige der Position:")); //$NON-NLS-1$
    private final PanelComboBoxModel displayValueTypeModel = new PanelComboBoxModel();
    private final SelectionField displayValueTypeField = new ListSelectionField(displayValueTypeModel);

    /**
     * One listener instance serves all six model keys registered in initDPSection and dispatches
     * on the property name.
     */
    private final PropertyChangeListener propertyListener = new SaldoSwitchPropertyListener();

    public PositionSaldoSwitchDPSectionTabInLedgerContext() {
        super(UIText.DE("Saldowechsel")); //$NON-NLS-1$
        consolidationPanel = new ConsolidationSaldoSwitchPanel(this);
    }

    @Override
    public boolean shouldSetUsable(Usable component, boolean superUsable) {
        // Read on every call rather than cached, so each usability pass sees the current
        // transactionCategory.
        final boolean categoryGiven = ((IdentifiableView) getModel().get("transactionCategory")) != null; //$NON-NLS-1$

        // The transaction-type panel also needs an opposite position and a transaction category on
        // top of the inherited usability; every other component just takes superUsable.
        if (Util.equals(component, transactionTypePanel)) {
            return superUsable && (getModel().get("opposite_parent_position") != null) && categoryGiven; //$NON-NLS-1$
        }

        return superUsable;
    }

    @Override
    public void uiScaleContextChanged(UIScaleContext uiScaleContext) {
        super.uiScaleContextChanged(uiScaleContext);
        // Gives the toggle the same minimum height as the account field after each rescale.
        activateCheckBox.setMinimumHeightLike(oppositePositionField);
    }

    protected void initUI() {
        final InnerFormPanel formPanel = new InnerFormPanel();
        add(0, 0, LNScrollPane.createForInnerFormPanel(formPanel));

        FormLayout layout = FormLayout.createEmbeddedDefault(formPanel);

        // Row 0 holds the toggle across both columns, row 1 the display type, row 2 the opposite
        // position, and row 3 the transaction-type panel across both columns. Rows 4 and 5 are
        // added only when their features are enabled.
        layout.add(0, 0, 2, 1, activateCheckBox, BOTH_FILL);
        layout.add(0, 1, displayPositionCaption, LABEL_WEST);
        layout.add(1, 1, displayValueTypeField);

        layout.add(0, 2, positionCaption, LABEL_WEST);
        layout.add(1, 2, oppositePositionField);
        layout.add(0, 3, 2, 1, transactionTypePanel, BOTH_FILL);

        // The per-partner toggle is laid out only when the partner dimension is on, yet it is
        // still bound and shown or hidden in the other methods.
        if (LegalEntityPartnerUtil.isPartnerDimensionEnabled()) {
            layout.add(0, 4, 2, 1, perPartnerCheckBox, FormPanel.WEST);
        }

        // The consolidation panel spans both columns and takes any spare column space of the form.
        if (ConsolidatableElementClientUtil.isFC1Enabled() || ConsolidatableElementClientUtil.isFC2Enabled()) {
            layout.add(0, 5, 2, 1, consolidationPanel, BOTH_FILL);
            layout.addColumnToFillIfSpaceAvailable(consolidationPanel);
        }
    }

    @Override
    protected void initDPSection(DPSection section) {
        super.initDPSection(section);

        // The consolidation panel gets the section here, before the updateVisibility call at the
        // end of this method reaches its updateVisibility and loadRows.
        consolidationPanel.bindSection(section);

        // Paths are passed in panel order: active debit, active credit, passive debit, passive
        // credit.
        transactionTypePanel.initSelectionFields(TransactionTypeSelectionFieldConfig.BOOKABLE_TRANSACTION_TYPES, getModel(),
                "activeDebitTransactionType", "activeCreditTransactionType", "passiveDebitTransactionType", //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                "passiveCreditTransactionType"); //$NON-NLS-1$

        initOppositePositionField();

        // Only DEBIT and CREDIT are offered, in EnumSet order, and the choice is stored under
        // displayValueType.
        displayValueTypeModel.setItemList(EnumSet.of(DebitCreditType.DEBIT, DebitCreditType.CREDIT).toArray());
        displayValueTypeModel.setModelAndKey(getModel(), "displayValueType"); //$NON-NLS-1$

        displayValueTypeField.setRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                Component superComponent = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                // While the field is activated, each item shows its getDisplayValueTypeString
                // text; otherwise the default renderer text stays.
                if (displayValueTypeField.isActivated()) {
                    ((JLabel) superComponent).setText(((DebitCreditType) value).getDisplayValueTypeString());
                }

                return superComponent;
            }
        });

        activateCheckBox.setModelAndKey(getModel(), "saldoSwitchActivated"); //$NON-NLS-1$
        perPartnerCheckBox.setModelAndKey(getModel(), "saldoSwitchPerLegalEntityPartner"); //$NON-NLS-1$

        // The listener only reacts to later changes, so the two calls at the end of this method do
        // the initial update.
        getModel().getPropertyChangeFacade().addPropertyChangeListener("saldoSwitchActivated", propertyListener); //$NON-NLS-1$
        getModel().getPropertyChangeFacade().addPropertyChangeListener("opposite_parent_position", propertyListener); //$NON-NLS-1$
        getModel().getPropertyChangeFacade().addPropertyChangeListener("positionModelOID", propertyListener); //$NON-NLS-1$
        getModel().getPropertyChangeFacade().addPropertyChangeListener("displayValueType", propertyListener); //$NON-NLS-1$
        getModel().getPropertyChangeFacade().addPropertyChangeListener("transactionCategory", propertyListener); //$NON-NLS-1$

        getModel().getPropertyChangeFacade().addPropertyChangeListener("positionSaldoSwitchContainer", propertyListener); //$NON-NLS-1$

        // Initial pass: transaction types for the current values first, then visibility with a
        // pack.
        updateTransactionTypes();
        updateVisibility(true);
    }

    protected void activate() {
        // Activation and deactivation touch the fields only for ledger positions; for other
        // positions they are left as they are.
        if (isLedgerPosition()) {
            oppositePositionField.activate();
            displayValueTypeField.activate();
            transactionTypePanel.activateSides();

            // Refreshes visibility and repacks every time the tab is activated.
            updateVisibility(true);

        }
    }

    protected void deactivate() {
        if (isLedgerPosition()) {
            oppositePositionField.deactivate();
            displayValueTypeField.deactivate();
            transactionTypePanel.deactivateSides();
        }
    }

    private void initOppositePositionField() {
        // Only ledger positions get an account field. Its configuration is built from the model's
        // relatedLedgerOIDs, its validator comes from createBookablePositionsValidator, and the
        // pick is stored under opposite_parent_position.
        if (isLedgerPosition()) {
            final AccountSelectionFieldConfig oppositeFieldConfig = AccountSelectionFieldConfig
                    .create((long[]) getModel().get("relatedLedgerOIDs"), false, false); //$NON-NLS-1$

            oppositePositionField.initSelectionField((ClarkAppFrameViewConfig) getContext().getAppFrameViewConfig(),
                    oppositeFieldConfig, AccountSelectionFieldValidatorFactory.createBookablePositionsValidator(), getModel(),
                    "opposite_parent_position"); //$NON-NLS-1$

        }
    }

    private void updateVisibility(boolean updateSize) {
        // The model must hold a non-null Boolean here, since the cast unboxes it. The toggle
        // itself always stays visible, so it can bring the hidden widgets back.
        boolean saldoSwitchActivated = (boolean) getModel().get("saldoSwitchActivated"); //$NON-NLS-1$

        transactionTypePanel.setVisible(saldoSwitchActivated);
        positionCaption.setVisible(saldoSwitchActivated);
        displayPositionCaption.setVisible(saldoSwitchActivated);
        displayValueTypeField.setVisible(saldoSwitchActivated);
        oppositePositionField.setVisible(saldoSwitchActivated);
        perPartnerCheckBox.setVisible(saldoSwitchActivated);
        // The consolidation panel refreshes its own visibility and reloads its rows on every call,
        // including calls caused by container changes.
        consolidationPanel.updateVisibility();
        consolidationPanel.loadRows();

        // Repacking resizes the tab to fit the rows now shown.
        if (updateSize) {
            pack();
        }
    }

    private void updateTransactionTypes() {
        if (!isLedgerPosition()) {
            return;
        }

        // Re-applies the current usability, since the inputs that shouldSetUsable checks for the
        // transaction-type panel may just have changed.
        setUsable(isUsable());
        final boolean displayingDebit = getModel().get("displayValueType") == DebitCreditType.DEBIT; //$NON-NLS-1$

        // first feeds the debit root and second the credit root. With DEBIT displayed, first is
        // the current explorer node and second the opposite position; with CREDIT they swap. E.g.
        // current A, opposite B, CREDIT displayed: the debit root is B's category and the credit
        // root is A's.
        LedgerPositionTreeDataNode second = displayingDebit
                ? (LedgerPositionTreeDataNode) getModel().get("opposite_parent_position") //$NON-NLS-1$
                : (LedgerPositionTreeDataNode) getContext().getCurrentExplorerNode();
        LedgerPositionTreeDataNode first = displayingDebit ? (LedgerPositionTreeDataNode) getContext().getCurrentExplorerNode()
                : (LedgerPositionTreeDataNode) getModel().get("opposite_parent_position"); //$NON-NLS-1$

        // If either position is missing, all four transaction types fall back to the default type
        // from DimensionAccess, and the roots are left unchanged.
        if ((second == null) || (first == null)) {
            final TransactionTypeTreeDataNode txType = DimensionAccess.getInstance().getDefaultTransactionType();

            getModel().set("activeDebitTransactionType", txType); //$NON-NLS-1$
            getModel().set("activeCreditTransactionType", txType); //$NON-NLS-1$
            getModel().set("passiveDebitTransactionType", txType); //$NON-NLS-1$
            getModel().set("passiveCreditTransactionType", txType); //$NON-NLS-1$
        }
        else {
            transactionTypePanel.setCreditRoot(second.getTransactionCategory());
            transactionTypePanel.setDebitRoot(first.getTransactionCategory());
        }
    }

    private boolean isLedgerPosition() {
        // The key is read as spelled, and the model must hold a non-null Boolean under it because
        // the cast unboxes it.
        return (boolean) getModel().get("isLEdgerPosition"); //$NON-NLS-1$
    }

    private final class SaldoSwitchPropertyListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Only a toggle change passes true and repacks; a container change refreshes without
            // resizing.
            if (evt.getPropertyName().equals("saldoSwitchActivated") || //$NON-NLS-1$
                    evt.getPropertyName().equals("positionSaldoSwitchContainer")) { //$NON-NLS-1$
                updateVisibility(evt.getPropertyName().equals("saldoSwitchActivated")); //$NON-NLS-1$
            } else if (evt.getPropertyName().equals("positionModelOID")) { //$NON-NLS-1$
                // The account field is initialised again from the model's current
                // relatedLedgerOIDs.
                initOppositePositionField();
            } else if (evt.getPropertyName().equals("opposite_parent_position") || //$NON-NLS-1$
                    evt.getPropertyName().equals("displayValueType") || //$NON-NLS-1$
                    evt.getPropertyName().equals("transactionCategory")) { //$NON-NLS-1$
                // Each of these three can change which categories serve as roots for the
                // transaction-type fields, or whether the defaults apply.
                updateTransactionTypes();
            }
        }
    }
}
