/*
 * Computes a calculated position's value from a parsed formula whose named operands are variables,
 * each pointing at a value holder with its own year-to-date choice, optional transaction type
 * restriction and value-get type. Every persistent field of the delegate and of its variables is
 * read and written by index through the change manager of the current transaction, so the index
 * constants, the field switches and the field counts must stay in step. Both building constructors
 * fill the fields from a client container or from XML and end in setFormulaText, which stores the
 * text and its persistent parse tree; the XML path resolves value holders and transaction types
 * later, in finalizer steps. At evaluation getValue fetches one value array per variable under a
 * key derived from the requested key and wraps the evaluable formula in a FormulaValueArray, while
 * createContainer re-parses the stored text against the container's variables for the client.
 */
package com.calnolio.summa.database.model.financial.calculated;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.persistentformula.PersistentCreatableFunctionDefaults;
import com.calnolio.summa.database.model.financial.calculated.persistentformula.PersistentFormula;
import com.calnolio.summa.database.model.financial.calculated.persistentformula.PersistentFormulaBuilder;
import com.calnolio.summa.database.model.financial.calculated.persistentformula.PersistentVariable;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.CalculatedPositionType;
import com.calnolio.summa.shared.FormulaValueArray;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.FormulaAccountType;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.expression.formula.Formula;
import ln.expression.formula.FormulaBuilder;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.FormulaParseException;
import ln.expression.formula.FormulaParser;
import ln.expression.formula.FormulaResult;
import ln.expression.formula.FunctionParseException;
import ln.expression.formula.OperandHandler;
import ln.expression.formula.OperandParseException;
import ln.expression.formula.builder.DefaultFormulaBuilder;
import ln.expression.formula.builder.function.CreatableFunctionDefaults;
import ln.expression.formula.builder.function.FunctionFactory;
import ln.expression.formula.component.DoubleConstant;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoable;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calculates a position by a formula over named variables, each reading the value of a value
 * holder (optionally restricted to a transaction type and with its own year-to-date setting). The
 * formula text is kept next to its parsed tree: the tree is evaluated, the text goes to the client
 * and into the XML.
 */
@Persistent
public class FormulaCalculationDelegate extends CalculationDelegate implements DefaultObjectGraphMember {

	/** The year-to-date OID that means "as requested": the variable then takes the key's year-to-date. */
	private static final long DEFAULT_YEAR_TO_DATE_OID = 4001L;

	/**
	 * Format types stored in formatType; FORMAT_NUMBER is the XML default and the only format that
	 * can count as currency dependent.
	 */
	private static final byte FORMAT_NUMBER = 1;
	private static final byte FORMAT_CHECKSUM = 2;
	private static final byte FORMAT_PERCENTAGE = 3;

	/**
	 * Field indexes used by read, write and the _ln_ accessors; they must match the switch cases
	 * and the count of 6 in _ln_getFieldCount.
	 */
	private static final int FORMULA_TEXT = 0;
	private static final int FORMULA = 1;
	private static final int VARIABLES = 2;
	private static final int DECIMAL_DIGITS = 3;
	private static final int FORMAT_TYPE = 4;
	private static final int POSITION_OID = 5;

	/**
	 * Backing fields for the change manager; the rest of the class goes through read and write
	 * instead of touching them.
	 */
	private String formulaText;
	private PersistentFormula formula;
	private PersistentList<Variable> variables;
	/**
	 * A negative value means undefined: getValue then takes the largest digits of the variable
	 * values and getAccountType the largest of the holders' account types; XML without the
	 * attribute gives -1.
	 */
	private int decimalDigits;
	private byte formatType;
	/**
	 * OID of the owning calculated position, which firePositionModified uses to schedule that
	 * position's model edit event.
	 */
	private long positionObjectId;

	/** A named operand of the formula. */
	@Persistent
	public static final class Variable extends DefaultPersistentObject implements DefaultObjectGraphMember {

		/**
		 * Field indexes for read, write and the _ln_ accessors; they must match the switch cases
		 * and the count of 5.
		 */
		private static final int NAME = 0;
		private static final int VALUE_HOLDER = 1;
		private static final int YEAR_TO_DATE_OID = 2;
		private static final int TRANSACTION_TYPE = 3;
		private static final int VALUE_GET_TYPE = 4;

		private String name;
		private ValueHolder valueHolder;
		private long yearToDateOID;
		private TransactionType transactionType;
		private byte valueGetType;

		/**
		 * Writes every field through the change manager of Transaction.current(), so it needs a
		 * current transaction.
		 */
		Variable(String name, @Nullable ValueHolder valueHolder, long yearToDateOID, @Nullable TransactionType transactionType,
				byte valueGetType) {
			write(NAME, name);
			write(VALUE_HOLDER, valueHolder);
			write(YEAR_TO_DATE_OID, yearToDateOID);
			write(TRANSACTION_TYPE, transactionType);
			write(VALUE_GET_TYPE, valueGetType);
		}

		public Variable(LogConstructorElement element) {
			super(element);
		}

		public Variable(InstanceConstructorElement element) {
			super(element);
		}

		public String getName() {
			return (String) read(NAME);
		}

		/** Null only while an imported variable waits for its value holder to be resolved. */
		public ValueHolder getValueHolder() {
			return (ValueHolder) read(VALUE_HOLDER);
		}

		void setValueHolder(ValueHolder valueHolder) {
			write(VALUE_HOLDER, valueHolder);
		}

		public long getYearToDateOID() {
			return (Long) read(YEAR_TO_DATE_OID);
		}

		/** The transaction type the value is restricted to, or null for no restriction. */
		@Nullable
		public TransactionType getTransactionType() {
			return (TransactionType) read(TRANSACTION_TYPE);
		}

		void setTransactionType(@Nullable TransactionType transactionType) {
			write(TRANSACTION_TYPE, transactionType);
		}

		public byte getValueGetType() {
			return (Byte) read(VALUE_GET_TYPE);
		}

		/** Drops the transaction type restriction when it is no longer of the value holder's category. */
		boolean adjustTransactionType() {
			TransactionType type = getTransactionType();
			ValueHolder holder = getValueHolder();
			// No restriction to drop, or a holder without a transaction category (a null holder
			// also fails instanceof): nothing changes and false is returned.
			if (type == null || !(holder instanceof TransactionCategoryCapable)) {
				return false;
			}
			TransactionCategory category = ((TransactionCategoryCapable) holder).getTransactionCategory();
			// The restriction is still valid for the holder's category, so it stays.
			if (category.containsTransactionType(type)) {
				return false;
			}
			// True tells the caller a field changed, so it can fire one position modified event.
			setTransactionType(null);
			return true;
		}

		/**
		 * Every getter goes through here rather than the field, so values come from the change
		 * manager of Transaction.current().
		 */
		private Object read(int index) {
			Transaction txn = Transaction.current();
			return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
		}

		private void write(int index, Object value) {
			Transaction txn = Transaction.current();
			_ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
		}

		@Override
		public Object _ln_getFieldValue(int index) {
			// Raw field access by index for the change manager; an index outside 0 to 4 throws
			// IllegalStateException.
			switch (index) {
				case NAME:
					return name;
				case VALUE_HOLDER:
					return valueHolder;
				case YEAR_TO_DATE_OID:
					return yearToDateOID;
				case TRANSACTION_TYPE:
					return transactionType;
				case VALUE_GET_TYPE:
					return valueGetType;
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		@Override
		public void _ln_setFieldValue(int index, Object value) {
			switch (index) {
				case NAME:
					name = (String) value;
					return;
				case VALUE_HOLDER:
					valueHolder = (ValueHolder) value;
					return;
				case YEAR_TO_DATE_OID:
					yearToDateOID = (Long) value;
					return;
				case TRANSACTION_TYPE:
					transactionType = (TransactionType) value;
					return;
				case VALUE_GET_TYPE:
					valueGetType = (Byte) value;
					return;
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		@Override
		public int _ln_getFieldCount() {
			// Must equal the number of index constants; _ln_isSwappedField checks the same bound.
			return 5;
		}

		@Override
		public String _ln_getFieldName(int index) {
			switch (index) {
				case NAME:
					return "name";
				case VALUE_HOLDER:
					return "valueHolder";
				case YEAR_TO_DATE_OID:
					return "yearToDateOID";
				case TRANSACTION_TYPE:
					return "transactionType";
				case VALUE_GET_TYPE:
					return "valueGetType";
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		@Override
		public boolean _ln_isSwappedField(int index) {
			// No field is swapped; the range check mirrors _ln_getFieldCount.
			if (index < 0 || index >= 5) {
				throw new IllegalStateException("wrong index: " + index);
			}
			return false;
		}
	}

	FormulaCalculationDelegate(CalculationDelegateContainer container, long positionObjectId) {
		// The container must be a FormulaCalculationDelegateContainer, or this cast throws
		// ClassCastException.
		FormulaCalculationDelegateContainer fcc = (FormulaCalculationDelegateContainer) container;
		write(POSITION_OID, positionObjectId);
		write(DECIMAL_DIGITS, fcc.getDecimalDigits());
		write(FORMAT_TYPE, fcc.getFormatType());
		PersistentList<Variable> list = new PersistentArrayList<>();
		for (FormulaCalculationDelegateContainer.MyVariable myVariable : fcc.getVariableList()) {
			// Each container variable becomes a Variable: a missing type owner leaves the holder
			// null, a missing year-to-date becomes DEFAULT_YEAR_TO_DATE_OID, and the
			// no-restriction node becomes a null transaction type through toTransactionType.
			list.add(new Variable(myVariable.getName(),
					myVariable.getTypeOwner() == null ? null : lookup(myVariable.getTypeOwner().getObjectID()),
					myVariable.getYearToDateValue() == null ? DEFAULT_YEAR_TO_DATE_OID : myVariable.getYearToDateValue().getObjectID(),
					toTransactionType(myVariable.getVariableTransactionType()),
					myVariable.getValueGetType()));
		}
		// Variables are written before the formula; the parsed names stay PersistentVariable names
		// that createEvaluableFormula later matches to these variables by name.
		write(VARIABLES, list);
		// A null container formula is stored as the empty string; parseForClient turns empty text
		// back into a null formula.
		setFormulaText(fcc.getFormula() == null ? "" : fcc.getFormula().toPersistentString());
	}

	/** Restores the delegate; the value holders and transaction types are resolved once the whole model is read. */
	FormulaCalculationDelegate(CalculatedPosition.CalculatedPositionXMLFinalizer f, LNElement e, long positionObjectId) {
		write(POSITION_OID, positionObjectId);
		// Missing attributes fall back to -1 digits (undefined) and FORMAT_NUMBER.
		write(DECIMAL_DIGITS, XMLUtil.getInteger(e, "decimalDigits", -1));
		write(FORMAT_TYPE, XMLUtil.getByte(e, "formatType", FORMAT_NUMBER));
		PersistentList<Variable> list = new PersistentArrayList<>();
		for (LNElement ve : e.getChildren("Variable")) {
			// Holder and transaction type start null; the finalizer step below fills them once the
			// whole model is read, so until then getValueHolder returns null.
			Variable variable = new Variable(XMLUtil.getString(ve, "name"), null,
					XMLUtil.getLong(ve, "yearToDateOID", DEFAULT_YEAR_TO_DATE_OID), null,
					XMLUtil.getByte(ve, "valueGetType", FormulaCalculationDelegateContainer.MyVariable.NO_TYPE));
			// -1 marks an absent attribute; fillXMLElement omits both attributes when the holder
			// or type is null, so such a variable stays null after the restore.
			long valueHolderOID = XMLUtil.getLong(ve, "valueHolderOID", -1L);
			long transactionTypeOID = XMLUtil.getLong(ve, "transactionTypeOID", -1L);
			// The step captures this variable and both OIDs; the lookups happen only when the
			// finalizer runs the step.
			f.addStep(() -> {
				if (valueHolderOID != -1L) {
					variable.setValueHolder(lookup(valueHolderOID));
				}
				if (transactionTypeOID != -1L) {
					variable.setTransactionType(lookup(transactionTypeOID));
				}
			});
			list.add(variable);
		}
		write(VARIABLES, list);
		// Parsed here rather than in the finalizer because parsing needs only the text: names are
		// kept as PersistentVariable names, not looked up.
		setFormulaText(XMLUtil.getString(e, "formula", ""));
	}

	public FormulaCalculationDelegate(LogConstructorElement element) {
		super(element);
	}

	public FormulaCalculationDelegate(InstanceConstructorElement element) {
		super(element);
	}

	/** The formula delegates of all calculated positions. */
	public static Stream<FormulaCalculationDelegate> getAllFormulaCalculationDelegates() {
		// Scans every identifiable of the current manager and keeps the calculated positions whose
		// delegate is of this class; the stream is lazy, so the scan runs at its terminal
		// operation.
		return IdentifiableManager.current().getAllIdentifiables().stream()
				.filter(CalculatedPosition.class::isInstance)
				.map(i -> ((CalculatedPosition) i).getCalculationDelegate())
				.filter(FormulaCalculationDelegate.class::isInstance)
				.map(FormulaCalculationDelegate.class::cast);
	}

	public Iterator<Variable> getVariableIterator() {
		return getVariables().iterator();
	}

	/** The value holders the variables read, each once. */
	public Stream<ValueHolder> getValueHolders() {
		// Null holders of unresolved or unassigned variables are skipped; distinct uses the
		// holders' equals, so two variables reading the same holder yield it once.
		return getVariables().stream().map(Variable::getValueHolder).filter(v -> v != null).distinct();
	}

	/** Drops the transaction type restrictions no longer of the category of the changed positions' variables. */
	public void adjustTransactionTypeElement(Set<? extends TransactionCategoryCapable> changed) {
		boolean modified = false;
		for (Variable variable : getVariables()) {
			if (changed.contains(variable.getValueHolder())) {
				// Every matching variable is adjusted; the flag only records whether any of them
				// changed.
				modified |= variable.adjustTransactionType();
			}
		}
		// At most one event per call, however many variables changed.
		if (modified) {
			firePositionModified();
		}
	}

	/** Like adjustTransactionTypeElement, for the variables reading the account. */
	public void transactionCategoryChanged(Account account) {
		boolean modified = false;
		for (Variable variable : getVariables()) {
			// Identity comparison: only variables holding this very account instance are adjusted.
			if (variable.getValueHolder() == account) {
				modified |= variable.adjustTransactionType();
			}
		}
		if (modified) {
			firePositionModified();
		}
	}

	@Override
	public FormulaCalculationDelegateContainer createContainer() {
		List<FormulaCalculationDelegateContainer.MyVariable> myVariables = new ArrayList<>();
		for (Variable variable : getVariables()) {
			// A year-to-date OID with no identifiable gives a null view.
			IdentifiableView ytd = IdentifiableManager.current().getIdentifiableOptional(variable.getYearToDateOID())
					.map(Identifiable::createIdentifiableView).orElse(null);
			ValueHolder holder = variable.getValueHolder();
			IdentifiableView ownerView = holder == null ? null : holder.createIdentifiableView();
			// Only holders whose view is a TypeOwnerTreeDataNode carry owner, transaction type and
			// get type to the client; a null holder or another kind of view sends just the name
			// and year-to-date.
			if (ownerView instanceof TypeOwnerTreeDataNode) {
				TransactionType type = variable.getTransactionType();
				// A null transaction type is sent as the NO_TRANSACTION_TYPE_RESTRICTION node,
				// which toTransactionType maps back to null on the way in.
				myVariables.add(new FormulaCalculationDelegateContainer.MyVariable(variable.getName(), (TypeOwnerTreeDataNode) ownerView,
						ytd, type == null ? TransactionTypeTreeDataNode.NO_TRANSACTION_TYPE_RESTRICTION : type.createIdentifiableView(),
						variable.getValueGetType()));
			} else {
				myVariables.add(new FormulaCalculationDelegateContainer.MyVariable(variable.getName(), ytd));
			}
		}
		// parseForClient resolves the text's names against the list built above; a name missing
		// from it fails the parse and this method throws IllegalStateException.
		try {
			return new FormulaCalculationDelegateContainer(getDecimalDigits(), getFormatType(), parseForClient(myVariables),
					myVariables);
		} catch (FormulaParseException e) {
			throw new IllegalStateException("stored formula can't be handed out: " + getFormulaText(), e);
		}
	}

	@Override
	protected void removeFromIndex() {
		// Nothing to remove: getAllFormulaCalculationDelegates looks the delegates up through their positions.
	}

	@NotNull
	@Override
	public UIText getTypeDescription() {
		return getType().getDescription();
	}

	@NotNull
	@Override
	public CalculatedPositionType getType() {
		return CalculatedPositionType.FORMULA;
	}

	@Override
	protected void fillXMLElement(LNElement e) {
		// Attribute names must match those read by the XML constructor; a null holder or
		// transaction type omits its attribute, which reads back as -1 and leaves the field null.
		e.setAttribute("formula", getFormulaText());
		e.setAttribute("decimalDigits", XMLUtil.toString(getDecimalDigits()));
		e.setAttribute("formatType", XMLUtil.toString(getFormatType()));
		for (Variable variable : getVariables()) {
			LNElement ve = new LNElement("Variable");
			ve.setAttribute("name", variable.getName());
			if (variable.getValueHolder() != null) {
				ve.setAttribute("valueHolderOID", XMLUtil.toString(variable.getValueHolder().getObjectID()));
			}
			// Written even when it is the default, so the restore gets the same OID back.
			ve.setAttribute("yearToDateOID", XMLUtil.toString(variable.getYearToDateOID()));
			if (variable.getTransactionType() != null) {
				ve.setAttribute("transactionTypeOID", XMLUtil.toString(variable.getTransactionType().getObjectID()));
			}
			ve.setAttribute("valueGetType", XMLUtil.toString(variable.getValueGetType()));
			e.addChild(ve);
		}
	}

	@Override
	protected ValueArray getValue(CalculatedPosition cp, AccountValueKey ck, Byte mtm) {
		Map<Variable, ValueArray> values = new HashMap<>();
		for (Variable variable : getVariables()) {
			// variableKey dereferences the holder, so every variable must have one here.
			values.put(variable, AccountValueAccessBridge.getValue(variableKey(variable, ck)));
		}
		int digits = getDecimalDigits();
		// Undefined digits take the largest of the values: e.g. variable values with 2 and 4
		// decimal digits give 4; no variables give 0.
		if (digits < 0) {
			digits = values.values().stream().mapToInt(ValueArray::getDecimalDigits).max().orElse(0);
		}
		// The default year-to-date gives month 0; any other OID in the key must name a
		// YearToDateValue, whose month is passed on, or the lookup or the cast fails.
		int currentMonth = ck.getYearToDateOID() == DEFAULT_YEAR_TO_DATE_OID ? 0
				: ((YearToDateValue) IdentifiableManager.current().getIdentifiableThrowRuntimeException(ck.getYearToDateOID())).getMonth();
		// values::get is the getter the evaluable formula reads each variable through; the map
		// holds an entry for every variable.
		return new FormulaValueArray(createEvaluableFormula(values::get), digits, getValueType(cp), mtm, currentMonth);
	}

	@Override
	protected void fillKillingVetoerSubjects(KillingVetoableSet s) {
		// Both the holder and the restricting transaction type join the set when they are
		// KillingVetoable; a null fails instanceof and is skipped.
		for (Variable variable : getVariables()) {
			if (variable.getValueHolder() instanceof KillingVetoable) {
				s.add((KillingVetoable) variable.getValueHolder());
			}
			if (variable.getTransactionType() instanceof KillingVetoable) {
				s.add((KillingVetoable) variable.getTransactionType());
			}
		}
	}

	/** Currency dependent where it shows numbers and a variable reads a currency value. */
	@Override
	protected boolean isCurrencyDependent(CalculatedPosition pos) {
		// Percentage and checksum formats never count as currency, whatever the variables read.
		if (getFormatType() != FORMAT_NUMBER) {
			return false;
		}
		// A calculated position holder answers through its own isCurrencyDependent; any other
		// holder counts when its account type's unit is UNIT_CURRENCY, and one such holder is
		// enough.
		return getValueHolders().anyMatch(holder -> holder instanceof CalculatedPosition
				? ((CalculatedPosition) holder).isCurrencyDependent()
				: holder.getAccountType() != null && holder.getAccountType().getUnitType() == AccountType.UNIT_CURRENCY);
	}

	@Override
	protected void validate(CalculatedPosition pos, List<Data> messages) {
		for (Variable variable : getVariables()) {
			// Each unassigned variable adds its own message carrying its name.
			if (variable.getValueHolder() == null) {
				messages.add(UIText.textDE("Der Variablen '%1' der Formel ist keine Position zugeordnet!")
						.param("%1", Text.safeValueOf(variable.getName()))
						.build());
			}
		}
		// Runs whether or not a variable lacked a holder.
		new CalculatedPositionCircleReferenceChecker().checkPosition(pos);
	}

	/** Evaluates the formula with every variable zero; a failing evaluation (e.g. 0/0) counts as not zero. */
	@Override
	protected boolean evaluatesToZeroIfAllVariablesAreZero(CalculatedPosition pos) {
		// Every variable is given this same zero value array of unit type.
		ValueArray zero = new FormulaValueArray(DoubleConstant.ZERO, 0, ValueArray.TYPE_UNIT, null, 0);
		try {
			// The context uses month 0, GET_END and the stored digits clamped at 0, so undefined
			// -1 becomes 0.
			FormulaResult result = createEvaluableFormula(v -> zero)
					.getFormulaValue(new ValueArray.Context(0, ValueArray.GET_END, Math.max(getDecimalDigits(), 0)));
			// Only a DoubleConstant of exactly 0.0 counts: e.g. x*2 gives 0.0 and true, x+1 gives
			// 1.0 and false, and any other kind of result is false.
			return result instanceof DoubleConstant && ((DoubleConstant) result).getFormulaValue() == 0.0;
		} catch (FormulaEvaluationException | ArithmeticException e) {
			return false;
		}
	}

	@Override
	protected AccountType getAccountType(CalculatedPosition position) {
		byte formatType = getFormatType();
		if (formatType == FORMAT_PERCENTAGE) {
			// Percentage ignores the currency check and takes the stored digits, undefined as 0.
			return FormulaAccountType.createWithDefinedDecimals(AccountType.UNIT_PERCENTAGE, Math.max(getDecimalDigits(), 0));
		}
		// The checksum format also lands here and becomes UNIT_QUANTITY, since isCurrencyDependent
		// is false for it.
		byte unitType = isCurrencyDependent(position) ? AccountType.UNIT_CURRENCY : AccountType.UNIT_QUANTITY;
		if (getDecimalDigits() >= 0) {
			return FormulaAccountType.createWithDefinedDecimals(unitType, getDecimalDigits());
		}
		// Undefined digits take the largest getDecimals(-1) of the holders' account types: e.g. 2
		// and 0 give 2; no holder with an account type gives -1.
		int decimals = getValueHolders().map(ValueHolder::getAccountType).filter(t -> t != null)
				.mapToInt(t -> t.getDecimals(-1)).max().orElse(-1);
		return FormulaAccountType.createWithoutDefinedDecimals(unitType, decimals);
	}

	////////////////////////////////////////////////////////////////
	// Helpers

	private int getValueType(CalculatedPosition cp) {
		// FORMAT_NUMBER and any unknown byte fall to the default branch, where only FORMAT_NUMBER
		// can yield currency because isCurrencyDependent rejects other formats.
		switch (getFormatType()) {
			case FORMAT_PERCENTAGE:
				return ValueArray.TYPE_PERCENTAGE;
			case FORMAT_CHECKSUM:
				return ValueArray.TYPE_CHECKSUM;
			default:
				return isCurrencyDependent(cp) ? ValueArray.TYPE_CURRENCY : ValueArray.TYPE_UNIT;
		}
	}

	/** The key of a variable: its value holder, its year-to-date unless the default, its transaction type if any. */
	private static AccountValueKey variableKey(Variable variable, AccountValueKey ck) {
		// E.g. a variable with the default year-to-date under a key with year-to-date OID 7 reads
		// at 7; one with its own OID reads at that OID whatever the key says.
		long ytd = variable.getYearToDateOID() == DEFAULT_YEAR_TO_DATE_OID ? ck.getYearToDateOID() : variable.getYearToDateOID();
		// Without a restriction the key's transaction types are kept; with one they are replaced
		// by that single type.
		long[] types = variable.getTransactionType() == null ? ck.getTransactionTypeOIDs()
				: new long[] { variable.getTransactionType().getObjectID() };
		// Only value holder, year-to-date and transaction types change; the consolidatable is
		// passed on as it is.
		return ck.cloneKey(variable.getValueHolder().getObjectID(), ck.getConsolidatableOID(), ytd, types);
	}

	private Formula createEvaluableFormula(java.util.function.Function<Variable, ValueArray> valueGetter) {
		// With duplicate names the later variable wins.
		Map<String, Variable> byName = new HashMap<>();
		for (Variable variable : getVariables()) {
			byName.put(variable.getName(), variable);
		}
		// The persistent tree is turned into an evaluable formula through DefaultFormulaBuilder,
		// resolving names through byName and reading values through valueGetter.
		return getFormula().createEvaluableFormula(new DefaultFormulaBuilder(), valueGetter, byName);
	}

	/** Stores the text and its parsed tree; names become variables, calls the known functions. */
	private void setFormulaText(String text) {
		write(FORMULA_TEXT, text);
		// The persistent function set; parseForClient uses CreatableFunctionDefaults instead.
		FunctionFactory<PersistentFormula> functions = new FunctionFactory<>(PersistentCreatableFunctionDefaults.toSet());
		OperandHandler<PersistentFormula> handler = new OperandHandler<>() {
			private FormulaParser<PersistentFormula> parser;

			@Override
			public PersistentFormula getOperand(String operand, FormulaBuilder<PersistentFormula> builder) {
				try {
					// Numbers become constants; anything that fails with NumberFormatException is
					// treated as a variable name.
					return builder.tryToCreateConstantFromStringAndThrowException(operand).get();
				} catch (NumberFormatException e) {
					// Quoted names lose their quotes and doubled quotes become single, e.g. 'a''b'
					// gives a'b; a lone quote stays as is, since the length must exceed 1.
					String name = operand.length() > 1 && operand.startsWith("'") && operand.endsWith("'")
							? operand.substring(1, operand.length() - 1).replace("''", "'") : operand;
					// Names are not checked against the variables here; parseForClient is where an
					// unknown name fails.
					return new PersistentVariable(name);
				}
			}

			@Override
			public PersistentFormula getFunction(String name, String parameters) throws FunctionParseException {
				// Created on the first function call and reused; it shares this handler, so
				// arguments follow the same operand rules.
				if (parser == null) {
					parser = new FormulaParser<>(this, new PersistentFormulaBuilder());
				}
				try {
					return functions.createInstance(parser, name, parameters);
				} catch (FormulaParseException e) {
					// Any parse error inside the call is reported as a FunctionParseException
					// carrying the call's text, name(parameters).
					throw new FunctionParseException(Text.safeValueOf(name + "(" + parameters + ")"));
				}
			}
		};
		try {
			// Parse errors become IllegalArgumentException, so both building constructors reject
			// text that does not parse.
			write(FORMULA, new FormulaParser<>(handler, new PersistentFormulaBuilder()).parse(text));
		} catch (FormulaParseException e) {
			throw new IllegalArgumentException("invalid formula: " + text, e);
		}
	}

	private void firePositionModified() {
		// A position that no longer exists is skipped without an event.
		Identifiable position = IdentifiableManager.current().getIdentifiableOptional(getPositionObjectId()).orElse(null);
		if (position != null) {
			position.scheduleModelEditEvent();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Identifiable> T lookup(long objectID) {
		return (T) IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
	}

	@Nullable
	private static TransactionType toTransactionType(@Nullable TreeDataNode node) {
		// Null and the NO_TRANSACTION_TYPE_RESTRICTION node both mean no restriction, compared by
		// object ID.
		if (node == null || node.getObjectID() == TransactionTypeTreeDataNode.NO_TRANSACTION_TYPE_RESTRICTION.getObjectID()) {
			return null;
		}
		return lookup(node.getObjectID());
	}

	@SuppressWarnings("unchecked")
	private Collection<Variable> getVariables() {
		return (PersistentList<Variable>) read(VARIABLES);
	}

	private String getFormulaText() {
		return (String) read(FORMULA_TEXT);
	}

	private PersistentFormula getFormula() {
		return (PersistentFormula) read(FORMULA);
	}

	private int getDecimalDigits() {
		return (Integer) read(DECIMAL_DIGITS);
	}

	private byte getFormatType() {
		return (Byte) read(FORMAT_TYPE);
	}

	private long getPositionObjectId() {
		return (Long) read(POSITION_OID);
	}

	/** The stored text parsed as the client parses it: its names are the container's variables. */
	private Formula parseForClient(List<FormulaCalculationDelegateContainer.MyVariable> myVariables) throws FormulaParseException {
		FunctionFactory<Formula> functions = new FunctionFactory<>(CreatableFunctionDefaults.toSet());
		OperandHandler<Formula> handler = new OperandHandler<>() {
			@Override
			public Formula getOperand(String operand, FormulaBuilder<Formula> builder) throws OperandParseException {
				// Unlike setFormulaText, constants are detected through an Optional rather than a
				// NumberFormatException.
				Optional<? extends Formula> constant = builder.tryToCreateConstantFromString(operand);
				if (constant.isPresent()) {
					return constant.get();
				}
				String name = operand.length() > 1 && operand.startsWith("'") && operand.endsWith("'")
						? operand.substring(1, operand.length() - 1).replace("''", "'") : operand;
				// The first variable matching either the unquoted or the raw operand wins, e.g.
				// 'Sales' matches a variable named Sales or 'Sales'; no match throws
				// OperandParseException and fails the parse.
				return myVariables.stream().filter(v -> v.getName().equals(name) || v.getName().equals(operand)).findFirst()
						.orElseThrow(() -> new OperandParseException(UIText.DE("Unbekannte Variable"), Text.safeValueOf(operand)));
			}

			@Override
			public Formula getFunction(String name, String parameters) throws FunctionParseException {
				try {
					// A fresh nested parser for each function call, sharing this handler.
					return functions.createInstance(new FormulaParser<>(this, new DefaultFormulaBuilder()), name, parameters);
				} catch (FormulaParseException e) {
					throw new FunctionParseException(Text.safeValueOf(name + "(" + parameters + ")"));
				}
			}
		};
		// Empty text gives a null formula instead of being parsed.
		return getFormulaText().isEmpty() ? null : new FormulaParser<>(handler, new DefaultFormulaBuilder()).parse(getFormulaText());
	}

	////////////////////////////////////////////////////////////////
	// Persistence

	private Object read(int index) {
		// Every getter of the delegate reads through the change manager of Transaction.current(),
		// not the field.
		Transaction txn = Transaction.current();
		return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
	}

	private void write(int index, Object value) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// Raw field access by index for the change manager; an index outside 0 to 5 throws
		// IllegalStateException.
		switch (index) {
			case FORMULA_TEXT:
				return formulaText;
			case FORMULA:
				return formula;
			case VARIABLES:
				return variables;
			case DECIMAL_DIGITS:
				return decimalDigits;
			case FORMAT_TYPE:
				return formatType;
			case POSITION_OID:
				return positionObjectId;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case FORMULA_TEXT:
				formulaText = (String) value;
				return;
			case FORMULA:
				formula = (PersistentFormula) value;
				return;
			case VARIABLES:
				variables = (PersistentList<Variable>) value;
				return;
			case DECIMAL_DIGITS:
				decimalDigits = (Integer) value;
				return;
			case FORMAT_TYPE:
				formatType = (Byte) value;
				return;
			case POSITION_OID:
				positionObjectId = (Long) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Must equal the number of index constants; _ln_isSwappedField checks the same bound.
		return 6;
	}

	@Override
	public String _ln_getFieldName(int index) {
		switch (index) {
			case FORMULA_TEXT:
				return "formulaText";
			case FORMULA:
				return "formula";
			case VARIABLES:
				return "variables";
			case DECIMAL_DIGITS:
				return "decimalDigits";
			case FORMAT_TYPE:
				return "formatType";
			case POSITION_OID:
				return "positionObjectId";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// No field is swapped; the range check mirrors _ln_getFieldCount.
		if (index < 0 || index >= 6) {
			throw new IllegalStateException("wrong index: " + index);
		}
		return false;
	}
}
