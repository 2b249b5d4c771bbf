/*
 * Holds what the cell formulas in this package share: the consolidation entry a sheet cell edits,
 * the owning component used as parent for error dialogs, and the section model. isAreaUsed gives
 * subclasses one common check of whether a financial area is already selected by any entry of the
 * container stored in the section model.
 */
package com.calnolio.summa.client.sections.position.properties.accountAndPositionSaldoSwitchForLedger;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.summa.shared.container.PositionSaldoSwitchContainer;
import com.calnolio.summa.shared.container.PositionSaldoSwitchContainer.ConsolidationEntry;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import ln.ui_x.XComponent;

/**
 * Base class for {@link CellFormula} implementations based on a {@link ConsolidationEntry}.
 */
abstract class EntryCellFormula implements CellFormula {

    private final DPSectionModel dpSectionModel;
    private final ConsolidationEntry entry;
    private final XComponent owner;

    EntryCellFormula(ConsolidationEntry entry, XComponent owner, DPSectionModel dpSectionModel) {
        this.entry = entry;
        this.owner = owner;
        this.dpSectionModel = dpSectionModel;
    }

    protected final ConsolidationEntry getEntry() {
        return entry;
    }

    protected final XComponent getOwner() {
        return owner;
    }

    protected final DPSectionModel getDpSectionModel() {
        return dpSectionModel;
    }

    /**
     * Fetches the container from the model under its key on every call and returns true at the
     * first entry whose selection equals the area; entries with no selection never match. The
     * entry this formula wraps is included in the scan. The area must not be null, since equals is
     * called on it.
     */
    final boolean isAreaUsed(FinancialAreaTreeDataNode financialArea) {
        for (ConsolidationEntry otherEntry : ((PositionSaldoSwitchContainer) dpSectionModel.get("positionSaldoSwitchContainer")) //$NON-NLS-1$
                .getConsolidationEntryList()) {
            if (financialArea.equals(otherEntry.getSelectedFinancialArea())) {
                return true;
            }
        }

        return false;
    }

}
