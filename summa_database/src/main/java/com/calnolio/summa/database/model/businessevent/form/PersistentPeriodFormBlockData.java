/*
 * Adds to block data the variants of booking creation, state check and revalidation that take the
 * form's PersistentPeriodFormParameter; PersistentPeriodFormData casts each block to this type and
 * passes in its own parameter.
 */
package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.summa.shared.container.businessevent.BusinessEventState;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

/**
 * Block data of a period form.
 */
public interface PersistentPeriodFormBlockData extends PersistentFormBlockData {

	void createBookings(FormBookingHandler bookingHandler, FormValueContext formValues, PersistentPeriodFormParameter periodFormParameter);

	BusinessEventState checkState(FormValueContext formValues, PersistentPeriodFormParameter parameter);

	boolean revalidate(FormValueContext formValues, PersistentPeriodFormParameter parameter);
}
