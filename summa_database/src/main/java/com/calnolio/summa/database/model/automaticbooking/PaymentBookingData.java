/*
 * Payment-booking variant of the sales-tax holder counter booking data. The constructors only pass
 * their inputs to the base class. The overrides supply what is specific to payments: the container
 * type TYPE_PAYMENT_BOOKING, and PaymentTimeDependentPartData as the part built from a container
 * part or from an XML element. createDataContainer asks that type for an empty container and lets
 * fillDataContainer write this object's state into it, and createClone builds a new instance from
 * such a container.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.container.automaticbooking.AbstractTimeDependentCounterBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.PaymentBookingRulesDataContainer;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

/**
 *  Datenobjekt für die Zahlungsbuchung.
 */
public final class PaymentBookingData extends AbstractSalesTaxHolderCounterBookingData implements DefaultObjectGraphMember {
    private static int defaultIndex = 0;

    //<editor-fold> Constructors
    public PaymentBookingData(final PaymentBookingRulesDataContainer dataContainer) {
        // Builds the data from a filled payment rules container.
        super(dataContainer);
    }

    public PaymentBookingData(final LNElement xmlElement, final TimeLevel timeLevel, final FinancialArea financialArea,
                              final CounterBookingOwner owner) {
        // Loads from XML with the time level, financial area and owner as context.
        super(xmlElement, timeLevel, financialArea, owner);
    }

    public PaymentBookingData(final LNElement xmlElement, final FinancialArea financialArea) {
        // XML variant that receives only the financial area.
        super(xmlElement, financialArea);
    }

    public PaymentBookingData(final LogConstructorElement element) {
        // Persistence-layer constructors that only pass the element on.
        super(element);
    }

    public PaymentBookingData(final InstanceConstructorElement element) {
        super(element);
    }
    //</editor-fold>

    //<editor-fold> Overrides


    @Override
    protected PaymentBookingData createClone(final CounterBookingContainerValueType containerValueType) {
        // The clone takes the state for the chosen value type through a freshly filled container
        // rather than from this object's parts.
        return new PaymentBookingData(createDataContainer(containerValueType));
    }

    @Override
    protected SalesTaxHolderPartData createNewPart(AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer timeDependentPartData) {
        // Each part container must be a PaymentBookingTimeDependentPartContainer, or the cast
        // throws ClassCastException.
        return new PaymentTimeDependentPartData((PaymentBookingRulesDataContainer.PaymentBookingTimeDependentPartContainer) timeDependentPartData);
    }

    @Override
    protected SalesTaxHolderPartData createPartByXML(LNElement lnElement, FinancialArea financialArea) {
        return new PaymentTimeDependentPartData(lnElement, financialArea);
    }

    @Override
    public PaymentBookingRulesDataContainer createDataContainer(final CounterBookingContainerValueType containerValueType) {
        // The first argument is passed as null, and the cast holds only while the payment type
        // returns a PaymentBookingRulesDataContainer.
        final PaymentBookingRulesDataContainer result = (PaymentBookingRulesDataContainer) getCounterBookingContainerType().createEmptyContainer(
                null, containerValueType);
        fillDataContainer(result);
        return result;
    }

    @Override
    public CounterBookingContainerType getCounterBookingContainerType() {
        return CounterBookingContainerType.TYPE_PAYMENT_BOOKING;
    }
    //</editor-fold>
}
