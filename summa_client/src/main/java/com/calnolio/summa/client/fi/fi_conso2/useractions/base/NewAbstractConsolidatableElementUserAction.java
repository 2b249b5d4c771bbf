/*
 * Abstract base for new-consolidatable-element actions. It forwards all constructor arguments to
 * AbstractNewConsolidatableUserAction and reports forcing a name as applicable.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.base;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea.AbstractNewConsolidatableUserAction;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public abstract class NewAbstractConsolidatableElementUserAction extends AbstractNewConsolidatableUserAction {

    public NewAbstractConsolidatableElementUserAction(UIContext uiContext,
                                                      @NotNull Data name, @NotNull Symbol symbol,
                                                      TreeDataNode parent, @NotNull Data consolidatableName) {
        super(uiContext, name, symbol, parent, consolidatableName);
    }

    /**
     * Subclasses inherit true unless they override this method again.
     */
    @Override
    protected boolean isForceNameApplicable() {
        return true;
    }
}
