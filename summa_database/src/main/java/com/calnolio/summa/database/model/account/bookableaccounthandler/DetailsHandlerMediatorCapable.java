/*
 * Declares the full set of detail operations an account's details object must offer by joining the
 * five capability interfaces and adding owner access, XML import and export, and a type label.
 */
package com.calnolio.summa.database.model.account.bookableaccounthandler;

import com.calnolio.summa.database.model.account.BookableAccount;

import ln.base_data.i18n.UIText;
import ln.imdb.Persistent;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Interface that ensures that a sub-class contains a reference to all capable-members
 */
@Persistent
public interface DetailsHandlerMediatorCapable extends NamingDetailsCapable, CurrencyDifferenceDetailsCapable,
        GeneralLedgerCarriedForwardDetailsCapable, DebitCreditDetailsCapable, LedgerSaldoSwitchDetailCapable {

    BookableAccount getOwner();

    void initByXMLElement(LNElement xmlElement);

    void fillXMLElement(LNElement xmlElement);

    /**
     * Picks the first label when a currency difference master account is set, otherwise the
     * second.
     */
    @NotNull
    default UIText getType() {
        return hasCurrencyDifferenceMasterAccount()
                ? UIText.DE("Delta-Währungskonto (Unterschied aus Währungsumrechnung)")
                : UIText.DE("Benutzerdefiniertes Konto");
    }

}
