/*
 * Models one row of a monthly expense report: a day in the month, a name, an optional project and
 * a way of payment. It carries at most one expense category with its value. setExpenseValue stores
 * or clears that single pair, and getValue reads it back for a given category. Rows sort by day,
 * then name, then object ID, then value.
 */
package com.calnolio.adam.shared;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.apache.commons.lang.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExpenseReportRowContainer implements Serializable, Comparable<ExpenseReportRowContainer> {
    private final long objectID;
    private String userName;
    private NameData name;
    private int dayInMonth;
    private final TypeOfPayment typeOfPayment;
    private long faktValue;

    private IdentifiableView project;

    private ExpenseCategoryDataContainer expenseCategory;
    /**
     * Null while the row has no expense; it is set and cleared together with expenseCategory.
     */
    private Long expenseValue;

    private final Month month;

    /**
     * Row with object ID -1 and PRIVATE payment, used as a blank row for the given month.
     */
    public static ExpenseReportRowContainer getEmptyContainer(Month month) {
        return new ExpenseReportRowContainer(-1, month, TypeOfPayment.PRIVATE);
    }

    public ExpenseReportRowContainer(long objectID, Month month, TypeOfPayment typeOfPayment) {
        // Starts the name as Name.NIL instead of null so comparisons have a value.
        this.name = (NameData) Name.NIL;
        this.objectID = objectID;
        this.month = month;
        this.typeOfPayment = typeOfPayment;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public long getObjectID() {
        return objectID;
    }

    public TypeOfPayment getTypeOfPayment() {
        return typeOfPayment;
    }

    public Month getMonth() {
        return month;
    }

    public long getFaktValue() {
        return faktValue;
    }

    public void setFaktValue(long faktValue) {
        this.faktValue = faktValue;
    }

    public NameData getName() {
        return name;
    }

    public void setName(NameData name) {
        this.name = name;
    }

    public int getDayInMonth() {
        return dayInMonth;
    }

    public void setDayInMonth(int dayInMonth) {
        this.dayInMonth = dayInMonth;
    }

    public IdentifiableView getProject() {
        return project;
    }

    public void setProject(IdentifiableView project) {
        this.project = project;
    }

    /**
     * A non-zero value replaces any stored category, so a row never holds two. Zero clears the
     * pair only when it names the stored category; e.g. with A at 50, passing B and 0 leaves A at
     * 50, while passing A and 0 clears it. Passing a null type with zero throws
     * NullPointerException.
     */
    public void setExpenseValue(ExpenseCategoryDataContainer type, long euroValue) {
        if(euroValue != 0) {
            this.expenseCategory = type;
            this.expenseValue = euroValue;
        } else if(type.equals(this.expenseCategory)) {
            this.expenseCategory = null;
            this.expenseValue = null;
        }
    }

    public ExpenseCategoryDataContainer getExpenseCategory() {
        return this.expenseCategory;
    }

    /**
     * Returns 0 for a null type, a category other than the stored one, or a missing value;
     * otherwise returns the stored value.
     */
    public long getValue(ExpenseCategoryDataContainer type) {
        if(type == null || !type.equals(expenseCategory)) {
            return 0;
        }

        return expenseValue != null ? expenseValue : 0;
    }

    public boolean hasEntries() {
        return this.expenseCategory != null;
    }

    /**
     * The day difference is safe from overflow for day numbers in a month. Ties on day, name and
     * object ID fall back to the expense value, with nulls handled by ObjectUtils.compare.
     */
    @Override
    public int compareTo(@NotNull ExpenseReportRowContainer o) {
        int result = dayInMonth - o.dayInMonth;
        if(result != 0) {
            return result;
        }
        result = DisplayDataFormatContextManager.compare(name, o.getName());
        if(result != 0) {
            return result;
        }
        result = Long.compare(objectID, o.objectID);
        if(result != 0) {
            return result;
        }
        return ObjectUtils.compare(expenseValue, o.expenseValue);
    }

    /**
     * Compares object ID, day, name and expense value; category, payment type, month, project and
     * user name are ignored.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if(this == o) {
            return true;
        }
        if(o == null) {
            return false;
        }
        if(getClass() != o.getClass()) {
            return false;
        }
        ExpenseReportRowContainer other = (ExpenseReportRowContainer) o;
        return objectID == other.objectID &&
               dayInMonth == other.dayInMonth &&
               Objects.equals(name, other.name) &&
               Objects.equals(expenseValue, other.expenseValue);
    }

    /**
     * Leaves out the expense value that equals also checks; this stays consistent, since equal
     * rows share all three hashed fields.
     */
    @Override
    public int hashCode() {
        return Objects.hash(objectID, name, dayInMonth);
    }

    /**
     * Enum for the allowed payment types
     */
    public enum TypeOfPayment {
        /**
         * The payment type given to rows made by getEmptyContainer.
         */
        PRIVATE,
        COMPANY_EURO_CARD,
    }
}
