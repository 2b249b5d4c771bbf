/*
 * Dialog for naming a new folder: showDialog builds the creator and opens it through the framework
 * helper, and on commit the entered name is written into the caller's own map under "name".
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.base;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;

import java.util.Map;

import ln.ui_x.dialog.result.ResultMap;

public final class CreateNewFolderDialogCreator extends AbstractNewElementDialogCreator {
    private static final String NAME_KEY = "name";

    private CreateNewFolderDialogCreator(UIContext uiContext, Map<String, Object> properties) {
        // The help-ID holder passed up is a lambda returning null.
        super(uiContext, properties, () -> null);
    }

    public static ResultMap<String> showDialog(UIContext uiContext, Map<String, Object> properties) {
        return AbstractNewElementOKCancelDialogCreator.showDialog(uiContext, new CreateNewFolderDialogCreator(uiContext, properties));
    }

    @Override
    protected void fillProperties() {
        getProperties().put(NAME_KEY, getNewElementName());
    }

    /**
     * Nothing is preset, so there are no values to load.
     */
    @Override
    protected void initValues() {
    }
}
