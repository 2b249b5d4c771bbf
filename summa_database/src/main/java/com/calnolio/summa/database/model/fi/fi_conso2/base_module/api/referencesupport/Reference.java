package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.referencesupport;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;

import java.util.List;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Model object in a tree structure that is capable of referencing a {@link ReferenceTarget}.
 *
 */
public interface Reference<T> extends Identifiable, PanelDataCapable, PanelDataProvider {

    /**
     * call to indicate that the name of the referenced {@link ReferenceTarget} was changed.
     *
     * @param nameData
     *      the new name
     */
    void handleTargetRename( NameData nameData );

    /**
     * call to indicate that the icon of the referenced {@link ReferenceTarget} was changed.
     *
     * @param symbol
     *      the new icon
     */
    void handleTargetIconChange( @NotNull Symbol symbol );

    /**
     * call to indicate that the rowFormat grouping of the referenced {@link ReferenceTarget} was changed.
     *
     * @param rowFormatID
     *      the new rowFormat id
     */
    void handleTargetRowFormatChange( int rowFormatID );

    /**
     * Overwrite this method to sort {@link Reference} nodes below this {@link Reference} node using some custom logic.
     * The default implementation does not sort at all (the provided list is not modified).
     *
     * @param subSublistChildren a sublist of the children of the {@link Reference} node. The children will be moved according to this
     *                           sublist.
     *
     */
    default void handleSort( List<T> subSublistChildren ) {
    }
}
