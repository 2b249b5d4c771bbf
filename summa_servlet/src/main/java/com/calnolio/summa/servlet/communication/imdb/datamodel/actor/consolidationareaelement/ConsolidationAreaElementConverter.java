package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.consolidationareaelement;

import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.document.attribute.Image;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.group.ConsolidationDimensionElementRef;
import com.calnolio.fi_api.group.ConsolidationDimensionRef;
import com.calnolio.fi_api.group.ConsolidationScopeRef;
import com.calnolio.fi_api.group.ConsolidationUnitGroupRef;
import com.calnolio.fi_api.group.ConsolidationUnitRef;
import com.calnolio.fi_api.group.ConsolidationUnitSubTotalRef;
import com.calnolio.fi_api.group.GroupRef;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.shared._internal.DocumentSugar;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Utility class for converting {@link ConsolidationAreaElement} instances to service data.
 */
public final class ConsolidationAreaElementConverter {

    /**
     * The constructor always throws, so this static-only class can never be instantiated, not even
     * through reflection.
     */
    private ConsolidationAreaElementConverter() {
        throw new ShouldNeverHappenException("snh");
    }

    /**
     * Converts the specified {@link ConsolidationAreaElement} into a {@link NamedRef}.
     *
     * @param element the element to convert
     * @return The converted {@link NamedRef} which represents the specified element
     */
    @NotNull
    public static NamedRef convertToNamedRef(@NotNull final ConsolidationAreaElement element) {

        final String displayString = DisplayDataFormatContextManager.toDisplayString(element.getNameData());
        final int rowFormatID = element.getRowFormatID();
        final Image icon = DocumentSugar.createIconSource(element.getSymbol());

        // The ref kind comes from convertToRef, so a NamedRef and a plain Ref built from the same
        // element always agree.
        return NamedRef.of(convertToRef(element), displayString, icon, rowFormatID);
    }

    /**
     * Converts the specified {@link ConsolidationAreaElement} into a {@link Ref}.
     *
     * @param element the element to convert
     * @return The converted Ref which represents the specified element
     */
    public static Ref convertToRef(@NotNull final ConsolidationAreaElement element) {
        // An element whose metadata is not a ConsolidationAreaElementMetaData fails here with a
        // ClassCastException. A null metadata makes the switch throw a NullPointerException.
        final ConsolidationAreaElementMetaData metaData = (ConsolidationAreaElementMetaData) element.getMetaData();
        final long oid = element.getObjectID();
        switch (metaData) {
            case CONSOLIDATION_AREA: return ConsolidationScopeRef.of(oid);
            case CONSOLIDATION_DIMENSION: return ConsolidationDimensionRef.of(oid);
            case CONSOLIDATION_DIMENSION_ELEMENT: return ConsolidationDimensionElementRef.of(oid);
            case CONSOLIDATION_UNIT: return ConsolidationUnitRef.of(oid);
            case CONSOLIDATION_UNIT_GROUP: return ConsolidationUnitGroupRef.of(oid);
            case CONSOLIDATION_UNIT_SUBTOTAL: return ConsolidationUnitSubTotalRef.of(oid);
            case GROUP: return GroupRef.of(oid);
            // Every constant not listed above becomes a FolderRef. A new metadata kind is
            // therefore treated as a folder until it gets its own case here.
            default: return FolderRef.of(oid);
        }
    }
}
