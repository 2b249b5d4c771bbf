/*
 * Decides which SuSa business event contexts become business events, so that no two row-less
 * events arise for the same time level, financial area and booking month. Contexts that already
 * carry booking rows are generated at once and collected per time level for getEvents. For the
 * other keys, the first context in the area's default transaction currency is kept. generateAll
 * later generates it, stores the event and passes it on. A key that has received a context with
 * rows blocks any later row-less context for it, so the order of addContext calls matters.
 */
package com.calnolio.summa.database.model.susaimport.bookinghelper;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.DefaultBusinessEventGenerator;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.collections.impl.set.mutable.UnifiedSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 Kapselt die Erkennung von doppelten Buchungsbloecken.
 */
final class ImportBusinessEventCreator {

    /**
     * Events generated from contexts with rows, grouped by time level. The inner LinkedHashMap
     * keeps generation order and maps each event to its generator.
     */
    private final Map<TimeLevel, Map<BusinessEvent, BusinessEventDataContainer>> eventsByTimeLevel = new HashMap<>();
    /**
     * Pending row-less contexts in the default transaction currency, at most one per key.
     */
    private final Map<SearchKey, ImportBEContext> contextsByKey = new HashMap<>();
    private final DataImportBookingContext bookingContext;
    /**
     * Keys that already have an event generated from a context with rows.
     */
    private final Set<SearchKey> processedKeys = new UnifiedSet<>();

    ImportBusinessEventCreator(DataImportBookingContext bookingContext) {
        this.bookingContext = bookingContext;
    }

    void addContext(ImportBEContext context) {
        final SearchKey key = new SearchKey(context.getTimeLevel(), context.getFinancialArea(), context.getBookingMonth());
        // Every context with rows is generated, even several for one key; only row-less contexts
        // are deduplicated.
        if (context.hasBlocks()) {
            /*
             Enthaelt die SuSa bereits Buchungsposten, so nutzen wir diese direkt.
             */
            generate(context, null);
            processedKeys.add(key);
            // A row-less context stored earlier for this key is dropped, because the key now has
            // an event with rows.
            if (contextsByKey.get(key) != null) {
                contextsByKey.remove(key);
            }
        } else if (context.getTransactionCurrency().equals(context.getFinancialArea().getCurrencySupport().getDefaultTransactionCurrency())) {
            /*
             Nur bei der Standard-Transaktionswaehrung: wir merken uns das jeweils erste Kontext pro Schluessel,
             sofern fuer diesen Schluessel noch kein BusinessEvent mit Buchungsposten erzeugt wurde.
             */
            if (contextsByKey.get(key) != null) {
                // Keeps the first context; later row-less contexts for the same key are dropped.
                return;
            }
            if (!processedKeys.contains(key)) {
                contextsByKey.put(key, context);
            }
        }
    }

    /**
     * Call after all addContext calls. Each pending context is generated, stored and given to the
     * action; contexts with rows were already handled and never enter contextsByKey.
     */
    void generateAll(@NotNull Consumer<DefaultBusinessEvent> action) {
        contextsByKey.values().forEach(context -> generate(context, action));
    }

    Map<TimeLevel, Map<BusinessEvent, BusinessEventDataContainer>> getEvents() {
        // Only the outer map is read-only; the inner maps returned are the live ones.
        return Collections.unmodifiableMap(eventsByTimeLevel);
    }

    private void generate(ImportBEContext biContext, @Nullable Consumer<DefaultBusinessEvent> action) {
        final BiConsumer<DefaultBusinessEvent, DefaultBusinessEventGenerator> consumer;
        // Without an action the event is only collected for getEvents and not stored here. With
        // one, it is stored with its generator before the action sees it.
        if (action == null) {
            // Consumer fuer die Sammlung der generierten BE
            consumer = (be, generator) -> eventsByTimeLevel
                .computeIfAbsent(be.getTimeLevel(), d -> new LinkedHashMap<>())
                .put(be, generator);
        } else {
            // BE direkt speichern und weiterreichen
            consumer = (be, generator) -> {
                be.store(generator);
                action.accept(be);
            };
        }
        biContext.produceEvent(bookingContext, consumer);
    }

    // Kriterien fuer ein pro TimeLevel, FinancialArea und BookingMonth identisches BE
    private static class SearchKey {

        private final TimeLevel timeLevel;
        private final FinancialArea financialArea;
        private final Month bookingMonth;

        private SearchKey(TimeLevel timeLevel, FinancialArea financialArea, Month bookingMonth) {
            super();
            this.timeLevel = timeLevel;
            this.financialArea = financialArea;
            this.bookingMonth = bookingMonth;
        }

        /**
         * Compares all three fields and treats two nulls as equal. hashCode combines the same
         * fields with factor 31, so equal keys share a bucket in contextsByKey and processedKeys.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SearchKey key = (SearchKey) o;

            if (timeLevel != null ? !timeLevel.equals(key.timeLevel) : key.timeLevel != null) return false;
            if (financialArea != null ? !financialArea.equals(key.financialArea) : key.financialArea != null) return false;
            return bookingMonth != null ? bookingMonth.equals(key.bookingMonth) : key.bookingMonth == null;

        }

        @Override
        public int hashCode() {
            int result = timeLevel != null ? timeLevel.hashCode() : 0;
            result = 31 * result + (financialArea != null ? financialArea.hashCode() : 0);
            result = 31 * result + (bookingMonth != null ? bookingMonth.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "SearchKey{" +
                "timeLevel=" + timeLevel +
                ", financialArea=" + financialArea +
                ", bookingMonth=" + bookingMonth +
                '}';
        }
    }
}
