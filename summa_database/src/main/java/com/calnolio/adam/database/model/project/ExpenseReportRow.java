/*
 * Keeps one persistent line of an expense report: its report, day of month, fakt value, an
 * optional project and an optional expense category with an amount. The values sit in numbered
 * slots that the methods read and write through the transaction's change manager, using
 * Transaction.current(), instead of touching the plain fields. Client edits arrive through
 * updateFromContainer and leave through createContainer, and XML is written by getLNXMLElement and
 * read back by readFromXml. Two checks are shared by the setters: hasProjectData (a project is
 * stored and the fakt value is non-zero) and isProjectClosed. When either holds, changes to the
 * project, day or expense throw IllegalUserActionException, and the same conditions are given as
 * reasons against deleting the row.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.shared.ExpenseCategoryDataContainer;
import com.calnolio.adam.shared.ExpenseReportRowContainer;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.sarah.database.model.tree.TreesHierarchyXMLSupport;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExpenseReportRow extends DefaultIdentifiable implements KillingVetoer, DefaultObjectGraphMember {
    /**
     * Sheet codes for the sheet argument of updateFromContainer, whose switch matches the literals
     * 1 (private), 2 (credit card) and 3 (either sheet).
     */
    static byte SHEET_BOTH = 3;
    static byte SHEET_CREDIT_CARD = 2;
    private static byte SHEET_PRIVATE = 1;

    /**
     * Backing values for the stored slots. In this class they are assigned only in
     * _ln_setFieldValue and read in _ln_getFieldValue, while the rest of the logic goes through
     * getStoredField and setStoredField with a transaction.
     */
    private ExpenseReport expenseReport;
    private int dayInMonth;
    /**
     * A non-zero value here together with a stored project counts as project data in
     * hasProjectData, which locks the project, the day and the expense.
     */
    private long faktValue;
    private Project project;
    private ExpenseCategory expenseCategory;
    /**
     * Amount booked on expenseCategory; setExpenseValue stores null with 0 when the amount is
     * zero.
     */
    private long value;

    /**
     * Slot numbers relative to the superclass slots. getStoredField and setStoredField add 3, so
     * EXPENSE_REPORT_INDEX 0 is absolute slot 3 and VALUE_INDEX 5 is slot 8, the last of the 9
     * counted by _ln_getFieldCount.
     */
    private static int EXPENSE_REPORT_INDEX = 0;
    private static int DAY_IN_MONTH_INDEX = 1;
    private static int FAKT_VALUE_INDEX = 2;
    private static int PROJECT_INDEX = 3;
    private static int EXPENSE_CATEGORY_INDEX = 4;
    private static int VALUE_INDEX = 5;
    /**
     * Equals the number of slots this class adds, 9 minus the 3 of the superclass.
     */
    private static int LAST_FIELD_INDEX = 6;
    /**
     * Sets only the report slot, so the other slots keep their initial stored values; readFromXml
     * uses this constructor to build its extra rows.
     */
    ExpenseReportRow(ExpenseReport expenseReport) {
        super();
        Transaction txn = Transaction.current();
        setStoredField(expenseReport, EXPENSE_REPORT_INDEX, txn);
    }

    /**
     * The superclass reads its part of the element first, then the report is stored, then
     * readFromXml fills the rest. Extra rows made from further Value children are handed to
     * masterConsumer, not returned.
     */
    ExpenseReportRow(ExpenseReport expenseReport, LNElement xmlElement, Consumer<ExpenseReportRow> masterConsumer) {
        super(xmlElement);
        Transaction txn = Transaction.current();
        setStoredField(expenseReport, EXPENSE_REPORT_INDEX, txn);
        readFromXml(xmlElement, masterConsumer);
    }

    @Nullable
    @Override
    public Set<Permission> getWriteAccessPermissions() {
        // Calling this throws; write access for a row is decided by objectAllowsWriteAccess, which
        // asks the report and the project.
        throw new ShouldNeverHappenException();
    }

    @Override
    public boolean objectAllowsWriteAccess() {
        Transaction txn = Transaction.current();

        // The project is consulted only when the report denies write access, because of the
        // short-circuit OR; a row without a project is then denied.
        return ((ExpenseReport) getStoredField(EXPENSE_REPORT_INDEX, txn)).objectAllowsWriteAccess()
               || (Project) getStoredField(PROJECT_INDEX, txn) != null
                  && ((Project) getStoredField(PROJECT_INDEX, txn)).objectAllowsWriteAccess();
    }

    ExpenseReportRowContainer createContainer(ExpenseReportRowContainer.TypeOfPayment typeOfPayment) {
        Transaction txn = Transaction.current();

        // Id, the report's month and the given payment type go into the constructor; the remaining
        // values are copied after it.
        ExpenseReportRowContainer c = new ExpenseReportRowContainer(getObjectID(),
                                                                    ((ExpenseReport) getStoredField(EXPENSE_REPORT_INDEX, txn)).getMonth(),
                                                                    typeOfPayment);
        c.setDayInMonth((Integer) getStoredField(DAY_IN_MONTH_INDEX, txn));
        c.setFaktValue((Long) getStoredField(FAKT_VALUE_INDEX, txn));
        c.setName(getNameData());
        // Project view and expense value are set only when the slot holds a value, so a row
        // without a category gives a container with no expense value set.
        if ((Project) getStoredField(PROJECT_INDEX, txn) != null) {
            c.setProject(((Project) getStoredField(PROJECT_INDEX, txn)).createIdentifiableView());
        }
        if ((ExpenseCategory) getStoredField(EXPENSE_CATEGORY_INDEX, txn) != null) {
            c.setExpenseValue(((ExpenseCategory) getStoredField(EXPENSE_CATEGORY_INDEX, txn)).createDataContainer(),
                              (Long) getStoredField(VALUE_INDEX, txn));
        }
        return c;
    }

    /**
     * Applies the edit field by field through the guarded setters. A locked row throws at the
     * first field that really differs, and fields set before that one have already been written to
     * the transaction.
     */
    void updateFromContainer(ExpenseReportRowContainer dataContainer, byte sheet) {
        Transaction txn = Transaction.current();
        setName(dataContainer.getName());
        setDayInMonth(dataContainer.getDayInMonth());
        setFaktValue(dataContainer.getFaktValue());
        if (dataContainer.getProject() != null) {
            // Resolves the container's project view to the live Project by object id; setProject
            // then returns early if it is the stored project.
            setProject((Project) IdentifiableManager.current()
                                                    .getIdentifiableThrowRuntimeException(dataContainer.getProject().getObjectID()));
        } else {
            setProject(null);
        }

        ExpenseCategoryDataContainer expenseCatContainer = dataContainer.getExpenseCategory();
        if (expenseCatContainer != null) {
            ExpenseCategory category = (ExpenseCategory) IdentifiableManager.current()
                                                          .getIdentifiableThrowRuntimeException(expenseCatContainer.getObjectID());
            ExpenseReport report = (ExpenseReport) getStoredField(EXPENSE_REPORT_INDEX, txn);
            // Checks that the category belongs to the report for the given sheet. Sheet 1 needs a
            // private category, 2 a credit card category, 3 either, so a credit card category sent
            // with sheet 1 throws IllegalArgumentException. Any other sheet value skips the check.
            switch (sheet) {
            case 1:
                if (!report.containsPrivateCategory(category)) {
                    throw new IllegalArgumentException("ExpenseCategory: " + category + " not part of ExpenseReport " +
                                                       report + "in private sheet");
                }
                break;
            case 2:
                if (!report.containsCreditCardCategory(category)) {
                    throw new IllegalArgumentException("ExpenseCategory: " + category + " not part of ExpenseReport " +
                                                       report + " in credit card sheet");
                }
                break;
            case 3:
                if (!report.containsCreditCardCategory(category) &&
                    !report.containsPrivateCategory(category))
                {
                    throw new IllegalArgumentException("ExpenseCategory: " + category + " not part of ExpenseReport " +
                                                       report + "in both sheets");
                }
                break;
            }
            // The amount is read from the container for this category; an amount of 0 makes
            // setExpenseValue clear the category.
            setExpenseValue(category, dataContainer.getValue(expenseCatContainer));
        } else if ((ExpenseCategory) getStoredField(EXPENSE_CATEGORY_INDEX, txn) != null
                   || ((Long) getStoredField(VALUE_INDEX, txn)).longValue() != 0L) {
            // As in setExpenseValue, a row that holds no category and no amount is left unchanged;
            // clearing a stored one throws on a row with project data or a closed project.
            checkExpensesEditable();
            setStoredField(null, EXPENSE_CATEGORY_INDEX, txn);
            setStoredField(0L, VALUE_INDEX, txn);
        }
    }

    /**
     * @return the project assigned to this row, or null.
     */
    Project getProject() {
        Transaction txn = Transaction.current();
        return (Project) getStoredField(PROJECT_INDEX, txn);
    }

    /**
     * The row's project is the single entry it adds to the veto set.
     */
    public void fillKillingVetos(KillingVetoableSet killingVetos) {
        Transaction txn = Transaction.current();
        killingVetos.add((Project) getStoredField(PROJECT_INDEX, txn));
    }

    /**
     * Uses the same two conditions that lock edits, so both messages are added when a closed
     * project has a non-zero fakt value. The second message reads the project name, which exists
     * because isProjectClosed is true only with a stored project.
     */
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> killRejectingReasons) {
        Transaction txn = Transaction.current();
        if (hasProjectData()) {
            killRejectingReasons.add(new ParagraphBlock(new TextContent((Data) UIText.DE("Es wurden " + "bereits " +
                                                                                  "projektspezifische Daten eingegeben!"))));
        }
        if (isProjectClosed()) {
            killRejectingReasons.add(new ParagraphBlock(new TextContent(UIText
                .textDE("Das Projekt '%1' ist bereits geschlossen!")
                .param("%1", ((Project) getStoredField(PROJECT_INDEX, txn)).getModelLocaleName())
                .build())));
        }
    }

    private void setProject(Project res) {
        Transaction txn = Transaction.current();
        // Equal projects (by Util.equals) return before the guards, so resending the same project
        // passes even on a locked row.
        if (Util.equals((Project) getStoredField(PROJECT_INDEX, txn), res)) {
            return;
        }
        // The lock is judged with the old project still stored. Both guards are true only when a
        // project is stored, so the getName calls in the messages do not meet null. For example,
        // an old closed project throws with the old project's name.
        if (hasProjectData()) {
            throw new IllegalUserActionException(UIText.textDE("Es sind bereits projektspezifische Daten " +
                                                               "eingegeben, das Projekt '%1' kann nicht mehr " +
                                                               "geändert werden.")
                                                       .param("%1", (Data) ((Project) getStoredField(PROJECT_INDEX, txn)).getName())
                                                       .build());
        }
        if (isProjectClosed()) {
            throw new IllegalUserActionException(UIText.textDE("Das Projekt '%1' ist bereits geschlossen, es " +
                                                               "kann nicht mehr geändert werden.")
                                                       .param("%1", (Data) ((Project) getStoredField(PROJECT_INDEX, txn)).getName())
                                                       .build());
        }
        setStoredField(res, PROJECT_INDEX, txn);
        // Signals the change after storing it, because the stored project is what fillKillingVetos
        // contributes.
        fireVetoerModified();
    }

    private void setDayInMonth(int day) {
        Transaction txn = Transaction.current();
        // An unchanged day returns before the guards. For example, with an open project and fakt
        // value 0 the day can change, but with fakt value 150 the call throws.
        if (((Integer) getStoredField(DAY_IN_MONTH_INDEX, txn)).intValue() == day) {
            return;
        }
        if (hasProjectData()) {
            throw new IllegalUserActionException((Data) UIText.DE("Es wurden bereits projektspezifische Daten " +
                                                           "eingegeben, der Tag kann nicht mehr geändert werden."));
        }
        if (isProjectClosed()) {
            throw new IllegalUserActionException(UIText.textDE("Das Projekt '%1' ist bereits geschlossen, der " +
                                                               "Tag kann nicht mehr geändert werden.")
                                                       .param("%1", (Data) ((Project) getStoredField(PROJECT_INDEX, txn)).getName())
                                                       .build());
        }
        setStoredField(day, DAY_IN_MONTH_INDEX, txn);
    }

    void setFaktValue(long faktValue) {
        Transaction txn = Transaction.current();
        if (((Long) getStoredField(FAKT_VALUE_INDEX, txn)).longValue() == faktValue) {
            return;
        }
        // Only a closed project blocks this setter; the project-data lock is not checked. With an
        // open project the fakt value can go from 100 to 0, which makes hasProjectData false and
        // unlocks project, day and expense again.
        if (isProjectClosed()) {
            throw new IllegalUserActionException(UIText.textDE("Das Projekt '%1' ist bereits geschlossen, " +
                                                               "die Spesen können nicht mehr geändert werden.")
                                                       .param("%1", (Data) ((Project) getStoredField(PROJECT_INDEX, txn)).getName())
                                                       .build());
        }
        setStoredField(faktValue, FAKT_VALUE_INDEX, txn);
    }

    /** this method does all the checks that are necessary before setting a value */
    private void setExpenseValue(ExpenseCategory expenseCategory, long value) {
        // The early return compares the amount by value and the category by reference (==). For
        // example, the same category with 50 sent again as 50 returns without any check.
        Transaction txn = Transaction.current();
        // no change
        if (((Long) getStoredField(VALUE_INDEX, txn)).longValue() == value
            && expenseCategory == (ExpenseCategory) getStoredField(EXPENSE_CATEGORY_INDEX, txn)) {
            return;
        }
        // Reached only for a real change, so sending identical values to a locked row passes
        // silently.
        checkExpensesEditable();
        // An amount of 0 clears the category whatever category was passed, so this method never
        // leaves a category stored with a zero amount.
        if (value == 0L) {
            setStoredField(null, EXPENSE_CATEGORY_INDEX, txn);
            setStoredField(0L, VALUE_INDEX, txn);
            return;
        }
        setStoredField(expenseCategory, EXPENSE_CATEGORY_INDEX, txn);
        setStoredField(value, VALUE_INDEX, txn);
    }

    /**
     * Both parts are required. A project with fakt value 0 gives false, and no project with fakt
     * value 200 also gives false.
     */
    private boolean hasProjectData() {
        Transaction txn = Transaction.current();
        if ((Project) getStoredField(PROJECT_INDEX, txn) == null) {
            return false;
        }
        if (((Long) getStoredField(FAKT_VALUE_INDEX, txn)).longValue() == 0) {
            return false;
        }
        return true;
    }

    /**
     * A row without a project is never treated as closed, so only a stored project's isClosed()
     * can return true here.
     */
    private boolean isProjectClosed() {
        Transaction txn = Transaction.current();
        if ((Project) getStoredField(PROJECT_INDEX, txn) == null) {
            return false;
        }
        if (!((Project) getStoredField(PROJECT_INDEX, txn)).isClosed()) {
            return false;
        }
        return true;
    }

    /**
     * Shared guard for category and amount changes, called by setExpenseValue and by the clearing
     * branch of updateFromContainer. Project data is checked first, so a row meeting both
     * conditions gets the project-data message.
     */
    private void checkExpensesEditable() {
        Transaction txn = Transaction.current();
        if (hasProjectData()) {
            throw new IllegalUserActionException((Data) UIText.DE("Es wurden bereits projektspezifische Daten " +
                                                           "eingegeben, die Spesen können nicht mehr geändert " +
                                                           "werden."));
        }
        if (isProjectClosed()) {
            throw new IllegalUserActionException(UIText.textDE("Das Projekt '%1' ist bereits geschlossen, die " +
                                                               "Spesen können nicht mehr geändert werden.")
                                                       .param("%1", (Data) ((Project) getStoredField(PROJECT_INDEX, txn)).getName())
                                                       .build());
        }
    }

    // ========== XML METHODS =====================================================================================
    protected LNElement getLNXMLElement(String elementName) {
        // Day and fakt value are always written as attributes. projectOID is written only when a
        // project is stored, and category plus amount go into a single Value child only when a
        // category is stored; readFromXml reads this layout back.
        Transaction txn = Transaction.current();

        LNElement element = super.getLNXMLElement(elementName, false);

        element.setAttribute("dayInMonth", XMLUtil.toString(((Integer) getStoredField(DAY_IN_MONTH_INDEX, txn)).intValue()));
        element.setAttribute("faktValue", XMLUtil.toString(((Long) getStoredField(FAKT_VALUE_INDEX, txn)).longValue()));
        if ((Project) getStoredField(PROJECT_INDEX, txn) != null) {
            element.setAttribute("projectOID", XMLUtil.toString(((Project) getStoredField(PROJECT_INDEX, txn)).getObjectID()));
        }
        if ((ExpenseCategory) getStoredField(EXPENSE_CATEGORY_INDEX, txn) != null) {
            LNElement valueElement = new LNElement("Value");
            valueElement.setAttribute("categoryOID",
                                      XMLUtil.toString(((ExpenseCategory) getStoredField(EXPENSE_CATEGORY_INDEX, txn)).getObjectID()));
            valueElement.setAttribute("value", XMLUtil.toString(((Long) getStoredField(VALUE_INDEX, txn)).longValue()));
            element.addChild(valueElement);
        }
        return element;
    }

    private void readFromXml(LNElement element, Consumer<ExpenseReportRow> masterFinalizer) {
        Transaction txn = Transaction.current();
        // Slots are written directly with setStoredField, so the lock checks in the guarded
        // setters do not run during restore.
        setStoredField(XMLUtil.getInteger(element, "dayInMonth"), DAY_IN_MONTH_INDEX, txn);
        setStoredField(XMLUtil.getLong(element, "faktValue"), FAKT_VALUE_INDEX, txn);
        final boolean hasProjectRef = XMLUtil.containsAttribute(element, "projectOID");
        if (hasProjectRef) {
            // The project is not resolved here. linkProjectFromXml registers a finalizer that
            // looks up projectOID when it runs and calls setProject, whose guards pass because no
            // project is stored on the row yet.
            linkProjectFromXml(element, this);
        }
        // Only the first Value child goes into this row; without any Value child the category and
        // amount keep their initial stored values.
        Iterator<LNElement> subrowsIter = element.getChildren("Value").iterator();
        if (subrowsIter.hasNext()) {
            LNElement valueElement = subrowsIter.next();
            setStoredField((ExpenseCategory) XMLRestoreContext.getIdentifiableThrowRuntimeException(valueElement,
                                                                                                    "categoryOID"),
                           EXPENSE_CATEGORY_INDEX,
                           txn);
            setStoredField(XMLUtil.getLong(valueElement, "value"), VALUE_INDEX, txn);
        }
        // wenn mehrere Value-Elemente vorhanden sind: entsprechende Anzahl von redundanten Rows anlegen:
        while (subrowsIter.hasNext()) {
            ExpenseReportRow other = new ExpenseReportRow((ExpenseReport) getStoredField(EXPENSE_REPORT_INDEX, txn));
            other.setStoredField((Integer) getStoredField(DAY_IN_MONTH_INDEX, txn), DAY_IN_MONTH_INDEX, txn);
            other.setStoredField((Long) getStoredField(FAKT_VALUE_INDEX, txn), FAKT_VALUE_INDEX, txn);
            other.setName(getNameData());
            if (hasProjectRef) {
                linkProjectFromXml(element, other);
            }
            LNElement valueElement = subrowsIter.next();
            other.setStoredField((ExpenseCategory) XMLRestoreContext.getIdentifiableThrowRuntimeException(valueElement,
                                                                                                          "categoryOID"),
                                 EXPENSE_CATEGORY_INDEX,
                                 txn);
            other.setStoredField(XMLUtil.getLong(valueElement, "value"), VALUE_INDEX, txn);
            masterFinalizer.accept(other);
        }
    }

    /**
     * Defers the project lookup for the given row to the current finalizer of the XML restore,
     * keyed by the projectOID attribute of the element.
     */
    private void linkProjectFromXml(LNElement element, ExpenseReportRow row) {
        TreesHierarchyXMLSupport.currentFinalizer()
                                .addFinalizer(new XMLImportIdentifiableSetter<ExpenseReportRow, Identifiable>(row,
                                                                                                              element,
                                                                                                              "projectOID") {
                                    @Override
                                    protected void set(ExpenseReportRow theRow, Identifiable res) {
                                        // A Project is used as is; any other result is cast to
                                        // ProjectNode and its project is taken.
                                        if (res instanceof Project) {
                                            theRow.setProject((Project) res);
                                        } else {
                                            theRow.setProject(((ProjectNode) res).getProject());
                                        }
                                    }
                                });
    }

    /*IMDB START GENERATED*/
    @Override
    public Object _ln_getFieldValue(int fieldIndex) {
        // Absolute slots 0 to 2 belong to the superclass, and 3 to 8 map to this class's fields in
        // the order of the index constants. Primitive values are boxed, and any index above 8
        // throws IllegalStateException.
        if (fieldIndex >= 3) {
            switch (fieldIndex - 3) {
            case 0:
                return expenseReport;
            case 1:
                return Integer.valueOf(dayInMonth);
            case 2:
                return Long.valueOf(faktValue);
            case 3:
                return project;
            case 4:
                return expenseCategory;
            case 5:
                return Long.valueOf(value);
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
            }
        }
        else
            return super._ln_getFieldValue(fieldIndex);
    }

    @Override
    public void _ln_setFieldValue(int fieldIndex, Object newVal) {
        // Unboxes the Integer and Long slots, so null for dayInMonth, faktValue or value throws
        // NullPointerException; the reference slots accept null.
        if (fieldIndex >= 3) {
            switch (fieldIndex - 3) {
            case 0:
                this.expenseReport = (ExpenseReport) newVal;
                break;
            case 1:
                this.dayInMonth = ((Integer) newVal).intValue();
                break;
            case 2:
                this.faktValue = ((Long) newVal).longValue();
                break;
            case 3:
                this.project = (Project) newVal;
                break;
            case 4:
                this.expenseCategory = (ExpenseCategory) newVal;
                break;
            case 5:
                this.value = ((Long) newVal).longValue();
                break;
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
            }
        }
        else
            super._ln_setFieldValue(fieldIndex, newVal);
    }

    @Override
    public int _ln_getFieldCount() {
        // Three superclass slots plus the six of this class.
        return 9;
    }

    @Override
    public String _ln_getFieldName(int fieldIndex) {
        // Same index mapping as _ln_getFieldValue, returning the field names instead of the
        // values.
        if (fieldIndex >= 3) {
            switch (fieldIndex - 3) {
            case 0:
                return "expenseReport";
            case 1:
                return "dayInMonth";
            case 2:
                return "faktValue";
            case 3:
                return "project";
            case 4:
                return "expenseCategory";
            case 5:
                return "value";
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
            }
        }
        else
            return super._ln_getFieldName(fieldIndex);
    }

    @Override
    public boolean _ln_isSwappedField(int fieldIndex) {
        // Every slot of this class reports not swapped; the superclass answers for slots 0 to 2.
        if (fieldIndex >= 3) {
            switch (fieldIndex - 3) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            case 5:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
            }
        }
        else
            return super._ln_isSwappedField(fieldIndex);
    }

    private Object getStoredField(int relIndex, Transaction txn) {
        // Turns the relative index into the absolute slot by adding 3 and reads the value the
        // change manager holds for txn.
        return _ln_getChangeManager(txn).getFieldValue(this, relIndex + 3, txn);
    }

    private void setStoredField(Object value, int relIndex, Transaction txn) {
        // Same offset of 3 as getStoredField, so a value written here is read back by
        // getStoredField with the same relative index.
        _ln_getChangeManager(txn).setFieldValue(this, relIndex + 3, value, txn);
    }

    private Object readSwapField(int relIndex, Transaction txn) {
        // The offset here is super._ln_getFieldCount(), not the constant 3 used by getStoredField
        // and setStoredField.
        return txn.readSwapData(this, relIndex + super._ln_getFieldCount());
    }

    private void writeSwapField(Object newValue, int relIndex, Transaction txn) {
        txn.writeSwapData(this, relIndex + super._ln_getFieldCount(), (Data) newValue);
    }

    // static methods
    private static ShouldNeverHappenException toThrowable(ShouldNeverHappenException e) {
        // Returns the given exception unchanged.
        return e;
    }

    // constructors

    public ExpenseReportRow(LogConstructorElement element) {
        // Passes the element straight to the superclass; no slot of this class is set here.
        super(element);
    }

    public ExpenseReportRow(InstanceConstructorElement element) {
        super(element);
    }
    /*IMDB END GENERATED*/
}
