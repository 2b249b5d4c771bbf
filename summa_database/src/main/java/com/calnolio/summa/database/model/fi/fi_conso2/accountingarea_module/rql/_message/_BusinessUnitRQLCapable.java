/*
 * Defines the read and update messages for a business unit in a hierarchy. Read writes name,
 * level, icon and row-format columns directly, writes parent and accounting area through
 * single-value containers, and streams partners as an indexed table column. Callers set the scalar
 * values and the partners iterator, then call fillRowData, which writes one table row per partner.
 * Update checks a request for three columns in a single row and lets each getter fall back to a
 * value the caller supplies when the column is absent.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.AccountingAreaRQLCapable;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLCapable;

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

public abstract class _BusinessUnitRQLCapable  {

	public static class Read implements Response {

		// Fields
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
		private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
		
		// Supporting components
		public static class ParentContainer implements Response {
			
			// Fields
			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
			
			// Members
			private final ResponseWriter writer;
			
			// Construction
			private ParentContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			// Write operations
			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
				// Null is written as URIPath.NIL, not as a null value.
				writer.setData(parentField, rqlHierarchyElement == null ? URIPath.NIL : rqlHierarchyElement.getPath());
			}
			

			public void fillRowData() {}

			/**
			 * Read.addColumns can call this private method because it is nested inside Read.
			 */
			private static void addColumns(List<Field> columns) {
				columns.add(parentField);
			}
		}
		
		public static class AccountingAreaContainer implements Response {
			
			// Fields
			private static final DataField<URIPath> accountingAreaField = DataField.valueOf("accountingArea", URIPath.TYPE, true);
			
			// Members
			private final ResponseWriter writer;
			
			// Construction
			private AccountingAreaContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			// Write operations
			public void setAccountingAreaRQLCapable(@Nullable AccountingAreaRQLCapable accountingAreaRQLCapable) {
				writer.setData(accountingAreaField, accountingAreaRQLCapable == null ? URIPath.NIL : accountingAreaRQLCapable.getPath());
			}
			

			public void fillRowData() {}

			private static void addColumns(List<Field> columns) {
				columns.add(accountingAreaField);
			}
		}
		
		public static class PartnersContainer implements Response {
			
			// Fields
			private static final DataField<URIPath> partnersField = DataField.valueOf("partners", URIPath.TYPE, true);
			private static final IndexField partnersIndexField = new IndexField("partnersIndex");
			private static final TableField partnersContainerField = new TableField("partnersContainer", partnersIndexField, partnersField);
			
			// Members
			private final ResponseWriter tableWriter;
			/**
			 * Row index for the next partner, starting at 0 per container instance. It is
			 * incremented on every setter call and never reset.
			 */
			private int count = 0;
			
			// Construction
			private PartnersContainer(ResponseWriter writer) {
				this.tableWriter = writer.getTableWriter();
			}
			
			// Write operations
			public void setLegalEntityPartnerRQLCapable(@Nullable LegalEntityPartnerRQLCapable legalEntityPartnerRQLCapable) {
				// Post-increment means the first partner is written with index 0, the second with
				// index 1, and so on.
				tableWriter.setData(partnersIndexField, Int32.valueOf(count++));
				// A null partner still uses up an index and is stored as URIPath.NIL.
				tableWriter.setData(partnersField, legalEntityPartnerRQLCapable == null ? URIPath.NIL : legalEntityPartnerRQLCapable.getPath());
			}
			

			public void fillRowData() {}

			private static void addColumns(List<Field> columns) {
				columns.add(partnersIndexField);
				columns.add(partnersField);
			}
		}
		
		// Members
		private final ResponseWriter writer;
		private final ResponseWriter tableWriter;
		private final ParentContainer parentContainer;
		private final AccountingAreaContainer accountingAreaContainer;
		private Iterator<? extends LegalEntityPartnerRQLCapable> partnersIterator;
		private final PartnersContainer partnersContainer;

		// Construction
		public Read(ResponseWriter writer) {
			this.writer = writer;
			// The table writer fetched here is the one fillRowData uses to finish each partner
			// row.
			tableWriter = writer.getTableWriter();
			parentContainer = new ParentContainer(this.writer);
			accountingAreaContainer = new AccountingAreaContainer(this.writer);
			partnersContainer = new PartnersContainer(this.writer);
			
			List<Field> columns = new LinkedList<>();
			addColumns(columns);
			// Columns are declared up front; the setters that follow only supply values for them.
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}

		// Write operations
		public void setName(Name name) {
			writer.setData(nameField, name);
		}

		public void setAnyName(AnyName anyName) {
			writer.setData(anyNameField, anyName);
		}

		public void setNameAndAttributes(NameAndAttributes nameAndAttributes) {
			writer.setData(nameAndAttributesField, nameAndAttributes);
		}

		public final void setParent(RQLHierarchyElement rqlHierarchyElement) {
			// Going through the container means a null parent becomes URIPath.NIL.
			parentContainer.setRQLHierarchyElement(rqlHierarchyElement);
		}
		
		public void setLevel(Int32 level) {
			writer.setData(levelField, level);
		}

		/**
		 * Converts the primitive with Int32.valueOf and fills the same level column as the Int32
		 * overload.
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

		public final void setAccountingArea(AccountingAreaRQLCapable accountingArea) {
			accountingAreaContainer.setAccountingAreaRQLCapable(accountingArea);
		}
		
		/**
		 * Only stores the iterator; it is first read in fillRowData, so it must be set before that
		 * call.
		 */
		public void setPartnersIterator(Iterator<? extends LegalEntityPartnerRQLCapable> legalEntityPartnerRQLCapableIterator) {
			this.partnersIterator = legalEntityPartnerRQLCapableIterator;
		}
		
		/**
		 * Requires the partners iterator to be set, and uses it up.
		 */
		public void fillRowData() throws ResourceException {
		
			try {
				// An unset iterator is reported as missing mandatory data for partnersField.
				if(partnersIterator == null) throw ContractViolationException.mandatoryDataMissing(PartnersContainer.partnersField);
			}
			catch(ResourceException exc) {
				throw unwrapResourceException(exc);
			}
		
			// Each pass writes at most one partner, and repeat is true while more partners remain.
			// With 2 partners, pass one writes index 0 with repeat true and pass two writes index
			// 1 with repeat false, giving two rows. With no partners, the loop runs once and calls
			// write(false) without setting any partner data.
			boolean repeat;
			do {
				repeat = false;
				if(partnersIterator.hasNext()) {
					LegalEntityPartnerRQLCapable legalEntityPartnerRQLCapable = partnersIterator.next();
					partnersContainer.setLegalEntityPartnerRQLCapable(legalEntityPartnerRQLCapable);
					repeat = partnersIterator.hasNext();
				}
				// Every row except the last is written with true.
				tableWriter.write(repeat);
			}
			while(repeat);
			}

		/**
		 * Fixed column order: name fields, parent, level, icon, row format, accounting area, then
		 * the partner index and value.
		 */
		private static void addColumns(List<Field> columns) {
			columns.add(nameField);
			columns.add(anyNameField);
			columns.add(nameAndAttributesField);
			ParentContainer.addColumns(columns);
			columns.add(levelField);
			columns.add(iconField);
			columns.add(rowFormatField);
			AccountingAreaContainer.addColumns(columns);
			PartnersContainer.addColumns(columns);
		}

		// Returns the exception unchanged
		private static ResourceException unwrapResourceException(ResourceException exc) {
			return exc;
		}
	}

	/**
	 * Reads a partial update in which any of the three columns may be left out. Getters return the
	 * caller's current value for a column the request omits.
	 */
	public static class Update implements Request {

		// Fields
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
		
		// Members
		private final RequestReader reader;

		// Construction
		public Update(RequestReader reader) throws ResourceException {
			this.reader = reader;
			
			List<Field> columns = new LinkedList<>();
			addColumns(columns);
			this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
			
			// Column and single-row checks both finish before construction returns, so no getter
			// runs on a request that failed them.
			this.reader.checkSingleRow();
		}

		// Read operations

		public NameAndAttributes getNameAndAttributes(NameAndAttributes nameAndAttributes) throws ResourceException {
			// An absent column yields the value passed in, unchanged.
			return reader.getData(nameAndAttributesField, nameAndAttributes);
		}

		public RQLHierarchyElement getParent(RQLHierarchyElement parent) throws ResourceException {
			URIPath uri;
			try {
				uri = reader.getData(parentField, null);
				// A missing parent URI returns the caller's parent without calling loadResource;
				// only a URI that is present is loaded as an RQLHierarchyElement.
				if(uri == null) return parent;
			}
			catch(ResourceException exc) {
				throw unwrapResourceException(exc);
			}
			return ResourceUtil.loadResource(RQLHierarchyElement.class, uri);
		}

		public Symbol getIcon(Symbol icon) throws ResourceException {
			return reader.getData(iconField, icon);
		}

		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}

		private static void addColumns(List<Field> columns) {
			columns.add(nameAndAttributesField);
			columns.add(parentField);
			columns.add(iconField);
		}

		// Returns the exception unchanged
		private static ResourceException unwrapResourceException(ResourceException exc) {
			return exc;
		}
	}
}
