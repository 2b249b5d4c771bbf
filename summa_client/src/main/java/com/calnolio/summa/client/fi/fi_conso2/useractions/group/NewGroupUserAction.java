/*
 * Lets the user create a group below a tree node. It gives AbstractNewElementUserAction a default
 * property map, a dialog over that kind of map, and a factory for the GroupServlet.createGroup
 * call.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.group;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.group.CreateNewGroupDialogCreator;
import com.calnolio.summa.client.fi.fi_conso2.useractions.base.AbstractNewElementUserAction;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import java.util.HashMap;
import java.util.Map;

import ln.ui_x.dialog.result.ResultMap;

public final class NewGroupUserAction extends AbstractNewElementUserAction {

    public NewGroupUserAction(UIContext uiContext, TreeDataNode srcNode) {
        super(uiContext, ConsolidationAreaElementMetaData.GROUP.getLabelName(), ConsolidationAreaElementMetaData.GROUP.getLabelSymbol(), srcNode);
    }

	@Override
	protected final CreateServletCall getServletRunnable() {
		// The parent ID, properties and allowDuplicate pass straight through to the servlet.
		return (parentId, newElementMap, allowDuplicate) ->
			ServletAccess.get(GroupServlet.class).createGroup(parentId, newElementMap, allowDuplicate);
	}

	@Override
	protected ResultMap<String> createNewElementDialog(Map<String, Object> properties) {
		// Unlike the consolidation area dialog, this one receives only the properties, not the
		// parent.
		return CreateNewGroupDialogCreator.showDialog(getUIContext(), properties);
	}

	@Override
	protected Map<String, Object> createDefaultProperties() {
		// Only key_type is preset, and it holds the group's label name.
		Map<String, Object> defaultProps = new HashMap<String, Object>();
		defaultProps.put("key_type", ConsolidationAreaElementMetaData.GROUP.getLabelName());
		return defaultProps;
	}
}
