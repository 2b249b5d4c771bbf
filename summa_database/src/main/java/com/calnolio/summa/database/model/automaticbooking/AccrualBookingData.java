/*
 * Accrual (time-periodized) variant of the sales-tax-holder counter booking: it fixes the
 * container type to the accrual booking type and supplies accrual-specific parts, while the
 * superclass carries the shared logic. Parts come from either a part container (createNewPart) or
 * an XML element (createPartByXML), and both factories build AccrualTimeDependentPartData.
 * adjustToMonthRange depends on that, since it casts every part from getParts to that class.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.container.automaticbooking.AbstractTimeDependentCounterBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.AccrualBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

/**
 * Implementation of time-periodized {@link CounterBookingData}.
 *
 */
public final class AccrualBookingData extends AbstractSalesTaxHolderCounterBookingData
        implements DefaultObjectGraphMember {

    private static int classIndex = 0;

    public AccrualBookingData(AbstractTimeDependentCounterBookingRulesDataContainer data) {
        super(data);
    }

    public AccrualBookingData(LNElement rulesXML, TimeLevel timeLevel, FinancialArea financialArea, CounterBookingOwner owner) {
        super(rulesXML, timeLevel, financialArea, owner);
    }

    public AccrualBookingData(LNElement oldCounterBookingXMLElement, FinancialArea financialArea) {
        super(oldCounterBookingXMLElement, financialArea);
    }

    @Override
    public AccrualBookingRulesDataContainer createDataContainer(CounterBookingContainerValueType containerValueType) {
        // The cast depends on TYPE_ACCRUAL_BOOKING producing an AccrualBookingRulesDataContainer;
        // the empty container is built with a null first argument.
        AccrualBookingRulesDataContainer data = (AccrualBookingRulesDataContainer) CounterBookingContainerType.TYPE_ACCRUAL_BOOKING.createEmptyContainer(null, containerValueType);
        // The superclass fills the empty container with this booking's current rules.
        fillDataContainer(data);
        return data;
    }

    @Override
    public CounterBookingContainerType getCounterBookingContainerType() {
        return CounterBookingContainerType.TYPE_ACCRUAL_BOOKING;
    }

    @Override
    protected boolean adjustToMonthRange(TimeLevel oldTimeLevel, MonthRange undueMonthRange, boolean doLinking) {
        // The shared adjustment runs first, and its result decides whether the accrual parts are
        // resized at all.
        boolean oldDataPeriodized = super.adjustToMonthRange(oldTimeLevel, undueMonthRange, doLinking);

        /*
            resize percentage repeats (our parts) to the usable month range of the given time level:
         */
        if (oldDataPeriodized) {
            // Each part must be an AccrualTimeDependentPartData, or the cast throws
            // ClassCastException; its percentage repeats are resized to the old time level's
            // usable month range.
            for (AbstractTimeDependentPartData part : getParts()) {
                ((AccrualTimeDependentPartData)part).resizePercentageRepeats(oldTimeLevel.getUsableMonthRange());
            }
        }
        return oldDataPeriodized;
    }

    @Override
    protected AccrualBookingData createClone(CounterBookingContainerValueType containerValueType) {
        // Cloning goes through a data container of the requested value type, so the clone is a new
        // object rebuilt from container data.
        return new AccrualBookingData(createDataContainer(containerValueType));
    }

    @Override
    protected SalesTaxHolderPartData createNewPart(AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer container) {
        // A container that is not an AccrualBookingTimeDependentPartContainer makes this cast
        // throw ClassCastException.
        return new AccrualTimeDependentPartData((AccrualBookingRulesDataContainer.AccrualBookingTimeDependentPartContainer) container);
    }

    @Override
    protected SalesTaxHolderPartData createPartByXML(LNElement part, FinancialArea financialArea) {
        return new AccrualTimeDependentPartData(part, financialArea);
    }

    public AccrualBookingData(LogConstructorElement element) {
        super(element);
    }

    public AccrualBookingData(InstanceConstructorElement element) {
        super(element);
    }
}
