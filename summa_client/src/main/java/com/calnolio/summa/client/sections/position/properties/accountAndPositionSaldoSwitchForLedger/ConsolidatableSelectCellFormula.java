/*
 * Backs a selection cell for choosing which financial area a consolidation entry uses. When the
 * entry offers no areas, the cell shows an explanatory text instead of a value; otherwise it shows
 * the current selection. A new choice is rejected with an error dialog if any entry in the
 * section's container already selects that area, so this cell never assigns an area another entry
 * holds.
 */
package com.calnolio.summa.client.sections.position.properties.accountAndPositionSaldoSwitchForLedger;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.summa.shared.container.PositionSaldoSwitchContainer.ConsolidationEntry;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_util.Util;
import ln.ui_x.XComponent;

/**
 * A {@link CellFormula} for handling selection of the consolidatable for the given {@link ConsolidationEntry entry}.
 */
final class ConsolidatableSelectCellFormula extends EntryCellFormula {

    ConsolidatableSelectCellFormula(ConsolidationEntry entry, XComponent owner, DPSectionModel dpSectionModel) {
        super(entry, owner, dpSectionModel);
    }

    @Override
    public Object getValue(Cell cell) {
        if (getEntry().getFinancialAreas().isEmpty()) {
            return UIText.DE("Die Gruppe enthält keinen Buchungskreis für Konsolidierungsbuchungen"); //$NON-NLS-1$
        }

        return getEntry().getSelectedFinancialArea();
    }

    public boolean setValue(Cell cell, Object newValue) {
        // The cast expects a FinancialAreaTreeDataNode or null; null clears the selection below.
        final FinancialAreaTreeDataNode newFinancialArea = (FinancialAreaTreeDataNode) newValue;
        // Choosing the value that is already selected changes nothing and returns false.
        if (Util.equals(getEntry().getSelectedFinancialArea(), newFinancialArea)) {
            return false;
        }

        // Null skips the usage check because clearing cannot conflict. The entry's own current
        // area cannot reach this point, since that case returned above, so a hit means another
        // entry holds the area.
        if (newFinancialArea != null && isAreaUsed(newFinancialArea)) {
            // Unlike the checkbox formula, this dialog is shown directly rather than queued, with
            // getXWindowOrNull as its parent.
            LNOptionPane.showErrorMessage(getOwner().getXWindowOrNull(), UIText.DE("Konsolidierungs-Saldowechsel"), //$NON-NLS-1$
                    UITextBlock
                            .textDE("Jeder Buchungskreis für Konsolidierungsbuchungen darf nur einmal für einen " //$NON-NLS-1$
                                    + "Konsolidierungs-Saldowechsel verwendet werden.\n" //$NON-NLS-1$
                                    + "Der Buchungskreis für Konsolidierungsbuchungen '%1' wird bereits verwendet.\n" //$NON-NLS-1$
                                    + "Bitte wählen Sie für diese Gruppe einen anderen Buchungskreis für Konsolidierungsbuchungen.") //$NON-NLS-1$
                            .param("%1", newFinancialArea.getNameData()).build()); //$NON-NLS-1$
            return false;
        }

        getEntry().setSelectedConsolidatable(newFinancialArea);
        return true;
    }

}
