/*
 * Creates a business-unit subtotal under the parent tree node by calling
 * createBusinessUnitSubTotal on the accounting-area servlet. The constructor passes the subtotal
 * label as both the action name and the consolidatable name. getServletRunnable packs the dialog's
 * name and attribute values into a parameter map for the server call.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.Data;

public final class NewBusinessUnitSubTotalUserAction extends AbstractDefaultNewConsolidatableUserAction {

    public NewBusinessUnitSubTotalUserAction(UIContext uiContext,
                                             TreeDataNode parent) {
        super(uiContext, (Data) AccountingAreaElementMetaData.BUSINESS_UNIT_SUB_TOTAL.getLabelName(),
                AccountingAreaElementMetaData.BUSINESS_UNIT_SUB_TOTAL.getLabelSymbol(),
                parent, (Data) AccountingAreaElementMetaData.BUSINESS_UNIT_SUB_TOTAL.getLabelName());
    }

    @Override
    protected boolean isForceNameApplicable() {
        return true;
    }

    @Override
    protected final ServerAccessRunnable getServletRunnable(final boolean force) throws ServerAccessException {
        // The map is filled when the runnable is built, so it holds the dialog values as they
        // stand at that moment, not when the runnable later runs.
        Map<String, Object> runnableParameter = new HashMap<>();
        runnableParameter.put("name",
                getDialogValueFor(getConsolidatableNameKey()));
        runnableParameter.put("attributeValueMap",
                getDialogValueFor(getConsolidatableAttributesKey()));
        // The force flag and the parent's object ID are passed through unchanged, and the servlet
        // proxy is looked up each time the runnable runs.
        return () -> ((AccountingAreaServlet) ServletAccess.get(AccountingAreaServlet.class))
                .createBusinessUnitSubTotal(getParent().getObjectID(), runnableParameter, force);
    }
}
