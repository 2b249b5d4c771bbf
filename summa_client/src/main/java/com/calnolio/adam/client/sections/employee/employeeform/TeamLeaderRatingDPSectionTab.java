/*
 * Team-leader rating tab. Its two factories differ only in title and help text. Both read
 * categories under "teamLeaderformEntryCategories" and bind boxes under the prefix "teamLeader_".
 * prepareUI puts the help text on row 0, above the base class's summary and category panels.
 * updateBy here replaces the base version without calling it, so in this tab it only decides
 * whether the tab is shown.
 */
package com.calnolio.adam.client.sections.employee.employeeform;

import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;

public class TeamLeaderRatingDPSectionTab extends AbstractRatingDPSectionTab {

    public static TeamLeaderRatingDPSectionTab createForEmployeeForm() {
        return new TeamLeaderRatingDPSectionTab(DE("Bewertung Führungskraft"), employeeFormHelpText);
    }

    public static TeamLeaderRatingDPSectionTab createForAnonymousRating() {
        return new TeamLeaderRatingDPSectionTab(DE("Bewertung"), anonymousHelpText);
    }

    /**
     * Static final fields are set during class initialization, before any factory call can use
     * them, even though they are declared after the factories.
     */
    private static final UIText employeeFormHelpText =
            DE("Bitte bewerte Deine Führungskraft. Nur Du selbst siehst Deine Bewertung. Deine Führungskraft, TeamHR " +
               "und Vorstand sehen die Bewertung nur anonymisiert. Es ist nicht erkennbar, welcher Mitarbeiter eine " +
               "Bewertung abgegeben hat, sobald mehr als zwei Mitarbeiter eine Bewertung abgegeben haben. " +
               "Sofern Dein Team nur aus einer Person besteht, musst Du keine Bewertung abgeben. " +
               "Kommentare für Bewertungen sind freiwillig. Sie stellen für die Führungskraft aber wertvolles Feedback dar. "+
               "Auch eine Führungskraft freut sich hin und wieder über ein Lob.");

    private static final UIText anonymousHelpText =
            DE("Bitte bewerte alle Kriterien. Nur Du selbst siehst Deine Bewertung. Der Mitarbeiter des zu bewertenden " +
               "Formulars, TeamHR und Vorstand sehen die Bewertung nur anonymisiert. Es ist nicht erkennbar, welcher " +
               "Mitarbeiter eine Bewertung abgegeben hat, sobald mehr als zwei Mitarbeiter eine Bewertung abgegeben haben. " +
               "Kommentare für Bewertungen sind freiwillig. Sie stellen aber wertvolles Feedback dar.");

    /**
     * Built once per instance from the help text chosen by the factory, and re-added on each
     * activation.
     */
    private final MultiLineLabel infoLabel;

    private TeamLeaderRatingDPSectionTab(@NotNull UIText name, @NotNull UIText helpText) {
        super(name, "teamLeaderformEntryCategories", "teamLeader_");
        infoLabel = new MultiLineLabel(helpText);
    }

    @Override
    public void updateBy(TalkType talkType, EmployeeRole role, Phase phase, PhaseState phaseState, boolean proxyMode) {
        // Shown only to the EMPLOYEE role, for talk types that rate the supervisor, once the phase
        // has reached PREPARE. Because the base updateBy is not called, the rate-box visibility
        // flags and the summary text are never set from here.
        setShow(talkType.isRateSuperviserType()
        && phase.isEqualOrLater(Phase.PREPARE)
        && role == EmployeeRole.EMPLOYEE);
    }

    @NotNull
    @Override
    protected UIText getNoCategoryText() {
        return DE("Es sind keine Bewertungskategorien hinterlegt.");
    }

    @Override
    protected int prepareUI(FormLayout layout) {
        // Row 0 holds the help text; returning 1 makes the base class put its summary label on row
        // 1.
        layout.add(0, 0, infoLabel, FormAlignment.HORIZONTAL_FILL);
        return 1;
    }

}
