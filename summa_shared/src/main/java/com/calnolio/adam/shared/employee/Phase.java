package com.calnolio.adam.shared.employee;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Zählt die (Bearbeitungs-) Phasen auf, in denen sich ein PersonDevelopment
 * befinden kann.
 *
 */
public enum Phase {

    /**
     * Declaration order is the workflow order from INIT to SIGN; isEqualOrLater, between and
     * getNextPhase compare ordinals, so moving or inserting a constant changes their results.
     */
    INIT(UIText.DE("Initialisieren"), Symbol.INIT_FORM), PREPARE(UIText.DE("Private Notizen erstellen"), Symbol.BALL_PEN_BLUE), EMPLOYEE(UIText.DE("Ausfüllen durch Mitarbeiter"), Symbol.EMPLOYEE), TEAM_L(UIText.DE("Ausfüllen durch Führungskraft"), Symbol.TEAM_LEADER), TALK(UIText.DE("Mitarbeitergespräch"), Symbol.TALK), SIGN(UIText.DE("Unterschreiben"), Symbol.SIGN_DOCUMENT);
    private final Symbol mainSymbol;
    private final UIText text;

    /**
     * Legt die Phase mit dem übergebenen Text an.
     *
     * @param text der Text
     * @param mainSymbol das mit dieser Phase verknüpfte Symbol
     */
    Phase(@NotNull UIText text, Symbol mainSymbol) {
        this.text = text;
        this.mainSymbol = mainSymbol;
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
     * Holt den ohne Dekorationen verwendeten Haupt-Icon für diese Phase.
     *
     * @return der Haupt-Icon für diese Phase
     */
    public Symbol getMainSymbol() {
        return this.mainSymbol;
    }

    /**
     * Erzeugt das Symbol, das für eine Phase mit diesem PhaseState
     * anzuzeigen ist.
     *
     * @param state der Zustand, für den das Symbol erzeugt wird
     * @return das Status-Icon für diesen Zustand
     */
    public Symbol getSymbol(PhaseState state) {
        switch (state) {
            case PLEASE_START:
                return Symbol.createCascadingSymbol(mainSymbol, Symbol.SMALL_PLAY);
            case WORK_IN_PROGRESS:
                return Symbol.createCascadingSymbol(mainSymbol, Symbol.SMALL_FLASH_16);
            case FINISHED:
                return Symbol.createCascadingSymbol(mainSymbol, Symbol.SMALL_OK_16);
        }
        // Reached only for a PhaseState constant without a case above; a null state already fails
        // at the switch with a NullPointerException.
        throw new IllegalArgumentException("unknown phaseState: " + state.name());
    }

    /**
     * Gibt zurück, ob diese Phase gleich der übergebenen Phase ist oder sich
     * später als diese befindet.
     *
     * @param compareTo die Phase, mit der diese Phase verglichen wird
     * @return ob diese Phase gleich der übergebenen Phase oder später in der
     *         Reihenfolge steht
     */
    public boolean isEqualOrLater(Phase compareTo) {
        // E.g. TALK.isEqualOrLater(EMPLOYEE) and TALK.isEqualOrLater(TALK) are true,
        // EMPLOYEE.isEqualOrLater(TALK) is false.
        return this.ordinal() >= compareTo.ordinal();
    }

    /**
     * Gibt zurück, ob diese Phase innerhalb der beiden Grenz-Phasen liegt
     *
     * @param start die Grenz-Phase am Anfang
     * @param end die Grenz-Phase am Ende
     * @return ob diese Phase innerhalb der beiden Grenz-Phasen liegt
     */
    public boolean between(Phase start, Phase end) {
        // Both bounds are inclusive: between(EMPLOYEE, TALK) holds for EMPLOYEE, TEAM_L and TALK.
        // If start lies after end, no phase qualifies.
        if (start.ordinal() > this.ordinal()) {
            return false;
        }
        if (this.ordinal() > end.ordinal()) {
            return false;
        }
        return true;
        
    }
    
    /**
     * Ermittelt die Phase, die auf diese Phase folgt.
     * 
     * @return die Phase nach dieser Phase oder diese Phase, falls keine nächste
     *         Phase existiert
     */
    public Phase getNextPhase() {
        // SIGN is the last constant; without this guard ordinal() + 1 would run past values().
        // E.g. TALK gives SIGN, SIGN gives SIGN.
        if (equals(Phase.SIGN)) {
            return this;
        } else {
            return values()[this.ordinal() + 1];
        }
    }
}
