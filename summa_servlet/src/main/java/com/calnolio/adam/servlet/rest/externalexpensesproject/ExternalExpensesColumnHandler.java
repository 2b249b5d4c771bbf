/*
 * Turns rows of an expense import into changes to external-expense projects. Each row is validated
 * and stored as a pending row keyed by project id and external ID, and a duplicate key aborts the
 * import. The first row for a project loads that project with a write-permission check.
 * finishExecution then merges the pending rows into each project's existing expenses and saves
 * every touched project.
 */
package com.calnolio.adam.servlet.rest.externalexpensesproject;

import com.calnolio.adam.database.model.externalexpensesproject.Expense;
import com.calnolio.adam.database.model.externalexpensesproject.ExternalExpensesProjectNode;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.summa.servlet.model.structureio.columnhandler.AbstractColumnHandler;
import com.calnolio.summa.servlet.model.structureio.columnhandler.Column;
import com.calnolio.summa.servlet.model.structureio.columnhandler.ObjectHandler;
import com.calnolio.summa.servlet.model.structureio.columnhandler.RowContext;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ln.base_data.InvalidDataException;
import ln.base_data.i18n.UIText;
import ln.base_data.identifier.OID;
import ln.base_data.num.Decimal2;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.text.VarChar;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.Month;
import ln.base_encode.DecodingException;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class ExternalExpensesColumnHandler extends AbstractColumnHandler<ProjectHandler> {
    private static final String PROJECT_HEADER = "Project";
    private static final String ID_HEADER = "ID";
    private static final String MONTH_HEADER = "Month";
    private static final String DATE_HEADER = "Date";
    private static final String EMPLOYEE_HEADER = "Employee";
    private static final String TOTAL_HEADER = "Total";
    private static final String TYPE_HEADER = "Type";
    private static final String CATEGORY_HEADER = "Category";
    private static final String DESCRIPTION_HEADER = "Description";

    /**
     * Six columns are required and three are optional; the boolean passed to each Column marks
     * whether it is required.
     */
    private static final List<Column> COLUMNS = List.of(
            new Column(PROJECT_HEADER, true),
            new Column(ID_HEADER, true),
            new Column(MONTH_HEADER, true),
            new Column(DATE_HEADER, true),
            new Column(EMPLOYEE_HEADER, true),
            new Column(TOTAL_HEADER, true),
            new Column(TYPE_HEADER, false),
            new Column(CATEGORY_HEADER, false),
            new Column(DESCRIPTION_HEADER, false)
    );

    /**
     * Project id to that project's loaded expenses, filled the first time a row names the project;
     * finishExecution saves exactly these projects.
     */
    private final Map<Long, ProjectExpenses> projectNodes = new HashMap<>();
    /**
     * Insertion-ordered, so new expenses are appended in the order their rows appeared in the
     * file.
     */
    private final Map<ExpenseKey, ExpenseRow> pendingRows = new LinkedHashMap<>();

    ExternalExpensesColumnHandler(List<String> headers) throws LNActionException {
        super(headers, COLUMNS);
    }

    @Override
    protected void handleCheckedRow(@NotNull RowContext<ProjectHandler> row) throws LNActionException {
        // Required values are read before any parsing, so a missing required cell is reported even
        // when an earlier cell is malformed.
        String projectValue = getRequiredValue(PROJECT_HEADER, row);
        String idValue = getRequiredValue(ID_HEADER, row);
        String monthValue = getRequiredValue(MONTH_HEADER, row);
        String dateValue = getRequiredValue(DATE_HEADER, row);
        String employeeValue = getRequiredValue(EMPLOYEE_HEADER, row);
        String totalValue = getRequiredValue(TOTAL_HEADER, row);
        String typeValue = getStringValueFor(TYPE_HEADER, row);
        String categoryValue = getStringValueFor(CATEGORY_HEADER, row);
        String descriptionValue = getStringValueFor(DESCRIPTION_HEADER, row);


        long projectId;
        try {
            projectId = Long.parseLong(projectValue);
        } catch (NumberFormatException e) {
            // failInvalidFormat always throws; the return only lets the compiler see projectId as
            // assigned.
            failInvalidFormat(PROJECT_HEADER, projectValue);
            return;
        }

        VarChar externalId;
        try {
            externalId = (VarChar) VarChar.TYPE.decode(idValue);
        } catch (DecodingException e) {
            failInvalidFormat(ID_HEADER, idValue);
            return;
        }

        ExpenseKey key = new ExpenseKey(projectId, externalId);
        // The duplicate check runs right after the key is built, before month, date and the other
        // fields are parsed. The same ID may still appear under two different projects.
        if (pendingRows.containsKey(key)) {
            throw LNActionException.createInternalError(UIText.textDE("Die ID '%1' in Pflichtspalte '%2' wurde für das Projekt '%3' mehrfach vergeben. Bitte geben Sie in der Pflichtspalte '%2' jeden Wert nur einmal an!")
                    .param("%1", Text.valueOf(idValue))
                    .param("%2", Text.valueOf(ID_HEADER))
                    .param("%3", projectId)
                    .build());
        }

        Month month;
        try {
            month = (Month) Month.TYPE.decode(monthValue);
        } catch (DecodingException e) {
            failInvalidFormat(MONTH_HEADER, monthValue);
            return;
        }

        Date date;
        try {
            date = (Date) Date.TYPE.decode(dateValue);
        } catch (DecodingException e) {
            failInvalidFormat(DATE_HEADER, dateValue);
            return;
        }

        Name employee;
        try {
            employee = Name.tryValueOf(employeeValue);
        } catch (InvalidDataException e) {
            failInvalidFormat(EMPLOYEE_HEADER, employeeValue);
            return;
        }

        Decimal2 total;
        try {
            // The total must be a whole number: "12.50" fails Long.parseLong and is reported as an
            // invalid format, while "1250" is accepted.
            total = Decimal2.tryValueOf(Long.parseLong(totalValue));
        } catch (NumberFormatException | InvalidDataException e) {
            failInvalidFormat(TOTAL_HEADER, totalValue);
            return;
        }

        Text type;
        try {
            // A missing optional cell becomes Text.NIL rather than null, so the Expense built
            // later never gets a null type.
            type = typeValue == null ? Text.NIL : Text.tryValueOf(typeValue);
        } catch (InvalidDataException e) {
            failInvalidFormat(TYPE_HEADER, typeValue);
            return;
        }

        Text category;
        try {
            category = categoryValue == null ? Text.NIL : Text.tryValueOf(categoryValue);
        } catch (InvalidDataException e) {
            failInvalidFormat(CATEGORY_HEADER, categoryValue);
            return;
        }

        Text description;
        try {
            description = descriptionValue == null ? Text.NIL : Text.tryValueOf(descriptionValue);
        } catch (InvalidDataException e) {
            failInvalidFormat(DESCRIPTION_HEADER, descriptionValue);
            return;
        }


        // The row is stored only after every field has parsed, so a failing row leaves neither a
        // pending entry nor a loaded project.
        ExpenseRow rowValues = new ExpenseRow(key, month, date, employee, total, type, category, description);

        pendingRows.put(key, rowValues);

        if (!projectNodes.containsKey(rowValues.key.projectId)) {
            projectNodes.put(rowValues.key.projectId, createProjectExpenses(row.getHandler(), rowValues.key.projectId));
        }
    }

    @Override
    protected boolean isCorrectHandler(ObjectHandler<?> h) {
        return h instanceof ProjectHandler;
    }

    /**
     * Merge in three passes: replace linked expenses that match a pending row, append the
     * remaining pending rows as new expenses, then save each project. For example, if project 42
     * holds expenses A and B plus one without an ID, and the file has rows 42/A and 42/C, the
     * result is A (updated), B, C (new), then the one without an ID.
     */
    @Override
    public void finishExecution() {
        for (Map.Entry<Long, ProjectExpenses> entry : projectNodes.entrySet()) {
            long projectOid = entry.getKey();
            ProjectExpenses expenses = entry.getValue();
            for (int i = 0; i < expenses.linkedExpenses.size(); i++) {
                Expense currentExpense = expenses.linkedExpenses.get(i);
                // Matched rows are removed here, so after this loop pendingRows holds only IDs
                // that no existing expense of the project uses.
                ExpenseRow pendingRow = pendingRows.remove(new ExpenseKey(projectOid, currentExpense.externalId()));
                if (pendingRow != null) {
                    // Every field comes from the file except billable, which keeps the value of
                    // the existing expense.
                    expenses.linkedExpenses.set(i, new Expense(pendingRow.key.externalId, pendingRow.month, pendingRow.date, pendingRow.employee, pendingRow.total, currentExpense.billable(), pendingRow.type, pendingRow.category, pendingRow.description));
                }
            }
        }

        for (ExpenseRow row : pendingRows.values()) {
            ProjectExpenses toBeChanged = projectNodes.get(row.key.projectId);
            // New expenses start with billable Decimal2.NIL. The project lookup cannot miss,
            // because handleCheckedRow registered each row's project when it stored the row.
            Expense newExpense = new Expense(row.key.externalId, row.month, row.date, row.employee, row.total, Decimal2.NIL, row.type, row.category, row.description);
            toBeChanged.linkedExpenses.add(newExpense);
        }

        // projectNodes is a HashMap, so projects are saved in no set order.
        for (ProjectExpenses expenses : projectNodes.values()) {
            expenses.saveExpenses();
        }
    }

    private ProjectExpenses createProjectExpenses(ProjectHandler ah, long projectId) throws LNActionException {
        try {
            // The access check asks for WRITE permission, so a readable but not writable project
            // fails the import on its first row. An unknown oid is reported with the oid in the
            // message.
            ExternalExpensesProjectNode project = ah.checkAccessibility(IdentifiableManager.current().getIdentifiable(projectId), ObjectHandler.PermissionCheckType.WRITE);
            return new ProjectExpenses(project);
        } catch (IdentifiableNotFoundException e) {
            throw LNActionException.createInternalError(UIText.textDE("Es existiert kein Objekt mit der oid '%1'").param("%1", OID.valueOf(projectId)).build(), e);
        }
    }


    /**
     * A null cell counts as unfilled and aborts the whole import.
     */
    private String getRequiredValue(String column, RowContext<ProjectHandler> row) throws LNActionException {
        String projectValue = getStringValueFor(column, row);
        if (projectValue == null) {
            throw LNActionException.createInternalError(UIText.textDE("Die Pflichtspalte '%1' wurde nicht gefüllt!")
                    .param("%1", Text.valueOf(column))
                    .build());
        }
        return projectValue;
    }

    /**
     * The contract marks every call as throwing, which lets callers end a catch block with a plain
     * return.
     */
    @Contract("_, _ -> fail")
    private void failInvalidFormat(String column, String value) throws LNActionException {
        throw LNActionException.createInternalError(UIText.textDE("Das Format für den Wert '%2' in der Pflichtspalte '%1' ist ungültig. Bitte korrigieren Sie das Format!")
                .param("%1", Text.valueOf(column))
                .param("%2", Text.valueOf(value))
                .build());
    }


    /**
     * Splits a project's current expenses into those with an external ID, which imported rows can
     * match and replace, and those without one, which the import never touches.
     */
    private static class ProjectExpenses {
        private final ExternalExpensesProjectNode node;
        private final List<Expense> linkedExpenses;
        private final List<Expense> unlinkedExpenses;

        private ProjectExpenses(ExternalExpensesProjectNode node) {
            this.linkedExpenses = new ArrayList<>();
            this.unlinkedExpenses = new ArrayList<>();
            this.node = node;
            for (Expense expense : node.expenses()) {
                // Expenses with a NIL external ID can never match an ExpenseKey, because imported
                // IDs come from required, non-null cells.
                if (expense.externalId().isNIL()) {
                    unlinkedExpenses.add(expense);
                } else {
                    linkedExpenses.add(expense);
                }
            }
        }

        /**
         * Replaces the node's whole expense list, with linked expenses first and unlinked ones
         * after, so unlinked expenses move behind any newly appended ones.
         */
        private void saveExpenses() {
            List<Expense> newExpenses = new ArrayList<>();
            newExpenses.addAll(linkedExpenses);
            newExpenses.addAll(unlinkedExpenses);
            node.replaceExpenses(newExpenses);
        }
    }

    private static class ExpenseRow {
        private final ExpenseKey key;
        private final Month month;
        private final Date date;
        private final Name employee;
        private final Decimal2 total;
        private final Text type;
        private final Text category;
        private final Text description;

        private ExpenseRow(ExpenseKey key, Month month, Date date, Name employee, Decimal2 total, Text type, Text category, Text description) {
            this.key = key;
            this.month = month;
            this.date = date;
            this.employee = employee;
            this.total = total;
            this.type = type;
            this.category = category;
            this.description = description;
        }
    }

    /**
     * Two keys are equal when project id and external ID both match, so the same ID under two
     * projects gives two different keys.
     */
    private static class ExpenseKey {
        private final long projectId;
        private final VarChar externalId;

        private ExpenseKey(long projectId, VarChar externalId) {
            this.projectId = projectId;
            this.externalId = externalId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ExpenseKey that = (ExpenseKey) o;
            return projectId == that.projectId && externalId.equals(that.externalId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(projectId, externalId);
        }
    }
}
