/*
 * Defines the fixed set of summa state types, each supplying its own help ID, an error headline,
 * an OK headline and a folder name through StateTypeInterface. Every constant overrides the same
 * four methods with German UI text, so adding a state means adding a constant with all four
 * bodies. The static getSarahAndSummaStates method merges these constants with the state types
 * from SarahKeys into one array, with the summa constants first.
 */
package com.calnolio.summa.shared;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.shared.SarahKeys;
import com.calnolio.sarah.shared.state.StateTypeInterface;

import java.lang.reflect.Array;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

public enum StateType implements StateTypeInterface {

    /**
     * The help ID key is "StateDPSection_" followed by the constant's name, so renaming a constant
     * should also keep its help key in step.
     */
    StatisticModelAssignments {
        // @Nullable marks that the interface allows a missing help ID, though each constant here
        // returns the result of HelpID.create.
        @Nullable
        public HelpID getHelpID() {
            return HelpID.create("StateDPSection_StatisticModelAssignments");
        }

        // The error headline ends with a colon because the items in error are listed below it; the
        // OK headline is a complete sentence used when there is nothing to list.
        public UIText createErrorStateHeadline() {
            return UIText.DE(
                "Folgende Arbeitsbereiche weisen fehlerhafte Zuordnungen auf:");
        }

        public UIText createOkStateHeadline() {
            return UIText.DE(
                "In sämtlichen Arbeitsbereichen, für die der Zuordnungsstatus überwacht werden soll," +
                    " sind die Zuordnungen korrekt.");
        }

        // The folder name labels the group that holds the items in this error state.
        public UIName getFolderName() {
            return UIName.DE("Arbeitsbereiche mit fehlerhafter Zuordnung");
        }
    },

    TimeLevelUnsynchronized {
        @Nullable
        public HelpID getHelpID() {
            return HelpID.create("StateDPSection_TimeLevelUnsynchronized");
        }

        public UIText createErrorStateHeadline() {
            return UIText.DE("Folgende Plan-Datenebenen sind nicht synchronisiert:");
        }

        public UIText createOkStateHeadline() {
            return UIText.DE("Sämtliche Plan-Datenebenen sind mit der Ist-Datenebene synchronisiert.");
        }

        public UIName getFolderName() {
            return UIName.DE("Unsynchronisierte Plan-Datenebenen");
        }
    },

    TimeLevelOpenMonths {
        @Nullable
        public HelpID getHelpID() {
            return HelpID.create("StateDPSection_TimeLevelOpenMonths");
        }

        public UIText createErrorStateHeadline() {
            return UIText.DE("Vor folgenden Plan-Datenebenen sind Ist-Perioden geöffnet:");
        }

        public UIText createOkStateHeadline() {
            return UIText.DE("Sämtliche Ist-Perioden vor Beginn der Plan-Datenebenen sind geschlossen.");
        }

        public UIName getFolderName() {
            return UIName.DE("Plan-Datenebenen, vor denen Ist-Perioden geöffnet sind");
        }
    },

    JournalRecalculationNecessary {
        @Nullable
        public HelpID getHelpID() {
            return HelpID.create("StateDPSection_JournalRecalculationNecessary");
        }

        public UIText createErrorStateHeadline() {
            return UIText.DE(
                "In folgenden Plan-Datenebenen sind abhängige Geschäftsvorfälle mit veralteter " +
                    "Berechnungsgrundlage vorhanden:");
        }

        public UIText createOkStateHeadline() {
            return UIText.DE("Sämtliche abhängige Geschäftsvorfälle basieren auf aktuellen Berechnungsgrundlagen.");
        }

        public UIName getFolderName() {
            return UIName.DE("Abhängige Geschäftsvorfälle mit veralteter Berechnungsgrundlage");
        }
    },

    JournalRecalculationFailed {
        @Nullable
        public HelpID getHelpID() {
            return HelpID.create("StateDPSection_JournalRecalculationFailed");
        }

        public UIText createErrorStateHeadline() {
            return UIText.DE(
                "In folgenden Plan-Datenebenen konnte die Neuberechnung der abhängiger Geschäftsvorfälle " +
                    "nicht vollständig durchgeführt werden:");
        }

        public UIText createOkStateHeadline() {
            return UIText.DE(
                "In sämtlichen Plan-Datenebenen konnte die Neuberechnung der abhängigen " +
                    "Geschäftsvorfälle vollständig durchgeführt werden.");
        }

        public UIName getFolderName() {
            return UIName.DE("Unvollständige Neuberechnung von abhängigen Geschäftsvorfällen");
        }
    },

    BusinessEventConfigurationInvalid {
        @Nullable
        public HelpID getHelpID() {
            return HelpID.create("StateDPSection_BusinessEventConfigurationInvalid");
        }

        public UIText createErrorStateHeadline() {
            return UIText.DE(
                "Folgende Plan-Datenebenen enthalten Geschäftsvorfälle deren Konfiguration ungültig ist:");
        }

        public UIText createOkStateHeadline() {
            return UIText.DE("Die Konfiguration sämtlicher Geschäftsvorfälle ist gültig.");
        }

        public UIName getFolderName() {
            return UIName.DE("Geschäftsvorfälle mit fehlerhafter Konfiguration");
        }
    },

    /**
     * The lone semicolon ends the constant list, which Java requires before the shared static
     * members that follow.
     */
    ;

    /* Shared methods */

    /**
     * Returns all summa state types followed by all sarah state types.
     *
     * @return array containing the summa and sarah state types
     */
    public static StateTypeInterface[] getSarahAndSummaStates() {
        // values() returns a fresh array on each call, so the arrays copied below are never the
        // enum's internal ones.
        final StateType[] summaStates = StateType.values();
        final SarahKeys.Constants.StateType[] sarahStates = SarahKeys.Constants.StateType.values();

        // Array.newInstance with the interface class builds a StateTypeInterface[] sized for both
        // sets; with the six constants above and, for example, four sarah types, the length is 10.
        final StateTypeInterface[] states = (StateTypeInterface[]) Array.newInstance(StateTypeInterface.class, summaStates.length + sarahStates.length);
        // The summa constants fill indexes 0 to summaStates.length - 1, in declaration order.
        System.arraycopy(summaStates, 0, states, 0, summaStates.length);
        // The sarah types start right after the summa block; with six summa constants they begin
        // at index 6.
        System.arraycopy(sarahStates, 0, states, summaStates.length, sarahStates.length);

        return states;
    }

}
