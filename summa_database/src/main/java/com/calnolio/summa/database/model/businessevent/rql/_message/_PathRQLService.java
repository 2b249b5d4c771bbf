/*
 * Defines the table form of the path service messages. The request holds rows of an index, a data
 * level path, an area path and a text path, and the response writes one row per posting directory
 * folder. ExecuteRequest checks that the reader offers the request table column, opens a nested
 * reader on it and checks the outer reader for a single row. After that, PathServiceRequest.next
 * steps through the table rows and the getters read the current row. ExecuteResponse needs an
 * iterator set before fillRowData, which writes each element through the container, and the
 * container numbers rows from zero.
 */
package com.calnolio.summa.database.model.businessevent.rql._message;

import com.calnolio.summa.database.model.businessevent.report.rql.JournalFolderRQLCapable;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.rql.RQLFinancialArea;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.num.Int32;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

public abstract class _PathRQLService
{
	public static class ExecuteRequest implements Request
	{
		/**
		 * Columns are checked and the nested table reader obtained before the outer single-row
		 * check. The nested table gets no single-row check, so it may hold several rows.
		 */
		public ExecuteRequest(final RequestReader reader) throws ResourceException
		{
			this.reader = reader;

			final List<Field> columns = new LinkedList<>();
			addColumns(columns);
			this.reader.checkColumns(columns.toArray(new Field[columns.size()]));

			pathServiceRequest = new PathServiceRequest(this.reader);
			this.reader.checkSingleRow();
		}

		public PathServiceRequest getPathServiceRequest()
		{
			return this.pathServiceRequest;
		}

		public boolean isReaderContentEmpty()
		{
			return reader.isReaderContentEmpty();
		}

		private final RequestReader reader;
		private final PathServiceRequest pathServiceRequest;

		private static void addColumns(final List<Field> columns)
		{
			columns.add(PathServiceRequest.tableField);
		}

		public static class PathServiceRequest implements Request
		{
			// Neuen internen Reader erzeugen, welcher die übergebenen Spalten enthält
			private PathServiceRequest(final RequestReader reader) throws ResourceException
			{
				this.reader = reader.getReader(tableField);
			}

			/**
			 * Reads from whichever table row the nested reader is on, as moved by next. An absent
			 * value falls back to null before the resource is loaded.
			 */
			public RQLTimeLevel getDataLevel() throws ResourceException
			{
				final URIPath dataLevelPath = this.reader.getData(dataLevelField, null);
				return ResourceUtil.loadResource(RQLTimeLevel.class, dataLevelPath);
			}

			public RQLFinancialArea getAccountingOrConsolidationArea() throws ResourceException
			{
				final URIPath accountingAreaPath = this.reader.getData(accountingOrConsolidationAreaField, null);
				return ResourceUtil.loadResource(RQLFinancialArea.class, accountingAreaPath);
			}

			/**
			 * A null path in the current row raises a mandatory-data contract violation for
			 * pathField.
			 */
			public Text getPath() throws ResourceException
			{
				final Text path = this.reader.getData(pathField, null);
				try
				{
					if (path == null)
					{
						throw ContractViolationException.mandatoryDataMissing(pathField);
					}
					return path;
				}
				catch (ResourceException ex)
				{
					throw unwrapException(ex);
				}
			}

			/**
			 * Moves the nested table reader on and returns its result. The getters then read the
			 * row it lands on.
			 */
			@Override
			public boolean next() throws ResourceException
			{
				return reader.next();
			}

			// Passes the exception through unchanged.
			private static ResourceException unwrapException(final ResourceException ex)
			{
				return (ex);
			}

			private final RequestReader reader;

			private static final DataField<URIPath> dataLevelField = DataField.valueOf("pathServiceRequest.dataLevel", URIPath.TYPE, true);
			private static final DataField<URIPath> accountingOrConsolidationAreaField = DataField.valueOf("pathServiceRequest.accountingOrConsolidationArea", URIPath.TYPE, true);
			private static final DataField<Text> pathField = DataField.valueOf("pathServiceRequest.path", Text.TYPE, true);

			/**
			 * Index column of the request table, listed first in tableField ahead of the three
			 * data fields.
			 */
			private static final IndexField indexField = new IndexField("pathServiceRequest.Index", true);
			private static final TableField tableField = new TableField("PathServiceRequest", indexField, dataLevelField, accountingOrConsolidationAreaField, pathField);
		}
	}

	public static class ExecuteResponse implements Response
	{
		/**
		 * The table writer is obtained once here, and fillRowData uses it to finish each row. The
		 * container gets its own table writer from the same writer.
		 */
		public ExecuteResponse(final ResponseWriter writer)
		{
			this.writer = writer;
			this.tableWriter = this.writer.getTableWriter();

			this.container = new PostingDirectoryFolderPathContainer(this.writer);

			final List<Field> columns = new LinkedList<>();
			addColumns(columns);
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}

		/**
		 * Writes one table row per element of the iterator set before.
		 *
		 * @throws ResourceException if no iterator has been set
		 */
		public void fillRowData() throws ResourceException
		{
			// Tells the table writer whether another row follows. It is reset to false at the
			// start of each pass.
			boolean next;
			try
			{
				// With no iterator set, the call fails with a mandatory-data contract violation
				// naming the container's path field, before any row is written.
				if (this.iterator == null)
				{
					throw ContractViolationException.mandatoryDataMissing(PostingDirectoryFolderPathContainer.pathField);
				}
			}
			catch (ResourceException ex)
			{
				throw unwrapException(ex);
			}
			// Each pass fills at most one row and calls write once, passing true only when the
			// iterator still holds another element. With folders A and B, pass one sets A with
			// index 0 and writes true, then pass two sets B with index 1, writes false and stops.
			// An empty iterator sets nothing and still calls write(false) once.
			do
			{
				next = false;
				if (this.iterator.hasNext())
				{
					final JournalFolderRQLCapable nextPostingDirectoryPath = iterator.next();
					this.container.setJournalFolderRQLCapable(nextPostingDirectoryPath);
					if (this.iterator.hasNext())
					{
						next = true;
					}
				}
				this.tableWriter.write(next);
			}
			while (next);
		}

		/**
		 * Must be called before fillRowData. Null elements are allowed and are written by the
		 * container as URIPath.NIL.
		 */
		public void setPostingDirectoryFolderPathIterator(final Iterator<? extends JournalFolderRQLCapable> iterator)
		{
			this.iterator = iterator;
		}

		private static void addColumns(final List<Field> columns)
		{
			PostingDirectoryFolderPathContainer.addColumns(columns);
		}

		private static ResourceException unwrapException(final ResourceException ex)
		{
			return ex;
		}

		/**
		 * Null until setPostingDirectoryFolderPathIterator is called. After fillRowData the
		 * iterator is exhausted, so calling it again without a new iterator only writes false
		 * once.
		 */
		private Iterator<? extends JournalFolderRQLCapable> iterator;
		private final ResponseWriter writer;
		private final ResponseWriter tableWriter;
		private final PostingDirectoryFolderPathContainer container;

		public static class PostingDirectoryFolderPathContainer implements Response
		{
			public void fillRowData()
			{
			}

			/**
			 * Takes the next index from rowCount, then increments it, so indexes run 0, 1, 2 in
			 * call order. A null folder still uses up an index and gets a NIL path.
			 */
			public void setJournalFolderRQLCapable(@Nullable final JournalFolderRQLCapable postingDirectoryPath)
			{
				this.tableWriter.setData(indexField, Int32.valueOf(this.rowCount++));
				this.tableWriter.setData(pathField, (postingDirectoryPath == null) ? URIPath.NIL : postingDirectoryPath.getPath());
			}

			private PostingDirectoryFolderPathContainer(final ResponseWriter writer)
			{
				this.tableWriter = writer.getTableWriter();
			}

			private static final DataField<URIPath> pathField = DataField.valueOf("postingDirectoryFolderPath", URIPath.TYPE, true);
			private static final IndexField indexField = new IndexField("postingDirectoryFolderPathIndex");
			private static final TableField tableField = new TableField("postingDirectoryFolderPathContainer", indexField, pathField);

			private final ResponseWriter tableWriter;
			/**
			 * Per-container counter that is never reset. If fillRowData runs again with a new
			 * iterator, the indexes continue from where they stopped.
			 */
			private int rowCount = 0;

			/**
			 * Adds the index and path as separate columns, index first.
			 */
			private static void addColumns(final List<Field> columns)
			{
				columns.add(indexField);
				columns.add(pathField);
			}
		}
	}
}
