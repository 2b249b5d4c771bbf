/*
 * Writes a one-column response of posting directory URI paths. Read declares the column when
 * constructed, setPostingDirectoryRQLWrapper fills it for the current row, and write hands the row
 * to the writer, always passing true.
 */
package com.calnolio.summa.database.model.businessevent.rql._message;

import com.calnolio.summa.database.model.businessevent.rql.PostingDirectoryRQLWrapper;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _PostingDirectoriesRQLManager
{
	public static class Read implements Response
	{
		public Read(final ResponseWriter writer)
		{
			this.writer = writer;
			writer.setColumns(new Field[]{uriColumn});
		}

		/**
		 * Calls {@link ResponseWriter#write(boolean)} for the internal {@linkplain ResponseWriter writer}.
		 */
		public void write()
		{
			this.writer.write(true);
		}

		public void fillRowData()
		{
		}

		/**
		 * A null wrapper is written as URIPath.NIL instead of leaving the column unset.
		 */
		public void setPostingDirectoryRQLWrapper(@Nullable final PostingDirectoryRQLWrapper posting)
		{
			this.writer.setData(uriColumn, (posting == null) ? URIPath.NIL : posting.getPath());
		}

		private final ResponseWriter writer;

		private static final DataField<URIPath> uriColumn = Read.URI_COLUMN;
	}
}
