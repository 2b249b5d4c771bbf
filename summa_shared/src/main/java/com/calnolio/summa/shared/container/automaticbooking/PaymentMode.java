/*
 * Lists the three payment modes a payment booking part can use. Each mode has a fixed byte for
 * legacy storage, a German title and a persistent name. getFromLegacy maps a stored byte back to
 * its mode, and toString gives the localized title.
 */
package com.calnolio.summa.shared.container.automaticbooking;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public enum PaymentMode {
    INSTANT_PAYMENT((byte) 0, UIText.DE("sofort zahlungswirksam"), "instantPayment"),
    DELAYED_PAYMENT((byte) 1, UIText.DE("zeitversetzte Zahlung"), "delayedPayment"),
    DEPOSIT_ACTIVITY((byte) 2, UIText.DE("Anzahlungsgeschäft"), "depositActivity");

    /**
     * The values 0, 1 and 2 are the only ones getFromLegacy accepts.
     */
    private final byte legacyByte;
    private final String persistentName;
    private final UIText title;

    PaymentMode(final byte legacyByte, @NotNull final UIText title, final String persistentName) {
        this.persistentName = persistentName;
        this.legacyByte = legacyByte;
        this.title = title;
    }

    public byte getLegacyByte() {
        return this.legacyByte;
    }

    @Override
    public String toString() {
        // Used as display text in the detail string and in the report cells.
        return DisplayDataFormatContextManager.toDisplayString((Data) this.title);
    }

    @NotNull
    public UIText getTitle() {
        return this.title;
    }

    public String getPersistentName() {
        return this.persistentName;
    }

    /**
     * Looks the byte up linearly over all modes; for example, 1 gives DELAYED_PAYMENT, and any
     * byte outside 0 to 2 throws IllegalStateException.
     */
    public static PaymentMode getFromLegacy(final byte legacyValue) {
        for (final PaymentMode currentMode : values()) {
            if (currentMode.getLegacyByte() == legacyValue) {
                return currentMode;
            }
        }
        throw new IllegalStateException("snh: no paymentmode found for " + legacyValue);
    }
}
