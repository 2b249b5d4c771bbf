/*
 * State tree node for an identifiable view whose type label depends on which persistent class it
 * delegates to, covering an accounting area and a consolidation area.
 */
package com.calnolio.summa.shared.container.state;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.state.StateTypeInterface;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class FinancialAreaStateTreeDataNode extends AbstractIdentifiableStateTreeDataNode {

    public FinancialAreaStateTreeDataNode(IdentifiableView identifiableView, StateTypeInterface stateType) {
        super(identifiableView, stateType);
    }

    @NotNull
    @Override
    public Data getTypeName() {
        // The switch compares the full delegate class name as a string, so only these two exact
        // names yield a label. Any other name, including one left stale by a renamed class, throws
        // IllegalStateException, and a null name throws NullPointerException.
        switch (getDelegateClass()) {
            case "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea":
                return AccountingAreaElementMetaData.ACCOUNTING_AREA.getLabelNameWithColon();
            case "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea":
                return UIText.DE("Konsolidierungskreis:");
            default:
                throw new IllegalStateException("unsupported delegate class " + getDelegateClass());
        }
    }

}
