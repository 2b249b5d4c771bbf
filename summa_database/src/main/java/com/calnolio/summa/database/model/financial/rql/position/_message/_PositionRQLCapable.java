/*
 * Maps one hierarchy element (names, parent, level, icon, row format, linked lookup values and
 * children) onto field-based messages. Read writes the element out: scalar setters write straight
 * into the shared ResponseWriter, and each linked object goes through a small nested container
 * that writes its URI path, or URIPath.NIL for null. The column list is fixed in the constructor,
 * so data is set afterwards and fillRowData comes last to emit the children rows. Update reads a
 * single-row change request where absent fields fall back to the caller's default and linked
 * objects are loaded from their paths.
 */
package com.calnolio.summa.database.model.financial.rql.position._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.AccountDataType;
import com.calnolio.summa.database.model.DebitCredit;
import com.calnolio.summa.database.model.PeriodType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

public abstract class _PositionRQLCapable {

	/**
	 * Response side: each setter writes into the writer as soon as it is called, and only the
	 * children iterator is held until fillRowData.
	 */
	public static class Read implements Response {

		/**
		 * Scalar columns written directly by the setters below, each pairing a column name with
		 * its value type.
		 */
		private static final DataField<Name> nameField = DataField.valueOf("name",            Name.TYPE,      true);
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName",          AnyName.TYPE,   true);
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE,  true);
		private static final DataField<Int32> levelField = DataField.valueOf("level",           Int32.TYPE,     true);
		private static final DataField<Symbol> iconField = DataField.valueOf("icon",            Symbol.TYPE,    true);
		private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat",      RowFormat.TYPE, true);

		/**
		 * writer takes the single-row data and the column list; tableWriter, obtained from it, is
		 * the one whose write(boolean) emits the rows in fillRowData.
		 */
		private final ResponseWriter writer;
		private final ResponseWriter tableWriter;

		/**
		 * One container per linked value, all built on the same writer; each turns its object into
		 * a path column.
		 */
		private final Read.ParentContainer parentContainer;
		private final Read.AccountHierarchyContainer accountHierarchyContainer;
		private final Read.AccountDataTypeContainer accountDataTypeContainer;
		private final Read.DebitCreditContainer debitCreditContainer;
		private final Read.PeriodTypeContainer periodTypeContainer;
		private final Read.TransactionTypeCategoryContainer transactionTypeCategoryContainer;

		/**
		 * Null until setChildrenIterator is called; fillRowData then reads it.
		 */
		private Iterator<? extends RQLHierarchyElement> childrenIterator;
		private final Read.ChildrenContainer childrenContainer;

		public Read(final ResponseWriter writer) {
			this.writer = writer;
			this.tableWriter = writer.getTableWriter();

			this.parentContainer = new Read.ParentContainer(this.writer);
			this.accountHierarchyContainer = new Read.AccountHierarchyContainer(this.writer);
			this.accountDataTypeContainer = new Read.AccountDataTypeContainer(this.writer);
			this.debitCreditContainer = new Read.DebitCreditContainer(this.writer);
			this.periodTypeContainer = new Read.PeriodTypeContainer(this.writer);
			this.transactionTypeCategoryContainer = new Read.TransactionTypeCategoryContainer(this.writer);
			this.childrenContainer = new Read.ChildrenContainer(this.writer);

			// Columns are declared once, before any data is set, and the array follows the exact
			// order in which addColumns appends them.
			final List<Field> columns = new LinkedList();
			addColumns(columns);
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}

		public void setName(final Name name) {
			this.writer.setData(nameField, name);
		}

		public void setAnyName(final AnyName anyName) {
			this.writer.setData(anyNameField, anyName);
		}

		public void setNameAndAttributes(final NameAndAttributes nameAndAttributes) {
			this.writer.setData(nameAndAttributesField, nameAndAttributes);
		}

		public final void setParent(final RQLHierarchyElement element) {
			this.parentContainer.setRQLHierarchyElement(element);
		}

		public void setLevel(final Int32 level) {
			this.writer.setData(levelField, level);
		}

		/**
		 * Boxes the primitive, so setLevel(3) writes the same value as setLevel(Int32.valueOf(3)).
		 */
		public void setLevel(final int level) {
			this.writer.setData(levelField, Int32.valueOf(level));
		}

		public void setIcon(final Symbol icon) {
			this.writer.setData(iconField, icon);
		}

		public void setRowFormat(final RowFormat rowFormat) {
			this.writer.setData(rowFormatField, rowFormat);
		}

		/**
		 * Like setParent and the linked setters below, this hands the object to its container,
		 * which writes only its path.
		 */
		public final void setAccountHierarchy(final FinancialPositionModelRQLCapable accountHierarchy) {
			this.accountHierarchyContainer.setFinancialPositionModelRQLCapable(accountHierarchy);
		}

		public final void setAccountDataType(final AccountDataType accountDataType) {
			this.accountDataTypeContainer.setAccountDataType(accountDataType);
		}

		public final void setDebitCredit(final DebitCredit dc) {
			this.debitCreditContainer.setDebitCredit(dc);
		}

		public final void setPeriodType(final PeriodType pt) {
			this.periodTypeContainer.setPeriodType(pt);
		}

		public final void setTransactionTypeCategory(final TransactionCategoryRQLCapable transactionTypeCategory) {
			this.transactionTypeCategoryContainer.setTransactionCategoryRQLCapable(transactionTypeCategory);
		}

		/**
		 * Only stores the iterator; it is walked later by fillRowData, so it must not be consumed
		 * before then.
		 */
		public void setChildrenIterator(final Iterator<? extends RQLHierarchyElement> iterator) {
			this.childrenIterator = iterator;
		}

		/**
		 * Emits the children as table rows, one per element, telling the table writer each time
		 * whether another row follows.
		 */
		public void fillRowData() throws ResourceException {
			final Iterator<? extends RQLHierarchyElement> it;
			try {
				it = this.childrenIterator;
				// A missing iterator is reported as missing data for the children column rather
				// than as a NullPointerException.
				if (it == null) throw ContractViolationException.mandatoryDataMissing(Read.ChildrenContainer.childrenField);
			} catch (ResourceException e) {
				throw asResourceException(e);
			}
			boolean next;
			// Example with two children: the first pass writes index 0 and, since one remains,
			// write(true); the second writes index 1 and write(false), ending the loop.
			do {
				next = false;
				if (it.hasNext()) {
					this.childrenContainer.setRQLHierarchyElement(it.next());
					if (it.hasNext()) {
						next = true;
					}
				}
				// With an empty iterator this runs once with false, so one row is still written
				// but no child index or path is set in it.
				this.tableWriter.write(next);
			} while (next);
		}

		/**
		 * Fixes column order: names, parent, level, icon, row format, the linked lookups, then the
		 * child index and path last.
		 */
		private static void addColumns(final List<Field> columns) {
			columns.add(nameField);
			columns.add(anyNameField);
			columns.add(nameAndAttributesField);
			Read.ParentContainer.addColumns(columns);
			columns.add(levelField);
			columns.add(iconField);
			columns.add(rowFormatField);
			Read.AccountHierarchyContainer.addColumns(columns);
			Read.AccountDataTypeContainer.addColumns(columns);
			Read.DebitCreditContainer.addColumns(columns);
			Read.PeriodTypeContainer.addColumns(columns);
			Read.TransactionTypeCategoryContainer.addColumns(columns);
			Read.ChildrenContainer.addColumns(columns);
		}

		/**
		 * Returns its argument unchanged; each catch block rethrows through it.
		 */
		private static ResourceException asResourceException(final ResourceException e) {
			return e;
		}

		/**
		 * Writes the parent column at set time; its fillRowData, like those of the sibling
		 * containers, does nothing because there is nothing left to write.
		 */
		public static class ParentContainer implements Response {

			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private ParentContainer(final ResponseWriter writer) {
				this.writer = writer;
			}

			public void setRQLHierarchyElement(final @Nullable RQLHierarchyElement element) {
				// Null becomes URIPath.NIL, so the column always receives a value; the other
				// containers follow the same rule.
				this.writer.setData(parentField, (element == null) ? URIPath.NIL : element.getPath());
			}

			public void fillRowData() {}

			private static void addColumns(final List<Field> columns) {
				columns.add(parentField);
			}
		}

		public static class AccountHierarchyContainer implements Response {

			private static final DataField<URIPath> accountHierarchyField = DataField.valueOf("accountHierarchy", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private AccountHierarchyContainer(final ResponseWriter writer) {
				this.writer = writer;
			}

			public void setFinancialPositionModelRQLCapable(final @Nullable FinancialPositionModelRQLCapable accountHierarchy) {
				this.writer.setData(accountHierarchyField, (accountHierarchy == null) ? URIPath.NIL : accountHierarchy.getPath());
			}

			public void fillRowData() {}

			private static void addColumns(final List<Field> columns) {
				columns.add(accountHierarchyField);
			}
		}

		public static class AccountDataTypeContainer implements Response {

			private static final DataField<URIPath> accountDataTypeField = DataField.valueOf("accountDataType", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private AccountDataTypeContainer(final ResponseWriter writer) {
				this.writer = writer;
			}

			public void setAccountDataType(final @Nullable AccountDataType accountDataType) {
				this.writer.setData(accountDataTypeField, (accountDataType == null) ? URIPath.NIL : accountDataType.getPath());
			}

			public void fillRowData() {}

			private static void addColumns(final List<Field> columns) {
				columns.add(accountDataTypeField);
			}
		}

		public static class DebitCreditContainer implements Response {

			private static final DataField<URIPath> debitCreditField = DataField.valueOf("debitCredit", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private DebitCreditContainer(final ResponseWriter writer) {
				this.writer = writer;
			}

			public void setDebitCredit(final @Nullable DebitCredit dc) {
				this.writer.setData(debitCreditField, (dc == null) ? URIPath.NIL : dc.getPath());
			}

			public void fillRowData() {}

			private static void addColumns(final List<Field> columns) {
				columns.add(debitCreditField);
			}
		}

		public static class PeriodTypeContainer implements Response {

			private static final DataField<URIPath> periodTypeField = DataField.valueOf("periodType", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private PeriodTypeContainer(final ResponseWriter writer) {
				this.writer = writer;
			}

			public void setPeriodType(final @Nullable PeriodType pt) {
				this.writer.setData(periodTypeField, (pt == null) ? URIPath.NIL : pt.getPath());
			}

			public void fillRowData() {}

			private static void addColumns(final List<Field> columns) {
				columns.add(periodTypeField);
			}
		}

		public static class TransactionTypeCategoryContainer implements Response {

			private static final DataField<URIPath> transactionTypeCategoryField = DataField.valueOf("transactionTypeCategory", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private TransactionTypeCategoryContainer(final ResponseWriter writer) {
				this.writer = writer;
			}

			public void setTransactionCategoryRQLCapable(final @Nullable TransactionCategoryRQLCapable transactionTypeCategory) {
				this.writer.setData(transactionTypeCategoryField, (transactionTypeCategory == null) ? URIPath.NIL : transactionTypeCategory.getPath());
			}

			public void fillRowData() {}

			private static void addColumns(final List<Field> columns) {
				columns.add(transactionTypeCategoryField);
			}
		}

		public static class ChildrenContainer implements Response {

			/**
			 * childrenField also names the column reported when fillRowData finds no iterator.
			 */
			private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);
			private static final IndexField childrenIndexField = new IndexField("childrenIndex");
			private static final TableField childrenTableField = new TableField("childrenContainer", Read.ChildrenContainer.childrenIndexField, Read.ChildrenContainer.childrenField);

			private final ResponseWriter writer;
			/**
			 * Starts at 0 and is never reset, so children set on one instance are numbered 0, 1, 2
			 * and so on across all calls.
			 */
			private int rowIndex = 0;

			private ChildrenContainer(final ResponseWriter writer) {
				// Keeps the writer's table writer, so child index and path go into table rows
				// rather than the single-row data.
				this.writer = writer.getTableWriter();
			}

			public void setRQLHierarchyElement(final @Nullable RQLHierarchyElement element) {
				// Post-increment: the first child gets index 0, and the counter moves to 1 for the
				// next.
				this.writer.setData(Read.ChildrenContainer.childrenIndexField, Int32.valueOf(this.rowIndex++));
				this.writer.setData(childrenField, (element == null) ? URIPath.NIL : element.getPath());
			}

			public void fillRowData() {}

			private static void addColumns(final List<Field> columns) {
				columns.add(Read.ChildrenContainer.childrenIndexField);
				columns.add(childrenField);
			}
		}

	}

	/**
	 * Request side for changes: each field is read with a null default, so an absent field can be
	 * replaced by the caller's dval, letting callers pass the current value to keep it unchanged.
	 */
	public static class Update implements Request {

		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
		private static final DataField<URIPath> debitCreditField = DataField.valueOf("debitCredit", URIPath.TYPE, false);
		private static final DataField<URIPath> periodTypeField = DataField.valueOf("periodType", URIPath.TYPE, false);
		private static final DataField<URIPath> transactionTypeCategoryField = DataField.valueOf("transactionTypeCategory", URIPath.TYPE, false);

		private final RequestReader reader;

		/**
		 * Column and single-row checks run here, so an instance exists only after the reader has
		 * accepted both without throwing.
		 */
		public Update(final RequestReader reader) throws ResourceException {
			this.reader = reader;

			final List<Field> columns = new LinkedList();
			addColumns(columns);
			this.reader.checkColumns(columns.toArray(new Field[columns.size()]));

			this.reader.checkSingleRow();
		}

		public NameAndAttributes getNameAndAttributes(final NameAndAttributes dval) throws ResourceException {
			return this.reader.getData(nameAndAttributesField, dval);
		}

		/**
		 * An absent path returns dval without loading; a present one is resolved with
		 * ResourceUtil.loadResource and cast to the element type.
		 */
		public RQLHierarchyElement getParent(final RQLHierarchyElement dval) throws ResourceException {
			final URIPath path = this.reader.getData(parentField, null);
			try {
				if (path == null) return dval;
			} catch (ResourceException e) {
				throw asResourceException(e);
			}
			return (RQLHierarchyElement) ResourceUtil.loadResource(RQLHierarchyElement.class, path);
		}

		public Symbol getIcon(final Symbol dval) throws ResourceException {
			return this.reader.getData(iconField, dval);
		}

		/**
		 * Same pattern as getParent: absent returns dval, present is loaded from its path.
		 */
		public DebitCredit getDebitCredit(final DebitCredit dval) throws ResourceException {
			final URIPath path = this.reader.getData(debitCreditField, null);
			try {
				if (path == null) return dval;
			} catch (ResourceException e) {
				throw asResourceException(e);
			}
			return (DebitCredit) ResourceUtil.loadResource(DebitCredit.class, path);
		}

		public PeriodType getPeriodType(final PeriodType dval) throws ResourceException {
			final URIPath path = this.reader.getData(periodTypeField, null);
			try {
				if (path == null) return dval;
			} catch (ResourceException e) {
				throw asResourceException(e);
			}
			return (PeriodType) ResourceUtil.loadResource(PeriodType.class, path);
		}

		public TransactionCategoryRQLCapable getTransactionTypeCategory(final TransactionCategoryRQLCapable dval) throws ResourceException {
			final URIPath path = this.reader.getData(transactionTypeCategoryField, null);
			try {
				if (path == null) return dval;
			} catch (ResourceException e) {
				throw asResourceException(e);
			}
			return (TransactionCategoryRQLCapable) ResourceUtil.loadResource(TransactionCategoryRQLCapable.class, path);
		}

		public boolean isReaderContentEmpty() {
			return this.reader.isReaderContentEmpty();
		}

		/**
		 * Order of the columns handed to checkColumns; the shown code reads no accountHierarchy,
		 * accountDataType, level or rowFormat field here.
		 */
		private static void addColumns(final List<Field> columns) {
			columns.add(nameAndAttributesField);
			columns.add(parentField);
			columns.add(iconField);
			columns.add(debitCreditField);
			columns.add(periodTypeField);
			columns.add(transactionTypeCategoryField);
		}

		/**
		 * Returns its argument unchanged so the catch blocks can rethrow through it.
		 */
		private static ResourceException asResourceException(final ResourceException e) {
			return e;
		}

	}
}
