/*
 * Defines the create request and the result response for the same resource. Create checks the
 * request's columns and single row on construction. Name, periodFrom and periodTo then raise a
 * missing-data violation when absent, the parent path is resolved into a resource, and
 * continueIfFailure falls back to a default. Read writes a single URI column holding the path of
 * the given element, or URIPath.NIL when it is null.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes.SmartAccountingStatementRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.other.Bool;
import ln.base_data.text.Name;
import ln.base_data.time.financial.PostingPeriod;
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

public abstract class _SmartAccountingStatementRQLManager {

	public static class Create implements Request {

		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);

		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

		private static final DataField<PostingPeriod> periodFromField = DataField.valueOf("periodFrom", PostingPeriod.TYPE, true);

		private static final DataField<PostingPeriod> periodToField = DataField.valueOf("periodTo", PostingPeriod.TYPE, true);

		private static final DataField<Bool> continueIfFailureField = DataField.valueOf("continueIfFailure", Bool.TYPE, false);

		private final RequestReader reader;

		/**
		 * Construction fails with a ResourceException when the columns do not match or the request
		 * holds more than one row.
		 */
		public Create(RequestReader reader) throws ResourceException {
			super();
			this.reader = reader;

			final List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.reader.checkColumns(columns.toArray(new Field[columns.size()]));

			this.reader.checkSingleRow();
		}

		public Name getName() throws ResourceException {
			try {
				// Read with a null default so that absence can be turned into a mandatory-data
				// violation naming the name field.
				final Name data = reader.getData(nameField, null);
				if (data == null) {
					throw ContractViolationException.mandatoryDataMissing(nameField);
				}
				return data;
			} catch (ResourceException e) {
				throw toException(e);
			}
		}

		public RQLHierarchyElement getParent() throws ResourceException {
			// Loads the resource at the parent path read from the request as an
			// RQLHierarchyElement.
			return ResourceUtil.loadResource(RQLHierarchyElement.class, reader.getData(parentField, null));
		}

		public PostingPeriod getPeriodFrom() throws ResourceException {
			try {
				// Same pattern as getName: no default is accepted, and a missing value is reported
				// as a contract violation.
				final PostingPeriod data = reader.getData(periodFromField, null);
				if (data == null) {
					throw ContractViolationException.mandatoryDataMissing(periodFromField);
				}
				return data;
			} catch (ResourceException e) {
				throw toException(e);
			}
		}

		public PostingPeriod getPeriodTo() throws ResourceException {
			try {
				final PostingPeriod data = reader.getData(periodToField, null);
				if (data == null) {
					throw ContractViolationException.mandatoryDataMissing(periodToField);
				}
				return data;
			} catch (ResourceException e) {
				throw toException(e);
			}
		}

		/**
		 * The only optional field here; the caller's default applies when the request leaves it
		 * out.
		 */
		public Bool getContinueIfFailure(Bool defaultValue) throws ResourceException {
			return reader.getData(continueIfFailureField, defaultValue);
		}

		public boolean isContinueIfFailure(boolean defaultValue) throws ResourceException {
			// Boxes the primitive default, reads through the same field and unboxes the result.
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
			columns.add(nameField);
			columns.add(parentField);
			columns.add(periodFromField);
			columns.add(periodToField);
			columns.add(continueIfFailureField);
		}

		@SuppressWarnings("unused")
		private static ResourceException toException(ResourceException e) {
			return e;
		}

	}

	public static class Read implements Response {

		/**
		 * Uses the URI_COLUMN constant reachable through Read, so the response has this one path
		 * column.
		 */
		private static final DataField<URIPath> uriField = Read.URI_COLUMN;

		private final ResponseWriter writer;

		public Read(ResponseWriter writer) {
			super();
			this.writer = writer;
			// Registers the single column up front; setters and write rely on it being set.
			this.writer.setColumns(uriField);
		}

		public void setSmartAccountingStatementRQLCapable(@Nullable SmartAccountingStatementRQLCapable element) {
			// A null element is written as URIPath.NIL rather than leaving the column empty.
			writer.setData(uriField, element == null ? URIPath.NIL : element.getPath());
		}

		public void write() {
			// Emits the current row through the writer, so the element should be set before this
			// call.
			writer.write(true);
		}

		@Override
		public void fillRowData() {
			// No further operations required
		}

	}

}
