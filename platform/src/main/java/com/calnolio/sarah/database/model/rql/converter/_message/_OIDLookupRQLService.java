package com.calnolio.sarah.database.model.rql.converter._message;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.identifier.OID;
import ln.base_data.num.Int32;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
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
 * Table form of the OID lookup: the request holds a table of oids, the response one row per
 * OID with the URI path found for it.
 */
public abstract class _OIDLookupRQLService {

	public static class ExecuteRequest implements Request {

		private static final DataField<OID> oidField = DataField.valueOf("oids", OID.TYPE, false);
		private static final IndexField oidIndexField = new IndexField("oidsIndex", true);
		private static final TableField oidTable = new TableField("oidsTable", oidIndexField, oidField);

		private final RequestReader reader;

		public ExecuteRequest(final RequestReader reader) throws ResourceException {
			this.reader = reader;
			final List<Field> columns = new LinkedList<>();
			columns.add(oidTable);
			this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
			this.reader.checkSingleRow();
		}

		/**
		 * Required.
		 *
		 * @throws ResourceException if the request holds no oids table
		 */
		public Iterator<OID> getOidsIterator() throws ResourceException {
			final Iterator<OID> iterator = reader.getReader(oidTable).getDataIterator(oidField);
			if (iterator == null) {
				throw ContractViolationException.mandatoryDataMissing(oidField);
			}
			return iterator;
		}

		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}
	}

	public static class ExecuteResponse implements Response {

		private final ResponseWriter writer;
		private final OidsWithUriPaths container;

		public ExecuteResponse(final ResponseWriter writer) {
			this.writer = writer;
			this.container = new OidsWithUriPaths(writer);
			final List<Field> columns = new LinkedList<>();
			columns.add(OidsWithUriPaths.tableField);
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}

		/** The rows are written one by one through the table container. */
		@Override
		public void fillRowData() {
		}

		/** The table of the response; each row is set and then written. */
		public OidsWithUriPaths getOidsWithUriPaths() {
			return container;
		}

		/** One row: the OID and the URI path of one element; rows are numbered in writing order. */
		public static class OidsWithUriPaths implements Response {

			private static final IndexField indexField = new IndexField("oidsWithUriPathsIndex");
			private static final DataField<OID> oidField = DataField.valueOf("oidsWithUriPaths.oid", OID.TYPE, true);
			private static final DataField<URIPath> uriPathField = DataField.valueOf("oidsWithUriPaths.uriPath", URIPath.TYPE, true);
			private static final TableField tableField = new TableField("oidsWithUriPaths", indexField, oidField, uriPathField);

			private final ResponseWriter tableWriter;
			private int rowCount;
			private OID oid;
			private URIPath uriPath;

			private OidsWithUriPaths(final ResponseWriter writer) {
				this.tableWriter = writer.getTableWriter();
			}

			/** Each row is written by write(). */
			@Override
			public void fillRowData() {
			}

			/** null is written as OID.NIL. */
			public void setOid(@Nullable final OID oid) {
				this.oid = oid;
			}

			/** null is written as URIPath.NIL. */
			public void setUriPath(@Nullable final URIPath uriPath) {
				this.uriPath = uriPath;
			}

			/**
			 * Writes the row set before; the values are cleared afterwards.
			 *
			 * @throws ResourceException if the row can't be written
			 */
			public void write() throws ResourceException {
				tableWriter.setData(indexField, Int32.valueOf(rowCount++));
				tableWriter.setData(oidField, oid == null ? OID.NIL : oid);
				tableWriter.setData(uriPathField, uriPath == null ? URIPath.NIL : uriPath);
				tableWriter.write(true);
				oid = null;
				uriPath = null;
			}
		}
	}
}
