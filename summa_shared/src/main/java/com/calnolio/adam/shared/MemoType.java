/*
 * Fixed catalogue of memo types. Each has a type code, a separate sort position, a German label
 * and a symbol. The static block indexes the constants by code and builds a list sorted by sort
 * position for display. Lookup by code falls back to OTHER. Equality and hashing use the code,
 * while ordering uses the sort position.
 */
package com.calnolio.adam.shared;

import com.calnolio.lisa.widgets.FormattedObject;
import com.calnolio.lisa.widgets.table.LNCellImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.Translatable;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_locale.BaseLocaleManager;

import org.jetbrains.annotations.NotNull;

public class MemoType implements Serializable, Comparable<MemoType>, FormattedObject, Translatable {

    /**
     * The first number is the type code and the second is the sort position. The two orders
     * differ: INFOS_REQUESTED has code 405 but sorts before INFOS_SENT, which has code 400.
     */
    public static final MemoType OTHER = new MemoType(10, 1, UIText.DE("Sonstiges"), Symbol.NIL);

    public static final MemoType TELEPHONE = new MemoType(100, 2, UIText.DE("Telefonat"), Symbol.NIL);
    public static final MemoType PRESENTATION_AT_CLIENT = new MemoType(200, 5, UIText.DE("Präsentation vor Ort"), Symbol.NIL);
    public static final MemoType WEB_PRESENTATION = new MemoType(210, 6, UIText.DE("Web-Präsentation"), Symbol.NIL);
    public static final MemoType MEETING = new MemoType(220, 7, UIText.DE("Meeting"), Symbol.MEETING_16);
    public static final MemoType EMAIL = new MemoType(300, 8, UIText.DE("E-Mail"), Symbol.NIL);
    public static final MemoType INFOS_REQUESTED = new MemoType(405, 9, UIText.DE("Produktinformationen angefordert"), Symbol.NIL);
    public static final MemoType INFOS_SENT = new MemoType(400, 10, UIText.DE("Produktinformationen verschickt"), Symbol.NIL);
    public static final MemoType OFFER_SENT = new MemoType(410, 11, UIText.DE("Angebot verschickt"), Symbol.NIL);
    public static final MemoType CONTRACT_SENT = new MemoType(420, 12, UIText.DE("Vertrag verschickt"), Symbol.NIL);
    public static final MemoType ORDER_CONFIRMED = new MemoType(430, 13, UIText.DE("Bestelleingang - bestätigt"), Symbol.NIL);
    public static final MemoType BILLING_AUTHORISED = new MemoType(440, 14, UIText.DE("Rechnung freigegeben"), Symbol.NIL);
    public static final MemoType BILL_LICENSE = new MemoType(441, 15, UIText.DE("Rechnung Lizenz gestellt"), Symbol.NIL);
    public static final MemoType BILL_PREMIUM_SERVICE = new MemoType(442, 16, UIText.DE("Rechnung Wartung gestellt"), Symbol.NIL);
    public static final MemoType BILL_HOSTING = new MemoType(443, 17, UIText.DE("Rechnung Hosting gestellt"), Symbol.NIL);
    public static final MemoType BILL_EVENT = new MemoType(444, 18, UIText.DE("Rechnung Veranstaltung gestellt"), Symbol.NIL);
    public static final MemoType REMINDER = new MemoType(500, 19, UIText.DE("Wiedervorlage"), Symbol.COUNTERBOOKINGRULES_16);
    public static final MemoType NEWSLETTER_SENT = new MemoType(600, 20, UIText.DE("Newsletter versandt"), Symbol.NIL);
    public static final MemoType SERIALLETTER_SENT = new MemoType(620, 21, UIText.DE("Serienbrief versandt"), Symbol.NIL);
    public static final MemoType NO_INTEREST = new MemoType(700, 22, UIText.DE("Aktion beendet - kein Interesse"), Symbol.NIL);

    /**
     * These maps are declared after the constants, so the constants are built first. The
     * constructor must not touch these maps, because they are still null while the constants are
     * being created.
     */
    private static final Map<Integer, MemoType> typesById = new HashMap<>();
    private static final List<MemoType> allTypes = new ArrayList<>(6);

    static {

        typesById.put(OTHER.getTypeKey(), OTHER);
        typesById.put(TELEPHONE.getTypeKey(), TELEPHONE);
        typesById.put(PRESENTATION_AT_CLIENT.getTypeKey(), PRESENTATION_AT_CLIENT);
        typesById.put(WEB_PRESENTATION.getTypeKey(), WEB_PRESENTATION);
        typesById.put(MEETING.getTypeKey(), MEETING);
        typesById.put(EMAIL.getTypeKey(), EMAIL);
        typesById.put(INFOS_REQUESTED.getTypeKey(), INFOS_REQUESTED);
        typesById.put(INFOS_SENT.getTypeKey(), INFOS_SENT);
        typesById.put(OFFER_SENT.getTypeKey(), OFFER_SENT);
        typesById.put(CONTRACT_SENT.getTypeKey(), CONTRACT_SENT);
        typesById.put(ORDER_CONFIRMED.getTypeKey(), ORDER_CONFIRMED);
        typesById.put(BILLING_AUTHORISED.getTypeKey(), BILLING_AUTHORISED);
        typesById.put(BILL_LICENSE.getTypeKey(), BILL_LICENSE);
        typesById.put(BILL_PREMIUM_SERVICE.getTypeKey(), BILL_PREMIUM_SERVICE);
        typesById.put(BILL_HOSTING.getTypeKey(), BILL_HOSTING);
        typesById.put(BILL_EVENT.getTypeKey(), BILL_EVENT);
        typesById.put(REMINDER.getTypeKey(), REMINDER);
        typesById.put(NEWSLETTER_SENT.getTypeKey(), NEWSLETTER_SENT);
        typesById.put(SERIALLETTER_SENT.getTypeKey(), SERIALLETTER_SENT);
        typesById.put(NO_INTEREST.getTypeKey(), NO_INTEREST);

        // HashMap values come out in no defined order, so the list is sorted by sortOrder
        // afterwards. The ArrayList capacity of 6 simply grows to hold all 20 entries.
        allTypes.addAll(typesById.values());
        Collections.sort(allTypes);
    }

    /**
     * An unknown code does not fail. For example, 999 gives OTHER, just like 10.
     */
    public static MemoType getMemoType(int typeCode) {
        MemoType memoType = typesById.get(typeCode);

        if (memoType == null) {
            memoType = OTHER;
        }
        return memoType;
    }

    /**
     * Returns a read-only view over the sorted list; callers cannot reorder or extend it.
     */
    public static List<MemoType> getMemoList() {

        return Collections.unmodifiableList(allTypes);
    }

    //-----------------------------------------------------------------------------------------------------------------

    private int sortOrder;
    private int typeCode;
    private Symbol symbol;
    private UIText label;

    private MemoType(int typeCode, int sortOrder, @NotNull UIText label, @NotNull Symbol symbol) {

        this.typeCode = typeCode;
        this.sortOrder = sortOrder;
        this.label = label;
        this.symbol = symbol;
    }

    @NotNull
    public Symbol getSymbol() {

        return symbol;
    }

    /**
     * Always null here; the symbol is available through getSymbol.
     */
    public LNCellImage getImage() {

        return null;
    }

    /**
     * Boxed so it can serve directly as the map key in the static block.
     */
    private Integer getTypeKey() {

        return typeCode;
    }

    public int getType() {

        return typeCode;
    }

    @NotNull
    public Data toData() {

        return toData(BaseLocaleManager.getDataFormatContext());
    }

    @NotNull
    public Data toData(@NotNull DataFormatContext context) {

        return (Data) label;
    }

    @Override
    public String toString() {

        // The supplier defers toData, and with it the default format context, to the
        // display-string helper.
        return DisplayDataFormatContextManager.toDisplayString((Supplier<Data>) this::toData);
    }

    @Override
    public int compareTo(MemoType other) {

        return sortOrder - other.sortOrder;
    }

    @Override
    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }
        if (!(object instanceof MemoType)) {
            return false;
        }
        MemoType memoType = (MemoType) object;
        return typeCode == memoType.typeCode;
    }

    @Override
    public int hashCode() {

        return typeCode;
    }
}
