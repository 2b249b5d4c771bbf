/*
 * Defines the messages for creating a transaction currency and for writing back a reference to
 * one. Create wraps a RequestReader and, in its constructor, checks three expected columns and a
 * single row. Its getters read nameAndAttributes, parent and decimalPlaces, and the two value
 * getters throw mandatoryDataMissing when their value is null. Read writes one URI column holding
 * the path of a TransactionCurrencyRQLCapable, or URIPath.NIL for null, and passes true to the
 * writer's write.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _TransactionCurrencyRQLManager {
	
	public static class Create implements Request {
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
		private static final DataField<Int32> decimalPlacesField = DataField.valueOf("decimalPlaces", Int32.TYPE, true);

		private final RequestReader reader;

		/**
		 * If checkColumns or checkSingleRow throws, no Create is created, so the getters always
		 * run against a checked single-row request.
		 */
		public Create(RequestReader reader) throws ResourceException {
			this.reader = reader;
			final List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
			this.reader.checkSingleRow();
		}

		/**
		 * There is no default parameter here, unlike the update message. A missing value reads as
		 * null and is reported through ContractViolationException.mandatoryDataMissing, naming
		 * this field.
		 */
		public NameAndAttributes getNameAndAttributes() throws ResourceException {
			NameAndAttributes ret = this.reader.getData(nameAndAttributesField, null);

			try {
				if (ret == null) {
					throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
				}

				return ret;
			} catch (ResourceException re) {
				throw passThrough(re);
			}
		}
		
		/**
		 * The parent URI is handed to loadResource exactly as read, and the loaded element is
		 * returned.
		 */
		public RQLHierarchyElement getParent() throws ResourceException {
			final URIPath uri = this.reader.getData(parentField, null);

			return ResourceUtil.loadResource(RQLHierarchyElement.class, uri);
		}
		
		/**
		 * Applies the same missing-value rule as getNameAndAttributes, to decimalPlaces.
		 */
		public Int32 getDecimalPlaces() throws ResourceException {
			Int32 ret = this.reader.getData(decimalPlacesField, null);

			try {
				if (ret == null) {
					throw ContractViolationException.mandatoryDataMissing(decimalPlacesField);
				}

				return ret;
			} catch (ResourceException re) {
				throw passThrough(re);
			}
		}
		
		/**
		 * Returns its argument unchanged, so the catch blocks rethrow the same exception.
		 */
		private static ResourceException passThrough(ResourceException re) {
			return re;
		}
		
		public boolean isReaderContentEmpty() {
			return this.reader.isReaderContentEmpty();
		}
		

		private static void addColumns(final List<Field> cols) {
			cols.add(nameAndAttributesField);
			cols.add(parentField);
			cols.add(decimalPlacesField);
		}

	}
	public static class Read implements Response {
		/**
		 * Read declares no URI_COLUMN of its own, so the name resolves to the constant it inherits
		 * through Response.
		 */
		private final static DataField<URIPath> uriColumn = Read.URI_COLUMN;
		private final ResponseWriter writer;

		public Read(ResponseWriter writer) {
			this.writer = writer;
			this.writer.setColumns(new Field[]{uriColumn});
		}
		
		/**
		 * A null proxy writes URIPath.NIL, so the single column is set either way.
		 */
		public void setTransactionCurrencyRQLCapable(@Nullable TransactionCurrencyRQLCapable proxy) {
			this.writer.setData(uriColumn, (proxy == null) ? (URIPath) URIPath.NIL : proxy.getPath());
		}
		
		public void write() {
			this.writer.write(true);
		}
		
		@Override
		public void fillRowData() {

		}

	}
}
