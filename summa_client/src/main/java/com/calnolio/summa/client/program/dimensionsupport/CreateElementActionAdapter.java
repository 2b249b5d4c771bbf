/*
 * Adapts an AbstractUserAction to the CreateElementAction interface. It takes the menu text and
 * icon from the action and runs the action directly when executed.
 */
package com.calnolio.summa.client.program.dimensionsupport;

import com.calnolio.base.collection.solo.WBoolean;
import com.calnolio.base.string.Qid;
import com.calnolio.document.attribute.Image;
import com.calnolio.document.element.component.Component;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_app_ui.dimensionsupport.CreateElementAction;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.shared._internal.DocumentSugar;

class CreateElementActionAdapter implements CreateElementAction {

    private final Qid id;
    private final AbstractUserAction action;

    CreateElementActionAdapter(final Qid id, final AbstractUserAction action) {
        this.id = id;
        this.action = action;
    }

    @Override
    public Qid getActionId() {
        return id;
    }

    @Override
    public String getMenuText() {
        // The action's name is formatted with the data format context of the current UI locale, so
        // the text follows whatever locale is active at call time.
        return action.getName().format(UILocaleManager.getInstance().getDataFormatContext()).stringValue();
    }

    @Override
    public Image getImage() {
        return DocumentSugar.createIconSource(this.action.getSymbol());
    }

    @Override
    public void execute(final Component component, final Ref ref, final WBoolean isCallingAction) {
        // The caller's WBoolean is set before, and cleared after, the synchronous executeNow call,
        // so it marks that the action is in progress.
        isCallingAction.set(true);
        action.executeNow(null);
        isCallingAction.set(false);
    }

}
