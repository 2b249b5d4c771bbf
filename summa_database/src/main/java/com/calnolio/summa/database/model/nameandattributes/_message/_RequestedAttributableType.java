/*
 * Writes a single-column response whose one URI value identifies a requested attributable type.
 * The constructor fixes the column on the writer, setRequestedAttributableType puts the value for
 * the current row, and write hands the row to the writer.
 */
package com.calnolio.summa.database.model.nameandattributes._message;

import com.calnolio.summa.database.model.nameandattributes.RequestedAttributableType;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _RequestedAttributableType 
{
	public static class Read implements Response
	{
		private static final DataField<URIPath> uriField = Read.URI_COLUMN;

		private final ResponseWriter writer;

		public Read(ResponseWriter writer)
		{
			this.writer = writer;
			// The column list is fixed here, once, before any setter can put data against
			// uriField.
			this.writer.setColumns(new Field[] { uriField });
		}

		public void setRequestedAttributableType(@Nullable RequestedAttributableType requestedAttributableType)
		{
			// A null type is written as URIPath.NIL, so the column gets a path value rather than
			// null.
			writer.setData(uriField, requestedAttributableType == null ? URIPath.NIL : requestedAttributableType.getPath());
		}

		@Override
		public void fillRowData() {}

		@Override
		public void write()
		{
			writer.write(true);
		}
	}
}
