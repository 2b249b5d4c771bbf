/*
 * Groups the data of one named block: an ordered list of booking months, a handler for rows
 * without booking values, and handlers for descriptions and for debit/credit order. It also holds
 * a map from sub-block index to a long reference. Most methods only forward to one of these
 * members, so the block is the single point through which the package fills and reads them. A
 * month's position in the list is its booking item index, which getMonth checks before use. The
 * _ln_ methods expose the six fields to the persistence layer under fixed indexes 0 to 5 that
 * match the static index fields.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_util.IteratorUtil;
import ln.base_util.StringUtil;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

@Persistent
public final class DefaultBusinessEventBlock extends DefaultPersistentObject implements DefaultObjectGraphMember {

    private Name name;
    private PersistentList<BookingMonth> bookingMonthList;
    private RowsNotContainingBookingValueHandler rowsNotContainingBookingValueHandler;
    private DescriptionHandler descriptionHandler;
    private DebitCreditOrderHandler debitCreditOrderHandler;
    private PersistentHashMap<Integer, Long> subBlockIndexes = new PersistentHashMap<>();

    /**
     * Persistent slot numbers of the fields; they must stay equal to the cases in
     * _ln_getFieldValue, _ln_setFieldValue, _ln_getFieldName and _ln_isSwappedField, and agree
     * with the count returned by _ln_getFieldCount.
     */
    private static int nameIndex = 0;
    private static int bookingMonthListIndex = 1;
    private static int rowsHandlerIndex = 2;
    private static int descriptionHandlerIndex = 3;
    private static int debitCreditHandlerIndex = 4;
    private static int subBlockIndexesIndex = 5;
    private static int spareIndex = 6;

    /**
     * The description and debit/credit handlers' no-argument constructors call
     * Transaction.current(), so creating a block needs a current transaction.
     */
    DefaultBusinessEventBlock(Name name) {
        this.name = name;
        bookingMonthList = new PersistentArrayList<>();
        rowsNotContainingBookingValueHandler = new RowsNotContainingBookingValueHandler();
        descriptionHandler = new DescriptionHandler();
        debitCreditOrderHandler = new DebitCreditOrderHandler();
    }

    /**
     * Months are appended in call order, so the n-th call gives booking item index n-1 for
     * getMonth. A comment that StringUtil.isEmpty rejects yields a plain BookingMonth; any other
     * comment yields a BookingMonthWithComment.
     */
    void addBookingMonth(int monthIndex, String comment) {
        if (StringUtil.isEmpty(comment)) {
            bookingMonthList.add(new BookingMonth(monthIndex));
        } else {
            bookingMonthList.add(new BookingMonthWithComment(monthIndex, comment));
        }
    }

    /**
     * Forwards all row data to the rows handler and passes this block along as an extra argument.
     */
    void addRowNotContainingValue(int monthIndex, long localFlag, Account account, ProfitCenter costCenter, LegalEntityPartnerItem legalEntityPartner, TransactionType transactionType, DefaultBusinessEvent.RowIDManager rowIDManager, int rowIndex, String comment) {
        rowsNotContainingBookingValueHandler.addRow(monthIndex, localFlag, account, costCenter, legalEntityPartner, transactionType, rowIDManager, this, rowIndex, comment);
    }

    /**
     * Stores a description keyed by month and row under oid; see
     * DescriptionHandler.addTwoPartDescription.
     */
    void addPositionDescription(int monthIndex, int rowIndex, String description, long oid) {
        descriptionHandler.addTwoPartDescription(monthIndex, rowIndex, description, oid);
    }

    /**
     * Stores a single-key description under oid, using the month index as that key.
     */
    void setPositionDescription(int monthIndex, String description, long oid) {
        descriptionHandler.addDescription(monthIndex, description, oid);
    }

    void addDebitCreditOrder(int index, int debitCreditOrder) {
        debitCreditOrderHandler.recordEntry(index, debitCreditOrder);
    }

    void registerListeners(ListenerRegistrationHelper helper) {
        rowsNotContainingBookingValueHandler.registerListeners(helper);
    }

    /**
     * Returns a TreeMap copy, so callers see the entries ordered by index (stored keys 5 and 2
     * iterate as 2, 5) and changes to the result do not reach the persistent map.
     */
    SortedMap<Integer, Long> getSubBlockIndexes() {
        return new TreeMap<>(subBlockIndexes);
    }

    void putSubBlockIndex(Integer index, Long ref) {
        subBlockIndexes.put(index, ref);
    }

    DebitCreditOrderHandler getDebitCreditOrderHandler() {
        return debitCreditOrderHandler;
    }
    DescriptionHandler getDescriptionHandler() {
        return descriptionHandler;
    }

    /**
     * Converts every month into a new list at once, in list order; iterateBookingMonthContainers
     * gives the same containers one at a time.
     */
    List<BookingMonthContainer> getBookingMonthContainers() {
        List<BookingMonthContainer> result = new ArrayList<BookingMonthContainer>(bookingMonthList.size());
        for (BookingMonth bookingMonth : bookingMonthList) {
            result.add(bookingMonth.toContainer());
        }
        return result;
    }
    
    Iterator<BookingMonthContainer> iterateBookingMonthContainers() {
    	// Each month is converted only when the iterator hands it out, so no intermediate list is
    	// built.
    	return new IteratorUtil.UnwrapIterator<BookingMonthContainer, BookingMonth>(bookingMonthList.iterator()) {
			@Override
			public BookingMonthContainer unwrap(BookingMonth in) {
				return in.toContainer();
			}
    	};
    }

    RowsNotContainingBookingValueHandler getRowsNotContainingBookingValueHandler() {
        return rowsNotContainingBookingValueHandler;
    }

    /**
     * Throws IllegalArgumentException for an index outside 0 to size-1 before touching the list,
     * then builds a Month from the stored persistent month.
     */
    Month getMonth(int bookingItemIndex) {
        checkIndex(bookingItemIndex);
        return MonthFactory.createMonth(bookingMonthList.get(bookingItemIndex).getPersistentMonth());
    }

    Name getName() {
        return name;
    }

    /**
     * Forwards the subject to the rows handler's removeRowsReferencing.
     */
    void addListenerSubject(PersistentListenerSubject persistentListenerSubject) {
        rowsNotContainingBookingValueHandler.removeRowsReferencing(persistentListenerSubject);
    }

    /**
     * Passes property change notifications on to the rows handler unchanged.
     */
    void handleNotification(PersistentNotificationKey receiverKey, PropertyChangeEvent event) {
        rowsNotContainingBookingValueHandler.onPropertyChanged(receiverKey, event);
    }

    /**
     * Accepts only 0 to size-1; with an empty list every index fails and the message names -1 as
     * the last index. Example: with 3 months, index 5 reports 3 months and last index 2, while
     * index -1 reports a negative index.
     */
    private void checkIndex(int bookingItemIndex) {
        if (bookingItemIndex >= bookingMonthList.size() || bookingItemIndex < 0) {
            StringBuilder detailMessage = new StringBuilder();
            detailMessage.append("there is no booking Item at the given index[").append(bookingItemIndex).append("]\n");

            if (bookingItemIndex >= bookingMonthList.size()) {
                detailMessage.append("there are ").append(bookingMonthList.size()).append(" bookingMonths all in all.\n").append("The first available index is 0 and the last one is ").append(bookingMonthList.size() - 1);
            } else {
                detailMessage.append("the given index is negative.");
            }
            throw new IllegalArgumentException(detailMessage.toString());
        }
    }

    /**
     * Maps persistent slot numbers to fields in the order of the static index fields; an unknown
     * index throws IllegalStateException.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return name;
            case 1:
                return bookingMonthList;
            case 2:
                return rowsNotContainingBookingValueHandler;
            case 3:
                return descriptionHandler;
            case 4:
                return debitCreditOrderHandler;
            case 5:
                return subBlockIndexes;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Assigns a value supplied by the persistence layer to the field for the index; the generic
     * casts check only the raw type of the value.
     */
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                name = (Name) value;
                return;
            case 1:
                bookingMonthList = (PersistentList<BookingMonth>) value;
                return;
            case 2:
                rowsNotContainingBookingValueHandler = (RowsNotContainingBookingValueHandler) value;
                return;
            case 3:
                descriptionHandler = (DescriptionHandler) value;
                return;
            case 4:
                debitCreditOrderHandler = (DebitCreditOrderHandler) value;
                return;
            case 5:
                subBlockIndexes = (PersistentHashMap<Integer, Long>) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Must equal the number of cases handled by the _ln_ switch methods.
     */
    @Override
    public int _ln_getFieldCount() {
        return 6;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "name";
            case 1:
                return "bookingMonthList";
            case 2:
                return "rowsNotContainingBookingValueHandler";
            case 3:
                return "descriptionHandler";
            case 4:
                return "debitCreditOrderHandler";
            case 5:
                return "subBlockIndexes";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Every one of the six fields reports false here, so none of them is a swap field.
     */
    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            case 5:
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Slot n of the change manager is persistent field n.
     */
    private Object readPersistentField(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
    }

    private void writePersistentField(Object data, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 0, data, transaction);
    }

    private Object readSwapField(int index, Transaction transaction) {
        // Swap slots follow the superclass's field count.
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object data, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) data);
    }

    /**
     * These constructors pass the element to the superclass only; the name and members are not
     * created here.
     */
    public DefaultBusinessEventBlock(LogConstructorElement logCtrElement) {
        super(logCtrElement);
    }

    public DefaultBusinessEventBlock(InstanceConstructorElement instanceCtrElement) {
        super(instanceCtrElement);
    }


}
