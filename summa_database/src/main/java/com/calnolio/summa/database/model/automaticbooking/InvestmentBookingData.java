/*
 * Investment-specific CounterBookingData: the sales-tax base class does the holding and booking
 * logic, and this class supplies the container type, builds its rules container, and creates the
 * investment time-dependent parts from containers or XML. Clones for another value type are made
 * by exporting into a new container and constructing a fresh object from it.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.container.automaticbooking.AbstractTimeDependentCounterBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.InvestmentBookingRulesDataContainer;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

/**
 * Implementation of {@link CounterBookingData}. Represents booking data of an investment.
 */
public final class InvestmentBookingData extends AbstractSalesTaxHolderCounterBookingData
        implements DefaultObjectGraphMember {
    private static int FIELD_INDEX_OFFSET = 0;

    /** Creates a new {@link InvestmentBookingData} object for the given container */
    public InvestmentBookingData(InvestmentBookingRulesDataContainer c) {
        super(c);
    }

    /** Creates a new {@link InvestmentBookingData} object from the given XML */
    public InvestmentBookingData(LNElement xml, TimeLevel l, FinancialArea fi, CounterBookingOwner o) {
        super(xml, l, fi, o);
    }

    /** Creates a new {@link InvestmentBookingData} object from the given XML for the given financial area */
    public InvestmentBookingData(LNElement xml, FinancialArea toFI) {
        super(xml, toFI);
    }

    @Override
    public CounterBookingContainerType getCounterBookingContainerType() {
        return CounterBookingContainerType.TYPE_INVESTMENT_BOOKING;
    }

    @Override
    public InvestmentBookingRulesDataContainer createDataContainer(CounterBookingContainerValueType cbcvt) {
        // The container comes empty from the type for the requested value type and is then filled
        // with this object's settings; the cast holds because the type is always
        // TYPE_INVESTMENT_BOOKING.
        InvestmentBookingRulesDataContainer c = ((InvestmentBookingRulesDataContainer)getCounterBookingContainerType().createEmptyContainer(
                null,
                cbcvt));
        fillDataContainer(c);
        return c;
    }

    @Override
    protected InvestmentBookingData createClone(CounterBookingContainerValueType cbcvt) {
        // Cloning goes through a filled container, so the copy shares no part objects with this
        // instance.
        return new InvestmentBookingData(createDataContainer(cbcvt));
    }

    @Override
    protected SalesTaxHolderPartData createNewPart(AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer partData) {
        // Parts passed in here must be investment part containers, otherwise the cast throws.
        return new InvestmentTimeDependentPartData((InvestmentBookingRulesDataContainer.InvestmentBookingTimeDependentPartContainer)partData);
    }

    @Override
    protected SalesTaxHolderPartData createPartByXML(LNElement xml, FinancialArea fi) {
        return new InvestmentTimeDependentPartData(xml, fi);
    }

    public InvestmentBookingData(LogConstructorElement elem) {
        super(elem);
    }

    public InvestmentBookingData(InstanceConstructorElement elem) {
        super(elem);
    }
}
