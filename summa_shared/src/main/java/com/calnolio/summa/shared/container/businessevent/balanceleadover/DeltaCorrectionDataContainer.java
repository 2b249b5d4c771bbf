/*
 * Collects the booking rule rows of a delta correction, together with a flag for whether sub
 * positions and accounts are provided. The parent business event container calls appendErrors only
 * when delta is enabled. It copies the rows and the flag into a panel data map through writeToMap,
 * restores them through readFromMap under the same keys, and forwards month-range trimming to
 * every row. getCumulatedValue adds up one partner's values across all rows.
 */
package com.calnolio.summa.shared.container.businessevent.balanceleadover;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;

public final class DeltaCorrectionDataContainer implements Serializable {
    /**
     * The list is final, and outside code sees it only through an unmodifiable view, so rows are
     * added with addBookingRule and removed with clear or readFromMap.
     */
    private final List<BookingRuleRowContainer> bookingRuleList = new ArrayList<>();
    /**
     * whether sub positions and accounts are provided for the delta correction.
     */
    private boolean deltaProvideSubPositionAndAccount = true;

    public void addBookingRule(final BookingRuleRowContainer bookingRuleRowContainer) {
        bookingRuleList.add(bookingRuleRowContainer);
    }

    public List<BookingRuleRowContainer> getBookingRuleList() {
        return Collections.unmodifiableList(bookingRuleList);
    }

    public void setDeltaProvideSubPositionAndAccount(final boolean deltaProvideSubPositionAndAccount) {
        this.deltaProvideSubPositionAndAccount = deltaProvideSubPositionAndAccount;
    }

    public boolean isDeltaProvideSubPositionAndAccount() {
        return deltaProvideSubPositionAndAccount;
    }

    public void clear() {
        bookingRuleList.clear();
    }

    public boolean isEmpty() {
        return bookingRuleList.isEmpty();
    }

    /**
     * Sums each row's cumulated value for the partner, e.g. rows giving 30 and -10 yield 20; an
     * empty list yields 0.
     */
    public long getCumulatedValue(final LegalEntityPartnerItemTreeDataNode partner) {
        long deltaValue = 0L;

        for (final BookingRuleRowContainer bookingRuleRow : bookingRuleList) {
            deltaValue += bookingRuleRow.getValueDataContainer().getCumulatedValue(partner);
        }
        return deltaValue;
    }

    /**
     * With no rows, a single error is added; otherwise each row reports its own errors with its
     * zero-based index.
     */
    void appendErrors(final UITextBlockGlobalBuilder errorBuilder) {
        if (bookingRuleList.isEmpty()) {
            errorBuilder.append("\n- ").append((Data) UIText.DE("Es muss mindestens eine Position/Konto angegeben werden."));
        } else {
            for (int i = 0; i < bookingRuleList.size(); i++) {
                bookingRuleList.get(i).appendErrors(errorBuilder, i);
            }
        }
    }

    void writeToMap(final Map<String, Object> panelDataMap) {
        // Puts a fresh ArrayList, so changes to the list in the panel map do not alter this
        // container's list, though both lists hold the same row objects.
        panelDataMap.put("BookingRuleList", new ArrayList<>(bookingRuleList));
        panelDataMap.put("LeadOverDeltaProvideSubPositionAndAccount", deltaProvideSubPositionAndAccount);
    }

    void readFromMap(final Map<String, Object> panelDataMap) {
        // Cleared first so that rows from an earlier state are replaced rather than appended to.
        bookingRuleList.clear();
        bookingRuleList.addAll((List<BookingRuleRowContainer>) panelDataMap.get("BookingRuleList"));
        deltaProvideSubPositionAndAccount =
                (Boolean) panelDataMap.get("LeadOverDeltaProvideSubPositionAndAccount");
    }

    void fitToMonthRange(final MonthRange range) {
        for (final BookingRuleRowContainer bookingRuleRow : bookingRuleList) {
            bookingRuleRow.fitToMonthRange(range);
        }
    }
}
