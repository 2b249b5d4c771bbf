/*
 * Shows a detail-panel tab with two transaction-type selection fields, one for the debit booking
 * and one for the credit booking, each bound to its own property of the section model.
 * initDPSection must run first, because it stores the model that every later call reads. Both
 * fields are rooted at the model's transactionCategory when the tab is set up, when it is
 * activated, and whenever either bound property changes. A null category leaves the roots as they
 * were. The listeners exist only between activate and deactivate.
 */
package com.calnolio.summa.client.sections.transactiontype.dpsections.tabs;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;

/**
 * Tab for the debit and credit transaction types used in balance planning
 * with booking rules.
 */
@SuppressWarnings("serial")
public final class BalanceCounterBookingDPSectionTab extends DPSectionTab {
    /**
     * Bound to the additionTransactionType model property and placed in the debit row.
     */
    private final TransactionTypeSelectionField additionTransactionTypeField = new TransactionTypeSelectionField();
    /**
     * Bound to the separationTransactionType model property and placed in the credit row.
     */
    private final TransactionTypeSelectionField separationTransactionTypeField = new TransactionTypeSelectionField();

    /**
     * Set in initDPSection and null before it, so calling updateSelectionRoots, activate or
     * deactivate earlier would throw a NullPointerException.
     */
    private DPSectionModel sectionModel;
    /**
     * One shared instance is kept so that deactivate can pass the same reference that activate
     * registered for both property names.
     */
    private final PropertyChangeListener transactionTypeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The event's content is ignored; every change re-reads the category and re-roots both
            // fields.
            updateSelectionRoots();
        }
    };

    /**
     * Creates a new {@code BalanceCounterBookingDPSectionTab}.
     */
    public BalanceCounterBookingDPSectionTab() {
        super(UIText.DE("Bilanzplanung mit Buchungsregeln"));
    }

    @Override
    protected void initDPSection(DPSection section) {
        sectionModel = section.getDPSectionModel();

        // Both fields use the same config and differ only in the model property they read and
        // write.
        additionTransactionTypeField.initSelectionField(TransactionTypeSelectionFieldConfig.BOOKABLE_TRANSACTION_TYPES_NULL_ALLOWED, sectionModel, "additionTransactionType");
        separationTransactionTypeField.initSelectionField(TransactionTypeSelectionFieldConfig.BOOKABLE_TRANSACTION_TYPES_NULL_ALLOWED, sectionModel, "separationTransactionType");

        // Sets the roots once here so the fields have a root before the first activation.
        updateSelectionRoots();
    }

    @Override
    protected void activate() {
        // Re-applied on each activation because the category may have changed while the tab was
        // inactive and no listener was registered.
        updateSelectionRoots();

        // The listener is registered per property name, so changes to other properties, including
        // transactionCategory itself, do not trigger a re-root.
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("additionTransactionType", transactionTypeListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("separationTransactionType", transactionTypeListener);

        additionTransactionTypeField.activate();
        separationTransactionTypeField.activate();
    }

    @Override
    protected void deactivate() {
        // Mirrors activate, using the same property names and the same listener instance.
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("additionTransactionType", transactionTypeListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("separationTransactionType", transactionTypeListener);

        additionTransactionTypeField.deactivate();
        separationTransactionTypeField.deactivate();
    }

    @Override
    protected void initUI() {
        MultiLineLabel explanatoryLabel = new MultiLineLabel(
            UIText.DE("Diese Einstellungen gelten für die Planung unter Verwendung von Buchungsregeln."));
        MultiLineLabel explanatoryLabel2 = new MultiLineLabel(
            UIText.DE("Die Bewegungsarten werden immer für die automatische Gegenbuchung und auch für die manuelle Hauptbuchung verwendet, sofern dort keine Bewegungsart " +
                    "angegeben wurde."));


        FormLayout contentLayout = getContentPanelLayout();

        InnerFormPanel formPanel = new InnerFormPanel();
        // The caption and field rows go into a nested panel so they can occupy a single cell in
        // row 0 of the content layout.
        FormLayout formLayout = FormLayout.createEmbeddedDefault(formPanel);
        {
            int row = 0;
            explanatoryLabel.setFakePreferredSize(true, false);
            // Column 0 holds the captions and column 1 holds the fields, and row advances after
            // each pair.
            formLayout.add(0, row, LNLabel.createCaption(UIText.DE("Buchung im Soll:")), FormAlignment.LABEL_WEST);
            formLayout.add(1, row, additionTransactionTypeField, FormAlignment.WEST);
            row++;

            formLayout.add(0, row, LNLabel.createCaption(UIText.DE("Buchung im Haben:")), FormAlignment.LABEL_WEST);
            formLayout.add(1, row, separationTransactionTypeField, FormAlignment.WEST);
            formLayout.setColumnToCrunchIfNecessary(0, 30);
        }

        // The content layout is a single column: the form panel sits at the top, with the two
        // explanatory labels below it, each filling the width.
        contentLayout.add(0, 0, formPanel, FormAlignment.NORTHWEST);
        contentLayout.add(0, 1, explanatoryLabel, FormLayout.HORIZONTAL_FILL);
        contentLayout.add(0, 2, explanatoryLabel2, FormLayout.HORIZONTAL_FILL);

        contentLayout.addColumnToFillIfSpaceAvailable(0);
        contentLayout.setRowToCrunchIfNecessary(0, 30);
    }

    /**
     * Sets the root of both selection fields to the transaction category of the
     * section model, if one is set.
     */
    private void updateSelectionRoots() {
        // The cast assumes that the model stores transactionCategory as an IdentifiableView.
        IdentifiableView group = (IdentifiableView) sectionModel.get("transactionCategory");
        if (group == null) {
            // With no category, the fields keep whatever root they already had, so clearing the
            // category does not reset them.
            return;
        }

        additionTransactionTypeField.setRoot(group);
        separationTransactionTypeField.setRoot(group);
    }
}
