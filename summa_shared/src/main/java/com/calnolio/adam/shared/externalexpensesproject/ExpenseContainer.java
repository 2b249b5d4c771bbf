/*
 * Holds one externally sourced expense record as a serializable value object: a fixed identifier
 * plus eight mutable attributes. Each attribute starts at its type's NIL constant rather than
 * null. Callers can build an instance empty, with only an id, field by field through the void
 * setters, or all at once through the nine-argument constructor. The copy constructor feeds
 * another instance's fields into that same constructor. Equality and hashing cover all nine
 * fields, so changing any attribute through a setter changes both; do not mutate an instance while
 * it is a key in a hash-based collection.
 */
package com.calnolio.adam.shared.externalexpensesproject;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.num.Decimal2;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.text.VarChar;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.Month;

import org.jetbrains.annotations.NotNull;

public class ExpenseContainer implements Serializable {

	/**
	 * The only final field. It is fixed at construction and has no setter, so an instance's
	 * identifier cannot change.
	 */
	@NotNull
	private final VarChar externalId;

	/**
	 * Every field other than the id starts at NIL, so a container built with only an id still
	 * returns non-null values from every getter.
	 */
	@NotNull
	private Month expenseMonth = Month.NIL;

	@NotNull
	private Date expenseDate = Date.NIL;

	@NotNull
	private Name employee = Name.NIL;

	@NotNull
	private Decimal2 value = Decimal2.NIL;

	@NotNull
	private Decimal2 billable = Decimal2.NIL;

	@NotNull
	private Text type = Text.NIL;

	@NotNull
	private Text category = Text.NIL;

	@NotNull
	private Text description = Text.NIL;

	/**
	 * Delegates with VarChar.NIL as the identifier and leaves every attribute at its NIL default.
	 */
	public ExpenseContainer() {
		this(VarChar.NIL);
	}

	public ExpenseContainer(@NotNull VarChar externalId) {
		this.externalId = externalId;
	}

	/**
	 * Passing null throws NullPointerException when other.externalId is read. The copy takes the
	 * other instance's field references; each setter replaces only its own object's field, so
	 * later setter calls on one container do not affect the other.
	 */
	public ExpenseContainer(@NotNull ExpenseContainer other) {
		this(other.externalId, other.expenseMonth, other.expenseDate, other.employee, other.value, other.billable, other.type,
				other.category, other.description);
	}

	public ExpenseContainer(@NotNull VarChar externalId, @NotNull Month expenseMonth, @NotNull Date expenseDate,
			@NotNull Name employee, @NotNull Decimal2 value, @NotNull Decimal2 billable, @NotNull Text type,
			@NotNull Text category, @NotNull Text description) {
		// Chaining to the one-argument constructor is needed because the final externalId may only
		// be assigned there. The other fields are then overwritten from their NIL defaults.
		this(externalId);
		this.expenseMonth = expenseMonth;
		this.expenseDate = expenseDate;
		this.employee = employee;
		this.value = value;
		this.billable = billable;
		this.type = type;
		this.category = category;
		this.description = description;
	}

	@NotNull
	public VarChar externalId() {
		return this.externalId;
	}

	@NotNull
	public Month expenseMonth() {
		return this.expenseMonth;
	}

	public void expenseMonth(@NotNull Month expenseMonth) {
		this.expenseMonth = expenseMonth;
	}

	@NotNull
	public Date expenseDate() {
		return this.expenseDate;
	}

	public void expenseDate(@NotNull Date expenseDate) {
		this.expenseDate = expenseDate;
	}

	@NotNull
	public Name employee() {
		return this.employee;
	}

	public void employee(@NotNull Name employee) {
		this.employee = employee;
	}

	@NotNull
	public Decimal2 value() {
		return this.value;
	}

	public void value(@NotNull Decimal2 value) {
		this.value = value;
	}

	@NotNull
	public Decimal2 billable() {
		return this.billable;
	}

	public void billable(@NotNull Decimal2 billable) {
		this.billable = billable;
	}

	@NotNull
	public Text type() {
		return this.type;
	}

	public void type(@NotNull Text type) {
		this.type = type;
	}

	@NotNull
	public Text category() {
		return this.category;
	}

	public void category(@NotNull Text category) {
		this.category = category;
	}

	@NotNull
	public Text description() {
		return this.description;
	}

	public void description(@NotNull Text description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing getClass rather than using instanceof means a subclass instance never equals a
		// plain ExpenseContainer, which keeps equals symmetric.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ExpenseContainer that = (ExpenseContainer) o;
		// The && chain stops at the first field that differs, checking fields in declaration
		// order.
		return this.externalId.equals(that.externalId) && this.expenseMonth.equals(that.expenseMonth) && this.expenseDate.equals(that.expenseDate)
				&& this.employee.equals(that.employee) && this.value.equals(that.value) && this.billable.equals(that.billable)
				&& this.type.equals(that.type) && this.category.equals(that.category) && this.description.equals(that.description);
	}

	@Override
	public int hashCode() {
		// Hashes the same nine fields that equals compares, so equal containers get equal hash
		// codes.
		return Objects.hash(this.externalId, this.expenseMonth, this.expenseDate, this.employee, this.value, this.billable, this.type,
				this.category, this.description);
	}
}
