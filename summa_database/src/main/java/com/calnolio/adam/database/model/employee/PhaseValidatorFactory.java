/*
 * Holds a static registry from Phase to a validator that can veto a form's phase-state change by
 * throwing IllegalUserActionException. The static block registers one validator each for EMPLOYEE,
 * TALK and SIGN. createValidator returns a do-nothing validator for any other phase. Validators
 * that check several conditions collect every failed one into a single multi-line message rather
 * than stopping at the first.
 */
package com.calnolio.adam.database.model.employee;

import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;

public class PhaseValidatorFactory {

    /**
     * Filled once during class initialization and only read afterwards.
     */
    private static final Map<Phase, PhaseValidator> validatorsByPhase = new HashMap<>();

    private static final PhaseValidator noOpValidator = (state, form) -> {
    };

    private static void registerValidator(Phase phase, PhaseValidator validator) {
        // Rejecting a second registration prevents one phase silently replacing another phase's
        // validator.
        if (validatorsByPhase.containsKey(phase)) {
            throw new IllegalArgumentException("phase validator already registered for phase: " + phase);
        }
        validatorsByPhase.put(phase, validator);
    }

    public static PhaseValidator createValidator(Phase phase) {
        // For example, any phase other than EMPLOYEE, TALK or SIGN gets noOpValidator and every
        // state change passes.
        return validatorsByPhase.getOrDefault(phase, noOpValidator);
    }

    private static final PhaseValidator finishedValidator = (state, form) -> {
        // Only the move to FINISHED is checked; every other target state passes.
        if (state == PhaseState.FINISHED) {
            UITextBlockGlobalBuilder newText = UITextBlockGlobalBuilder.create();

            if (!form.allEntriesFilled()) {
                newText.append((Data) UIText.DE("Du musst Deine Bewertung vollständig abgeschlossen haben, bevor Du die Phase beenden darfst!"));
            }

            // Only talk types that rate the supervisor also require the employee's rating of their
            // supervisor to be filled.
            if (form.getTalkType().isRateSuperviserType() && !form.hasFilledEmployeeData()) {
                // A line break is added only if an earlier message exists. If both checks fail,
                // the user sees two lines; if one fails, one line.
                if (!newText.isEmpty()) {
                    newText.appendLine();
                }
                newText.append((Data) UIText.DE("Du musst Deine Führungskraft vollständig bewertet haben, bevor Du die Phase beenden darfst!"));
            }

            if (!newText.isEmpty()) {
                throw new IllegalUserActionException((Data) newText.toUITextBlock());
            }
        }
    };

    private static final PhaseValidator talkValidator = (state, form) -> {
        // Applies only when the new state is PLEASE_START, and only for annual interviews that
        // have no salary adjustment offer yet.
        if (state == PhaseState.PLEASE_START) {
            if (form.getTalkType() != TalkType.ANNUAL_INTERVIEW) {
                return;
            }

            if (form.getSalaryAdjustment().isSalaryAdjustmentOfferPresent()) {
                return;
            }

            // The message depends on who acts: users without the HR permission are told HR still
            // has to fill the salary tab, while HR users are asked to fill it themselves.
            if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)) {
                throw new IllegalUserActionException((Data) UIText.DE("TeamHR muss noch den Reiter 'Gehaltsanpassung' ausfüllen!"));
            } else {
                throw new IllegalUserActionException((Data) UIText.DE("Bitte fülle den Reiter 'Gehaltsanpassung' aus!"));
            }
        }
    };

    private static final PhaseValidator signValidator = (state, form) -> {
        if (state == PhaseState.PLEASE_START) {
            UITextBlockGlobalBuilder newText = UITextBlockGlobalBuilder.create();

            // A rejected salary offer blocks signing only for annual interviews.
            if (form.getTalkType() == TalkType.ANNUAL_INTERVIEW) {
                if (!form.getSalaryAdjustment().isOfferAccepted()) {
                    newText.append((Data) UIText.DE("Der Mitarbeiter hat das Gehaltsangebot abgelehnt. Bitte klärt diesen Punkt!"));
                }
            }

            if (!form.getPerformanceReview().hasDate()) {
                if (!newText.isEmpty()) {
                    newText.appendLine();
                }
                newText.append((Data) UIText.DE("Du musst für das Gespräch ein Datum hinterlegen!"));
            }

            // Both the development agreement and the training agreement must exist; a missing one
            // adds the planning message.
            if (!form.getDevelopment().getDevelopment().hasAgreement() || !form.getDevelopment().getTraining().hasAgreement()) {
                if (!newText.isEmpty()) {
                    newText.appendLine();
                }
                newText.append((Data) UIText.DE("Du musst auf dem Reiter 'Planung' Vereinbarungen hinterlegen!"));
            }

            if (!newText.isEmpty()) {
                throw new IllegalUserActionException((Data) newText.toUITextBlock());
            }
        }
    };

    static {
        registerValidator(Phase.EMPLOYEE, finishedValidator);
        registerValidator(Phase.TALK, talkValidator);
        registerValidator(Phase.SIGN, signValidator);
    }

    public interface PhaseValidator {
        /**
         * Implementations signal rejection by throwing; a normal return means the new state is
         * allowed.
         */
        void validateThrowIllegalUserActionException(PhaseState newState, EmployeeForm form) throws IllegalUserActionException;
    }

}
