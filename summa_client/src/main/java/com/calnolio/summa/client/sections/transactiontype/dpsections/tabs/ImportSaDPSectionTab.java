/*
 * Shows a detail-panel tab with one transaction-type selection field, bound to
 * differingStartValuesTransactionType, which sets the type used to book start-value differences
 * from balance imports. The tab's visibility and the field's selection root both follow the
 * model's transactionCategory: updateFromCategory runs at setup, on each activation, and on every
 * category change while the tab is active. Each activation also takes the current explorer node as
 * the validation group when it is a transaction group. initDPSection must run first, because it
 * stores the model that all other methods read.
 */
package com.calnolio.summa.client.sections.transactiontype.dpsections.tabs;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * Tab for the transaction type in which differences in the start value are
 * booked when importing balances.
 */
@SuppressWarnings("serial")
public final class ImportSaDPSectionTab extends DPSectionTab {
    /**
     * The only input on this tab; it is placed in column 1 of row 0.
     */
    private final TransactionTypeSelectionField differingStartValuesTypeField = new TransactionTypeSelectionField();

    private DPSectionModel sectionModel;
    /**
     * Registered only between activate and deactivate, so category changes made while the tab is
     * inactive are picked up by the updateFromCategory call in activate.
     */
    private final PropertyChangeListener transactionCategoryListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            updateFromCategory();
        }
    };

    /**
     * Creates a new {@code ImportSaDPSectionTab}.
     *
     */
    public ImportSaDPSectionTab() {
        super(UIText.DE("Import von Salden"));
    }

    @Override
    public void setUsable(boolean usable) {
        super.setUsable(usable);
    }

    @Override
    protected void initDPSection(DPSection section) {
        sectionModel = section.getDPSectionModel();

        // Uses BOOKABLE_TRANSACTION_TYPES and reads and writes the
        // differingStartValuesTransactionType model property.
        differingStartValuesTypeField.initSelectionField(TransactionTypeSelectionFieldConfig.BOOKABLE_TRANSACTION_TYPES, sectionModel,
            "differingStartValuesTransactionType");

        // Applies visibility and root once at setup, before any activation.
        updateFromCategory();
    }

    @Override
    protected void activate() {
        // Order on activation: category, then validation group, then the listener, with the field
        // activated last, once its root and group are set.
        updateFromCategory();
        updateValidationGroup();
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("transactionCategory",
            transactionCategoryListener);
        differingStartValuesTypeField.activate();
    }

    @Override
    protected void deactivate() {
        // Removes the same listener instance for the same property that activate added.
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("transactionCategory",
            transactionCategoryListener);
        differingStartValuesTypeField.deactivate();
    }

    @Override
    protected void initUI() {

        FormLayout layout = getContentPanelLayout();

        MultiLineLabel differingStartValuesExplanatoryLabel = new MultiLineLabel(
            UIText.DE("Diese Einstellung gilt für den Datenimport von Salden."));
        MultiLineLabel differingStartValuesExplanatoryLabel2 = new MultiLineLabel(
            UIText.DE("Wenn beim Datenimport im Arbeitsbereich 'Daten aus Vorsystemen importieren' "
                + "die Datenquelle keine Verkehrszahlen, sondern Salden (kumulierte Werte seit Beginn "
                + "des Wirtschaftsjahres) enthält, wird eine etwaige Differenz zwischen dem in der Datenquelle "
                + "angegebenen Wert für den Startwert dieser Bewegungsartenkategorie bzw. -gruppe zu Beginn des "
                + "Wirtschaftsjahres und dem in der Datenbank gespeicherten Wert in der hier angegebenen "
                + "Bewegungsart gebucht."));

        int row = 0;
        differingStartValuesExplanatoryLabel.setFakePreferredSize(true, false);
        differingStartValuesExplanatoryLabel2.setFakePreferredSize(true, false);

        // Row 0 pairs the caption with the field; rows 1 and 2 hold the two labels, each spanning
        // both columns.
        layout.add(0, row, LNLabel.createCaption(
            UIText.DE("Bewegungsart, in der Differenzen im Startwert gebucht werden sollen:")), FormAlignment.LABEL_WEST);
        layout.add(1, row, differingStartValuesTypeField, FormAlignment.WEST);
        row += 1;

        layout.add(0, row, 2, 1, differingStartValuesExplanatoryLabel, FormLayout.HORIZONTAL_FILL);
        row += 1;
        layout.add(0, row, 2, 1, differingStartValuesExplanatoryLabel2, FormLayout.HORIZONTAL_FILL);

        // Column 1 holds the field, so it is the column that widens when spare space is available.
        layout.addColumnToFillIfSpaceAvailable(1);
        layout.setColumnToCrunchIfNecessary(0, 30);
        layout.setRowToCrunchIfNecessary(1, 30);
    }

    /**
     * Package-private, so other classes in this package can re-root the field as well; within this
     * class it is called from updateFromCategory.
     */
    void setSelectionRoot(IdentifiableView delegate) {
        differingStartValuesTypeField.setRoot(delegate);
    }

    /**
     * Resets the selection root to the current transaction category and hides
     * this tab for the category with object ID 1510.
     */
    private void updateFromCategory() {
        // The cast assumes that the model stores transactionCategory as an IdentifiableView.
        IdentifiableView category = (IdentifiableView) sectionModel.get("transactionCategory");
        if (category == null) {
            // Returns before setShow, so with no category the tab keeps its current visibility and
            // the field keeps its root.
            return;
        }

        // For example, a category with object ID 1510 hides the tab, while any other ID, such as
        // 1511, shows it; the root is set in both cases.
        setShow(category.getObjectID() != 1510L);
        setSelectionRoot(category);
    }

    /**
     * Uses the current explorer node as validation group of the selection
     * field if it is a transaction group.
     */
    private void updateValidationGroup() {
        // A node of another delegate class, or no node at all, leaves the field's existing
        // validation group unchanged.
        IdentifiableView group = (IdentifiableView) sectionModel.getContext().getCurrentExplorerNode();
        if (group != null && Util.equals("com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup", group.getDelegateClass())) {
            differingStartValuesTypeField.setValidationTransactionGroup(group);
        }
    }
}
