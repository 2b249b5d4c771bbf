/*
 * Request and response messages for a search keyed by an attributable type and a NameAndAttributes
 * value. ExecuteRequest checks that its reader carries the "type" and "nameAndAttributes" columns,
 * then the caller moves through rows with next and reads each row through the getters.
 * ExecuteResponse declares "element" and "nameAndAttributes" columns on its writer, and each row
 * is filled through the setters before write.
 */
package com.calnolio.summa.database.model.nameandattributes._message;

import com.calnolio.summa.database.model.nameandattributes.RequestedAttributableType;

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

public abstract class _SearchRQLService 
{
	public static class ExecuteRequest implements Request
	{
		private static final DataField<URIPath> typeField = DataField.valueOf("type", URIPath.TYPE, true);

		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);

		private final RequestReader reader;

		public ExecuteRequest(RequestReader reader) throws ResourceException
		{
			this.reader = reader;

			List<Field> fields = new LinkedList<Field>();
			addFields(fields);
			// The constructor declares ResourceException and this is the call that can raise it,
			// so a request object exists only after the reader's columns have been checked against
			// type and nameAndAttributes.
			this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
		}

		public RequestedAttributableType getType() throws ResourceException
		{
			// A missing value comes back as null and is passed straight to loadResource, so this
			// getter makes no mandatory-data check of its own.
			URIPath path = reader.getData(typeField, null);
			return ResourceUtil.loadResource(RequestedAttributableType.class, path);
		}

		public NameAndAttributes getNameAndAttributes() throws ResourceException
		{
			NameAndAttributes nameAndAttributes = reader.getData(nameAndAttributesField, null);

			// Unlike getType, a missing value is refused here: the null default becomes a
			// ContractViolationException naming nameAndAttributesField.
			if (nameAndAttributes == null)
			{
				throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
			}

			return nameAndAttributes;
		}

		@Override
		public boolean next() throws ResourceException
		{
			// Row movement is left to the reader; both getters read from whatever row it is
			// currently on.
			return reader.next();
		}

		private static void addFields(List<Field> fields)
		{
			fields.add(typeField);
			fields.add(nameAndAttributesField);
		}
	}

	public static class ExecuteResponse implements Response
	{
		private static final DataField<URIPath> elementField = DataField.valueOf("element", URIPath.TYPE, true);

		/**
		 * Uses the same column name as the request's nameAndAttributes field, so the value can be
		 * returned under the name it arrived with.
		 */
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);

		private final ResponseWriter writer;

		public ExecuteResponse(ResponseWriter writer)
		{
			this.writer = writer;

			List<Field> fields = new LinkedList<Field>();
			addFields(fields);
			this.writer.setColumns(fields.toArray(new Field[fields.size()]));
		}

		public void setElement(URIPath element)
		{
			writer.setData(elementField, element);
		}

		public void setNameAndAttributes(NameAndAttributes nameAndAttributes)
		{
			writer.setData(nameAndAttributesField, nameAndAttributes);
		}

		@Override
		public void fillRowData() throws ResourceException {}

		@Override
		public void write() throws ResourceException
		{
			// fillRowData runs before the write so any data it adds is present; here it adds
			// nothing, so setElement and setNameAndAttributes must be called first.
			fillRowData();
			writer.write(true);
		}

		private static void addFields(List<Field> fields)
		{
			fields.add(elementField);
			fields.add(nameAndAttributesField);
		}
	}
}
