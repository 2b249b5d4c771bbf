/*
 * Presents currency conversions as a tree below one fixed sub-root node, taken from the currency2
 * tree data model by its OID. Every parent gets the same children, the list stored in the panel
 * model under "currencyConversionsies", so child count, index lookup and hasChildren all read that
 * one list. Whether all nodes are shown follows the model's "areAllCurrencyConversions" flag.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.financialAreaTable.AreaValueOrganizer;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;

import java.util.List;
import java.util.Set;

import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class CurrencyValueOrganizer extends AreaValueOrganizer{

    private final TreeDataNode currencyRoot;

    CurrencyValueOrganizer(PanelModel model){
        super(model);
        // Looked up once at construction; getRoot and getSubRoot return this node for any index or
        // parent.
        currencyRoot = DimensionAccess.getInstance().getCurrency2TreeDataModel().getTreeDataNodeForOID(1324L);
    }

    @Override
    public @NotNull Set<TreeDataModel> getDataModels() {
        return java.util.Set.of(DimensionAccess.getInstance().getCurrency2TreeDataModel());
    }

    @Override
    protected Object getChild(Object parent, int index) {
        return getCurrencyConversions().get(index);
    }

    @Override
    protected int getChildCount(Object parent) {
        return getCurrencyConversions().size();
    }

    @Override
    protected int getIndexOf(Object parent, Object child) {
        // The root itself reports index 0. Other nodes get their position in the conversion list,
        // or -1 when absent.
        return  (Util.equals(child, currencyRoot))? 0 : getCurrencyConversions().indexOf(child);
    }

    @Override
    protected boolean hasChildren(Object parent) {
        return !getCurrencyConversions().isEmpty();
    }

    @Override
    protected TreeDataNode getSubRoot(Object parent) {
        return currencyRoot;
    }

    @Override
    protected boolean isSubRoot(Object node) {
        return Util.equals(node, currencyRoot);
    }

    @Override
    protected boolean isShowAllNodes() {
        // The flag is unboxed, so the model must hold a non-null Boolean under this key.
        return (Boolean)getModel().get("areAllCurrencyConversions");
    }

    @Override
    public Object getRoot(int idx) {
        return currencyRoot;
    }

    private List<CurrencyConversionTreeDataNode> getCurrencyConversions(){
        return (List<CurrencyConversionTreeDataNode>) getModel().get("currencyConversionsies");
    }
}
