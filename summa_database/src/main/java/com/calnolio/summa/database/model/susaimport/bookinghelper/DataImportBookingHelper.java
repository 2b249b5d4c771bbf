/*
 * Base of the import booking strategies. create picks a subclass by the document's import type,
 * and that subclass's book() turns the document into stored business events. Autobooking and
 * Verkehrszahlen documents get delta-value booking, analysis balances get analysis-balance
 * booking, and SuSa balances and opening balances get account-balance booking.
 */
package com.calnolio.summa.database.model.susaimport.bookinghelper;

import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.shared.container.SuSaDocument;

import java.util.Set;

public abstract class DataImportBookingHelper {

    private final DataImportBookingContext context;
    private final TranslatedSuSaDocument document;

    public static DataImportBookingHelper create(DataImportBookingContext context, TranslatedSuSaDocument document) {
        switch (document.getImportType()) {
            // delta values
            case SuSaDocument.TYPE_AUTOBOOKING:
            case SuSaDocument.TYPE_VERKEHRSZAHLEN:
                return new DeltaValuesBookingHelper(context, document);
            // analysis balances
            case SuSaDocument.TYPE_ANALYSIS_SALDO:
                return new AnalysisBalanceBookingHelper(context, document);
            // account balances
            case SuSaDocument.TYPE_SUSA_SALDO:
            case SuSaDocument.TYPE_OPENING_BALANCE:
                return new AccountBalanceBookingHelper(context, document);
            default:
                // Any other import type fails at once, so each new import type needs a case here.
                throw new IllegalArgumentException("Unknown importType: " + document.getImportType());
        }
    }

    protected DataImportBookingHelper(DataImportBookingContext context, TranslatedSuSaDocument document) {
        this.context = context;
        this.document = document;
    }

    public abstract Set<DefaultBusinessEvent> book();

    /**
     * Final, so every subclass uses the context instance that was passed to the constructor.
     */
    protected final DataImportBookingContext getDataImportBookingContext() {
        return context;
    }

    protected TranslatedSuSaDocument getDocument() {
        return document;
    }
}
