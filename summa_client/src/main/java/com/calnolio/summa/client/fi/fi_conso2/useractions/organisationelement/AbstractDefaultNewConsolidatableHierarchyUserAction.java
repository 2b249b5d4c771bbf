/*
 * Shared base for the actions that create elements in the organisation hierarchy. It adds no
 * behaviour of its own and forwards the context, label, symbol, parent node and dialog title
 * unchanged to the inherited new-consolidatable action.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.organisationelement;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea.AbstractNewConsolidatableUserAction;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDefaultNewConsolidatableHierarchyUserAction extends AbstractNewConsolidatableUserAction {

    public AbstractDefaultNewConsolidatableHierarchyUserAction(UIContext context, @NotNull Data name, @NotNull Symbol symbol, TreeDataNode parent, @NotNull Data dialogTitle) {
        super(context, name, symbol, parent, dialogTitle);
    }

}
