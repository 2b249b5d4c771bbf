package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.referencesupport;

import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.lisa.resources.SymbolOwner;
import com.calnolio.sarah.database.model.attribute.Attributable;

import java.util.List;

/**
 * Model object that can be referenced by a {@link Reference}.
 *
 */
public interface ReferenceTarget<T extends Reference> extends Attributable, UsageOwner, SymbolOwner {

    /**
     * Returns the rowFormatID of the {@link ReferenceTarget}.
     *
     * @return
     *      the rowFormatID as {@code int}
     */
    int getRowFormatID();

    /**
     * Returns all {@link Reference}s that reference this {@link ReferenceTarget}.
     *
     * @return
     *      the {@link Reference}s as {@link List}
     */
    List<T> getReferences();
}
