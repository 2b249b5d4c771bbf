/*
 * Tree node for a flag that adds an activated switch to the base tree data node; createNewFlag
 * makes an unsaved, activated flag.
 */
package com.calnolio.adam.shared;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.treetable.FormatableNode;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * Contains Flag data
 */
public class FlagTreeDataNode extends TreeDataNode implements FormatableNode {
    private boolean activated;

    /**
     * Uses object ID -1 and URIPath.NIL for a flag not yet stored, and starts it activated.
     */
    public static FlagTreeDataNode createNewFlag(@NotNull NameData nameData) {
        return new FlagTreeDataNode(-1L, nameData, true, URIPath.NIL);
    }

    public FlagTreeDataNode(long objectID, @NotNull NameData name, boolean activated, URIPath uriPath){
        super(objectID, name, null, uriPath);
        this.activated = activated;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }
}
