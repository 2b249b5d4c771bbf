package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.summa.shared.ConsolidationMainType;

/**
 * A creation context that also carries the consolidation main type, passed beside the builder
 * because the builder has no field for it. The legal consolidation dialog receives this type.
 */
class ConsolidationBusinessEventCreationContext extends BusinessEventCreationContext {
    private final ConsolidationMainType consolidationType;

    ConsolidationBusinessEventCreationContext(BusinessEventCreationContextBuilder builder,
        ConsolidationMainType theConsolidationType) {
        super(builder);
        consolidationType = theConsolidationType;
    }

    ConsolidationMainType getConsolidationType() {
        return consolidationType;
    }

    @Override
    public String toString() {
        return super.toString() + " |type: " + consolidationType;
    }
}
