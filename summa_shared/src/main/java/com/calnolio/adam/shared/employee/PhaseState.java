package com.calnolio.adam.shared.employee;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * States within one phase in progress order; isEqualOrLater and between compare ordinals, and
 * Phase.getSymbol needs a case for every constant.
 */
public enum PhaseState {

    PLEASE_START(UIText.DE("Bitte starten")), WORK_IN_PROGRESS(UIText.DE("in Arbeit")), FINISHED(UIText.DE("Fertig"));
    private final UIText text;

    /**
     * Konstruiert einen PhaseState.
     *
     * @param uIText der Text zur Beschreibung der Phase
     */
    PhaseState(@NotNull UIText uIText) {
        this.text = uIText;
    }

    /**
     * Gibt den Text zurück.
     *
     * @return der Text der Phase
     */
    public @NotNull UIText getText() {
        return this.text;
    }

    /**
     * Gibt den Text zurück.
     *
     * @return der Text der Phase
     */
    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString(this.text);
    }

    /**
     * Gibt zurück, ob der Zustand gleich dem übergebenen Zustand ist oder sich
     * später als dieser befindet.
     *
     * @param compareTo der Zustand, mit dem dieser verglichen wird
     * @return ob der Zustand gleich dem übergebenen Zustand oder später in der
     * Phase ist.
     */
    public boolean isEqualOrLater(PhaseState compareTo) {
        return this.ordinal() >= compareTo.ordinal();
    }

    /**
     * Gibt zurück, ob dieser Zustand innerhalb der beiden Grenz-Zustände liegt
     *
     * @param start der Grenz-Zustand am Anfang
     * @param end der Grenz-Zustand am Ende
     * @return ob dieser Zustand innerhalb der beiden Grenz-Zustände liegt
     */
    public boolean between(PhaseState start, PhaseState end) {
        // Inclusive bounds, e.g. between(PLEASE_START, WORK_IN_PROGRESS) is false only for
        // FINISHED; a start after end matches nothing.
        return start.ordinal() <= this.ordinal() && this.ordinal() <= end.ordinal();
    }
}
