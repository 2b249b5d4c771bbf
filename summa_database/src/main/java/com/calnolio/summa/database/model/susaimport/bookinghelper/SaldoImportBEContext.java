/*
 * Extends the single-event context with a zero-balance flag read once from the saldo document.
 */
package com.calnolio.summa.database.model.susaimport.bookinghelper;

/**
 Remembers one single BusinessEvent;
 */
public class SaldoImportBEContext extends ImportBEContext {

    private final boolean zeroBalance;

    SaldoImportBEContext(SaldoTranslatedSuSaDocument.SaldoBusinessEvent document) {
        super(document);
        zeroBalance = document.isZeroBalance();
    }

    boolean isZeroBalance() {
        return zeroBalance;
    }
}
