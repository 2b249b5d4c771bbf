/*
 * Defines the messages for a planning time level. Read writes one flat response row of names,
 * level, icon, row format, description, the period range and three status flags, with the parent
 * written as a path. Update checks a single-row request and reads its optional fields, handing the
 * caller's defaults to the reader. Read registers its columns once in the constructor and shares
 * its writer with ParentContainer; the setters then fill the current row. Unlike the valuation
 * level message there is no nested table, so fillRowData does nothing.
 */
package com.calnolio.summa.database.model.datalevel.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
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
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

/**
 * Holder for the nested Read and Update messages and the wrapException helper; being abstract it
 * is not instantiated itself.
 */
public abstract class _PlanningTimeLevelRQLCapable {

	/**
	 * Response for one planning time level with flat columns only; each setter writes one column
	 * of the current row through the shared writer.
	 */
	public static class Read implements Response {

		// >>>>>>>>> Fields <<<<<<<<<
		private static final DataField<Name> name = DataField.valueOf("name", Name.TYPE, true);

		private static final DataField<AnyName> anyName = DataField.valueOf("anyName", AnyName.TYPE, true);

		private static final DataField<NameAndAttributes> nameAndAttributes = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);

		private static final DataField<Int32> level = DataField.valueOf("level", Int32.TYPE, true);

		private static final DataField<Symbol> icon = DataField.valueOf("icon", Symbol.TYPE, true);

		private static final DataField<RowFormat> rowFormat = DataField.valueOf("rowFormat", RowFormat.TYPE, true);

		private static final DataField<Binary> description = DataField.valueOf("description", Binary.TYPE, true);

		private static final DataField<PostingPeriod> periodFrom = DataField.valueOf("periodFrom", PostingPeriod.TYPE, true);

		private static final DataField<PostingPeriod> periodTo = DataField.valueOf("periodTo", PostingPeriod.TYPE, true);

		private static final DataField<Bool> isClosed = DataField.valueOf("isClosed", Bool.TYPE, true);

		private static final DataField<Bool> isArchived = DataField.valueOf("isArchived", Bool.TYPE, true);

		private static final DataField<Bool> isSynchronized = DataField.valueOf("isSynchronized", Bool.TYPE, true);

		/**
		 * Shared with ParentContainer, so the parent path and all scalar fields land in the same
		 * row.
		 */
		private final ResponseWriter writer;

		// >>>>>>>>> Nested tables and sources as children
		private final ParentContainer parentContainer;


		/**
		 * Column registration happens once here: addColumns builds the list, which is converted to
		 * an array for setColumns.
		 */
		public Read(ResponseWriter writer) {
			this.writer = writer;
			this.parentContainer = new ParentContainer(this.writer);

			List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}

		public void setName(Name name) {
			this.writer.setData(Read.name, name);
		}

		public void setAnyName(AnyName anyName) {
			this.writer.setData(Read.anyName, anyName);
		}

		public void setNameAndAttributes(NameAndAttributes nameAndAttributes) {
			this.writer.setData(Read.nameAndAttributes, nameAndAttributes);
		}

		/**
		 * Final, so the parent column is always written through ParentContainer, which turns a
		 * null element into URIPath.NIL.
		 */
		public final void setParent(RQLHierarchyElement rqlHierarchyElement) {
			this.parentContainer.setRQLHierarchyElement(rqlHierarchyElement);
		}

		public void setLevel(Int32 level) {
			this.writer.setData(Read.level, level);
		}

		/**
		 * Boxes the primitive with Int32.valueOf into the same level column as the Int32 overload.
		 */
		public void setLevel(int level) {
			this.writer.setData(Read.level, Int32.valueOf(level));
		}

		public void setIcon(Symbol icon) {
			this.writer.setData(Read.icon, icon);
		}

		public void setRowFormat(RowFormat rowFormat) {
			this.writer.setData(Read.rowFormat, rowFormat);
		}

		public void setDescription(Binary description) {
			this.writer.setData(Read.description, description);
		}

		/**
		 * periodFrom and periodTo are written independently; nothing in this class compares them.
		 */
		public void setPeriodFrom(PostingPeriod periodFrom) {
			this.writer.setData(Read.periodFrom, periodFrom);
		}

		public void setPeriodTo(PostingPeriod periodTo) {
			this.writer.setData(Read.periodTo, periodTo);
		}

		public void setIsClosed(Bool isClosed) {
			this.writer.setData(Read.isClosed, isClosed);
		}

		/**
		 * Each boolean flag has a primitive overload that boxes through Bool.valueOf; both
		 * overloads write the same column.
		 */
		public void setIsClosed(boolean isClosed) {
			this.writer.setData(Read.isClosed, Bool.valueOf(isClosed));
		}

		public void setIsArchived(Bool isArchived) {
			this.writer.setData(Read.isArchived, isArchived);
		}

		public void setIsArchived(boolean isArchived) {
			this.writer.setData(Read.isArchived, Bool.valueOf(isArchived));
		}

		public void setIsSynchronized(Bool isSynchronized) {
			this.writer.setData(Read.isSynchronized, isSynchronized);
		}

		public void setIsSynchronized(boolean isSynchronized) {
			this.writer.setData(Read.isSynchronized, Bool.valueOf(isSynchronized));
		}

		/**
		 * Empty because this message has no nested rows to emit; everything is set through the
		 * setters.
		 */
		public void fillRowData() throws ResourceException {
		}

		/**
		 * Column order: name, anyName, nameAndAttributes, parent, level, icon, rowFormat,
		 * description, periodFrom, periodTo, then isClosed, isArchived and isSynchronized.
		 */
		private static void addColumns(final List<Field> columns) {
			columns.add(name);
			columns.add(anyName);
			columns.add(nameAndAttributes);
			ParentContainer.addColumns(columns);
			columns.add(level);
			columns.add(icon);
			columns.add(rowFormat);
			columns.add(description);
			columns.add(periodFrom);
			columns.add(periodTo);
			columns.add(isClosed);
			columns.add(isArchived);
			columns.add(isSynchronized);
		}

		// >>>>>>>>> Nested tables and sources as children <<<<<<<<<

		public static class ParentContainer implements Response {

			// >>>>>>>>> Fields <<<<<<<<<
			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

			private final ResponseWriter writer;

			// >>>>>>>>> Functions <<<<<<<<<

			private ParentContainer(ResponseWriter writer) {
				// Takes the main writer rather than a table writer, so the parent path is a cell
				// of the top-level row.
				this.writer = writer;
			}

			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
				// A null parent is written as URIPath.NIL instead of leaving the cell unset.
				this.writer.setData(parentField, rqlHierarchyElement == null ? URIPath.NIL : rqlHierarchyElement.getPath());
			}

			public void fillRowData() {
			}

			private static void addColumns(final List<Field> columns) {
				columns.add(parentField);
			}
		}

	}

	/**
	 * Request for changing a planning time level; each getter hands the caller's default to the
	 * reader. It accepts fewer fields than Read writes: no name, anyName, level, icon, rowFormat
	 * or isSynchronized.
	 */
	public static class Update implements Request {

		// >>>>>>>>> Fields <<<<<<<<<
		private static final DataField<NameAndAttributes> nameAndAttributes = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);

		private static final DataField<URIPath> parent = DataField.valueOf("parent", URIPath.TYPE, false);

		private static final DataField<Binary> description = DataField.valueOf("description", Binary.TYPE, false);

		private static final DataField<PostingPeriod> periodFrom = DataField.valueOf("periodFrom", PostingPeriod.TYPE, false);

		private static final DataField<PostingPeriod> periodTo = DataField.valueOf("periodTo", PostingPeriod.TYPE, false);

		private static final DataField<Bool> isClosed = DataField.valueOf("isClosed", Bool.TYPE, false);

		private static final DataField<Bool> isArchived = DataField.valueOf("isArchived", Bool.TYPE, false);

		private final RequestReader requestReader;

		/**
		 * Validates the request against this column list and then applies checkSingleRow, before
		 * any getter can run; a failing check propagates out of the constructor.
		 */
		public Update(RequestReader requestReader) throws calnolio.api.rest.exceptions.ResourceException {
			this.requestReader = requestReader;
			List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.requestReader.checkColumns(columns.toArray(new Field[columns.size()]));
			this.requestReader.checkSingleRow();
		}


		// >>>>>>>>> Retrieve column construction <<<<<<<<<
		public NameAndAttributes getNameAndAttributes(NameAndAttributes defaultValue) throws ResourceException {
			return this.requestReader.getData(nameAndAttributes, defaultValue);
		}

		public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
			// A null default makes an absent parent detectable: then the caller's default is
			// returned unchanged, otherwise the path is loaded and cast to RQLHierarchyElement.
			URIPath resourcePath = this.requestReader.getData(parent, null);
			try {
				if (resourcePath == null) {
					return defaultValue;
				}
			}

			catch (ResourceException resourceException) {
				throw wrapException(resourceException);
			}
			return (RQLHierarchyElement) ResourceUtil.loadResource(RQLHierarchyElement.class, resourcePath);
		}

		public Binary getDescription(Binary defaultValue) throws ResourceException {
			return this.requestReader.getData(description, defaultValue);
		}

		public PostingPeriod getPeriodFrom(PostingPeriod defaultValue) throws ResourceException {
			return this.requestReader.getData(periodFrom, defaultValue);
		}

		public PostingPeriod getPeriodTo(PostingPeriod defaultValue) throws ResourceException {
			return this.requestReader.getData(periodTo, defaultValue);
		}

		public Bool getIsClosed(Bool defaultValue) throws ResourceException {
			return this.requestReader.getData(isClosed, defaultValue);
		}

		/**
		 * Primitive convenience: boxes the default with Bool.valueOf and unboxes the result;
		 * getIsArchived and isisArchived below follow the same pair pattern.
		 */
		public boolean isisClosed(boolean defaultValue) throws ResourceException {
			return this.requestReader.getData(isClosed, Bool.valueOf(defaultValue)).booleanValue();
		}

		public Bool getIsArchived(Bool defaultValue) throws ResourceException {
			return this.requestReader.getData(isArchived, defaultValue);
		}

		public boolean isisArchived(boolean defaultValue) throws ResourceException {
			return this.requestReader.getData(isArchived, Bool.valueOf(defaultValue)).booleanValue();
		}

		public boolean isReaderContentEmpty() {
			return this.requestReader.isReaderContentEmpty();
		}

		/**
		 * Order of the accepted fields as given to checkColumns.
		 */
		private static void addColumns(final List<Field> columns) {
			columns.add(nameAndAttributes);
			columns.add(parent);
			columns.add(description);
			columns.add(periodFrom);
			columns.add(periodTo);
			columns.add(isClosed);
			columns.add(isArchived);
		}
	}

	/**
	 * Identity helper: the catch blocks rethrow the same ResourceException they caught.
	 */
	private static ResourceException wrapException(ResourceException resourceException) {

		return resourceException;

	}
}
