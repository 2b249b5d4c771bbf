/*
 * Response with a single non-null-declared "name" column of type Name: the constructor collects
 * the columns through addFields and fixes them on the writer, and setName then fills that column
 * for the current row.
 */
package com.calnolio.summa.database.model.nameandattributes._message;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.text.Name;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

public abstract class _RequestedAttributableTypeConstant
{
	public static class Read implements Response
	{
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);

		private final ResponseWriter writer;

		public Read(ResponseWriter writer)
		{
			this.writer = writer;

			List<Field> fields = new LinkedList<Field>();
			// addFields is the only place the column order is defined; setColumns gets the array
			// in the order the fields were added.
			addFields(fields);
			this.writer.setColumns(fields.toArray(new Field[fields.size()]));
		}

		public void setName(Name name)
		{
			// Passes the name through as given; no null check is made here.
			writer.setData(nameField, name);
		}

		@Override
		public void fillRowData() throws ResourceException {}

		private static void addFields(List<Field> fields)
		{
			fields.add(nameField);
		}
	}
}
