package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.iconrowformatsupport;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;

import ln.base_data.other.Symbol;
import ln.imdb.DatabaseAccess;

/**
 * Holder of a {@link IconRowFormatSupport}.
 *
 */
public interface IconRowFormatHolder extends Identifiable{

    /**
     * Tells the objects this element uses (where it is an element user) that their usage changed,
     * so their usage views are refreshed; like its edit events, not while the element is being
     * created (its uses are not all set yet).
     */
    default void notifyElementUserChanged() {
        if (this instanceof ElementUser && !(DatabaseAccess.isInProgress() && DatabaseAccess.current().isNewCreated(this))) {
            for (UsageOwner used : ((ElementUser) this).getUsedObjects()) {
                used.scheduleModelEditEvent();
            }
        }
    }

    Symbol getDefaultSymbol();

    /**
     * Row format ID used when a support is initialised from defaults.
     */
    int getDefaultRowFormatID();

}
