/*
 * Totals the booking differences of one business event and, for Verkehrszahlen and SuSa-Saldo
 * imports only, rejects the import when that total is not zero. Callers set the profit center, add
 * each difference together with its position model, and then call reportDifference. When the total
 * is not zero, reportDifference throws an IllegalUserActionException that carries a
 * CreditDebitDifferenceContainer built from the event and the profit center's financial area.
 */
package com.calnolio.summa.database.model.susaimport.bookinghelper;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.container.CreditDebitDifferenceContainer;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

final class CreditDebitDifferenceHandler {

    /**
     * Fixed at construction. When it is false, addDifference ignores every call and
     * reportDifference never throws.
     */
    private final boolean active;
    private final TranslatedSuSaDocument.BusinessEvent businessEvent;
    private long difference;
    /**
     * Has to be set before reportDifference runs with a nonzero total, because that method reads
     * its financial area.
     */
    private ProfitCenter profitCenter;

    CreditDebitDifferenceHandler(TranslatedSuSaDocument.BusinessEvent businessEvent, byte importTypeAccountBalanceType) {
        this.businessEvent = businessEvent;
        //only add differences for the following import types.
        active = (importTypeAccountBalanceType == SuSaDocument.TYPE_VERKEHRSZAHLEN || importTypeAccountBalanceType == SuSaDocument.TYPE_SUSA_SALDO);
    }

    void setProfitCenter(ProfitCenter profitCenter) {
        this.profitCenter = profitCenter;
    }

    void addDifference(long difference, FinancialPositionModel model) {
        if (active) {
            PositionModelType type = model.getPositionModelType();
            // Only sub ledgers and general ledgers that are not statistic books count. Statistic
            // books and all other model types are ignored.
            if (type == PositionModelType.Sub_Ledger || (type == PositionModelType.General_Ledger && !((GeneralLedger) model).isStatisticBook())) {
                this.difference += difference;
            }
        }
    }

    void reportDifference() throws IllegalUserActionException {
        if (active && difference != 0) {
            FinancialArea financialArea = profitCenter.getFinancialArea();
            // The currency's decimal digits are used both to build the container and to format the
            // difference in the message.
            int decimals = businessEvent.getCurrency().getDecimalDigits();
            CreditDebitDifferenceContainer container = CreditDebitDifferenceContainerCreator.create(businessEvent, financialArea.getNameAsString(), financialArea.getGeneralLedger(), decimals);
            Data msg = UIText
                    .textDE("Folgende Werte in der Transaktionswährung '%1' müssen per %2 in der Bewertungsebene '%3' im Buchungskreis '%4' gebucht werden (Differenz: %5):")
                    .param("%1", businessEvent.getCurrency().getName_2())
                    .param("%2", businessEvent.getDate())
                    .param("%3", businessEvent.getValuationLevelDelta().getName_2())
                    .param("%4", financialArea.getName_2())
                    .param("%5", new FormattedNumber(difference, decimals, true).toData())
                    .build();
            // Aborting with the container lets the caller show the values that still have to be
            // booked.
            throw new IllegalUserActionException(msg, "KEY_DifferingInBalanceAndDelta_", container);
        }
    }
}
