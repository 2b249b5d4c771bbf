/*
 * Converts valuation level database objects into the values the actor API hands out.
 * toAdjustmentLevel builds a full AdjustmentLevel from a delta, and toNamedRef builds the NamedRef
 * tree payload for any Identifiable, picking the ref kind from its runtime type. Both take the
 * consolidation flag from the same test, a delta type equal to CONSOLIDATION_DELTA, so a delta's
 * element and its tree ref agree.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.adjustmentlevel;

import com.calnolio.actor.async.Failure;
import com.calnolio.document.attribute.Image;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevel;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelElement;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelGroupRef;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelRef;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.datalevel.ValuationLevelTreeElement;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.ActorErrorWrapperUtil;
import com.calnolio.summa.shared._internal.DocumentSugar;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Utility accessor for converting stuff from the {@link com.calnolio.identifiable} and {@link com.calnolio.summa.database.model.datalevel}
 * area to more actor suiting data elements.
 */
final class AdjustmentLevelConverter
{
    /**
     * Not instantiable; only the static converters are used.
     */
    private AdjustmentLevelConverter()
    {
    }

    /**
     * Create an AdjustmentLevel from a ValuationLevelDelta
     *
     * @param vlDelta with the data
     * @return the AdjustmentLevel
     */
    @NotNull
    static AdjustmentLevel toAdjustmentLevel(@NotNull ValuationLevelDelta vlDelta)
    {
        // One flag drives both the ref and the element type: CONSOLIDATION_DELTA gives a
        // consolidatable ref of type CONSOLIDATION, and every other delta type gives DEFAULT.
        boolean isConsolidatable = vlDelta.getValuationLevelDeltaType() == ValuationLevelDeltaType.CONSOLIDATION_DELTA;
        // Construction runs in a lambda handed to ActorErrorWrapperUtil together with
        // Failure::badRequest rather than being called directly.
        return ActorErrorWrapperUtil.wrapObjectCreation(() ->
                new AdjustmentLevel(
                        AdjustmentLevelRef.of(vlDelta.getObjectID(), isConsolidatable), vlDelta.getName().stringValue(),
                        isConsolidatable ? AdjustmentLevelElement.AdjustmentLevelElementType.CONSOLIDATION
                                : AdjustmentLevelElement.AdjustmentLevelElementType.DEFAULT),
                Failure::badRequest);
    }

    /**
     * Fills in name, id, icon and row format for every object, then wraps them around a group ref,
     * an adjustment level ref or, for anything else, a folder ref.
     */
    @NotNull
    static NamedRef toNamedRef(@NotNull Identifiable identifiable) {
        String nameStr = DisplayDataFormatContextManager.toDisplayString(identifiable.getNameData());
        long nodeID = identifiable.getObjectID();
        Image symbol;
        int rowFormatID;
        // Tree elements carry their own symbol and row format id; other identifiables take both
        // from their skin.
        if (identifiable instanceof ValuationLevelTreeElement) {
            symbol = DocumentSugar.createIconSource(((ValuationLevelTreeElement) identifiable).getSymbol());
            rowFormatID = ((ValuationLevelTreeElement) identifiable).getRowFormatID();
        }
        else {
            symbol = DocumentSugar.createIconSource(identifiable.getSkin().getSymbol());
            rowFormatID = identifiable.getSkin().getRowFormat().getRowFormatID();
        }
        // A group counts as consolidatable when it contains consolidation deltas, and a delta when
        // its type is CONSOLIDATION_DELTA.
        if (identifiable instanceof ValuationLevelGroup) {
            return NamedRef.of(AdjustmentLevelGroupRef.of(nodeID, ((ValuationLevelGroup) identifiable)
                    .containsConsolidationValuationLevelDeltas()), nameStr, symbol, rowFormatID);
        }
        else if (identifiable instanceof ValuationLevelDelta) {
            return NamedRef.of(AdjustmentLevelRef.of(nodeID, ((ValuationLevelDelta) identifiable).getValuationLevelDeltaType()
                    == ValuationLevelDeltaType.CONSOLIDATION_DELTA), nameStr, symbol, rowFormatID);
        }
        return NamedRef.of(FolderRef.of(nodeID), nameStr, symbol, rowFormatID);
    }
}
