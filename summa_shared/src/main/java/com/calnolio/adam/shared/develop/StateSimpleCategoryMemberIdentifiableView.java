/*
 * Adds an overlay Symbol to a state category member. The symbol starts as Symbol.NIL, and the full
 * constructor resolves it from an icon id through Symbol.valueOf.
 */
package com.calnolio.adam.shared.develop;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * Simple category member of a state category, additionally holding an overlay symbol.
 */
public class StateSimpleCategoryMemberIdentifiableView extends SimpleCategoryMemberIdentifiableView{

    /**
     * associated overlay symbol for this state
     */
    private Symbol overlaySymbol = Symbol.NIL;

    /**
     * Leaves overlaySymbol at Symbol.NIL.
     */
    public StateSimpleCategoryMemberIdentifiableView(long onlyID) {
        super(onlyID);
    }

    /**
     * @param overlaySymbolId icon ID of the overlay symbol
     */
    public StateSimpleCategoryMemberIdentifiableView(long id, NameData name, String delegateClass, int overlaySymbolId, boolean archived, URIPath path) {
        super(id, name, delegateClass, archived, path);
        overlaySymbol = Symbol.valueOf(overlaySymbolId);
    }

    public void setOverlaySymbol(Symbol overlaySymbol) {
        this.overlaySymbol = overlaySymbol;
    }

    public @NotNull Symbol getOverlaySymbol() {
        return overlaySymbol;
    }

    @Override
    public Object clone() {
        // The overlay goes out through getIconID and back in through Symbol.valueOf, so the copy
        // holds the symbol resolved from that id; updateBy(this) then aligns the rest.
        StateSimpleCategoryMemberIdentifiableView clone = new StateSimpleCategoryMemberIdentifiableView(getObjectID(), getNameData(), getDelegateClass(), getOverlaySymbol().getIconID(), isArchived(), getUriPath());
        clone.updateBy(this);
        return clone;
    }
}
