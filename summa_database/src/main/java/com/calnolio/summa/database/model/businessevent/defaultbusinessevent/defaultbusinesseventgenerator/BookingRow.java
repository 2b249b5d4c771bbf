package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator;

import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;

import ln.base_util.IteratorUtil;
import ln.base_util.Util;

/**
 * Attention: if you add new properties here please take care that they are updated
 * also in method  {@link GeneratedBlock#replaceAccounts(Set<Account>, Account)}.
 *
 */
public final class BookingRow {
  
  /**
   * A null account marks the row as empty (see isEmpty). It can also become null later if
   * replaceAccounts is given a null new account.
   */
  private Account account;

  private ProfitCenter usedProfitCenter;

  private ProfitCenter originalCounterBookingProfitCenter;

  private TransactionType transactionType;

  private LegalEntityPartnerItem legalEntityPartnerItem;

  /**
   * The keys are column indexes and iteration follows insertion order. After removeColumnIndexes
   * the keys are always 0..n-1 in ascending order.
   */
  private final Map<Integer, BookingValueContainer>  bookingValues = new LinkedHashMap<Integer, BookingValueContainer>();

  private String rowDescription;
  
  private String group;

  /**
   * This is the only field that is fixed at construction and that no setter or replace method
   * changes.
   */
  private final int debitCreditOrder;

 /**
   * Creates a new instance
   * @param bookingRowParameter The parameter object which contains all needed data
   */
  public BookingRow(GeneratedBlock.BookingRowParameter bookingRowParameter) {
      account = bookingRowParameter.getAccount();
      legalEntityPartnerItem = bookingRowParameter.getLegalEntityPartnerItem();
      usedProfitCenter = bookingRowParameter.getUsedProfitCenter();
      transactionType = bookingRowParameter.getTransactionType();
      rowDescription = bookingRowParameter.getRowDescription();
      group = bookingRowParameter.getGroup();
      debitCreditOrder = bookingRowParameter.getDebitCreditOrder();
      originalCounterBookingProfitCenter = bookingRowParameter.getOriginalCounterBookingProfitCenter();
      // The entries are copied into this row's own map, so later puts or removals on the
      // parameter's map do not reach this row. The value containers themselves are the same
      // objects in both maps.
      for (Map.Entry<Integer, BookingValueContainer> en : bookingRowParameter.getBookingValues().entrySet()) {
          bookingValues.put(en.getKey(), en.getValue());
      }
  }

  
  /**
   * @return true if the data is empty (account is null)
   */
  public boolean isEmpty() {
      return account == null;
  }

  /**
   * @return return true if and only if the row has at least one non-zero booking value
   */
  public boolean isAnyValue() {
      // A row with no booking values at all returns false.
      for (BookingValueContainer value : bookingValues.values()) {
          if (value.getValue() != 0) {
              return true;
          }
      }
      return false;
  }
  
  /**
   * @return The account of this row. May be {@code null}.
   */
  public Account getAccount() {
      return account;
  }

  public LegalEntityPartnerItem getLegalEntityPartnerItem() {
      return legalEntityPartnerItem;
  }

  public void setLegalEntityPartnerItem(LegalEntityPartnerItem legalEntityPartnerItem) {
      this.legalEntityPartnerItem = legalEntityPartnerItem;
  }

  /**
   * @return The profit center to be used.
   */
  public ProfitCenter getUsedProfitCenter() {
      return usedProfitCenter;
  }

  public void setUsedProfitCenter(ProfitCenter usedProfitCenter) {
      this.usedProfitCenter = usedProfitCenter;
  }

  /**
   * @return The profit center which should be used for the counter booking.
   */
  public ProfitCenter getOriginalCounterBookingProfitCenter() {
      return originalCounterBookingProfitCenter;
  }

  public TransactionType getTransactionType() {
      return transactionType;
  }

  public void setTransactionType(TransactionType transactionType) {
      this.transactionType = transactionType;
  }

  /**
   * Booking values. Maps the column indexes to the values (as LinkedHashMap).
   */
  public Map<Integer, BookingValueContainer> getBookingValues() {
      return bookingValues;
  }

  /**
   * Description for the model booking row.
   */
  public String getRowDescription() {
      return rowDescription;
  }

  public void setRowDescription(String rowDescription) {
      this.rowDescription = rowDescription;
  }

  /**
   * The group to which the row belongs, as <c>String</c>; may be <c>null</c>.
   */
  public String getGroup() {
      return group;
  }

  public void setGroup(String group) {
      this.group = group;
  }

  /**
   * Debit/Credit order.
   */
  public int getDebitCreditOrder() {
      return debitCreditOrder;
  }

  /**
   * Replace all occurrences of accounts oldAccounts with
   * newAccount.
   * 
   * Note: implement this for any new Account properties!
   * 
   * @return true if the account of this row was replaced
   */
  public boolean replaceAccounts(Set<Account> oldAccounts, Account newAccount) {
      boolean result = false;
      // The row is touched only when its current account is in the set. The rest of the row is
      // left as it is.
      if (oldAccounts.contains(account)) {
          account = newAccount;
          result = true;
          // The transaction type is reset only when the new account's category does not allow it.
          // It falls back to the default transaction type, or to null when the category is the
          // default category. A null new account keeps the old transaction type.
          if (account != null && !account.getTransactionCategory().containsTransactionType(transactionType)) {
              if (!Util.equals(account.getTransactionCategory(), SummaRoot.current().getTransactionTypeModel()
                      .getDefaultTransactionCategory())) {
                  transactionType = SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType();
              } else {
                  transactionType = null;
              }
          }
      }
      return result;
  }

  public void putBookingValueContainer(int index, BookingValueContainer value) {
      bookingValues.put(index, value);
  }

  /**
   * Note: implement this for any new ProfitCenter properties!
   */
  public void replaceProfitCenters(Set<ProfitCenter> oldProfitCenters,
          ProfitCenter newProfitCenter) {
      // Both profit centers are checked on their own, so one call can replace both of them.
      if (oldProfitCenters.contains(usedProfitCenter)) {
          usedProfitCenter = newProfitCenter;
      }
      if (oldProfitCenters.contains(originalCounterBookingProfitCenter)) {
          originalCounterBookingProfitCenter = newProfitCenter;
      }
  }

  /**
   * @param oldAccounts as Accounts used in the row
   * 
   */
  public void transactionCategoryChanged(Set<Account> oldAccounts) {
      if (oldAccounts.contains(account)) {
          // Unlike replaceAccounts, this always resets to the default transaction type, even when
          // the category still contains the current one.
          transactionType = SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType();
      }
  }

  public void decimalDigitsChanged(final int formerValuationLevelDelta,
          final int newValuationLevelDelta) {
      for (BookingValueContainer bookingValueContainer : bookingValues.values()) {
          // The values are rescaled in place on the shared containers. Any other map holding the
          // same containers sees the new values.
          bookingValueContainer.setValue(MathUtil.convertLegacy(bookingValueContainer.getValue(),
                  formerValuationLevelDelta, newValuationLevelDelta));
      }
  }

  /**
   * Example: keys {0,1,2,3,4} with {1,3} removed leave the values of 0, 2 and 4 under keys 0, 1
   * and 2. Renumbering follows ascending key order, not insertion order.
   */
  public void removeColumnIndexes(SortedSet<Integer> columnIndexesToRemove) {
      // First remove the given indexes
      Iterator<Map.Entry<Integer, BookingValueContainer>> indexIter = bookingValues.entrySet().iterator();
      while (indexIter.hasNext()) {
          if (columnIndexesToRemove.contains(indexIter.next().getKey())) {
              indexIter.remove();
          }
      }
      // Now shift all the entries with higher indexes to smaller indexes
      List<BookingValueContainer> remainingValues = new ArrayList<BookingValueContainer>(
              bookingValues.size());
      // The surviving entries are copied into a key-sorted map before the clear below. Without
      // this copy the values would be lost.
      Map<Integer, BookingValueContainer> remainingIndexes = new TreeMap<Integer, BookingValueContainer>(
              bookingValues);
      bookingValues.clear();
      remainingValues.addAll(remainingIndexes.values());
      int counter = 0;
      for (BookingValueContainer remaningValue : remainingValues) {
          bookingValues.put(counter++, remaningValue);
      }
  }

  /**
   * @return an iterator over the column indexes whose booking value is non-zero
   */
  Iterator<Integer> iterateNonZeroColumnIndexes() {
      // Indexes come in the map's insertion order. Only entries whose value is exactly zero are
      // skipped.
      return new IteratorUtil.UnwrapIterator<Integer, Map.Entry<Integer, BookingValueContainer>>(
              new IteratorUtil.FilterIterator<Map.Entry<Integer, BookingValueContainer>>(
                      bookingValues.entrySet().iterator()) {
                  @Override
                  public boolean accept(Map.Entry<Integer, BookingValueContainer> entry) {
                      return entry.getValue().getValue() != 0;
                  }
              }) {
          @Override
          public Integer unwrap(Map.Entry<Integer, BookingValueContainer> entry) {
              return entry.getKey();
          }
      };
  }
}
