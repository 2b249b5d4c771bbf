/*
 * Backs a checkbox cell that switches a consolidation entry on or off by giving it a financial
 * area or clearing its selection. Reading reports true whenever the entry has a selected financial
 * area. Writing true picks the first of the entry's financial areas that no entry in the section's
 * container already selects, using isAreaUsed from the base class.
 */
package com.calnolio.summa.client.sections.position.properties.accountAndPositionSaldoSwitchForLedger;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.summa.shared.container.PositionSaldoSwitchContainer.ConsolidationEntry;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import javax.swing.SwingUtilities;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.ui_x.XComponent;

/**
 * A {@link CellFormula} for handling the selected consolidatable of a given {@link ConsolidationEntry entry} (switching
 * on/off).
 */
final class ConsolidatableCheckCellFormula extends EntryCellFormula {

    ConsolidatableCheckCellFormula(ConsolidationEntry entry, XComponent owner, DPSectionModel dpSectionModel) {
        super(entry, owner, dpSectionModel);
    }

    @Override
    public Object getValue(Cell cell) {
        return getEntry().getSelectedFinancialArea() != null;
    }

    public boolean setValue(Cell cell, Object newValue) {
        // A null value counts as unchecked; any other value must be a Boolean or the cast fails.
        final boolean newValueTrue = newValue != null && (Boolean) newValue;
        final boolean currentValueTrue = getEntry().getSelectedFinancialArea() != null;
        // An unchanged value means nothing to write, and returning false tells the caller the
        // value was not modified.
        if (currentValueTrue == newValueTrue) {
            return false;
        }

        if (newValueTrue) {
            FinancialAreaTreeDataNode choice = null;

            // Takes the first free area in the order getFinancialAreas returns them; e.g. with
            // areas X and Y where another entry already selects X, Y is chosen.
            for (FinancialAreaTreeDataNode financialArea : getEntry().getFinancialAreas()) {
                if (!isAreaUsed(financialArea)) {
                    choice = financialArea;
                    break;
                }
            }

            // Either every area is taken or the entry has none. The error dialog is queued on the
            // Swing event thread, and setValue returns false at once, leaving the entry unchanged.
            if (choice == null) {
                SwingUtilities.invokeLater(() -> LNOptionPane.showErrorMessage(getOwner().getXWindow(),
                        UIText.DE("Konsolidierungs-Saldowechsel aktivieren"), //$NON-NLS-1$
                        UITextBlock
                                .textDE("Jeder Buchungskreis für Konsolidierungsbuchungen darf nur einmal für einen " //$NON-NLS-1$
                                        + "Konsolidierungs-Saldowechsel verwendet werden.\n" //$NON-NLS-1$
                                        + "Da alle Buchungskreise für Konsolidierungsbuchungen der Gruppe '%1' bereits verwendet werden,\n" //$NON-NLS-1$
                                        + "kann der Saldowechsel für diese Gruppe nicht aktiviert werden.") //$NON-NLS-1$
                                .param("%1", getEntry().getGroup().getNameData()).build())); //$NON-NLS-1$
                return false;
            }
            else {
                getEntry().setSelectedConsolidatable(choice);
                return true;
            }
        }
        else {
            // Unchecking always succeeds and clears the selection.
            getEntry().setSelectedConsolidatable(null);
            return true;
        }
    }

}
