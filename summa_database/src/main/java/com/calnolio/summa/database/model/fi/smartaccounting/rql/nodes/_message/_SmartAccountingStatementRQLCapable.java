/*
 * Defines the message shapes for one accounting-statement resource. Read fills a single response
 * row and a nested table of child paths, and Update reads an optional-field request. Read's
 * constructor registers every column in a fixed order, and its setters then put values straight
 * into the shared ResponseWriter. Four nested containers turn referenced objects into URI paths,
 * with URIPath.NIL standing for null. ChildrenContainer writes to the writer's table writer and
 * numbers each row it receives. Callers must call setChildrenIterator before fillRowData, which
 * walks the children and writes the table rows.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes._message;

import com.calnolio.sarah.database.model.tree.rql.ExecutionStatus;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.journal.SmartAccountingStatementJournalRQLWrapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
import ln.base_data.other.Bool;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.time.financial.PostingPeriod;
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

/**
 * Only groups the Read response and the Update request as static nested classes; the abstract
 * outer class has no members of its own.
 */
public abstract class _SmartAccountingStatementRQLCapable {

	public static class Read implements Response {

		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);

		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);

		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);

		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);

		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);

		private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);

		private static final DataField<PostingPeriod> periodFromField = DataField.valueOf("periodFrom", PostingPeriod.TYPE, true);

		private static final DataField<PostingPeriod> periodToField = DataField.valueOf("periodTo", PostingPeriod.TYPE, true);

		private static final DataField<Bool> continueIfFailureField = DataField.valueOf("continueIfFailure", Bool.TYPE, true);

		private final ResponseWriter writer;

		/**
		 * The table writer from the main writer; fillRowData emits one table row per child through
		 * it.
		 */
		private final ResponseWriter tableWriter;

		private final ParentContainer parentContainer;
		private final FinancialStatementDirectoryContainer financialStatementDirectoryContainer;
		private final ExecutionStatusContainer executionStatusContainer;

		/**
		 * Stays null until setChildrenIterator is called, and fillRowData rejects a null iterator
		 * with a missing-data error on the children field.
		 */
		private Iterator<? extends RQLHierarchyElement> childrenIterator;

		private final ChildrenContainer childrenContainer;

		public Read(ResponseWriter writer) {
			super();
			this.writer = writer;
			this.tableWriter = writer.getTableWriter();

			this.parentContainer = new ParentContainer(this.writer);
			this.financialStatementDirectoryContainer = new FinancialStatementDirectoryContainer(this.writer);
			this.executionStatusContainer = new ExecutionStatusContainer(this.writer);
			this.childrenContainer = new ChildrenContainer(this.writer);

			// The column order is fixed by addColumns: name, anyName, parent, level, icon,
			// description, rowFormat, financialStatementDirectory, periodFrom, periodTo,
			// executionStatus, continueIfFailure, then childrenIndex and children.
			final List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}

		public void setName(Name value) {
			writer.setData(nameField, value);
		}

		public void setAnyName(AnyName value) {
			writer.setData(anyNameField, value);
		}

		/**
		 * Final, so subclasses cannot skip the container, which stores the element's path or
		 * URIPath.NIL when it is null.
		 */
		public final void setParent(RQLHierarchyElement element) {
			parentContainer.setRQLHierarchyElement(element);
		}

		public void setLevel(Int32 value) {
			writer.setData(levelField, value);
		}

		/**
		 * Convenience overload that boxes the primitive through Int32.valueOf before storing it in
		 * the same level column.
		 */
		public void setLevel(int value) {
			writer.setData(levelField, Int32.valueOf(value));
		}

		public void setIcon(Symbol value) {
			writer.setData(iconField, value);
		}

		public void setDescription(Binary value) {
			writer.setData(descriptionField, value);
		}

		public void setRowFormat(RowFormat value) {
			writer.setData(rowFormatField, value);
		}

		public final void setFinancialStatementDirectory(SmartAccountingStatementJournalRQLWrapper element) {
			financialStatementDirectoryContainer.setSmartAccountingStatementJournalRQLWrapper(element);
		}

		public void setPeriodFrom(PostingPeriod value) {
			writer.setData(periodFromField, value);
		}

		public void setPeriodTo(PostingPeriod value) {
			writer.setData(periodToField, value);
		}

		public final void setExecutionStatus(ExecutionStatus element) {
			executionStatusContainer.setExecutionStatus(element);
		}

		public void setContinueIfFailure(Bool value) {
			writer.setData(continueIfFailureField, value);
		}

		/**
		 * Boxes the primitive through Bool.valueOf so both overloads fill the same
		 * continueIfFailure column.
		 */
		public void setContinueIfFailure(boolean value) {
			writer.setData(continueIfFailureField, Bool.valueOf(value));
		}

		/**
		 * Only stores the iterator; nothing is read from it until fillRowData runs.
		 */
		public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> it) {
			this.childrenIterator = it;
		}

		@Override
		public void fillRowData() throws ResourceException {
			try {
				// Checked before any row is written, so a missing iterator fails without emitting
				// partial table data.
				if (childrenIterator == null) {
					throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
				}
			} catch (ResourceException e) {
				// toException hands back its argument unchanged, so the same exception is
				// rethrown.
				throw toException(e);
			}

			// The flag tells tableWriter.write whether another child follows the row being
			// written. For example, with two children the first pass sets index 0 and writes true,
			// and the second sets index 1 and writes false. With no children the loop still runs
			// once and calls write(false) without setting any child.
			boolean more;
			do {
				more = false;
				if (childrenIterator.hasNext()) {
					final RQLHierarchyElement element = childrenIterator.next();
					childrenContainer.setRQLHierarchyElement(element);
					// Read after next() so that the flag describes what remains beyond the current
					// element.
					more = childrenIterator.hasNext();
				}
				tableWriter.write(more);
			} while (more);
		}

		/**
		 * The order here sets the column order of the response. Each container adds its own
		 * fields, so each reference column sits between the scalar fields around it.
		 */
		private static void addColumns(List<Field> columns) {
			columns.add(nameField);
			columns.add(anyNameField);
			ParentContainer.addColumns(columns);
			columns.add(levelField);
			columns.add(iconField);
			columns.add(descriptionField);
			columns.add(rowFormatField);
			FinancialStatementDirectoryContainer.addColumns(columns);
			columns.add(periodFromField);
			columns.add(periodToField);
			ExecutionStatusContainer.addColumns(columns);
			columns.add(continueIfFailureField);
			ChildrenContainer.addColumns(columns);
		}

		@SuppressWarnings("unused")
		private static ResourceException toException(ResourceException e) {
			return e;
		}

		// ------------------------------------------------------------------------
		// Static Class ParentContainer
		// ------------------------------------------------------------------------

		public static class ParentContainer implements Response {

			/**
			 * The parent is written as a URI path rather than as the object itself.
			 */
			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

			private final ResponseWriter writer;

			/**
			 * Private, so only the enclosing Read creates it, and it shares Read's writer.
			 */
			private ParentContainer(ResponseWriter writer) {
				super();
				this.writer = writer;
			}

			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement element) {
				// A null parent is written as URIPath.NIL, so the column always receives a value.
				writer.setData(parentField, element == null ? URIPath.NIL : element.getPath());
			}

			/**
			 * All data is set in setRQLHierarchyElement, so filling the row needs no extra work.
			 */
			@Override
			public void fillRowData() {
				// No further operations required
			}

			private static void addColumns(List<Field> columns) {
				columns.add(parentField);
			}

		}

		// ------------------------------------------------------------------------
		// Static Class FinancialStatementDirectoryContainer
		// ------------------------------------------------------------------------

		public static class FinancialStatementDirectoryContainer implements Response {

			private static final DataField<URIPath> directoryField = DataField.valueOf("financialStatementDirectory", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private FinancialStatementDirectoryContainer(ResponseWriter writer) {
				super();
				this.writer = writer;
			}

			public void setSmartAccountingStatementJournalRQLWrapper(@Nullable SmartAccountingStatementJournalRQLWrapper element) {
				// A null journal wrapper becomes URIPath.NIL, the same rule the other reference
				// containers follow.
				writer.setData(directoryField, element == null ? URIPath.NIL : element.getPath());
			}

			@Override
			public void fillRowData() {
				// No further operations required
			}

			private static void addColumns(List<Field> columns) {
				columns.add(directoryField);
			}

		}

		// ------------------------------------------------------------------------
		// Static Class ExecutionStatusContainer
		// ------------------------------------------------------------------------

		public static class ExecutionStatusContainer implements Response {

			private static final DataField<URIPath> executionStatusField = DataField.valueOf("executionStatus", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private ExecutionStatusContainer(ResponseWriter writer) {
				super();
				this.writer = writer;
			}

			public void setExecutionStatus(@Nullable ExecutionStatus element) {
				// Stores the status's path, or URIPath.NIL when no status is given.
				writer.setData(executionStatusField, element == null ? URIPath.NIL : element.getPath());
			}

			@Override
			public void fillRowData() {
				// No further operations required
			}

			private static void addColumns(List<Field> columns) {
				columns.add(executionStatusField);
			}

		}

		// ------------------------------------------------------------------------
		// Static Class ChildrenContainer
		// ------------------------------------------------------------------------

		public static class ChildrenContainer implements Response {

			private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);

			private static final IndexField childrenIndexField = new IndexField("childrenIndex");
			/**
			 * Describes the nested table named childrenContainer, keyed by childrenIndex, with the
			 * children path as its value column.
			 */
			private static final TableField childrenTableField = new TableField("childrenContainer", childrenIndexField, childrenField);

			private final ResponseWriter writer;

			/**
			 * Counts the children set so far and supplies each row's index. It is never reset, so
			 * indexes keep rising across calls on the same container.
			 */
			private int rowCount = 0;

			private ChildrenContainer(ResponseWriter writer) {
				super();
				// Keeps the table writer rather than the main writer, so child values land in the
				// table rows that Read.fillRowData flushes.
				this.writer = writer.getTableWriter();
			}

			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement element) {
				// Post-increment gives the first child index 0, the second 1, and so on.
				writer.setData(childrenIndexField, Int32.valueOf(rowCount++));
				writer.setData(childrenField, element == null ? URIPath.NIL : element.getPath());
			}

			@Override
			public void fillRowData() {
				// No further operations required
			}

			private static void addColumns(List<Field> columns) {
				columns.add(childrenIndexField);
				columns.add(childrenField);
			}

		}

	}

	/**
	 * Reads a single-row update request in which every field is optional; each getter returns the
	 * caller's default when its field is absent.
	 */
	public static class Update implements Request {

		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);

		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);

		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);

		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);

		private static final DataField<PostingPeriod> periodFromField = DataField.valueOf("periodFrom", PostingPeriod.TYPE, false);

		private static final DataField<PostingPeriod> periodToField = DataField.valueOf("periodTo", PostingPeriod.TYPE, false);

		private static final DataField<Bool> continueIfFailureField = DataField.valueOf("continueIfFailure", Bool.TYPE, false);

		private final RequestReader reader;

		public Update(RequestReader reader) throws ResourceException {
			super();
			this.reader = reader;

			final List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			// Rejects the request if its columns do not match this set, and then checkSingleRow
			// rejects more than one row, so a bad request fails at construction.
			this.reader.checkColumns(columns.toArray(new Field[columns.size()]));

			this.reader.checkSingleRow();
		}

		public Name getName(Name defaultValue) throws ResourceException {
			return reader.getData(nameField, defaultValue);
		}

		public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
			// Read with a null default so that an absent parent can be told apart from a given one
			// before any lookup.
			final URIPath uri = reader.getData(parentField, null);
			try {
				if (uri == null) {
					// No parent in the request means the caller's default is returned without
					// loading anything.
					return defaultValue;
				}
				// Loads the element at the given path as an RQLHierarchyElement; any
				// ResourceException passes through toException unchanged.
				return ResourceUtil.loadResource(RQLHierarchyElement.class, uri);
			} catch (ResourceException e) {
				throw toException(e);
			}
		}

		public Symbol getIcon(Symbol defaultValue) throws ResourceException {
			return reader.getData(iconField, defaultValue);
		}

		public Binary getDescription(Binary defaultValue) throws ResourceException {
			return reader.getData(descriptionField, defaultValue);
		}

		public PostingPeriod getPeriodFrom(PostingPeriod defaultValue) throws ResourceException {
			return reader.getData(periodFromField, defaultValue);
		}

		public PostingPeriod getPeriodTo(PostingPeriod defaultValue) throws ResourceException {
			return reader.getData(periodToField, defaultValue);
		}

		public Bool getContinueIfFailure(Bool defaultValue) throws ResourceException {
			return reader.getData(continueIfFailureField, defaultValue);
		}

		public boolean isContinueIfFailure(boolean defaultValue) throws ResourceException {
			// The default is boxed so it can go through the same getData call, and the result is
			// unboxed; the request's value wins when it is present.
			return reader.getData(continueIfFailureField, Bool.valueOf(defaultValue)).booleanValue();
		}

		/**
		 * Return <code>true</code> if this request has an empty data part.
		 * 
		 * @return <code>true</code> if the request has an empty data part.
		 */
		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}

		private static void addColumns(List<Field> columns) {
			// Lists exactly the fields an update may carry, in the order checkColumns receives
			// them.
			columns.add(nameField);
			columns.add(parentField);
			columns.add(iconField);
			columns.add(descriptionField);
			columns.add(periodFromField);
			columns.add(periodToField);
			columns.add(continueIfFailureField);
		}

		@SuppressWarnings("unused")
		private static ResourceException toException(ResourceException e) {
			return e;
		}

	}

}
