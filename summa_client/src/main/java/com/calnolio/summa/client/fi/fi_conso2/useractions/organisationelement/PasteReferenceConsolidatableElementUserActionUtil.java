/*
 * Builds the paste-as-reference action for a tree selection. Its label is a singular text when at
 * most one object is pasted, otherwise a plural text with the paste count put in for %1. The
 * action is enabled only if the reference target checker allows the selection's paste objects on
 * its current node.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.organisationelement;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class PasteReferenceConsolidatableElementUserActionUtil {
    public static UserAction createPasteReferenceConsolidatableElementUserAction(TreeDataNodeSelection selection, UIContext uiContext) {
        UserAction action = new PasteReferenceConsolidatableElementUserAction(uiContext, (Data) UIText.iif(selection.getPasteObjects().length <= 1).thenDE("Als Referenz einfügen").otherwise("%1 Elemente als Referenzen einfügen").param("%1", selection.getPasteObjects().length).build(), selection.getCurrentNode(), selection.getPasteObjects());
        action.setEnabled(PasteReferenceConsolidatableElementUserAction.ReferenceTargetChecker.isPasteAllowed(selection.getCurrentNode(), selection.getPasteObjects()));
        return action;
    }
}
