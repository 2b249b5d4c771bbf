/*
 * Holds the two messages used to create a valuation level folder and to answer with it. Create
 * wraps a request reader, and its constructor checks that the request carries exactly the
 * name-and-attributes and parent columns in a single row. After that, the getters read those
 * values and turn the parent path into a loaded hierarchy element. Read wraps a response writer
 * with one URI column: the caller sets the folder entry, which is written as its path, and then
 * calls write.
 */
package com.calnolio.summa.database.model.datalevel.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.datalevel.rql.ValuationLevelFolderRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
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

/**
 * Defines the request and response types for valuation level folders.
 */
public abstract class _ValuationLevelFolderRQLManager {

	public static class Create implements Request {

		/**
		 * Both fields pass true as the third argument to DataField.valueOf, and addColumns lists
		 * them in this order, which is the column set the constructor checks against.
		 */
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

		private final RequestReader reader;

		public Create(final RequestReader reader) throws ResourceException {
			this.reader = reader;
			final List<Field> fields = new LinkedList<Field>();
			addColumns(fields);
			// Column and row checks run in the constructor, so a malformed request fails before
			// any getter is called; the list is built first because checkColumns takes an array.
			reader.checkColumns(fields.toArray(new Field[fields.size()]));
			reader.checkSingleRow();
		}

		public NameAndAttributes getNameAndAttributes() throws ResourceException {
			final NameAndAttributes value = reader.getData(nameAndAttributesField, null);
			try {
				// A missing value comes back as null, the default passed above, and is reported as
				// mandatory data missing; rethrow returns the same exception, so it propagates
				// unchanged.
				if (value == null) throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
			} catch (ResourceException e) {
				throw rethrow(e);
			}
			return value;
		}

		public RQLHierarchyElement getParent() throws ResourceException {
			final URIPath path = reader.getData(parentField, null);
			return ResourceUtil.loadResource(RQLHierarchyElement.class, path);
		}

		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}

		private static void addColumns(final List<Field> fields) {
			fields.add(nameAndAttributesField);
			fields.add(parentField);
		}

		private static ResourceException rethrow(ResourceException e) {
			return e;
		}
	}

	public static class Read implements Response {

		private static final DataField<URIPath> uriField = Read.URI_COLUMN;
		private final ResponseWriter writer;

		public Read(final ResponseWriter writer) {
			this.writer = writer;
			// The response has one column, URI_COLUMN, which Read inherits since it declares none
			// of its own.
			writer.setColumns(new Field[]{uriField});
		}

		public void fillRowData() {}

		public void setValuationLevelFolderRQLCapable(final @Nullable ValuationLevelFolderRQLCapable entry) {
			// A null entry is written as URIPath.NIL rather than being left unset.
			writer.setData(uriField, entry == null? URIPath.NIL : entry.getPath());
		}

		public void write() {
			writer.write(true);
		}

	}

}
