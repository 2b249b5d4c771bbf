/*
 * Provides the tree roots of the counter-booking rules view for ledger positions. The constructor
 * reads the ledgers surrounding the financial area's general ledger and gathers one position tree
 * model per ledger. That fixed list drives all three delegate methods: attaching and detaching
 * data-model and account listeners, and returning one root per model. The models keep the order of
 * the OIDs that were read.
 */
package com.calnolio.summa.client.sections.counterbooking;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.util.ArrayList;
import java.util.List;

public final class CounterBookingRulesLedgerTreeViewModel implements
	CounterBookingRulesTreeViewModel.CounterBookingRulesTreeViewModelDelegate {
    
    /**
     * Filled once in the constructor and never changed afterwards.
     */
    private final List<TreeDataModel> positionModels;
 
    public CounterBookingRulesLedgerTreeViewModel(FinancialAreaTreeDataNode financialArea) {
        this.positionModels = new ArrayList<>();
        // The UI context comes from the current UI container, so construction needs one to be
        // present.
        UIContext uiContext = UIController.getInstance().getCurrentUIContainer().getUIContext();
        long[] surroundingLedgerOIDS = StatisticsUtil.readSurroundingLedgerOIDs(financialArea.getGeneralLedgerOID(), uiContext);
        for (long oid : surroundingLedgerOIDS) {
            TreeDataModel positionModel = StatisticsUtil.getPositionModel(oid);
            positionModels.add(positionModel);
        }
    }
    
    @Override
    public void registerListener(DataModelListener dataModelListener, AccountManager.Listener accountListener) {
        for (TreeDataModel positionModel : positionModels) {
            DataModelAccess.addDataModelListener(positionModel, dataModelListener);
            AccountManager.getInstance().addListener(positionModel.getObjectID(), accountListener);
        }
    }
    
    @Override
    public void deregisterListener(DataModelListener dataModelListener, AccountManager.Listener accountListener) {
        for (TreeDataModel positionModel : positionModels) {
            DataModelAccess.removeDataModelListener(positionModel, dataModelListener);
            AccountManager.getInstance().removeListener(positionModel.getObjectID(), accountListener);
        }
    }
    
    @Override
    public List<TreeDataNode> getRoots() {
        // A new list is built on each call, with one root per position model in the same order.
        List<TreeDataNode> roots = new ArrayList<>();
        for (TreeDataModel positionModel : positionModels) {
            roots.add(positionModel.getRoot());
        }
        return roots;
    }
}
