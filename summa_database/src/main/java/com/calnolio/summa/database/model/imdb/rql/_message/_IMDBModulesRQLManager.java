/*
 * Describes a one-column response that lists module references by URI path. Read declares that
 * column on the writer at construction. Each setter call stores one path, and write hands the row
 * to the writer.
 */
package com.calnolio.summa.database.model.imdb.rql._message;

import com.calnolio.summa.database.model.imdb.rql.IMDBModuleRQLCapable;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _IMDBModulesRQLManager {
	public static class Read implements Response{

		private final static DataField<URIPath> uriField = URI_COLUMN;

		private final ResponseWriter writer;

		public Read(ResponseWriter writer){
			this.writer = writer;
			this.writer.setColumns(new Field[]{uriField});

		}

		public void setIMDBModuleRQLCapable(@Nullable IMDBModuleRQLCapable value) {
			// A null module is written as URIPath.NIL rather than skipped, so the column always
			// gets a value.
			writer.setData(uriField, value == null ? URIPath.NIL : value.getPath());
		}

		public void fillRowData() {
		}

		public void write() {
			writer.write(true);
		}
	}
}
