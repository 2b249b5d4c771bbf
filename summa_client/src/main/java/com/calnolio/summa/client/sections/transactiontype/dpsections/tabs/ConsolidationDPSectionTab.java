/*
 * Shows a detail-panel tab with two transaction-type selection fields, for entry into and exit
 * from the consolidation scope, each bound to its own section-model property. initDPSection stores
 * the model, binds the fields, roots them at the model's transactionCategory, and registers a
 * listener that re-roots them whenever that category changes. This listener is registered once in
 * initDPSection and is not touched by activate or deactivate. On each activation, the current
 * explorer node becomes the fields' validation group when its delegate class is the transaction
 * group class.
 */
package com.calnolio.summa.client.sections.transactiontype.dpsections.tabs;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * Tab for the transaction types used for initial consolidation and
 * deconsolidation.
 */
@SuppressWarnings("serial")
public final class ConsolidationDPSectionTab extends DPSectionTab {
    /**
     * Bound to consolidationInitialTransactionType and placed in row 0.
     */
    private final TransactionTypeSelectionField consolidationInitialTypeField = new TransactionTypeSelectionField();
    /**
     * Bound to consolidationEndTransactionType and placed in row 1.
     */
    private final TransactionTypeSelectionField consolidationEndTypeField = new TransactionTypeSelectionField();

    /**
     * Set in initDPSection; every other method reads it, so they depend on initDPSection having
     * run first.
     */
    private DPSectionModel sectionModel;
    /**
     * Reacts only to transactionCategory, the single property it is registered for.
     */
    private final PropertyChangeListener transactionCategoryListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            updateSelectionRoots();
        }
    };

    /**
     * Creates a new ConsolidationDPSectionTab.
     * 
     */
    public ConsolidationDPSectionTab() {
        super(UIText.DE("Erst- und Entkonsolidierung"));
    }

    @Override
    protected void initDPSection(DPSection section) {
        sectionModel = section.getDPSectionModel();

        // Both fields use BOOKABLE_TRANSACTION_TYPES and differ only in the property they are
        // bound to.
        consolidationInitialTypeField.initSelectionField(TransactionTypeSelectionFieldConfig.BOOKABLE_TRANSACTION_TYPES, sectionModel, "consolidationInitialTransactionType");
        consolidationEndTypeField.initSelectionField(TransactionTypeSelectionFieldConfig.BOOKABLE_TRANSACTION_TYPES, sectionModel, "consolidationEndTransactionType");

        // Roots are set before the listener is added, so the initial state does not depend on a
        // change event arriving.
        updateSelectionRoots();
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("transactionCategory", transactionCategoryListener);
    }

    @Override
    protected void activate() {
        // The validation group comes from the explorer context rather than from the model, so it
        // is re-read on each activation, before the fields are activated.
        updateValidationGroup();
        consolidationInitialTypeField.activate();
        consolidationEndTypeField.activate();
    }

    @Override
    protected void deactivate() {
        consolidationInitialTypeField.deactivate();
        consolidationEndTypeField.deactivate();
    }

    @Override
    protected void initUI() {
        FormLayout formLayout = getContentPanelLayout();

        int row = 0;
        // Row 0 and row 1 each hold a caption in column 0 and its field in column 1.
        formLayout.add(0, row, LNLabel.createCaption(UIText.DE("Zugang zum Konsolidierungskreis:")), FormPanel.LABEL_WEST);
        formLayout.add(1, row, consolidationInitialTypeField);
        row++;

        formLayout.add(0, row, LNLabel.createCaption(UIText.DE("Abgang vom Konsolidierungskreis:")), FormPanel.LABEL_WEST);
        formLayout.add(1, row, consolidationEndTypeField);
        row++;

        // Spans two columns and one row, so the note runs beneath both the captions and the
        // fields.
        formLayout.add(0, row, 2, 1, new MultiLineLabel(
            UIText.DE("Diese Einstellungen werden bei der Durchführung eines Datenimports als Erstkonsolidierung sowie der assistentengesteuerten Entkonsolidierung verwandt.")), FormPanel.HORIZONTAL_FILL);

        // Column 1 holds the fields, so it is the column that widens when spare space is
        // available.
        formLayout.addColumnToFillIfSpaceAvailable(1);
    }

    /**
     * Uses the current explorer node as validation group of both selection
     * fields if it is a transaction group.
     */
    private void updateValidationGroup() {
        // The cast assumes the explorer node is an IdentifiableView; its delegate class is then
        // compared as a fully qualified class-name string.
        IdentifiableView group = (IdentifiableView) sectionModel.getContext().getCurrentExplorerNode();
        // Any other node, or no node at all, leaves the fields' existing validation group
        // unchanged.
        if (group != null && Util.equals("com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup", group.getDelegateClass())) {
            consolidationInitialTypeField.setValidationTransactionGroup(group);
            consolidationEndTypeField.setValidationTransactionGroup(group);
        }
    }

    /**
     * Sets the root of both selection fields to the transaction category of the
     * section model, if one is set.
     */
    private void updateSelectionRoots() {
        IdentifiableView group = (IdentifiableView) sectionModel.get("transactionCategory");
        // A null category leaves the previous roots in place.
        if (group == null) {
            return;
        }

        consolidationInitialTypeField.setRoot(group);
        consolidationEndTypeField.setRoot(group);
    }
}
