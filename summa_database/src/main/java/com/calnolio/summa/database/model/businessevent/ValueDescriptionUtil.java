package com.calnolio.summa.database.model.businessevent;

import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.legalconsolidation.entry.ExtendedConsolidationValueEntry;
import com.calnolio.lisa.doc.html.MediaDocument;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper methods around the ValueDescriptionHolder interface
 */
public class ValueDescriptionUtil {
  /**
   * Interface for unpersisted value pseudo descriptions.
   */
  public interface ValueDescriptionHolder {
    /**
     * Calculates a short description for a posting which contains this value.
     * @param posting the posting for which a description should be created. Note that
     * this might be an outgoing or incoming posting and the description may be inverted 
     * if needed.
     */
    public @Nullable String getValueDescription(@NotNull BookingEntry posting);
  }

  /**
   * Returns null when the entry's business event does not implement ValueDescriptionHolder; only
   * the event itself is asked for a description.
   */
  public static @Nullable String findValueDescription(@NotNull BookingEntry entry) {
    BusinessEvent event = entry.getBusinessEvent();
    if (event instanceof ValueDescriptionHolder) {
      return findValueDescription(entry, (ValueDescriptionHolder) event);
    }
    
    return null;
  }

  public static @Nullable String findValueDescription(@NotNull BookingEntry entry, @NotNull ValueDescriptionHolder holder) {
    return findValueDescription(entry, Collections.singleton(holder));
  }

  /**
   * Finds the value description from the given holders
   * @param entry The entry that should be described
   * @param holders The holders that should be used to find the description
   * @return The value description if it can be found. Otherwise {@code null}.
   * @see ValueDescriptionHolder
   */
  public static @Nullable String findValueDescription(@NotNull BookingEntry entry, @NotNull Collection<? extends ValueDescriptionHolder> holders) {
    // Holders are asked in the collection's iteration order, and the first non-null description
    // wins, so later holders are never called. An empty collection yields null.
    for (ValueDescriptionHolder holder : holders) {
      String description = holder.getValueDescription(entry);
      if (description != null) {
        return description;
      }
    }
    
    return null;
  }
  
  /**
   * Describes the posting with the text of the first consolidation entry whose account, transaction
   * type and partner item match it (same rules as isBookingEntryEquals, value not compared).
   */
  public static @Nullable String findValueDescription(@NotNull BookingEntry posting, @NotNull List<? extends ExtendedConsolidationValueEntry> entries) {
    for (ExtendedConsolidationValueEntry entry : entries) {
      if (isBookingEntryEquals(posting, entry.getAccount(), entry.getTransactionType(), entry.getLegalEntityPartner(), posting.getValue())) {
        MediaDocument document = entry.getMediaDocument();
        if (document != null && !document.isEmpty()) {
          return document.getText();
        }
      }
    }
    return null;
  }

  /**
   * A null type matches a posting with the default transaction type, and a null partner item
   * matches the default partner item. Account and value must match exactly through Util.equals.
   */
  public static boolean isBookingEntryEquals(@NotNull BookingEntry posting, @Nullable BookableAccount account, @Nullable TransactionType type, @Nullable LegalEntityPartnerItem partnerItem, @Nullable Long value) {
    if (!Util.equals(posting.getTransactionType(), type) && !(posting.getTransactionType().isDefaultTransactionType() && type == null))
      return false;
    if (!Util.equals(posting.getAccount(), account))
      return false;
    if (!Util.equals(posting.getLegalEntityPartnerItem(), partnerItem) && !(posting.getLegalEntityPartnerItem().isDefault() && partnerItem == null))
      return false;
    if (!Util.equals(posting.getValue(), value))
      return false;
    
    return true;
  }

  /**
   * Same rules as isBookingEntryEquals, except that the posting may have any transaction type.
   */
  public static boolean isBookingEntryEqualsWithoutTransactionTypeCheck(@NotNull BookingEntry posting, @Nullable BookableAccount account, @Nullable LegalEntityPartnerItem partnerItem, @Nullable Long value) {
    if (!Util.equals(posting.getAccount(), account))
      return false;
    if (!Util.equals(posting.getLegalEntityPartnerItem(), partnerItem) && !(posting.getLegalEntityPartnerItem().isDefault() && partnerItem == null))
      return false;
    if (!Util.equals(posting.getValue(), value))
      return false;

    return true;
  }
}
