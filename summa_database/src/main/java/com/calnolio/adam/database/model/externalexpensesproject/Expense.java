/*
 * Holds one imported expense record as a persistent object. It has an external id and eight more
 * values: month, date, employee name, value, billable amount, type, category and description.
 * Those eight go through the change manager of the current Transaction by index, while the
 * external id lives only in its plain field and has no setter. A record is built from explicit
 * values, from an ExpenseContainer or from an XML element, and leaves through createContainer or
 * toXMLElement, whose attribute names the XML constructor reads back. The _ln_ methods describe
 * all nine fields by indices 0 to 8.
 */
package com.calnolio.adam.database.model.externalexpensesproject;

import com.calnolio.adam.shared.externalexpensesproject.ExpenseContainer;

import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.num.Decimal2;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.text.VarChar;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.Month;
import ln.base_encode.DecodingException;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
public class Expense extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * Backing fields for the store. Except for externalId, the accessors below never read these
     * directly; they go through readField, and the fields are assigned by _ln_setFieldValue.
     */
    @NotNull private VarChar externalId;
    @NotNull private Month expenseMonth;
    @NotNull private Date expenseDate;
    @NotNull private Name employee;
    @NotNull private Decimal2 value;
    @NotNull private Decimal2 billable;
    @NotNull private Text type;
    @NotNull private Text category;
    @NotNull private Text description;

    /**
     * Each index names a change-manager slot and must match the case for the same field in
     * _ln_getFieldValue, _ln_setFieldValue, _ln_getFieldName and _ln_isSwappedField. No readField
     * or writeField call in this class uses EXTERNAL_ID_INDEX.
     */
    private static int EXTERNAL_ID_INDEX = 0;
    private static int MONTH_INDEX = 1;
    private static int DATE_INDEX = 2;
    private static int EMPLOYEE_INDEX = 3;
    private static int VALUE_INDEX = 4;
    private static int BILLABLE_INDEX = 5;
    private static int TYPE_INDEX = 6;
    private static int CATEGORY_INDEX = 7;
    private static int DESCRIPTION_INDEX = 8;
    private static int SPARE_INDEX = 9;

    /**
     * Every tracked slot is first written with its type's NIL value and then with the argument, so
     * each slot receives two writes in the same transaction.
     */
    public Expense(
            @NotNull VarChar externalId,
            @NotNull Month expenseMonth,
            @NotNull Date expenseDate,
            @NotNull Name employee,
            @NotNull Decimal2 value,
            @NotNull Decimal2 billable,
            @NotNull Text type,
            @NotNull Text category,
            @NotNull Text description) {
        Transaction txn = Transaction.current();
        writeField(Month.NIL, MONTH_INDEX, txn);
        writeField(Date.NIL, DATE_INDEX, txn);
        writeField(Name.NIL, EMPLOYEE_INDEX, txn);
        writeField(Decimal2.NIL, VALUE_INDEX, txn);
        writeField(Decimal2.NIL, BILLABLE_INDEX, txn);
        writeField(Text.NIL, TYPE_INDEX, txn);
        writeField(Text.NIL, CATEGORY_INDEX, txn);
        writeField(Text.NIL, DESCRIPTION_INDEX, txn);
        // externalId is set between the two rounds of writes and skips the change manager, so
        // later reads of it never depend on the transaction.
        this.externalId = externalId;
        writeField(expenseMonth, MONTH_INDEX, txn);
        writeField(expenseDate, DATE_INDEX, txn);
        writeField(employee, EMPLOYEE_INDEX, txn);
        writeField(value, VALUE_INDEX, txn);
        writeField(billable, BILLABLE_INDEX, txn);
        writeField(type, TYPE_INDEX, txn);
        writeField(category, CATEGORY_INDEX, txn);
        writeField(description, DESCRIPTION_INDEX, txn);
    }

    /**
     * Follows the same NIL-then-value sequence as the main constructor, taking each value from the
     * matching container accessor.
     */
    public Expense(ExpenseContainer container) {
        Transaction txn = Transaction.current();
        writeField(Month.NIL, MONTH_INDEX, txn);
        writeField(Date.NIL, DATE_INDEX, txn);
        writeField(Name.NIL, EMPLOYEE_INDEX, txn);
        writeField(Decimal2.NIL, VALUE_INDEX, txn);
        writeField(Decimal2.NIL, BILLABLE_INDEX, txn);
        writeField(Text.NIL, TYPE_INDEX, txn);
        writeField(Text.NIL, CATEGORY_INDEX, txn);
        writeField(Text.NIL, DESCRIPTION_INDEX, txn);
        externalId = container.externalId();
        writeField(container.expenseMonth(), MONTH_INDEX, txn);
        writeField(container.expenseDate(), DATE_INDEX, txn);
        writeField(container.employee(), EMPLOYEE_INDEX, txn);
        writeField(container.value(), VALUE_INDEX, txn);
        writeField(container.billable(), BILLABLE_INDEX, txn);
        writeField(container.type(), TYPE_INDEX, txn);
        writeField(container.category(), CATEGORY_INDEX, txn);
        writeField(container.description(), DESCRIPTION_INDEX, txn);
    }

    /**
     * Reads the attributes that toXMLElement writes. If externalId, month, date, employee, value
     * or billable is missing, Objects.requireNonNull throws a NullPointerException, and a value
     * its type cannot decode throws DecodingException out of the constructor.
     */
    Expense(LNElement element) throws DecodingException {
        Transaction txn = Transaction.current();
        writeField(Month.NIL, MONTH_INDEX, txn);
        writeField(Date.NIL, DATE_INDEX, txn);
        writeField(Name.NIL, EMPLOYEE_INDEX, txn);
        writeField(Decimal2.NIL, VALUE_INDEX, txn);
        writeField(Decimal2.NIL, BILLABLE_INDEX, txn);
        writeField(Text.NIL, TYPE_INDEX, txn);
        writeField(Text.NIL, CATEGORY_INDEX, txn);
        writeField(Text.NIL, DESCRIPTION_INDEX, txn);
        externalId = (VarChar) VarChar.TYPE.decode(Objects.requireNonNull(element.getAttribute("externalId")));
        writeField(Month.TYPE.decode(Objects.requireNonNull(element.getAttribute("month"))), MONTH_INDEX, txn);
        writeField(Date.TYPE.decode(Objects.requireNonNull(element.getAttribute("date"))), DATE_INDEX, txn);
        writeField(Name.TYPE.decode(Objects.requireNonNull(element.getAttribute("employee"))), EMPLOYEE_INDEX, txn);
        writeField(Decimal2.TYPE.decode(Objects.requireNonNull(element.getAttribute("value"))), VALUE_INDEX, txn);
        writeField(Decimal2.TYPE.decode(Objects.requireNonNull(element.getAttribute("billable"))), BILLABLE_INDEX, txn);
        // A missing type or category is decoded from an empty string instead of failing, so
        // elements without these attributes still load.
        writeField(Text.TYPE.decode(Objects.requireNonNullElse(element.getAttribute("type"), "")), TYPE_INDEX, txn);
        writeField(Text.TYPE.decode(Objects.requireNonNullElse(element.getAttribute("category"), "")), CATEGORY_INDEX, txn);
        // If description is absent, the keyword attribute is decoded in its place; if both are
        // missing, requireNonNull inside the supplier throws a NullPointerException.
        writeField(Text.TYPE.decode(
                Objects.requireNonNullElseGet(element.getAttribute("description"),
                        () -> Objects.requireNonNull(element.getAttribute("keyword")))),
                DESCRIPTION_INDEX, txn);
    }

    /**
     * Returned straight from the field, because no constructor hands externalId to writeField and
     * no setter exists for it.
     */
    @NotNull
    public VarChar externalId() {
        return externalId;
    }

    /**
     * Each getter reads its slot from the change manager under Transaction.current() and casts it
     * to the declared type. The one-argument method of the same name writes that slot the same
     * way, so changes follow the transaction rather than the plain fields.
     */
    @NotNull
    public Month expenseMonth() {
        Transaction txn = Transaction.current();
        return (Month) readField(MONTH_INDEX, txn);
    }

    public void expenseMonth(@NotNull Month expenseMonth) {
        Transaction txn = Transaction.current();
        writeField(expenseMonth, MONTH_INDEX, txn);
    }

    @NotNull
    public Date expenseDate() {
        Transaction txn = Transaction.current();
        return (Date) readField(DATE_INDEX, txn);
    }

    public void expenseDate(@NotNull Date expenseDate) {
        Transaction txn = Transaction.current();
        writeField(expenseDate, DATE_INDEX, txn);
    }

    @NotNull
    public Name employee() {
        Transaction txn = Transaction.current();
        return (Name) readField(EMPLOYEE_INDEX, txn);
    }

    public void employee(@NotNull Name employee) {
        Transaction txn = Transaction.current();
        writeField(employee, EMPLOYEE_INDEX, txn);
    }

    @NotNull
    public Decimal2 value() {
        Transaction txn = Transaction.current();
        return (Decimal2) readField(VALUE_INDEX, txn);
    }

    public void value(@NotNull Decimal2 value) {
        Transaction txn = Transaction.current();
        writeField(value, VALUE_INDEX, txn);
    }

    @NotNull
    public Decimal2 billable() {
        Transaction txn = Transaction.current();
        return (Decimal2) readField(BILLABLE_INDEX, txn);
    }

    public void billable(@NotNull Decimal2 billable) {
        Transaction txn = Transaction.current();
        writeField(billable, BILLABLE_INDEX, txn);
    }

    @NotNull
    public Text type() {
        Transaction txn = Transaction.current();
        return (Text) readField(TYPE_INDEX, txn);
    }

    public void type(@NotNull Text type) {
        Transaction txn = Transaction.current();
        writeField(type, TYPE_INDEX, txn);
    }

    @NotNull
    public Text category() {
        Transaction txn = Transaction.current();
        return (Text) readField(CATEGORY_INDEX, txn);
    }

    public void category(@NotNull Text category) {
        Transaction txn = Transaction.current();
        writeField(category, CATEGORY_INDEX, txn);
    }

    @NotNull
    public Text description() {
        Transaction txn = Transaction.current();
        return (Text) readField(DESCRIPTION_INDEX, txn);
    }

    public void description(@NotNull Text description) {
        Transaction txn = Transaction.current();
        writeField(description, DESCRIPTION_INDEX, txn);
    }

    /**
     * Reads all eight tracked slots within one transaction and pairs them with the plain
     * externalId, in the order of the container's constructor.
     */
    public ExpenseContainer createContainer() {
        Transaction txn = Transaction.current();
        return new ExpenseContainer(
                this.externalId,
                (Month) readField(MONTH_INDEX, txn),
                (Date) readField(DATE_INDEX, txn),
                (Name) readField(EMPLOYEE_INDEX, txn),
                (Decimal2) readField(VALUE_INDEX, txn),
                (Decimal2) readField(BILLABLE_INDEX, txn),
                (Text) readField(TYPE_INDEX, txn),
                (Text) readField(CATEGORY_INDEX, txn),
                (Text) readField(DESCRIPTION_INDEX, txn)
        );
    }

    /**
     * Encodes every field as an attribute and always writes description, never keyword, so an
     * element made here loads through the XML constructor without the fallback. The attribute
     * names must stay in step with that constructor.
     */
    LNElement toXMLElement(String name) {
        Transaction txn = Transaction.current();
        LNElement element = new LNElement(name);
        element.setAttribute("externalId", XMLUtil.toString(externalId.encode()));
        element.setAttribute("month", XMLUtil.toString(((Month) readField(MONTH_INDEX, txn)).encode()));
        element.setAttribute("date", XMLUtil.toString(((Date) readField(DATE_INDEX, txn)).encode()));
        element.setAttribute("employee", XMLUtil.toString(((Name) readField(EMPLOYEE_INDEX, txn)).encode()));
        element.setAttribute("value", XMLUtil.toString(((Decimal2) readField(VALUE_INDEX, txn)).encode()));
        element.setAttribute("billable", XMLUtil.toString(((Decimal2) readField(BILLABLE_INDEX, txn)).encode()));
        element.setAttribute("type", XMLUtil.toString(((Text) readField(TYPE_INDEX, txn)).encode()));
        element.setAttribute("category", XMLUtil.toString(((Text) readField(CATEGORY_INDEX, txn)).encode()));
        element.setAttribute("description", XMLUtil.toString(((Text) readField(DESCRIPTION_INDEX, txn)).encode()));

        return element;
    }

    /**
     * Exposes the plain fields rather than the transactional values; the case numbers are the
     * indices that the constants and the other _ln_ switches share.
     */
    public Object _ln_getFieldValue(int i) {
        switch (i) {
            case 0:
                return externalId;
            case 1:
                return expenseMonth;
            case 2:
                return expenseDate;
            case 3:
                return employee;
            case 4:
                return value;
            case 5:
                return billable;
            case 6:
                return type;
            case 7:
                return category;
            case 8:
                return description;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    /**
     * Each value is cast to the field's type, so a value of the wrong class for its index throws
     * ClassCastException. Case 4 needs this.value because the parameter shadows the field.
     */
    public void _ln_setFieldValue(int i, Object value) {
        switch (i) {
            case 0:
                externalId = (VarChar) value;
                break;
            case 1:
                expenseMonth = (Month) value;
                break;
            case 2:
                expenseDate = (Date) value;
                break;
            case 3:
                employee = (Name) value;
                break;
            case 4:
                this.value = (Decimal2) value;
                break;
            case 5:
                billable = (Decimal2) value;
                break;
            case 6:
                type = (Text) value;
                break;
            case 7:
                category = (Text) value;
                break;
            case 8:
                description = (Text) value;
                break;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must equal the number of cases in each _ln_ switch; adding a field means raising this
        // count and adding a case to all four.
        return 9;
    }

    public String _ln_getFieldName(int i) {
        switch (i) {
            case 0:
                return "externalId";
            case 1:
                return "expenseMonth";
            case 2:
                return "expenseDate";
            case 3:
                return "employee";
            case 4:
                return "value";
            case 5:
                return "billable";
            case 6:
                return "type";
            case 7:
                return "category";
            case 8:
                return "description";
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    /**
     * Any index outside 0 to 8 falls through the switch to the IllegalStateException.
     */
    public boolean _ln_isSwappedField(int i) {
        switch (i) {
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
            case 6:
                return false;
            case 7:
                return false;
            case 8:
                return false;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    private Object readField(int index, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
    }

    private void writeField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
    }

    /**
     * Swap slots are numbered after the superclass's own fields, so local index 0 maps to slot
     * super._ln_getFieldCount().
     */
    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, (index + super._ln_getFieldCount()));
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, (index + super._ln_getFieldCount()), (Data) value);
    }

    /**
     * Neither this constructor nor the next writes any field; all setup is left to the
     * DefaultPersistentObject constructor with the given element.
     */
    @SuppressWarnings("unused")
    public Expense(LogConstructorElement element) {
        super(element);
    }

    @SuppressWarnings("unused")
    public Expense(InstanceConstructorElement element) {
        super(element);
    }

}
