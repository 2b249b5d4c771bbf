/*
 * Supplies the context menu controller for the accounting area explorer tree. The superclass takes
 * the UI context and the parent tree view model. It asks isValidWorkspaceTreeDataNode whether a
 * node belongs to this workspace and obtains the available popup types from getPopupTypeList.
 * Those types live in one static list that is filled once at class initialization and shared by
 * every instance.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea.popuptypes.AccountingAreaFolderPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea.popuptypes.AccountingAreaPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea.popuptypes.BusinessUnitGroupPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea.popuptypes.BusinessUnitPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea.popuptypes.BusinessUnitSubTotalPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea.popuptypes.ConsolidationAccountingAreaPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidatableElementMetaDataPopupController;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.ArrayList;
import java.util.List;

public final class AccountingAreaElementPopupController extends AbstractConsolidatableElementMetaDataPopupController<AccountingAreaElementMetaData, ConsolidatableElementTreeDataNode> {


    /**
     * Returned as is by getPopupTypeList, so all controllers see the same list object.
     */
    private static List<AbstractConsolidationAreaElementMetaDataPopupType<AccountingAreaElementMetaData, ConsolidatableElementTreeDataNode>> popupTypes = new ArrayList<>();

    public AccountingAreaElementPopupController(UIContext uiContext, AbstractLNTreeTableViewModel parent) {
        super(uiContext, parent);
    }


    @Override
    protected boolean isValidWorkspaceTreeDataNode(TreeDataNode dataNode) {
        // Example: a ConsolidatableElementTreeDataNode from another consolidatable workspace, or a
        // node of another class, gives false; only ACCOUNTING_AREA_WORKSPACE nodes pass.
        return (dataNode instanceof ConsolidatableElementTreeDataNode)
            && ((ConsolidatableElementTreeDataNode) dataNode)
                    .getConsolidatableWorkspaceType() == ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE;
    }

    @Override
    protected List<AbstractConsolidationAreaElementMetaDataPopupType<AccountingAreaElementMetaData, ConsolidatableElementTreeDataNode>> getPopupTypeList() {
        return popupTypes;
    }

    static {
        // Six entries are added in this order: accounting area, consolidation accounting area,
        // folder, business unit, business unit group and business unit subtotal. The superclass
        // receives them in the same order.
        popupTypes.add(new AccountingAreaPopupType());
        popupTypes.add(new ConsolidationAccountingAreaPopupType());
        popupTypes.add(new AccountingAreaFolderPopupType());
        popupTypes.add(new BusinessUnitPopupType());
        popupTypes.add(new BusinessUnitGroupPopupType());
        popupTypes.add(new BusinessUnitSubTotalPopupType());
    }
}
