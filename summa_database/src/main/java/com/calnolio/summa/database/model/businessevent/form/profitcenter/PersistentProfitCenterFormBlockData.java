package com.calnolio.summa.database.model.businessevent.form.profitcenter;

import com.calnolio.summa.database.model.businessevent.form.FormBookingHandler;
import com.calnolio.summa.database.model.businessevent.form.PersistentFormBlockData;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

/**
 * Persistent ProfitCenter form block data.
 *
 */
public interface PersistentProfitCenterFormBlockData extends PersistentFormBlockData {

    /**
     * Creates the bookings of this block.
     * 
     * @param handler          handler of booking creation.
     * @param formValueContext the form value context
     * @param parameter        the form parameter
     */
	void createBookings(FormBookingHandler handler, FormValueContext formValueContext,
			PersistentProfitCenterFormParameter parameter);

    /**
     * Determines state of this block.
     *
     * @return the state of this block
     */
    public BusinessEventState checkState(FormValueContext value,
			PersistentProfitCenterFormParameter parameter);

    /**
     * Initiates revalidation on this form block.
     */
    public boolean revalidate(FormValueContext value,
			PersistentProfitCenterFormParameter parameter);

}
