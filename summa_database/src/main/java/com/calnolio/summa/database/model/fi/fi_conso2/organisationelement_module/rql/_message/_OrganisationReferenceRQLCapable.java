package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.RQLOrganisationReferenceSource;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Float64;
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

/**
 * <i>Hidden class</i> of {@link OrganisationReferenceRQLCapable}.
 */
public abstract class _OrganisationReferenceRQLCapable {

	//doNotEdit
	/**
	 * A descriptor of the response data for a user-defined {@link OrganisationReferenceRQLCapable} resource.
	 */
	public static class Read implements Response {

		//
		// Aggregated values
		//
		/**
		 * {@link ParentContainer} embedded container.
		 */
		private final ParentContainer parentContainer;
		/**
		 * {@link ReferenceSourceContainer} embedded container.
		 */
		private final ReferenceSourceContainer referenceSourceContainer;
		/**
		 * Iterator over the partners written into {@link PartnersContainer}.
		 */
		private Iterator<? extends LegalEntityPartnerRQLCapable> partnersIterator;
		/**
		 * {@link PartnersContainer} embedded container.
		 */
		private final PartnersContainer partnersContainer;
		/**
		 * Iterator over the children written into {@link ChildrenContainer}.
		 */
		private Iterator<? extends RQLHierarchyElement> childrenIterator;
		/**
		 * {@link ChildrenContainer} embedded container.
		 */
		private final ChildrenContainer childrenContainer;

		//
		// User-defined data
		//
		/**
		 * The name of the Organisation Reference Group.
		 */
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		/**
		 * The additional name of the Organisation Reference Group.
		 */
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
		/**
		 * The name and attributes of the Organisation Reference Group.
		 */
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		/**
		 * The level of the Organisation Reference Group.
		 */
		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
		/**
		 * The icon of the Organisation Reference Group.
		 */
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
		/**
		 * The row format of the Organisation Reference Group.
		 */
		private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
		/**
		 * The description of the Organisation Reference Group.
		 */
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);
		/**
		 * The consolidation quote of the Organisation Reference Group.
		 */
		private static final DataField<Float64> consolidationQuoteField = DataField.valueOf("consolidationQuote", Float64.TYPE, true);

		//
		// Plumbing
		//
		/**
		 * The response writer.
		 */
		private final ResponseWriter writer;
		/**
		 * The response writer of the top-level table.
		 */
		private final ResponseWriter tableWriter;

		/**
		 * Instantiates a new response descriptor with the given response writer.
		 *
		 * @param writer the response writer to use
		 */
		public Read(ResponseWriter writer) {
			// Every container receives the outer writer, not tableWriter. The partners and
			// children containers each fetch their own table writer from it.
			this.writer = writer;
			this.tableWriter = this.writer.getTableWriter();
			this.parentContainer = new ParentContainer(this.writer);
			this.referenceSourceContainer = new ReferenceSourceContainer(this.writer);
			this.partnersContainer = new PartnersContainer(this.writer);
			this.childrenContainer = new ChildrenContainer(this.writer);

			// Columns are declared once, after the containers exist, and the list includes the
			// container fields. So the column set is fixed before any setter can run.
			List<Field> itsOutputs = new LinkedList<Field>();
			addFields(itsOutputs);
			this.writer.setColumns(itsOutputs.toArray(new Field[itsOutputs.size()]));
		}

		//
		// Writers
		//

		/**
		 * Sets the name of the Organisation Reference Group.
		 * 
		 * @param value the requested value, not {@code null}
		 */
		public void setName(Name value) {
			writer.setData(nameField, value);
		}

		/**
		 * Sets the additional name of the Organisation Reference Group.
		 * 
		 * @param value the requested value, maybe {@code null}
		 */
		public void setAnyName(AnyName value) {
			writer.setData(anyNameField, value);
		}

		/**
		 * Sets the name and attributes of the Organisation Reference Group.
		 * 
		 * @param value the requested value, maybe {@code null}
		 */
		public void setNameAndAttributes(NameAndAttributes value) {
			writer.setData(nameAndAttributesField, value);
		}

		/**
		 * Sets the parent of the Organisation Reference Group.
		 * 
		 * @param rqlHierarchyElement the rqlHierarchyElement to set, maybe {@code null}
		 */
		public final void setParent(RQLHierarchyElement rqlHierarchyElement) {
			// The parent is not written here but through ParentContainer, which writes a null
			// element as URIPath.NIL.
			parentContainer.setRQLHierarchyElement(rqlHierarchyElement);
		}

		/**
		 * Sets the level of the Organisation Reference Group.
		 * 
		 * @param value the requested value, maybe {@code null}
		 */
		public void setLevel(Int32 value) {
			writer.setData(levelField, value);
		}

		/**
		 * Sets the level of the Organisation Reference Group.
		 * 
		 * @param value the requested value
		 */
		public void setLevel(int value) {
			// Primitive overload. It wraps the int in Int32, so the column gets the same type as
			// through the other overload.
			writer.setData(levelField, Int32.valueOf(value));
		}

		/**
		 * Sets the icon of the Organisation Reference Group.
		 * 
		 * @param value the requested value, maybe {@code null}
		 */
		public void setIcon(Symbol value) {
			writer.setData(iconField, value);
		}

		/**
		 * Sets the row format of the Organisation Reference Group.
		 * 
		 * @param value the requested value, maybe {@code null}
		 */
		public void setRowFormat(RowFormat value) {
			writer.setData(rowFormatField, value);
		}

		/**
		 * Sets the description of the Organisation Reference Group.
		 * 
		 * @param value the requested value, maybe {@code null}
		 */
		public void setDescription(Binary value) {
			writer.setData(descriptionField, value);
		}

		/**
		 * Sets the reference source of the Organisation Reference Group.
		 * 
		 * @param rqlOrganisationReferenceSource the rqlOrganisationReferenceSource to set, maybe {@code null}
		 */
		public final void setReferenceSource(RQLOrganisationReferenceSource rqlOrganisationReferenceSource) {
			// Delegates like setParent; a null source is written as URIPath.NIL.
			referenceSourceContainer.setRQLOrganisationReferenceSource(rqlOrganisationReferenceSource);
		}

		/**
		 * Sets the legal entity partner iterator of the Organisation Reference Group.
		 * 
		 * @param partnersIterator the partnersIterator to set, maybe {@code null}
		 */
		public void setPartnersIterator(Iterator<? extends LegalEntityPartnerRQLCapable> partnersIterator) {
			// Only stored here. fillRowData consumes the iterator to its end and fails with
			// missing mandatory data if it is still null then.
			this.partnersIterator = partnersIterator;
		}

		/**
		 * Sets the children iterator of the Organisation Reference Group.
		 * 
		 * @param childrenIterator the childrenIterator to set, maybe {@code null}
		 */
		public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> childrenIterator) {
			// Same rule as the partners iterator: it must be non-null when fillRowData runs, and
			// it is consumed to its end there.
			this.childrenIterator = childrenIterator;
		}

		/**
		 * Sets the consolidation quote of the Organisation Reference Group.
		 * 
		 * @param value the requested value, maybe {@code null}
		 */
		public void setConsolidationQuote(Float64 value) {
			writer.setData(consolidationQuoteField, value);
		}

		/**
		 * Sets the consolidation quote of the Organisation Reference Group.
		 * 
		 * @param value the requested value
		 */
		public void setConsolidationQuote(double value) {
			// Primitive overload; wraps the double in Float64.
			writer.setData(consolidationQuoteField, Float64.valueOf(value));
		}

		//
		// Helpers
		//
		/**
		 * Disjointly traverses and fills all embedded response containers.
		 *
		 * @throws ResourceException if some mandatory data is missing
		 */
		public void fillRowData() throws ResourceException {
			// A null iterator counts as missing mandatory data and is reported with the
			// container's own field. An empty iterator is accepted and contributes no entries.
			try {
			if( partnersIterator == null ) throw ContractViolationException.mandatoryDataMissing(PartnersContainer.partnersField);
			} catch(ResourceException e) { throw passThrough(e); }
			try {
			if( childrenIterator == null ) throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
			} catch(ResourceException e) { throw passThrough(e); }

			// Each pass writes at most one partner and one child into the same row, then writes
			// that row. undone is true exactly when either iterator still has elements, so the
			// loop runs as often as the longer iterator has elements, but at least once. Example:
			// 3 partners and 1 child give 3 passes. Pass 1 sets partner 0 and child 0, and passes
			// 2 and 3 set only partners 1 and 2. With both iterators empty, one row is still
			// written with neither a partner nor a child set.
			boolean undone = false;
			do {
				// Reset on each pass so the flag reflects only what remains after this pass.
				undone = false;
				if( partnersIterator.hasNext() ) {
					LegalEntityPartnerRQLCapable next = partnersIterator.next();
					partnersContainer.setLegalEntityPartnerRQLCapable(next);
					if( partnersIterator.hasNext() ) undone = true;
				}
				if( childrenIterator.hasNext() ) {
					RQLHierarchyElement next = childrenIterator.next();
					childrenContainer.setRQLHierarchyElement(next);
					if( childrenIterator.hasNext() ) undone = true;
				}
				// The argument is true when another pass follows and false for the last row.
				tableWriter.write(undone);
			} while( undone );
		}

		/**
		 * Adds the {@code DataField}s to the given {@code List}, which correspond to writers.
		 *
		 * @param outputList the List, not {@code null}
		 */
		private static void addFields(List<Field> outputList) {
			// Column order: name, anyName, nameAndAttributes, parent, level, icon, rowFormat,
			// description, referenceSource, partner index and path, child index and path,
			// consolidationQuote. Container columns are added through their own addFields, so each
			// container's columns stay adjacent.
			outputList.add(nameField);
			outputList.add(anyNameField);
			outputList.add(nameAndAttributesField);
			ParentContainer.addFields(outputList);
			outputList.add(levelField);
			outputList.add(iconField);
			outputList.add(rowFormatField);
			outputList.add(descriptionField);
			ReferenceSourceContainer.addFields(outputList);
			PartnersContainer.addFields(outputList);
			ChildrenContainer.addFields(outputList);
			outputList.add(consolidationQuoteField);
		}

		/**
		 * Used at every {@code return throw} statement in try-catch blocks to indicate that the creation of
		 * {@code ResourceException instances} is deliberate.
		 *
		 * @param resourceException an existing {@code ResourceException} instance
		 *
		 * @return the input {@code ResourceException instance}
		 */
		private static ResourceException passThrough(ResourceException resourceException) {
			// Returns the same instance, so the catch blocks rethrow the original exception
			// unchanged.
			return resourceException;
		}

		//
		// Container descriptors
		//
		/**
		 * Writes the path of the parent element.
		 */
		public static class ParentContainer implements Response {

			//
			// User-defined data
			//
			/**
			 * The parent of the Organisation Reference
			 */
			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

			//
			// Plumbing
			//
			/**
			 * The response writer.
			 */
			private final ResponseWriter writer;

			/**
			 * Instantiates a new response descriptor with the given response writer.
			 *
			 * @param writer the response writer to use
			 */
			private ParentContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			//
			// Writers
			//

			/**
			 * Sets the sub container.
			 * 
			 * @param rqlHierarchyElement the rqlHierarchyElement to set, maybe {@code null}
			 */
			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
				// A null element is written as URIPath.NIL, so the parent column receives a
				// non-null value on every call.
				writer.setData(parentField, (rqlHierarchyElement == null) ? URIPath.NIL : rqlHierarchyElement.getPath());
			}

			//
			// Helpers
			//
			/**
			 * Traverses and fills this container.
			 */
			public void fillRowData() {
			}

			/**
			 * Adds the {@code DataField}s to the given {@code List}, which correspond to writers.
			 *
			 * @param outputList the List, not {@code null}
			 */
			private static void addFields(List<Field> outputList) {
				outputList.add(parentField);
			}

		}
		/**
		 * Writes the path of the reference source.
		 */
		public static class ReferenceSourceContainer implements Response {

			//
			// User-defined data
			//
			/**
			 * The reference source of the reference sum
			 */
			private static final DataField<URIPath> referenceSourceField = DataField.valueOf("referenceSource", URIPath.TYPE, true);

			//
			// Plumbing
			//
			/**
			 * The response writer.
			 */
			private final ResponseWriter writer;

			/**
			 * Instantiates a new response descriptor with the given response writer.
			 *
			 * @param writer the response writer to use
			 */
			private ReferenceSourceContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			//
			// Writers
			//

			/**
			 * Sets the sub container.
			 * 
			 * @param rqlOrganisationReferenceSource the rqlOrganisationReferenceSource to set, maybe {@code null}
			 */
			public void setRQLOrganisationReferenceSource(@Nullable RQLOrganisationReferenceSource rqlOrganisationReferenceSource) {
				// Same null handling as the parent: a missing source is written as URIPath.NIL.
				writer.setData(referenceSourceField, (rqlOrganisationReferenceSource == null) ? URIPath.NIL : rqlOrganisationReferenceSource.getPath());
			}

			//
			// Helpers
			//
			/**
			 * Traverses and fills this container.
			 */
			public void fillRowData() {
			}

			/**
			 * Adds the {@code DataField}s to the given {@code List}, which correspond to writers.
			 *
			 * @param outputList the List, not {@code null}
			 */
			private static void addFields(List<Field> outputList) {
				outputList.add(referenceSourceField);
			}

		}
		/**
		 * Writes the partner paths as indexed table rows.
		 */
		public static class PartnersContainer implements Response {

			//
			// User-defined data
			//
			/**
			 * The legal entity partners of the legal reference
			 */
			private static final DataField<URIPath> partnersField = DataField.valueOf("partners", URIPath.TYPE, true);

			//
			// Plumbing
			//
			/**
			 * The index field of the parent table (plumbing field which is neither user-defined nor referenced).
			 */
			private static final IndexField indexField = new IndexField("partnersIndex");
			/**
			 * The descriptor for the table {@code partnersContainer}.
			 */
			private static final TableField tableField = new TableField("partnersContainer", indexField, new Field[]{
				partnersField
			});
			/**
			 * The response writer of the currently traversed table.
			 */
			private final ResponseWriter tableWriter;
			/**
			 * Counts rows.
			 */
			private int rowCount = 0;

			/**
			 * Instantiates a new response descriptor with the given response writer.
			 *
			 * @param writer the response writer to use
			 */
			private PartnersContainer(ResponseWriter writer) {
				// Rows go through the table writer obtained from the outer writer, not through the
				// outer writer itself.
				this.tableWriter = writer.getTableWriter();
			}

			//
			// Writers
			//

			/**
			 * Writes the given partner as the next indexed row.
			 * 
			 * @param legalEntityPartnerRQLCapable the sub container to set, maybe {@code null}
			 */
			public void setLegalEntityPartnerRQLCapable(@Nullable LegalEntityPartnerRQLCapable legalEntityPartnerRQLCapable) {
				// Post-increment, so the first partner gets index 0, the next 1, and so on. The
				// counter is never reset within this instance, so a second fillRowData on the same
				// Read continues the numbering. A null partner still takes an index and is written
				// as URIPath.NIL.
				tableWriter.setData(indexField, Int32.valueOf(rowCount++));
				tableWriter.setData(partnersField, (legalEntityPartnerRQLCapable == null) ? URIPath.NIL : legalEntityPartnerRQLCapable.getPath());
			}

			//
			// Helpers
			//
			/**
			 * Traverses and fills this container.
			 */
			public void fillRowData() {
			}

			/**
			 * Adds the {@code DataField}s to the given {@code List}, which correspond to writers.
			 *
			 * @param outputList the List, not {@code null}
			 */
			private static void addFields(List<Field> outputList) {
				// The index column is registered ahead of the partners path column.
				outputList.add(indexField);
				outputList.add(partnersField);
			}

		}
		/**
		 * Writes the child paths as indexed table rows.
		 */
		public static class ChildrenContainer implements Response {

			//
			// User-defined data
			//
			/**
			 * The children of the reference sum
			 */
			private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);

			//
			// Plumbing
			//
			/**
			 * The index field of the parent table (plumbing field which is neither user-defined nor referenced).
			 */
			private static final IndexField indexField = new IndexField("childrenIndex");
			/**
			 * The descriptor for the table {@code childrenContainer}.
			 */
			private static final TableField tableField = new TableField("childrenContainer", indexField, new Field[]{
				childrenField
			});
			/**
			 * The response writer of the currently traversed table.
			 */
			private final ResponseWriter tableWriter;
			/**
			 * Counts rows.
			 */
			private int rowCount = 0;

			/**
			 * Instantiates a new response descriptor with the given response writer.
			 *
			 * @param writer the response writer to use
			 */
			private ChildrenContainer(ResponseWriter writer) {
				// Like the partners container, rows go through the table writer obtained from the
				// outer writer.
				this.tableWriter = writer.getTableWriter();
			}

			//
			// Writers
			//

			/**
			 * Writes the given child element as the next indexed row.
			 * 
			 * @param rqlHierarchyElement the sub container to set, maybe {@code null}
			 */
			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
				// Numbered independently of the partners. In the example of 3 partners and 1
				// child, only the first pass sets a child index, 0. The counter is never reset
				// within this instance, and a null child still takes an index and is written as
				// URIPath.NIL.
				tableWriter.setData(indexField, Int32.valueOf(rowCount++));
				tableWriter.setData(childrenField, (rqlHierarchyElement == null) ? URIPath.NIL : rqlHierarchyElement.getPath());
			}

			//
			// Helpers
			//
			/**
			 * Traverses and fills this container.
			 */
			public void fillRowData() {
			}

			/**
			 * Adds the {@code DataField}s to the given {@code List}, which correspond to writers.
			 *
			 * @param outputList the List, not {@code null}
			 */
			private static void addFields(List<Field> outputList) {
				// The index column is registered ahead of the children path column.
				outputList.add(indexField);
				outputList.add(childrenField);
			}

		}

	}

	//doNotEdit
	/**
	 * Descriptor for the data required for updating a user-defined {@link OrganisationReferenceRQLCapable} resource.
	 */
	public static class Update implements Request {

		//
		// Referenced fields
		//
		/**
		 * The name and attributes of the Organisation Reference, which shall be updated.
		 */
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
		/**
		 * The parent of the user-defined Organisation Reference.
		 */
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
		/**
		 * The icon of the user-defined Organisation Reference.
		 */
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
		/**
		 * The description of the user-defined Organisation Reference.
		 */
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);
		/**
		 * The consolidation quote of the user-defined Organisation Reference.
		 */
		private static final DataField<Float64> consolidationQuoteField = DataField.valueOf("consolidationQuote", Float64.TYPE, false);

		//
		// Plumbing
		//
		/**
		 * The request reader.
		 */
		private final RequestReader requestReader;

		/**
		 * Creates a new request descriptor with the given request reader.
		 *
		 * @param requestReader the request reader, not {@code null}
		 *
		 * @throws ResourceException if the {@code requestReader} is not rectangular and single-marked
		 */
		public Update(RequestReader requestReader) throws ResourceException {
			// Same construction checks as Create, but every field here is optional, so each reader
			// takes a notPresentValue.
			this.requestReader = requestReader;

			List<Field> itsInputs = new LinkedList<Field>();
			addFields(itsInputs);
			this.requestReader.checkColumns(itsInputs.toArray(new Field[itsInputs.size()]));
			this.requestReader.checkSingleRow();
		}

		//
		// Readers
		//

		/**
		 * Returns the name and attributes of the Organisation Reference, which shall be updated or {@code notPresentValue} if omitted.
		 *
		 * @param notPresentValue the value to be returned if the data is omitted, maybe {@code null}
		 *
		 * @return the requested value, maybe {@code null}
		 *
		 * @throws ResourceException on error
		 */
		public NameAndAttributes getNameAndAttributes(NameAndAttributes notPresentValue) throws ResourceException {
			// Plain values hand notPresentValue straight to the reader. Only path values are read
			// with null and then loaded, as in getParent.
			return requestReader.getData(nameAndAttributesField, notPresentValue);
		}

		/**
		 * Returns the parent of the user-defined Organisation Reference or {@code notPresentValue} if omitted.
		 *
		 * @param notPresentValue the value to be returned if the data is omitted, maybe {@code null}
		 *
		 * @return the requested value, maybe {@code null}
		 *
		 * @throws ResourceException on error
		 */
		public RQLHierarchyElement getParent(RQLHierarchyElement notPresentValue) throws ResourceException {
			// Unlike Create, the parent is optional here: a null path returns notPresentValue and
			// no element is loaded.
			URIPath itsValue = requestReader.getData(parentField, null);
			try {
			return (itsValue == null) ?
					notPresentValue : ResourceUtil.loadResource(RQLHierarchyElement.class, itsValue);
			} catch(ResourceException e) { throw passThrough(e); }
		}

		/**
		 * Returns the icon of the user-defined Organisation Reference or {@code notPresentValue} if omitted.
		 *
		 * @param notPresentValue the value to be returned if the data is omitted, maybe {@code null}
		 *
		 * @return the requested value, maybe {@code null}
		 *
		 * @throws ResourceException on error
		 */
		public Symbol getIcon(Symbol notPresentValue) throws ResourceException {
			return requestReader.getData(iconField, notPresentValue);
		}

		/**
		 * Returns the description of the user-defined Organisation Reference or {@code notPresentValue} if omitted.
		 *
		 * @param notPresentValue the value to be returned if the data is omitted, maybe {@code null}
		 *
		 * @return the requested value, maybe {@code null}
		 *
		 * @throws ResourceException on error
		 */
		public Binary getDescription(Binary notPresentValue) throws ResourceException {
			return requestReader.getData(descriptionField, notPresentValue);
		}

		/**
		 * Returns the consolidation quote of the user-defined Organisation Reference or {@code notPresentValue} if omitted.
		 *
		 * @param notPresentValue the value to be returned if the data is omitted, maybe {@code null}
		 *
		 * @return the requested value, maybe {@code null}
		 *
		 * @throws ResourceException on error
		 */
		public Float64 getConsolidationQuote(Float64 notPresentValue) throws ResourceException {
			return requestReader.getData(consolidationQuoteField, notPresentValue);
		}

		/**
		 * Returns whether there are no data records at all (neither normal nor backup data).
		 *
		 * @return {@code true} if there are no data records at all; {@code false} otherwise
		 */
		public boolean isReaderContentEmpty() {
			return requestReader.isReaderContentEmpty();
		}

		//
		// Helpers
		//
		/**
		 * Adds the {@code DataField}s to the given {@code List}, which correspond to readers.
		 *
		 * @param list the List, not {@code null}
		 */
		private static void addFields(List<Field> list) {
			// This list is the full set of columns the constructor checks; a field declared above
			// but missing here is never checked.
			list.add(nameAndAttributesField);
			list.add(parentField);
			list.add(iconField);
			list.add(descriptionField);
			list.add(consolidationQuoteField);
		}

		/**
		 * Used at every {@code return throw} statement in try-catch blocks to indicate that the creation of
		 * {@code ResourceException instances} is deliberate.
		 *
		 * @param resourceException an existing {@code ResourceException} instance
		 *
		 * @return the input {@code ResourceException instance}
		 */
		private static ResourceException passThrough(ResourceException resourceException) {
			// Returns the same instance, so the catch blocks rethrow the original exception
			// unchanged.
			return resourceException;
		}
	}

}
