/*
 * Creates a consolidation unit subtotal below the parent node. Only the servlet call is
 * specialised here; doExecute is not overridden, so the inherited flow decides when
 * getServletRunnable is called.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.group;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.useractions.base.NewAbstractConsolidatableElementUserAction;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import java.util.HashMap;
import java.util.Map;

public class NewConsolidationUnitSubTotalUserAction extends NewAbstractConsolidatableElementUserAction {

    public NewConsolidationUnitSubTotalUserAction(UIContext uiContext, TreeDataNode srcNode) {
        super(uiContext, ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT_SUBTOTAL.getLabelName(),
        		ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT_SUBTOTAL.getLabelSymbol(), srcNode,
        		ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT_SUBTOTAL.getLabelName());
    }

	@Override
	protected final ServerAccessRunnable getServletRunnable(boolean allowDuplicate) throws ServerAccessException {
		final Map<String, Object> newElementMap = new HashMap<String, Object>();
		// Both values are read from the base class's dialog keys as they stand when this method
		// runs, and are passed on untyped.
		newElementMap.put("name", getDialogValueFor(getConsolidatableNameKey()));
		// Unlike the other actions, the subtotal also carries an attribute value map under
		// attributeValueMap.
		newElementMap.put("attributeValueMap", getDialogValueFor(getConsolidatableAttributesKey()));
		// allowDuplicate is captured from the caller and sent unchanged.
		return () -> ServletAccess.get(GroupServlet.class).createConsolidationUnitSubTotal(getParent().getObjectID(), newElementMap, allowDuplicate);
	}

}
