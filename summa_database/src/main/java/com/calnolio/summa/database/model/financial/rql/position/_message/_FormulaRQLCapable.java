/*
 * Writes the response for a formula calculated position, which carries only a name column. The
 * constructor declares that column, setName writes it, and fillRowData adds nothing. It has the
 * same shape as the total line response.
 */
package com.calnolio.summa.database.model.financial.rql.position._message;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.text.Name;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

/**
 * generated
 */
public abstract class _FormulaRQLCapable {

	/**
	 * generated
	 */
	public static class Read implements Response  {
		/**
		 * generated
		 */
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
	
		/**
		 * generated
		 */
		private final ResponseWriter writer;
		/**
		 * generated
		 */
		public Read(final ResponseWriter writer) {
			this.writer = writer;
		
			// Columns are declared in the constructor, before setName can write to the name field.
			final List<Field> cols = new LinkedList<Field>();
			addColumns(cols);
			this.writer.setColumns(cols.toArray(new Field[cols.size()]));
		}
	
		/**
		 * generated
		 */
		public void setName(final Name value) {
			// Writes the name into the single declared column.
			writer.setData(nameField, value);
		}
			
		/**
		 * generated
		 */
		@Override
		public void fillRowData() throws ResourceException {
			//Not implemented for multirow responses
		}
	
		/**
		 * generated
		 */
		private static void addColumns(final List<Field> cols) {
			// The name field is the only column this response declares.
			cols.add(nameField);
		}
	}
}
