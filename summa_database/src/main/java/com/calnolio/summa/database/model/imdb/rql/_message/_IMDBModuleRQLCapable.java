/*
 * Describes a response row with three columns, an id, an alias and a schema id, for a module
 * exposed through the query messaging layer. Read registers these columns with the writer once, at
 * construction. Each setter then pushes one value into the writer's current row.
 */
package com.calnolio.summa.database.model.imdb.rql._message;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.text.ID;
import ln.base_data.text.Name;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

public abstract class _IMDBModuleRQLCapable {
	public static class Read implements Response {

		private static final DataField<ID> idField;
		private static final DataField<Name> aliasField;
		private static final DataField<ID> imdbSchemaIdField;
		private final ResponseWriter writer;

		static {
			// Each column is built once per class and shared by every Read instance.
			idField = DataField.valueOf("id", ID.TYPE, true);
			aliasField = DataField.valueOf("alias", Name.TYPE, true);
			imdbSchemaIdField = DataField.valueOf("imdbSchemaID", ID.TYPE, true);
		}

		public Read(ResponseWriter writer) {
			this.writer = writer;
			List<Field> fields = new LinkedList<>();
			// The writer receives the columns in the order addFields adds them: id, alias, then
			// schema id.
			addFields(fields);
			this.writer.setColumns(fields.toArray(new Field[fields.size()]));
		}

		public void setId(ID value) {
			writer.setData(idField, value);
		}

		public void setAlias(Name value) {
			writer.setData(aliasField, value);
		}

		public void setImdbSchemaID(ID value) {
			writer.setData(imdbSchemaIdField, value);
		}

		private static void addFields(List<Field> target) {
			   target.add(idField);
			   target.add(aliasField);
			   target.add(imdbSchemaIdField);
		}

		/**
		 * Does nothing here; values reach the writer only through the setters.
		 */
		public void fillRowData() throws ResourceException {
		}

	}
}
