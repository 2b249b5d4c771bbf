package com.calnolio.adam.shared.employee;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Zählt die möglichen Gesprächstypen auf.
 *
 */
public enum TalkType {

    /**
     * isRateSuperviserType and isTrialTalk split the five constants into two disjoint groups; a
     * new constant belongs to neither until it is added to one of them.
     */
    ANNUAL_INTERVIEW(UIText.DE("Jährliches Mitarbeitergespräch")),
    TRIMESTER_INTERVIEW(UIText.DE("Unterjähriges Zwischengespräch")),
    ON_RAMP_0_INTERVIEW(UIText.DE("Gespräch nach Einstellung")),
    ON_RAMP_INTERVIEW(UIText.DE("Gespräch während der Probezeit")),
    TAKE_OVER_INTERVIEW(UIText.DE("Übernahmegespräch"));
    private final UIText text;

    /**
     * Konstruiert einen TalkType.
     *
     * @param text der Text zur Beschreibung des Gesprächstyps
     */
    TalkType(@NotNull UIText text) {
        this.text = text;
    }

    /**
     * Gibt den Text zurück.
     *
     * @return der Text zur Benennung dieses Gesprächstyps.
     */
    public UIText getText() {
        return this.text;
    }

    /**
     * Gibt den Text dieses Gesprächstyps zurück.
     *
     * @return der Text zur Beschreibung dieses Gesprächstyps
     */
    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString(this.text);
    }

    /**
     * Gibt zurück, ob dieser Gesprächstyp <code>ANNUAL_INTERVIEW</code>
     * oder <code>TRIMESTER_INTERVIEW</code> ist.
     *
     * @return ob dieser Gesprächstyp <code>ANNUAL_INTERVIEW</code> oder
     * <code>TRIMESTER_INTERVIEW</code> ist
     */
    public boolean isRateSuperviserType() {
        // Annual and trimester talks only; the three trial-period talks return false here.
        return this == ANNUAL_INTERVIEW || this == TRIMESTER_INTERVIEW;
    }

    /**
     * Gibt zurück, ob dieser Gesprächstyp ein Ereignis der Probezeit bezeichnet
     * (also <code>ON_RAMP_INTERVIEW</code>, <code>ON_RAMP_0_INTERVIEW</code> oder
     * <code>TAKE_OVER_INTERVIEW</code>).
     *
     * @return ob dieser Gesprächstyp ein Ereignis der Probezeit bezeichnet
     */
    public boolean isTrialTalk() {
        // Exactly the constants for which isRateSuperviserType returns false.
        return this == ON_RAMP_0_INTERVIEW || this == ON_RAMP_INTERVIEW || this == TAKE_OVER_INTERVIEW;
    }
}
