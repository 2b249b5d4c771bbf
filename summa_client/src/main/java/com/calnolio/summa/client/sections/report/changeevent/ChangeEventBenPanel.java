/*
 * Builds a change-event report panel for choosing accounting areas, backed by one
 * AccountingAreaSelectionField created along with the panel. initPanel first configures that field
 * and then hands it to the superclass. addAllAvailable fills the inherited identifiable view list
 * from the accounting area data model before the superclass step runs.
 */
package com.calnolio.summa.client.sections.report.changeevent;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.sarah.client.report.AbstractChangeEventPanel;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import ln.base_data.i18n.UIText;

/**
 * <code>ChangeEventBenPanel</code>
 */
public final class ChangeEventBenPanel extends AbstractChangeEventPanel {

    //~ Konstruktoren ==================================================================================================

    /**
     * Standardkonstruktor
     */
    protected ChangeEventBenPanel() {
        super(UIText.DE("Buchungskreise"), UIText.DE("Alle Buchungskreise"));
    }

    //~ Methoden =======================================================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initPanel(DPSectionModel context) {
        // The field must be configured before super.initPanel receives it, so the base panel works
        // with a field that already has this config constant; the second argument is passed as
        // null.
        this.accountingAreaField.initSelectionField(AccountingAreaSelectionFieldConfig.CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA_OR_NULL, null);
        super.initPanel(context, this.accountingAreaField);
    }

    /**
     * {@inheritDoc}
     *
     * @see AbstractChangeEventPanel#addAllAvailable()
     */
    @Override
    protected void addAllAvailable() {
        // The shared view list is filled here first, so the superclass addAllAvailable that
        // follows sees the accounting areas; both boolean flags are passed as true.
        DimensionAccess.getInstance()
            .getAccountingAreaDataModel()
            .fillAccountingAreas(getIdentifiableViewList(), true, true);

        super.addAllAvailable();
    }

    //~ Instanzvariablen ===============================================================================================

    private final AccountingAreaSelectionField accountingAreaField = new AccountingAreaSelectionField();

}
