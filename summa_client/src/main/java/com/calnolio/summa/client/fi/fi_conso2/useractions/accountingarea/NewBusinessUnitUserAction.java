/*
 * Action for creating a business unit under the given parent node. All behaviour comes from the
 * shared superclass, which receives the business-unit label, its symbol and a fully qualified
 * class name given as a plain string.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;

import ln.base_data.Data;

public class NewBusinessUnitUserAction extends AbstractNewBusinessUnitAndBusinessUnitGroupUserAction {

    public NewBusinessUnitUserAction(UIContext uiContext,
                                     TreeDataNode parent) {
        super(uiContext, (Data) AccountingAreaElementMetaData.BUSINESS_UNIT.getLabelName(),
                AccountingAreaElementMetaData.BUSINESS_UNIT.getLabelSymbol(), parent,
                "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit");
    }
}
