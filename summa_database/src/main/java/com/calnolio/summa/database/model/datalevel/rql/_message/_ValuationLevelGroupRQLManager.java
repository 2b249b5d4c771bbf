/*
 * Holds the two messages used to create a valuation level group and to answer with it. Create
 * checks in its constructor that the request has exactly the name-and-attributes and parent
 * columns in one row; its getters then read the name data and load the parent hierarchy element
 * from its path. Read writes a single URI column holding the created group's path, which the
 * caller sets before calling write.
 */
package com.calnolio.summa.database.model.datalevel.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.datalevel.rql.ValuationLevelGroupRQLCapable;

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
 * Defines the request and response types for valuation level groups.
 */
public abstract class _ValuationLevelGroupRQLManager {

	public static class Create implements Request {

		/**
		 * Both fields pass true as the third argument, and addColumns adds them in this order for
		 * the constructor's column check.
		 */
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

		private final RequestReader reader;

		public Create(final RequestReader reader) throws ResourceException {
			this.reader = reader;
			final List<Field> fields = new LinkedList<Field>();
			addColumns(fields);
			// Checking columns and the single row up front makes a malformed request fail at
			// construction, before any value is read.
			reader.checkColumns(fields.toArray(new Field[fields.size()]));
			reader.checkSingleRow();
		}

		public NameAndAttributes getNameAndAttributes() throws ResourceException {
			final NameAndAttributes value = reader.getData(nameAndAttributesField, null);
			try {
				// A null result, the default passed above, means the value is missing and becomes
				// a mandatory-data violation; rethrow returns that exception unchanged.
				if (value == null) throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
			} catch (ResourceException e) {
				throw rethrow(e);
			}
			return value;
		}

		public RQLHierarchyElement getParent() throws ResourceException {
			final URIPath path = reader.getData(parentField, null);
			// The path read from the parent column is loaded as a hierarchy element.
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

		/**
		 * URI_COLUMN is not declared in Read itself, so it is inherited.
		 */
		private static final DataField<URIPath> uriField = Read.URI_COLUMN;
		private final ResponseWriter writer;

		public Read(final ResponseWriter writer) {
			this.writer = writer;
			writer.setColumns(new Field[]{uriField});
		}

		public void fillRowData() {}

		public void setValuationLevelGroupRQLCapable(final @Nullable ValuationLevelGroupRQLCapable entry) {
			// A null group is written as URIPath.NIL rather than being left unset.
			writer.setData(uriField, entry == null? URIPath.NIL : entry.getPath());
		}

		public void write() {
			writer.write(true);
		}

	}

}
