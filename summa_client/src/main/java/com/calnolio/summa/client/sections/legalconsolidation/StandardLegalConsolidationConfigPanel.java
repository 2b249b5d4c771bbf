/*
 * Builds and drives the detail panel for a liabilities or profit-and-loss consolidation
 * configuration: type, name, business unit, base and target valuation level, and a list of
 * assigned positions. The constructor only builds the component tree. initDPSection then binds the
 * fields to keys of the section model and registers one listener, and activate refreshes the
 * dependent parts. initDPSection must come first, because the update methods read sectionModel,
 * detailContext and positionListModel. A change of the consolidation main type rebuilds the
 * account selection. A change of the parent consolidation circle or of its profit-center flag
 * switches between the business unit field and an explanatory label.
 */
package com.calnolio.summa.client.sections.legalconsolidation;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionFieldConfig;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationBECircleTreeContainer;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_util.Util;

/**
 * Detail panel for liabilities and profit loss consolidation configuration.
 */
public class StandardLegalConsolidationConfigPanel extends LNPanel {

    /**
     * These are keys into the section model. The selection fields, the list model and the listener
     * read and write values under these names, so they must match the keys the model provides.
     */
    private static final String TARGET_VALUATION_LEVEL_KEY = "targetValuationLevel";
    private static final String BASE_VALUATION_LEVEL_KEY = "baseValuationLevel";
    private static final String BUSINESS_UNIT_KEY = "businessUnit";
    private static final String FINANCIAL_POSITION_LIST_KEY = "financialPositionList";
    private static final String PARENT_CONSOLIDATION_CIRCLE_BEN_KEY = "parentConsCircleBen";
    private static final String PARENT_CC_BEN_PROFIT_CENTERS_KEY = "parentCCBenProfitCenters";

    // GUI-components:
    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
    /**
     * Set by initDPSection. updateAccountSelection later uses it to read the surrounding ledgers
     * and the view config.
     */
    private DetailPanelContext detailContext;
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    private final PanelDataField nameField = new PanelDataField(detailContext, Name.TYPE);
    private final AccountingAreaSelectionField businessUnitField = new AccountingAreaSelectionField();
    private final LNLabel businessUnitLabel = new LNLabel();
    private final ValuationLevelSelectionField baseValuationLevelField = new ValuationLevelSelectionField();
    private final ValuationLevelSelectionField targetValuationLevelField = new ValuationLevelSelectionField();
    private final LNLabel financialPositionCaption = LNLabel.createCaption(Text.NIL);
    /**
     * Cell editor of the position list. updateAccountSelection re-initialises it, so the accounts
     * offered follow the current consolidation main type.
     */
    private final AccountSelectionField positionSelectionField = new AccountSelectionField();
    private DPSectionModel sectionModel;
    private final ListEditor positionListEditor = new ListEditor();
    /**
     * Created in initDPSection. updateLabels switches its column label between balance-sheet and
     * profit-and-loss positions.
     */
    private SimplePanelModelListEditorModel positionListModel;

    /**
     * The listener to react on several property changes.
     */
    private final PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
        // Dispatches on the property name. The main type decides which accounts can be picked,
        // while both parent-circle keys affect only the business unit row. Any other property name
        // passes through without action.
        public void propertyChange(PropertyChangeEvent evt) {
            if (Util.equals(evt.getPropertyName(), "consolidationMainType")) {
                updateAccountSelection();
            } else if (Util.equals(evt.getPropertyName(), PARENT_CONSOLIDATION_CIRCLE_BEN_KEY)) {
                updateBusinessUnitVisibility();
            } else if (Util.equals(evt.getPropertyName(), PARENT_CC_BEN_PROFIT_CENTERS_KEY)) {
                updateBusinessUnitVisibility();
            }
        }
    };

    /**
     * Constructor, creates the layout.
     */
    public StandardLegalConsolidationConfigPanel() {
        buildLayout();
    }

    /**
     * Initializes the detail panel with the given model.
     *
     * @param sectionModel  the detail panel section model
     * @param detailContext the detail panel context
     */
    public void initDPSection(DPSectionModel sectionModel, DetailPanelContext detailContext) {
        this.sectionModel = sectionModel;
        this.detailContext = detailContext;

        typeLabel.setModelAndKey(sectionModel, "typeDescription", "oidKey");
        nameField.setModelAndKey(sectionModel, "name");

        // Each field is bound to its own model key. The base field uses a configuration that also
        // admits valuation level groups, while the target field's configuration admits single
        // levels only.
        businessUnitField.initSelectionField(AccountingAreaSelectionFieldConfig.BUSINESS_UNIT_OR_NULL, sectionModel, BUSINESS_UNIT_KEY);
        baseValuationLevelField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_AND_GROUPS_OR_NULL, sectionModel, BASE_VALUATION_LEVEL_KEY);
        targetValuationLevelField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_OR_NULL, sectionModel, TARGET_VALUATION_LEVEL_KEY);

        // These registrations let later model changes run updateAccountSelection and
        // updateBusinessUnitVisibility without another activate call.
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("consolidationMainType", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(FINANCIAL_POSITION_LIST_KEY, propertyChangeListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(PARENT_CONSOLIDATION_CIRCLE_BEN_KEY, propertyChangeListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(PARENT_CC_BEN_PROFIT_CENTERS_KEY, propertyChangeListener);

        // The factory format is cloned before the editor is set, so the position selection field
        // becomes the cell editor for this list only.
        LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        cellFormat.setCellEditor(positionSelectionField);

        // The list editor model reads and writes the position list under
        // FINANCIAL_POSITION_LIST_KEY. Its column label starts as the balance-sheet one until
        // updateLabels runs.
        positionListModel = new SimplePanelModelListEditorModel(sectionModel, FINANCIAL_POSITION_LIST_KEY, UIText.DE("Bilanzpositionen"), cellFormat,
                new LNTableCellType("standardLegalConsPosition"));
        positionListEditor.setModel(positionListModel);
    }

    /**
     * Activates the selection fields and updates the dependent components.
     */
    public void activate() {
        // Each step reads the model bound in initDPSection, so activate must not run before it.
        // updateLabels is the only place where the position caption and column label are set.
        baseValuationLevelField.activate();
        targetValuationLevelField.activate();
        updateAccountSelection();
        businessUnitField.activate();
        updateBusinessUnitVisibility();
        updateLabels();
    }

    /**
     * Deactivates the selection fields.
     */
    public void deactivate() {
        // Only the three selection fields are deactivated; the property listener stays registered
        // with the model.
        baseValuationLevelField.deactivate();
        targetValuationLevelField.deactivate();
        businessUnitField.deactivate();
    }

    /**
     * Sets the usability of the {@link StandardLegalConsolidationConfigPanel#generalPanel}.
     *
     * @param targetNodeUsable whether the components are usable
     */
    public void setUsableComponents(boolean targetNodeUsable) {
        generalPanel.setUsable(targetNodeUsable);
    }

    // shows the business unit selection field, or an explanatory label if no consolidation business unit is chosen
    // or it has no profit centers
    private void updateBusinessUnitVisibility() {
        // The label is shown in two cases: no consolidation circle in the model, or a circle whose
        // profit-center flag is false. The field is shown only for a circle with the flag true,
        // and the circle is set as the field's root even when the field stays hidden.
        AccountingAreaTreeDataNode consolidationCircle = (AccountingAreaTreeDataNode) sectionModel.get(PARENT_CONSOLIDATION_CIRCLE_BEN_KEY);
        if (consolidationCircle == null) {
            businessUnitLabel.setVisible(true);
            businessUnitField.setVisible(false);
            businessUnitLabel.setText(UIText.DE("Es wurde im zugehörigen Konsolidierungskreis noch kein Buchungskreis für Konsolidierungsbuchungen gewählt."));
        } else {
            businessUnitField.setRootConsolidatable(consolidationCircle);
            // The flag is read only when a circle is present and is unboxed directly, so the model
            // must hold a Boolean under this key whenever the circle key is set.
            boolean buPaHasProfitCenters = (Boolean) sectionModel.get(PARENT_CC_BEN_PROFIT_CENTERS_KEY);

            if (buPaHasProfitCenters) {
                businessUnitLabel.setVisible(false);
                businessUnitField.setVisible(true);
            } else {
                businessUnitLabel.setVisible(true);
                businessUnitField.setVisible(false);
                businessUnitLabel.setText(UIText.DE("Der im zugehörigen Konsolidierungskreis gewählte Buchungskreis für Konsolidierungsbuchungen verfügt über keine Kostenstellen."));
            }
        }
    }

    // Updates the account selection according to the financial position of the circle tree and the consolidation type.
    private void updateAccountSelection() {
        // The financial position OID of the circle tree is the statistic whose surrounding ledgers
        // supply the accounts that can be chosen.
        long statisticOID = ((LegalConsolidationBECircleTreeContainer) sectionModel.get("circleTree")).
                getFinancialPositionOID();

        // Liabilities and IC profit elimination offer accounts from all surrounding ledgers, with
        // a saldo validator. Every other type removes the statistic OID itself from the set and
        // uses a delta validator. Example: surrounding OIDs {10, 20, 30} with statistic OID 20
        // leave {10, 30} for a profit-and-loss type.
        if (isBalanceSheetConsolidation()) {
            long[] surroundingLedgerOIDs = StatisticsUtil.readSurroundingLedgerOIDs(statisticOID, detailContext);
            positionSelectionField.initSelectionField((ClarkAppFrameViewConfig) detailContext.getAppFrameViewConfig(),
                    AccountSelectionFieldConfig.create(surroundingLedgerOIDs, true, false),
                    AccountSelectionFieldValidatorFactory.createBookablePositionsOnlySaldoWithPeriodicUpdateValidator());
        } else {
            long[] surroundingLedgerOIDs = StatisticsUtil.readSurroundingLedgerOIDs(statisticOID, detailContext);
            // The OIDs pass through a set so the statistic OID can be removed by value before they
            // are turned back into a long array.
            Set ledgerHash = CollectionUtil.buildLinkHashSet(surroundingLedgerOIDs);
            ledgerHash.remove(statisticOID);
            positionSelectionField.initSelectionField((ClarkAppFrameViewConfig) detailContext.getAppFrameViewConfig(),
                    AccountSelectionFieldConfig.create(CollectionUtil.tolongArrayBySet(ledgerHash), true, false),
                    AccountSelectionFieldValidatorFactory.createBookablePositionsOnlyDeltaValidator());
        }
    }

    // Returns true if this detail panel refers to liabilities or ic profit consolidation configuration.
    private boolean isBalanceSheetConsolidation() {
        // Compares by reference against the two constants. Null or any other main type counts as
        // profit and loss.
        return sectionModel.get("consolidationMainType") == ConsolidationMainType.LIABILITIES_CONSOLIDATION ||
                sectionModel.get("consolidationMainType") == ConsolidationMainType.IC_PROFIT_ELIMINATION;
    }

    // Creates and adds the gui-components.
    private void buildLayout() {
        setBackground(LookAndFeel.TRANSPARENT_BACKGROUND);
        setOpaque(false);
        InnerFormPanel innerFormPanel = new InnerFormPanel();
        // Limits the height of the position list area to 300 while keeping the panel's own maximum
        // width.
        innerFormPanel.setMaximumSize(new Dimension((int) innerFormPanel.getMaximumSize().getWidth(), 300));
        FormLayout positionListLayout = FormLayout.createEmbeddedDefault(innerFormPanel);
        positionListLayout.add(0, 0, positionListEditor, FormLayout.BOTH_FILL);

        final InnerFormPanel formPanel = new InnerFormPanel();
        final FormLayout layoutProfitabilityFilter = FormLayout.createNoGap(formPanel);
        // Builds two rows, base and target level. Each row has an empty filler panel in column 2
        // that takes the spare width, so the selection fields stay left-aligned at their own
        // width.
        layoutProfitabilityFilter.add(0, 0, LNLabel.createCaption(UIText.DE("Basis:")), FormLayout.LABEL_WEST);
        layoutProfitabilityFilter.add(1, 0, baseValuationLevelField, FormLayout.WEST);
        layoutProfitabilityFilter.add(2, 0, new InnerFormPanel(), FormLayout.HORIZONTAL_FILL);
        layoutProfitabilityFilter.add(0, 1, LNLabel.createCaption(UIText.DE("Buchen in:")), FormLayout.LABEL_WEST);
        layoutProfitabilityFilter.add(1, 1, targetValuationLevelField, FormLayout.WEST);
        layoutProfitabilityFilter.add(2, 1, new InnerFormPanel(), FormLayout.HORIZONTAL_FILL);
        layoutProfitabilityFilter.setVerticalGapBefore(targetValuationLevelField, FormGap.MINOR_GAP);
        layoutProfitabilityFilter.setHorizontalGapBefore(baseValuationLevelField, FormGap.MINOR_GAP);
        layoutProfitabilityFilter.setHorizontalGapBefore(targetValuationLevelField, FormGap.MINOR_GAP);
        layoutProfitabilityFilter.addColumnToFillIfSpaceAvailable(2);
        layoutProfitabilityFilter.setColumnToCrunchIfNecessary(2, 20);

        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormLayout.LABEL_WEST);
        generalPanel.add(1, 0, typeLabel, FormLayout.HORIZONTAL_FILL);
        generalPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormLayout.LABEL_WEST);
        generalPanel.add(1, 1, nameField, FormLayout.HORIZONTAL_FILL);
        // The label and the business unit field share cell (1, 2). After activate,
        // updateBusinessUnitVisibility keeps exactly one of them visible.
        generalPanel.add(0, 2, LNLabel.createCaption(AccountingAreaElementMetaData.BUSINESS_UNIT.getLabelNameWithColon()), FormLayout.LABEL_WEST);
        generalPanel.add(1, 2, businessUnitLabel, FormLayout.HORIZONTAL_FILL);
        generalPanel.add(1, 2, businessUnitField, FormLayout.WEST);
        generalPanel.add(0, 3, LNLabel.createCaption(UIText.DE("Bewertungsebene:")), FormLayout.LABEL_WEST);
        generalPanel.add(1, 3, formPanel, FormLayout.HORIZONTAL_FILL);
        // Its text stays empty until updateLabels sets it from the consolidation type.
        generalPanel.add(0, 4, financialPositionCaption, FormLayout.NORTHWEST);
        generalPanel.add(1, 4, innerFormPanel, FormLayout.HORIZONTAL_FILL);
        generalPanel.addColToFillIfSpaceAvailable(1);
        generalPanel.setColToCrunchIfNecessary(1, 20);
        // Gives spare vertical space to row 4, which holds the position list.
        generalPanel.addRowToFillIfSpaceAvailable(4);
        generalPanel.enableToggling("StandardLegalConsolidationConfigPanel_generalPanel");
        VerticalFormFlowLayout.createForDetailPanel(this).addRow(generalPanel);
    }

    // updates the labels based on the current consolidation group type.
    private void updateLabels() {
        // Example: LIABILITIES_CONSOLIDATION yields the balance-sheet caption and column label,
        // while any type that is not a balance-sheet type yields the GuV ones.
        boolean balanceSheetConsolidation = isBalanceSheetConsolidation();
        positionListModel.setColumnLabel(balanceSheetConsolidation ? UIText.DE("Bilanzpositionen") : UIText.DE("GuV-Positionen"));
        financialPositionCaption.setText(balanceSheetConsolidation ? UIText.DE("Zugeordnete Bilanzpositionen:") : UIText.DE("Zugeordnete GuV-Positionen:"));
    }
}
