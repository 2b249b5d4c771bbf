/*
 * Resolves the financial area, time level, valuation level delta, display currency and the
 * optional recent business event from their ids through IdentifiableManager. It then passes them
 * to EndConsolidationBuilder, which builds the default business event container for the end
 * consolidation wizard. The client's wizard container is wrapped in a
 * FinalConsolidationWizardConfig before it is passed on. If any id cannot be resolved, the call
 * reports it to the caller as a ServerAccessException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.wizard.FinalConsolidationWizardConfig;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventWizardServlet;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.CancelBookingOption;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.container.wizard.FinalConsolidationWizardContainer;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BusinessEventWizardServletImpl extends AbstractIMDBServlet
        implements BusinessEventWizardServlet {

    @NotNull
    @Override
    public DefaultBEContainer readDefaultBEContainer(Name name,
                                                     long financialAreaId,
                                                     long timeLevelId,
                                                     long valuationLevelDeltaId,
                                                     DefaultBEType defaultBEType,
                                                     @Nullable CancelBookingOption cancelBookingOption,
                                                     long displayCurrencyId,
                                                     @NotNull FinalConsolidationWizardContainer wizardConfig,
                                                     @Nullable Long recentDefaultBusinessEventId) throws ServerAccessException {

        try {

            // One manager instance is fetched once and reused for all lookups below.
            IdentifiableManager im = IdentifiableManager.current();

            FinancialArea selectedFinancialArea = im.getIdentifiable(financialAreaId);

            TimeLevel selectedTimeLevel = im.getIdentifiable(timeLevelId);

            ValuationLevelDelta selectedValuationLevelDelta = im.getIdentifiable(valuationLevelDeltaId);

            TransactionCurrency displayCurrency = im.getIdentifiable(displayCurrencyId);

            // A null recent id is allowed and leads to a null event for the builder; only a
            // non-null id is looked up.
            DefaultBusinessEvent recentDefaultBusinessEvent;
            try {
                recentDefaultBusinessEvent =
                        recentDefaultBusinessEventId != null ? im.getIdentifiable(recentDefaultBusinessEventId) : null;
            } catch (IdentifiableNotFoundException e) {
                // asNotFoundException returns the same exception, so this rethrow reaches the
                // outer catch and is wrapped like every other lookup failure.
                throw asNotFoundException(e);
            }

            // The ids and enums are passed on in this order; cancelBookingOption may be null, as
            // its annotation allows.
            return EndConsolidationBuilder.buildEndConsolidationContainer(
                    name,
                    selectedFinancialArea,
                    selectedTimeLevel,
                    selectedValuationLevelDelta,
                    defaultBEType,
                    cancelBookingOption,
                    displayCurrency,
                    new FinalConsolidationWizardConfig(wizardConfig),
                    recentDefaultBusinessEvent);
        } catch (IdentifiableNotFoundException e) {
            // Wraps the lookup failure so the client sees a ServerAccessException.
            throw new ServerAccessException(e);
        }


    }

    /**
     * Returns its argument unchanged.
     */
    private static IdentifiableNotFoundException asNotFoundException(IdentifiableNotFoundException e) {
        return e;
    }
}
