/*
 * Tooltip context for a consolidatable element node. The type label is the business-unit label
 * with a colon, taken from the accounting area metadata. The content is the node's own Data form,
 * and the node stays available to callers through getProfitCenter.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui;

import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import ln.base_data.Data;

public class ProfitCenterFormTooltipContext extends TooltipContext {
    private final ConsolidatableElementTreeDataNode profitCenter;
    public ProfitCenterFormTooltipContext(ConsolidatableElementTreeDataNode profitCenter){
        super((Data)AccountingAreaElementMetaData.BUSINESS_UNIT.getLabelNameWithColon(), profitCenter.toData());
        this.profitCenter = profitCenter;
    }

    public ConsolidatableElementTreeDataNode getProfitCenter(){
        return profitCenter;
    }

}
