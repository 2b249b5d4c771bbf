/*
 * Lists the value query kinds; only SALDO_START and SALDO_END report true from isQueryTypeSaldo.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

public enum ValueRequestQueryTransactionType {
    SALDO_START(true),

    SALDO_END(true),

    DELTA_FROM_2ND_MONTH(false),

    DELTA_ALL_MONTHS(false);

    private boolean saldo;

    ValueRequestQueryTransactionType(boolean saldo) {
        this.saldo = saldo;
    }

    public boolean isQueryTypeSaldo() {
        return saldo;
    }
}
