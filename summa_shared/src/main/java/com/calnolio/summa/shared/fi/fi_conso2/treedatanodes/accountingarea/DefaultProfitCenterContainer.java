/*
 * Holds the default profit center settings for a booking context. The three factories each fix a
 * State, and the private constructor stores it with the legal-entity flag in a BookingStateHolder.
 * The caller can change bookBalanceProfitCenterSpecific while the starting value is kept, so a
 * switch from off to on can be detected later.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public final class DefaultProfitCenterContainer implements Serializable {

    /**
     * No profit center is kept, and both the balance flag and the more-than-one flag are false.
     */
    public static DefaultProfitCenterContainer createForNoProfitCenter(
            final boolean legalEntityBooked) {
        return new DefaultProfitCenterContainer(State.NO_PROFIT_CENTER, legalEntityBooked, false,
                null, false);
    }

    @NotNull
    public static DefaultProfitCenterContainer createForDisabledProfitCenter(
            final IdentifiableView profitCenter, final boolean legalEntityBooked) {
        // Keeps the profit center but forces both flags to false.
        return new DefaultProfitCenterContainer(State.DISABLED_DEFAULT_PROFIT_CENTER,
                legalEntityBooked, false, profitCenter, false);
    }

    /**
     * Only this factory passes the caller's balance flag and more-than-one flag through.
     */
    public static DefaultProfitCenterContainer createForEnabledProfitCenter(
            final boolean bookBalanceProfitCenterSpecific,
            final IdentifiableView profitCenter,
            final boolean moreThanOneProfitCenter,
            final boolean legalEntityBooked) {
        return new DefaultProfitCenterContainer(State.ENABLED_DEFAULT_PROFIT_CENTER,
                legalEntityBooked, bookBalanceProfitCenterSpecific, profitCenter,
                moreThanOneProfitCenter);
    }

    public enum State {
        NO_PROFIT_CENTER, DISABLED_DEFAULT_PROFIT_CENTER, ENABLED_DEFAULT_PROFIT_CENTER
    }

    private final BookingStateHolder bookingStateHolder;
    private final IdentifiableView profitCenter;
    /**
     * Snapshot taken at construction that hasChangedToBookBalanceProfitCenterSpecific compares
     * against.
     */
    private final boolean initiallyBookBalanceProfitCenterSpecific;
    private final boolean moreThanOneProfitCenter;

    /**
     * The only mutable field; it starts equal to the snapshot and changes only through the setter.
     */
    private boolean bookBalanceProfitCenterSpecific;

    private DefaultProfitCenterContainer(final State state, final boolean legalEntityBooked,
            final boolean bookBalanceProfitCenterSpecific, final IdentifiableView profitCenter,
            final boolean moreThanOneProfitCenter) {
        // The State is kept only inside this holder, with no separate field here.
        this.bookingStateHolder = new BookingStateHolder(legalEntityBooked, state);

        this.initiallyBookBalanceProfitCenterSpecific = bookBalanceProfitCenterSpecific;
        this.bookBalanceProfitCenterSpecific = this.initiallyBookBalanceProfitCenterSpecific;

        this.profitCenter = profitCenter;
        this.moreThanOneProfitCenter = moreThanOneProfitCenter;
    }

    public void setBookBalanceProfitCenterSpecific(
            final boolean bookBalanceProfitCenterSpecific) {
        this.bookBalanceProfitCenterSpecific = bookBalanceProfitCenterSpecific;
    }

    public boolean isMoreThanOneProfitCenter() {
        return moreThanOneProfitCenter;
    }

    public BookingStateHolder getBookingStateHolder() {
        return this.bookingStateHolder;
    }

    public boolean isBookBalanceProfitCenterSpecific() {
        return this.bookBalanceProfitCenterSpecific;
    }

    public boolean hasChangedToBookBalanceProfitCenterSpecific() {
        // True only if the value started false and is now true. Created with false and then set to
        // true gives true; created with true, set to false and back to true gives false.
        return !this.initiallyBookBalanceProfitCenterSpecific
                && this.bookBalanceProfitCenterSpecific;
    }

    public IdentifiableView getProfitCenter() {
        // Null for containers made by createForNoProfitCenter.
        return this.profitCenter;
    }
}
