/*
 * Checks that DefaultLongRowData.signedValue returns a value unchanged when the booking entry has
 * no account.
 */
package com.calnolio.summa.database.model.businessevent.form.profitcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.calnolio.summa.database.model.businessevent.BookingEntry;

import ln.imdb.snapshot.api.InstanceConstructorElement;

class ProfitCenterFormRowTest {

	@Test
	void aBookingEntryWithoutAnAccountKeepsTheSignOfItsValue() {
		AbstractPersistentProfitCenterFormBlockData.DefaultLongRowData row =
				new AbstractPersistentProfitCenterFormBlockData.DefaultLongRowData((InstanceConstructorElement) null);
		// Every reference argument is null, so the entry has no account; only the last two
		// arguments are set.
		BookingEntry entry = new BookingEntry(null, null, null, null, null, null, null, 1, 100L);
		assertEquals(100L, row.signedValue(entry, 100L));
	}
}
