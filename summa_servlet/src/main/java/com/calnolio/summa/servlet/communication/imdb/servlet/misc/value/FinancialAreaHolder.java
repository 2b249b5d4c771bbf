/*
 * Mutable carrier passed through a whole step chain, so the area stored for one financial value
 * holder is read by the deeper steps of that same branch.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.value;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;

final class FinancialAreaHolder {

    private FinancialArea financialArea;

    FinancialArea getFinancialArea() {
        return financialArea;
    }

    void setFinancialArea(FinancialArea financialArea) {
        this.financialArea = financialArea;
    }
}
