/*
 * Carries a consolidation dimension element across the messaging layer in two directions. Read
 * fills a ResponseWriter with the element's own values plus one table row per child. Update pulls
 * edited values from a single-row RequestReader. Read's constructor registers its columns once;
 * callers then set values and references through the setters, and fillRowData walks the children
 * iterator to emit the rows. The nested containers share the writer handed to Read and write a
 * referenced resource as its URIPath, or as URIPath.NIL when the reference is null. Update runs
 * its column and single-row checks in its constructor, before any getter is called.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension.ConsolidationDimensionRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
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

public abstract class _ConsolidationDimensionElementRQLCapable {

	@SuppressWarnings("unused")
	public static class Read implements Response {

		private static final DataField<Name> nameField = DataField.<Name>valueOf("name", Name.TYPE, true);
		/**
		 * Writer for the element's own row. The scalar setters write into it directly, and each
		 * nested container receives this same reference.
		 */
		private final ResponseWriter writer;
		private static final DataField<AnyName> anyNameField = DataField.<AnyName>valueOf("anyName", AnyName.TYPE, true);
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.<NameAndAttributes>valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		private static final DataField<Int32> levelField = DataField.<Int32>valueOf("level", Int32.TYPE, true);
		private static final DataField<Symbol> iconField = DataField.<Symbol>valueOf("icon", Symbol.TYPE, true);
		private static final DataField<RowFormat> rowFormatField = DataField.<RowFormat>valueOf("rowFormat", RowFormat.TYPE, true);
		private static final DataField<Binary> descriptionField = DataField.<Binary>valueOf("description", Binary.TYPE, true);
		private final ConsolidationDimensionContainer consolidationDimensionContainer;
		private final PartnerContainer partnerContainer;
		private final TransactionCurrencyContainer transactionCurrencyContainer;
		private final ResponseWriter tableWriter;
		/**
		 * Has to be set through setChildrenIterator before fillRowData runs; while it is still
		 * null, fillRowData throws a mandatory-data violation naming the children field.
		 */
		private Iterator<? extends RQLHierarchyElement> childrenIterator;
		private final ChildrenContainer childrenContainer;
		private final ParentContainer parentContainer;

		/**
		 * All helpers are built around the one writer before the columns are registered. The
		 * column set is therefore fixed here, in the order addFields produces.
		 */
		public Read(ResponseWriter writer) {
			this.writer = writer;
			tableWriter = this.writer.getTableWriter();
			consolidationDimensionContainer = new ConsolidationDimensionContainer(this.writer);
			partnerContainer = new PartnerContainer(this.writer);
			transactionCurrencyContainer = new TransactionCurrencyContainer(this.writer);
			childrenContainer = new ChildrenContainer(this.writer);
			parentContainer = new ParentContainer(this.writer);

			List<Field> columns = new LinkedList<Field>();

			addFields(columns);

			// The presized toArray keeps the list order, so the order in addFields becomes the
			// column order given to setColumns.
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}

		public void setName(Name name) {
			writer.setData(nameField, name);
		}

		public void setAnyName(AnyName name) {
			writer.setData(anyNameField, name);
		}

		public void setNameAndAttributes(NameAndAttributes name) {
			writer.setData(nameAndAttributesField, name);
		}

		/**
		 * Writes only the parent's path into the parent column, or URIPath.NIL when parent is
		 * null.
		 */
		public final void setParent(RQLHierarchyElement parent) {
			parentContainer.setRQLHierarchyElement(parent);
		}

		public void setLevel(Int32 level) {
			writer.setData(levelField, level);
		}
		/**
		 * Convenience overload that boxes the primitive through Int32.valueOf and writes the same
		 * column as setLevel(Int32).
		 */
		public void setLevel(int level) {
			writer.setData(levelField, Int32.valueOf(level));
		}

		public void setIcon(Symbol icon) {
			writer.setData(iconField, icon);
		}

		public void setRowFormat(RowFormat rowFormat) {
			writer.setData(rowFormatField, rowFormat);
		}

		public void setDescription(Binary description) {
			writer.setData(descriptionField, description);
		}

		/**
		 * Like setPartner and setTransactionCurrency, this writes only the referenced resource's
		 * path, not its data; a null argument is written as URIPath.NIL.
		 */
		public final void setConsolidationDimension(ConsolidationDimensionRQLCapable consolidationDimension) {
			consolidationDimensionContainer.setConsolidationDimensionRQLCapable(consolidationDimension);
		}

		public final void setPartner(LegalEntityPartnerRQLCapable partner) {
			partnerContainer.setLegalEntityPartnerRQLCapable(partner);
		}

		public final void setTransactionCurrency(TransactionCurrencyRQLCapable transactionCurrency) {
			transactionCurrencyContainer.setTransactionCurrencyRQLCapable(transactionCurrency);
		}

		/**
		 * The iterator is stored by reference and not read here. Elements are pulled only in
		 * fillRowData, so the iterator must stay usable until then.
		 */
		public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> iterator) {
			this.childrenIterator = iterator;
		}

		@Override
		public void fillRowData() throws ResourceException {
			// The ResourceException from the mandatory check is caught and rethrown unchanged
			// through passThrough.
			try {
				// Check mandatory data 
				if (childrenIterator == null) {
					throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);

				}
			} catch (ResourceException e) {
				throw passThrough(e);
			}
			// Each pass writes one table row, passing the flag that says whether another child
			// follows. With children A, B, C the rows carry A (index 0, flag true), B (1, true)
			// and C (2, false), and the loop stops after C. With an empty iterator the if is
			// skipped, so a single write(false) happens without this loop setting any child data.
			while (true) {
				boolean hasNext = false;

				if (childrenIterator.hasNext()) {
					RQLHierarchyElement rqlHierarchyElement = childrenIterator.next();
					childrenContainer.setRQLHierarchyElement(rqlHierarchyElement);
					// The flag is read after next(), so it tells whether a further row will
					// follow, not whether the current row has data.
					hasNext = childrenIterator.hasNext();
				}
				tableWriter.write(hasNext);
				if (!hasNext) {
					break;
				}
			}
		}

		/**
		 * Column order: name, anyName, nameAndAttributes, parent, level, icon, rowFormat,
		 * description, consolidationDimension, partner, transactionCurrency, childrenIndex,
		 * children. Each container adds its own fields, so each column is declared in exactly one
		 * place.
		 */
		private static void addFields(List<Field> fields) 
		{
			fields.add(nameField);
			fields.add(anyNameField);
			fields.add(nameAndAttributesField);
			ParentContainer.addFields(fields);
			fields.add(levelField);
			fields.add(iconField);
			fields.add(rowFormatField);
			fields.add(descriptionField);
			ConsolidationDimensionContainer.addFields(fields);
			PartnerContainer.addFields(fields);
			TransactionCurrencyContainer.addFields(fields);
			ChildrenContainer.addFields(fields);
		}

		/**
		 * Returns the same exception object, so throw passThrough(e) rethrows the original with
		 * its type and stack trace intact.
		 */
		private static ResourceException passThrough(final ResourceException e)
		{
			return e;
		}

		/**
		 * Its fillRowData does nothing; its only effect is the parent column written through
		 * setRQLHierarchyElement.
		 */
		public static class ParentContainer implements Response {

			private static final DataField<URIPath> parentField = DataField.<URIPath>valueOf("parent", URIPath.TYPE, true);
			private final ResponseWriter writer;

			/**
			 * Private, so only code inside the enclosing top-level class can construct it.
			 */
			private ParentContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement parent) {
				writer.setData(parentField, (parent == null) ? URIPath.NIL : parent.getPath());
			}

			@Override
			public void fillRowData() {
			}

			private static void addFields(List<Field> fields)
			{
				fields.add(parentField);
			}

		}

		public static class ConsolidationDimensionContainer implements Response {

			private static final DataField<URIPath> consolidationDimensionField = DataField.<URIPath>valueOf("consolidationDimension", URIPath.TYPE, true);
			private final ResponseWriter writer;

			private ConsolidationDimensionContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			public void setConsolidationDimensionRQLCapable(@Nullable ConsolidationDimensionRQLCapable consolidationDimension) {
				writer.setData(consolidationDimensionField, (consolidationDimension == null) ? URIPath.NIL : consolidationDimension.getPath());
			}

			@Override
			public void fillRowData() {
			}

			private static void addFields(List<Field> fields)
			{
				fields.add(consolidationDimensionField);
			}

		}

		public static class PartnerContainer implements Response {

			private static final DataField<URIPath> partnerField = DataField.<URIPath>valueOf("partner", URIPath.TYPE, true);
			private final ResponseWriter writer;

			private PartnerContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			public void setLegalEntityPartnerRQLCapable(@Nullable LegalEntityPartnerRQLCapable partner) {
				writer.setData(partnerField, (partner == null) ? URIPath.NIL : partner.getPath());
			}

			@Override
			public void fillRowData() {
			}

			private static void addFields(List<Field> fields)
			{
				fields.add(partnerField);
			}

		}

		public static class TransactionCurrencyContainer implements Response {

			private static final DataField<URIPath> transactionCurrencyField = DataField.<URIPath>valueOf("transactionCurrency", URIPath.TYPE, true);
			private final ResponseWriter writer;

			private TransactionCurrencyContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			public void setTransactionCurrencyRQLCapable(@Nullable TransactionCurrencyRQLCapable transactionCurrency) {
				writer.setData(transactionCurrencyField, (transactionCurrency == null) ? URIPath.NIL : transactionCurrency.getPath());
			}

			@Override
			public void fillRowData() {
			}

			private static void addFields(List<Field> fields)
			{
				fields.add(transactionCurrencyField);
			}

		}

		/**
		 * Unlike the other containers, this one writes to the table writer, and it is called once
		 * per child from Read.fillRowData. Each call sets the next index and that child's path.
		 */
		public static class ChildrenContainer implements Response {

			private static final DataField<URIPath> childrenField = DataField.<URIPath>valueOf("children", URIPath.TYPE, true);
			private final ResponseWriter tableWriter;
			private static final IndexField indexField = new IndexField("childrenIndex");
			private static final TableField tableField = new TableField("childrenContainer", indexField, new Field[] { childrenField });
			/**
			 * Starts at 0 and grows by one on every setRQLHierarchyElement call for the life of
			 * this instance. Read builds exactly one ChildrenContainer, so the indices follow the
			 * iteration order.
			 */
			private int rowIndex = 0;

			private ChildrenContainer(ResponseWriter writer) {
				this.tableWriter = writer.getTableWriter();
			}

			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement children) {
				// Post-increment: the first call writes 0 and leaves rowIndex at 1.
				tableWriter.setData(indexField, Int32.valueOf(rowIndex++));
				tableWriter.setData(childrenField, (children == null) ? URIPath.NIL : children.getPath());
			}

			@Override
			public void fillRowData() {
			}

			private static void addFields(List<Field> fields)
			{
				fields.add(indexField);
				fields.add(childrenField);
			}

		}

	}

	@SuppressWarnings("unused")
	public static class Update implements Request {
		private final RequestReader reader;

		/**
		 * Every field in Update is declared with false as the last argument, whereas the matching
		 * fields in Read use true.
		 */
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.<NameAndAttributes>valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
		private static final DataField<URIPath> parentField = DataField.<URIPath>valueOf("parent", URIPath.TYPE, false);
		private static final DataField<Symbol> iconField = DataField.<Symbol>valueOf("icon", Symbol.TYPE, false);
		private static final DataField<Binary> descriptionField = DataField.<Binary>valueOf("description", Binary.TYPE, false);
		private static final DataField<URIPath> partnerField = DataField.<URIPath>valueOf("partner", URIPath.TYPE, false);
		private static final DataField<URIPath> transactionCurrencyField = DataField.<URIPath>valueOf("transactionCurrency", URIPath.TYPE, false);

		/**
		 * Any ResourceException from checkColumns or checkSingleRow is raised by the constructor,
		 * before a getter can run.
		 */
		public Update(RequestReader reader) throws ResourceException {
			this.reader = reader;
			final List<Field> columns = new LinkedList<Field>();

			addFields(columns);

			this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
			this.reader.checkSingleRow();
		}

		public NameAndAttributes getNameAndAttributes(NameAndAttributes defaultValue) throws ResourceException {
			return reader.getData(nameAndAttributesField, defaultValue);
		}


		/**
		 * If the parent column is absent, getData returns null and defaultValue is returned
		 * without loading anything. A present path is resolved through ResourceUtil.loadResource,
		 * and that call's ResourceException is rethrown unchanged.
		 */
		public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
			final URIPath uriPath = reader.<URIPath>getData(parentField, null);
			try {
				return (uriPath == null) ? defaultValue : ResourceUtil.<RQLHierarchyElement>loadResource(RQLHierarchyElement.class, uriPath);
			} catch (ResourceException e) {
				throw passThrough(e);
			}
		}


		public Symbol getIcon(Symbol defaultValue) throws ResourceException {
			return reader.getData(iconField, defaultValue);
		}


		public Binary getDescription(Binary defaultValue) throws ResourceException {
			return reader.getData(descriptionField, defaultValue);
		}


		/**
		 * Same pattern as getParent: an absent column gives defaultValue, and a present path is
		 * loaded as a LegalEntityPartnerRQLCapable.
		 */
		public LegalEntityPartnerRQLCapable getPartner(LegalEntityPartnerRQLCapable defaultValue) throws ResourceException {
			final URIPath uriPath = reader.<URIPath>getData(partnerField, null);
			try {
				return (uriPath == null) ? defaultValue : ResourceUtil.<LegalEntityPartnerRQLCapable>loadResource(LegalEntityPartnerRQLCapable.class, uriPath);
			} catch (ResourceException e) {
				throw passThrough(e);
			}
		}


		public TransactionCurrencyRQLCapable getTransactionCurrency(TransactionCurrencyRQLCapable defaultValue) throws ResourceException {
			final URIPath uriPath = reader.<URIPath>getData(transactionCurrencyField, null);
			try {
				return (uriPath == null) ? defaultValue : ResourceUtil.<TransactionCurrencyRQLCapable>loadResource(TransactionCurrencyRQLCapable.class, uriPath);
			} catch (ResourceException e) {
				throw passThrough(e);
			}
		}

		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}

		/**
		 * This order fixes the columns that checkColumns compares against in the constructor.
		 */
		private static void addFields(List<Field> fields)
		{
			fields.add(nameAndAttributesField);
			fields.add(parentField);
			fields.add(iconField);
			fields.add(descriptionField);
			fields.add(partnerField);
			fields.add(transactionCurrencyField);
		}

		private static ResourceException passThrough(final ResourceException e)
		{
			return e;
		}

	}

}
