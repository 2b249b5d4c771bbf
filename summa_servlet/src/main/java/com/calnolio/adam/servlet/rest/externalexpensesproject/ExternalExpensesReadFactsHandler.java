/*
 * Streams the expenses of one external expenses project as rows of a fixed ten-column table.
 * fromRequest reads the "id" URL parameter and checks that it names an existing
 * ExternalExpensesProjectNode the current user may read. It keeps only the numeric OID. fillOutput
 * later looks the project up again by that OID, sets each expense's values column by column on the
 * RowOutputHandler and then writes the row. getColumnsForOutput reports the same columns and types
 * that fillOutput fills, in the same order.
 */
package com.calnolio.adam.servlet.rest.externalexpensesproject;

import com.calnolio.adam.database.model.externalexpensesproject.Expense;
import com.calnolio.adam.database.model.externalexpensesproject.ExternalExpensesProjectNode;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.servlet.model.structureio.read.ReadFactsHandler;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

public class ExternalExpensesReadFactsHandler implements ReadFactsHandler {

    private final static String ID_PARAM_NAME = "id";

    // Columns for expenses
    private final static String ID_COLUMN = "ID";
    private final static String MONTH_COLUMN = "Month";
    private final static String DATE_COLUMN = "Date";
    private final static String EMPLOYEE_COLUMN = "Employee";
    private final static String TOTAL_COLUMN = "Total";
    private final static String BILLABLE_COLUMN = "Billable";
    private final static String DECIMAL_DIGITS_COLUMN = "DecimalDigits";
    private final static String TYPE_COLUMN = "Type";
    private final static String CATEGORY_COLUMN = "Category";
    private final static String DESCRIPTION_COLUMN = "Description";

    /**
     * The LinkedHashMap keeps insertion order, which fixes the column order reported to callers.
     * The map is static, and getColumnsForOutput hands out this same instance to every handler.
     * Each key here must match a setValue call in fillOutput.
     */
    static Map<String, DataType> columnTypes = new LinkedHashMap<>();
    static {
        columnTypes.put(ID_COLUMN,              DataTypes.VARCHAR_UNLIMITED);
        columnTypes.put(MONTH_COLUMN,           DataTypes.VARCHAR_UNLIMITED);
        columnTypes.put(DATE_COLUMN,            DataTypes.VARCHAR_UNLIMITED);
        columnTypes.put(EMPLOYEE_COLUMN,        DataTypes.VARCHAR_UNLIMITED);
        columnTypes.put(TOTAL_COLUMN,           DataTypes.LONG);
        columnTypes.put(BILLABLE_COLUMN,        DataTypes.LONG);
        columnTypes.put(DECIMAL_DIGITS_COLUMN,  DataTypes.INT);
        columnTypes.put(TYPE_COLUMN,            DataTypes.VARCHAR_UNLIMITED);
        columnTypes.put(CATEGORY_COLUMN,        DataTypes.VARCHAR_UNLIMITED);
        columnTypes.put(DESCRIPTION_COLUMN,     DataTypes.VARCHAR_UNLIMITED);
    }

    private final long projectOid;

    /**
     * An instance is built only after validation. Each failure here surfaces as an internal-error
     * LNActionException whose message names the id parameter.
     */
    static ExternalExpensesReadFactsHandler fromRequest(final ActionAccessRequest request) throws LNActionException {
        String id = request.getURLPropertyValue(ID_PARAM_NAME);

        try {
            // This exception is not caught below, because the catch clause only takes
            // NumberFormatException and IdentifiableNotFoundException, so it leaves the method as
            // thrown.
            if (id == null) {
                // The id parameter is missing.
                throw LNActionException.createInternalError(UIText.textDE("Der Parameter '%1' ist verpflichtend! Bitte geben Sie ihn an.").param("%1", Name.valueOf(ID_PARAM_NAME)).build());
            }

            // A non-numeric id such as "abc" throws NumberFormatException, and an unknown OID
            // throws IdentifiableNotFoundException. Both land in the catch below and give the same
            // invalid-project message as a wrong node type.
            long oid = Long.parseLong(id);
            Identifiable oidForId = IdentifiableManager.current().getIdentifiable(oid);

            // An existing object of another type is rejected here. The pattern binding supplies
            // the typed node that the tree permission check needs.
            if (!(oidForId instanceof final ExternalExpensesProjectNode materialsProjectNode)) {
                // The element matching the OID is not a project of the external expenses category.
                throw LNActionException
                .createInternalError(UIText.textDE("Der Wert '%1' für den Parameter '%2' ist kein gültiges Projekt. Bitte prüfen Sie die URL!")
                .param("%1", Text.safeValueOf(id))
                .param("%2", Name.valueOf(ID_PARAM_NAME))
                .build());
            } else {
                // Requires either the permission to read all projects
                // or read permission on the project's tree.
                if (
                    !SecurityManager.current().hasPermission(SarahPermissions.READ_ALL_PROJECTS) &&
                    !SecurityManager.current().hasPermission(
                            SarahPermissions.TreePermissions.create(materialsProjectNode.getTreeOID(), false)
                        )
                    ) {
                    // The user does not have the permission to see this project.
                    throw LNActionException
                    .createInternalError(UIText.textDE("Sie haben nicht die Berechtigung das Objekt '%1' zu sehen!")
                    .param("%1", oid)
                    .build());
                }
            }

            // The constructor is private, so this is the only path to an instance, and every
            // handler holds an OID that passed both checks at request time.
            return new ExternalExpensesReadFactsHandler(oid);
        } catch (NumberFormatException|IdentifiableNotFoundException e) {
            throw LNActionException
            .createInternalError(UIText.textDE("Der Wert '%1' für den Parameter '%2' ist kein gültiges Projekt. Bitte prüfen Sie die URL!")
            .param("%1", Text.safeValueOf(id))
            .param("%2", Name.valueOf(ID_PARAM_NAME))
            .build());
        }
    }

    private ExternalExpensesReadFactsHandler(final long projectOid) {
        this.projectOid = projectOid;
    }

    @Override
    public Map<String, DataType> getColumnsForOutput() {
        return columnTypes;
    }

    @Override
    public void fillOutput(final RowOutputHandler rowOutputHandler) throws IOException {
        // The project is fetched again by OID at output time. The cast relies on fromRequest
        // having confirmed the type, and a failed lookup surfaces as a runtime exception rather
        // than an LNActionException.
        final ExternalExpensesProjectNode externalexpensesProject = (ExternalExpensesProjectNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(projectOid);

        // expenses() is viewed through a raw List so it can be iterated as Expense. Rows come out
        // in the list's order.
        for (final Expense expense : (List<Expense>) (List) externalexpensesProject.expenses()) {
            try {
                rowOutputHandler.setValue(ID_COLUMN, expense.externalId().stringValue());
                rowOutputHandler.setValue(MONTH_COLUMN, expense.expenseMonth().encode());
                rowOutputHandler.setValue(DATE_COLUMN, expense.expenseDate().encode());
                rowOutputHandler.setValue(EMPLOYEE_COLUMN, expense.employee().stringValue());
                // Total and Billable are written as the raw internal long values in decimal text,
                // matching their LONG column type.
                rowOutputHandler.setValue(TOTAL_COLUMN, Long.toString(expense.value().internalValue()));
                rowOutputHandler.setValue(BILLABLE_COLUMN, Long.toString(expense.billable().internalValue()));
                // Every row carries the fixed value 2, so a Total written as 12345 comes with
                // DecimalDigits 2 rather than with a precision of its own.
                rowOutputHandler.setValue(DECIMAL_DIGITS_COLUMN, "2");
                rowOutputHandler.setValue(TYPE_COLUMN, expense.type().stringValue());
                rowOutputHandler.setValue(CATEGORY_COLUMN, expense.category().stringValue());
                rowOutputHandler.setValue(DESCRIPTION_COLUMN, expense.description().stringValue());
                rowOutputHandler.writeRow();
            } catch (final RowOutputHandler.OutputRowFilteredException e) {
                // The filtered row is skipped. Clearing the values already set keeps them from
                // carrying over into the next expense's row.
                rowOutputHandler.clearValues();
            }
        }
    }
}
