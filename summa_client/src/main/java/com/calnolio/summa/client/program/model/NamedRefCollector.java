/*
 * Materializer reference handler that keeps the default injection behaviour and also records each
 * injected NamedRef in a list that the caller reads after materialization.
 */
package com.calnolio.summa.client.program.model;

import com.calnolio.base.collection.list.WList;
import com.calnolio.base.scotty.AbstractMaterializerReferenceHandler;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.fi_api.common.NamedRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Materializer reference handler capable of collecting injected NamedRef objects */
final class NamedRefCollector extends AbstractMaterializerReferenceHandler {
    private final WList<NamedRef> namedRefList = WList.of();

    @Override
    public void injectBeamable(@NotNull Beamable beamable, int referenceNum) throws IOException {
        // The base handler runs first, so normal reference handling is unchanged and collecting is
        // only an extra record.
        super.injectBeamable(beamable, referenceNum);
        if (beamable instanceof NamedRef) {
            namedRefList.inject((NamedRef) beamable);
        }
    }

    /**
     * Returns the live list, not a copy, so callers can clear it between runs.
     */
    public WList<NamedRef> namedRefs() {
        return namedRefList;
    }
}
