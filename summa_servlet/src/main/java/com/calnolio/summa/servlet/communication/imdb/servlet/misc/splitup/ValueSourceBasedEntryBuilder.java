/*
 * Contract for builders that add split-up entries from stored account values of particular value
 * sources. Implementations also report how many value sources they cover and may name a following
 * builder.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup;

import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.server.session.ScaledProgressBarStatusUpdater;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsManager;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

interface ValueSourceBasedEntryBuilder {

    /**
     * In the shown implementation, statusUpdater may be null, entries go to splitUpFacade, and
     * valueKey is reused and overwritten. Details managers are created in the given map per
     * financial area as needed.
     */
    void addEntries(Account account, Period period, TimeLevel timeLevel, ValuationLevel transformedValuationLevel,
                    LegalEntityPartner legalEntityPartner, TransactionType transactionType,
                    Set<OrganisationElementReferenceWrapper> organisationElementReferences,
                    SplitUpFacade splitUpFacade, IdentifiableViewCache viewCache,
                    Map<FinancialArea, CurrencyConversionDetailsManager> currencyConversionDetailsManagerMap,
                    MutableValueKey valueKey, SplitUpBuilder.SaldoSwitchContextType saldoSwitchContextType,
                    TransactionCurrency transactionCurrency, DisplayCurrency displayCurrency,
                    @Nullable ScaledProgressBarStatusUpdater statusUpdater);

    /**
     * The shown implementation returns null here.
     */
    ValueSourceBasedEntryBuilder getNextValueSourceBasedEntryBuilder();

    /**
     * In the shown implementation, this equals the progress units reported for each relevant
     * reference.
     */
    int getValueSourceCount();

}
