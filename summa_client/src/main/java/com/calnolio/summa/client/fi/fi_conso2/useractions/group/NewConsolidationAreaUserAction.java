/*
 * Lets the user create a consolidation area below a tree node. It supplies
 * AbstractNewElementUserAction with three things: a map of default properties, a dialog that works
 * on a properties map and the parent, and a factory for the GroupServlet call that creates the
 * element.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.group;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.group.NewConsolidationAreaDialogCreator;
import com.calnolio.summa.client.fi.fi_conso2.useractions.base.AbstractNewElementUserAction;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import java.util.HashMap;
import java.util.Map;

import ln.ui_x.dialog.result.ResultMap;

public class NewConsolidationAreaUserAction extends AbstractNewElementUserAction {

	public NewConsolidationAreaUserAction(UIContext uiContext, TreeDataNode srcNode) {
		super(uiContext, ConsolidationAreaElementMetaData.CONSOLIDATION_AREA.getLabelName(), ConsolidationAreaElementMetaData.CONSOLIDATION_AREA.getLabelSymbol(), srcNode);
	}

	@Override
	protected final CreateServletCall getServletRunnable() {
		// The lambda only forwards parentId, the properties and allowDuplicate, so whoever calls
		// it decides whether a duplicate name is accepted.
		return (parentId, newElementProperties, allowDuplicate) ->
			ServletAccess.get(GroupServlet.class).createConsolidationArea(parentId, newElementProperties, allowDuplicate);
	}

	@Override
	protected ResultMap<String> createNewElementDialog(Map<String, Object> properties) {
		return NewConsolidationAreaDialogCreator.showDialog(getUIContext(), properties, getParent());
	}

	@Override
	protected Map<String, Object> createDefaultProperties() {
		// A new mutable map is built on each call. key_type holds the same label name the action
		// itself is named with.
		Map<String, Object> defaultProps = new HashMap<String, Object>();
		defaultProps.put("key_type", ConsolidationAreaElementMetaData.CONSOLIDATION_AREA.getLabelName());
		defaultProps.put("firstMonthOfFinancialYear", DeviantYear.getDeviantYear(1));
		return defaultProps;
	}
}
