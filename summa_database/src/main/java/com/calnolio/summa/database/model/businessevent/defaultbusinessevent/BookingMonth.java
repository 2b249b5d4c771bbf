/*
 * Persistent holder of a month stored as an int. toContainer turns that int into a month via
 * MonthFactory and wraps it in a BookingMonthContainer. Constructors and accessors are
 * package-private, so only this package creates or reads these objects.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;

@Persistent
public class BookingMonth extends DefaultPersistentObject {

    private int persistentMonth;

    BookingMonth(int persistentMonth) {
        this.persistentMonth = persistentMonth;
    }

    int getPersistentMonth() {
        return persistentMonth;
    }

    BookingMonthContainer toContainer() {
        return new BookingMonthContainer(MonthFactory.createMonth(persistentMonth));
    }
}
