/*
 * Marks a persistent resource that can supply style sheets. It can report its object ID, build an
 * identifiable view, report its scope and decide whether it applies to a given workspace.
 */
package com.calnolio.summa.database.model.stylesheet;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.sarah.server.model.CachableResource;
import com.calnolio.summa.shared.StyleSheetScope;

import ln.imdb.Persistent;

@Persistent
public interface StyleSheetHolder extends CachableResource
{
    long getObjectID();

    IdentifiableView createIdentifiableView();

    boolean isValidForWorkspace(WorkspaceElement workspaceElement);

    StyleSheetScope getStyleSheetScope();
}
