package com.calnolio.adam.shared.employee;

import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Zählt die möglichen Rollen eines Nutzers in einer PersonDevelopment auf.
 *
 */
public enum EmployeeRole {
    NONE(UIText.DE("Du darfst das Dokument nicht bearbeiten oder ansehen.")),
    EMPLOYEE(UIText.DE("Du siehst oder bearbeitest das Dokument in der Rolle 'Mitarbeiter'.")),
    SUPERVISOR(UIText.DE("Du siehst oder bearbeitest das Dokument in der Rolle 'Führungskraft'.")),
    FOUR_EYES_SUPERVISOR(UIText.DE("Du siehst oder bearbeitest das Dokument in der Rolle '4-Augen-Führungskraft'."));

    /**
     * Text shown to the user to explain the role, fixed per constant.
     */
    private final Data description;
    
    /**
     * Konstruiert eine Rolle.
     * 
     * @param description
     *            die Rollenbeschreibung
     */
    private EmployeeRole(@NotNull Data description) {
        this.description = description;
    }
    
    /**
     * Holt die Beschreibung
     * 
     * @return die Beschreibung
     */
    public @NotNull Data getDescriptionMessage() {
        return description;
    }

    /**
     * Gibt zurück, ob dieses Rolle die Berechtigung zum Bearbeiten an sich
     * binden darf.
     *
     * @return ob die Rolle eine Bearbeiterrolle ist.
     */
    public boolean isEditor() {
        // FOUR_EYES_SUPERVISOR can read but never edits; NONE neither reads by role nor edits.
        return this == EMPLOYEE || this == SUPERVISOR;
    }

    /**
     * <p>
     * Gibt zurück, ob der CurrentUser Leseberechtigung auf diesem Formular
     * hat.
     * </p>
     * <p>
     * Jede Rolle außer NONE darf lesen. Außerdem dürfen Nutzer mit der
     * Personal-Berechtigung für Mitarbeiterformulare alle Formulare lesen.
     * </p>
     *
     * @return ob der CurrentUser Leseberechtigung auf diesem Formular hat
     */
    public boolean hasReadAccess() {
        // Because || short-circuits, the permission is checked only for NONE; every other role
        // reads without asking the SecurityManager.
        return this != NONE || com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION);
    }
}
