/*
 * Reads the request for creating an account hierarchy folder. The constructor checks the request
 * against the nameAndAttributes and parent columns and requires a single row. The getters then
 * read the name and attributes, and load the parent as an RQLHierarchyElement from its path.
 */
package com.calnolio.summa.database.model.financial.rql.position._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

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

/**
 * generated
 */
public abstract class _AccountHierarchyFolderRQLManager {

	/**
	 * generated
	 */
	public static class Create implements Request {
		/**
		 * generated
		 */
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		/**
		 * generated
		 */
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
	
		/**
		 * generated
		 */
		private final RequestReader reader;
	
		/**
		 * generated
		 */
		public Create(final RequestReader reader) throws ResourceException {
			this.reader = reader;
		
			final List<Field> cols = new LinkedList<Field>();
			addColumns(cols);
			// The check runs in the constructor, so a malformed request fails before any getter is
			// called.
			this.reader.checkColumns(cols.toArray(new Field[cols.size()]));
			this.reader.checkSingleRow();
		}
	
		/**
		 * generated
		 */
		public NameAndAttributes getNameAndAttributes() throws ResourceException {
			// The field is read with a null default, so an absent value becomes a
			// ContractViolationException naming the field instead of a null result.
			final NameAndAttributes nameAndAttributes = reader.getData(nameAndAttributesField, null);
			if (nameAndAttributes == null) throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
			return nameAndAttributes;
		}
		/**
		 * generated
		 */
		public RQLHierarchyElement getParent() throws ResourceException {
			// Unlike Update.getParent, there is no default value; the path that was read goes
			// straight to loadResource.
			final URIPath parentPath = reader.getData(parentField, null);
			return ResourceUtil.loadResource(RQLHierarchyElement.class, parentPath);
		}
	
		/**
		 * generated
		 */
		public boolean isReaderContentEmpty() {
			// Delegates to the reader, which reports whether the request carried any content.
			return reader.isReaderContentEmpty();
		}
	
		/**
		 * generated
		 */
		private static void addColumns(final List<Field> cols) {
			cols.add(nameAndAttributesField);
			cols.add(parentField);
		}
	}
}
