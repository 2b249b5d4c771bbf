/*
 * BookingMonth that also keeps a free-text comment. Its toContainer override builds the same month
 * from the stored int and also passes the comment into the container.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;

public final class BookingMonthWithComment extends BookingMonth {

    private String comment;

    BookingMonthWithComment(int persistentMonth, String comment) {
        super(persistentMonth);
        this.comment = comment;
    }

    @Override
    BookingMonthContainer toContainer() {
        return new BookingMonthContainer(MonthFactory.createMonth(getPersistentMonth()), comment);
    }
}
