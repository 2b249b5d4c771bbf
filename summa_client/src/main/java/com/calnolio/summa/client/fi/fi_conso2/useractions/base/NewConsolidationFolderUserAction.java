/*
 * Creates a folder under a tree node, using the creation flow of AbstractNewElementUserAction with
 * the folder dialog. The caller injects the server call, so the same action creates folders
 * wherever the caller supplies a matching call.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.base;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.base.CreateNewFolderDialogCreator;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.dialog.result.ResultMap;

public final class NewConsolidationFolderUserAction extends AbstractNewElementUserAction {

    private final CreateServletCall servletCall;

    public NewConsolidationFolderUserAction(UIContext uiContext, TreeDataNode parent, CreateServletCall servletCall) {
        super(uiContext, (Data) UIText.DE("Ordner"), Symbol.FOLDER_16, parent);
        this.servletCall = servletCall;
    }

    @Override
    protected final CreateServletCall getServletRunnable() {
        return servletCall;
    }

    @Override
    protected ResultMap<String> createNewElementDialog(Map<String, Object> properties) {
        return CreateNewFolderDialogCreator.showDialog(getUIContext(), properties);
    }

    @Override
    protected Map<String, Object> createDefaultProperties() {
        // Only "key_type" is preset here, and no "name" entry is set, yet the please-wait message
        // later reads "name" from this same map.
        Map<String, Object> defaultProperties = new HashMap<>();
        defaultProperties.put("key_type", UIText.DE("Ordner"));
        return defaultProperties;
    }
}
