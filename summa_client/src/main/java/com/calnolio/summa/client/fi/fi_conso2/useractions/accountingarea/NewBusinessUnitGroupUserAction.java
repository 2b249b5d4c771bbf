/*
 * Creates a business unit group under the parent node by configuring the shared base for business
 * units and groups. It supplies the group label and symbol and the name of the persistent group
 * type, and leaves all behaviour to that base.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;

public final class NewBusinessUnitGroupUserAction extends AbstractNewBusinessUnitAndBusinessUnitGroupUserAction {

    public NewBusinessUnitGroupUserAction(UIContext context, TreeDataNode parent) {
        super(context, AccountingAreaElementMetaData.BUSINESS_UNIT_GROUP.getLabelName(),
            AccountingAreaElementMetaData.BUSINESS_UNIT_GROUP.getLabelSymbol(), parent,
            "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module." +
                    "businesslogic.PersistentBusinessUnitGroup");
    }
}
