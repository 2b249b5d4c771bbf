/*
 * Builds a one-column response carrying a salutation key constant's name. The constructor declares
 * the columns collected by addColumns on the writer, and setName then supplies the name value.
 */
package com.calnolio.summa.database.model.user._message;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.text.Name;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

public abstract class _SalutationKeyConstant {

	//
	// Read
	//

	public static class Read implements Response {

		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		private final ResponseWriter writer;

		public Read(ResponseWriter writer) {
			this.writer = writer;
			List<Field> columns = new LinkedList<>();
			addColumns(columns);
			writer.setColumns(columns.toArray(new Field[columns.size()]));
		}

		public void setName(Name value) {
			writer.setData(nameField, value);
		}

		/**
		 * This method has no work to do, since the name is written through setName.
		 */
		@Override
		public void fillRowData() throws ResourceException {
			// nothing
		}

		/**
		 * The constructor declares exactly the fields added here, in this order.
		 */
		private static void addColumns(List<Field> columns) {
			columns.add(nameField);
		}
	}
}
