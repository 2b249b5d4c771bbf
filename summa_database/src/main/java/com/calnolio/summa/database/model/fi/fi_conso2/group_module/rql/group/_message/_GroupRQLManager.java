/*
 * Describes the messages for creating a group in the RQL hierarchy. Create is a Request whose
 * constructor checks the nameAndAttributes and parent columns and a single row. After that,
 * getNameAndAttributes demands a value and getParent resolves the parent path to a hierarchy
 * element. Read is a Response with one URI column: setGroupRQLCapable puts the created object's
 * path into the row, and write emits it.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.group._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.group.GroupRQLCapable;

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

public abstract class _GroupRQLManager {
	
	public static class Create
		implements
		Request
	{
		/**
		 * Both columns are declared with true as the third argument, as in _GroupRQLCapable.Read
		 * and unlike its Update.
		 */
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
		
		private final RequestReader reader;
		
		public Create(final RequestReader reader) throws ResourceException {
			this.reader = reader;
			final List<Field> fields = new LinkedList<>();
			addFields(fields);
			this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
			this.reader.checkSingleRow();
		}
		
		/**
		 * Returns the name and attributes of the GroupRQL object to create
		 * <p>Mandatory; a missing value raises a contract violation.</p>
		 */
		public NameAndAttributes getNameAndAttributes() throws ResourceException {
			// Read with a null fallback so absence can be detected and turned into a contract
			// violation naming this column, instead of returning null.
			final NameAndAttributes nameAndAttributes = reader.getData(nameAndAttributesField, null);
			try {
				if(nameAndAttributes == null) throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
			} catch(ResourceException e) {
				throw wrapException(e);
			}
			return nameAndAttributes;
		}
		
		/**
		 * Returns the parent element of the GroupRQL object to create
		 * <p>Parent element in the subordinated structure</p>
		 */
		public RQLHierarchyElement getParent() throws ResourceException {
			final URIPath parent = reader.getData(parentField, null);
			// The parent path just read is resolved into a hierarchy element through
			// ResourceUtil.loadResource.
			return ResourceUtil.loadResource(RQLHierarchyElement.class, parent);
		}
		
		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}
		
		private static void addFields(final List<Field> fields) {
			fields.add(nameAndAttributesField);
			fields.add(parentField);
		}
		
		private static ResourceException wrapException(ResourceException e)	{
			return e;
		}
	}
	
	public static class Read
		implements
			Response
	{
		/**
		 * Read declares no URI_COLUMN itself, so this resolves to an inherited constant, and that
		 * shared URI column is the response's only column.
		 */
		private static final DataField<URIPath> groupUriField = Read.URI_COLUMN;
		
		private final ResponseWriter writer;
		
		public Read(final ResponseWriter writer) {
			this.writer = writer;
			writer.setColumns(new Field[]{groupUriField});
		}
		
		/**
		 * Sets the URI path of the created GroupRQLCapable object
		 * <p>A missing object is sent as an empty path.</p>
		 */
		@SuppressWarnings("unused")
		public void setGroupRQLCapable(@Nullable GroupRQLCapable groupRQLCapable) {
			writer.setData(groupUriField, groupRQLCapable == null ? URIPath.NIL : groupRQLCapable.getPath());
		}
		
		@SuppressWarnings("unused")
		public void write() {
			// Emits the row holding the group path, passing true as the flag; fillRowData is
			// empty, so rows go out only through this method.
			writer.write(true);
		}

		public void fillRowData() { }
		
	}
}
