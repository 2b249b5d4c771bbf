/*
 * Defines the request and response messages of a path service call. The request carries one
 * structured record with a data level path, an accounting or consolidation area path and a text
 * path. The response carries a single posting directory folder path. ExecuteRequest checks the
 * expected columns on the reader, opens a nested reader on the structure field, and runs
 * checkSingleRow on both the nested and the outer reader. The getters on PathServiceRequest read
 * the nested fields, and ExecuteResponse writes its one column through a container that shares its
 * writer.
 */
package com.calnolio.summa.database.model.businessevent.rql._message;

import com.calnolio.summa.database.model.businessevent.report.rql.JournalFolderRQLCapable;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.rql.RQLFinancialArea;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.DataStructureField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _OldPathRQLService
{
	public static class ExecuteRequest implements Request
	{
		/**
		 * The order of steps matters. Columns are checked against the reader before the nested
		 * reader for the structure field is obtained, and the single-row check on the outer reader
		 * runs last.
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

		/**
		 * The only request column is the whole PathServiceRequest structure. Its three fields are
		 * reached through the nested reader, not as top-level columns.
		 */
		private static void addColumns(final List<Field> columns)
		{
			columns.add(PathServiceRequest.structureField);
		}

		public static class PathServiceRequest implements Request
		{
			// Neuen internen Reader erzeugen, welcher die übergebenen Spalten enthält
			private PathServiceRequest(final RequestReader reader) throws ResourceException
			{
				this.reader = reader.getReader(structureField);
				this.reader.checkSingleRow();
			}

			/**
			 * Reads the data level path with null as the fallback and passes it to
			 * ResourceUtil.loadResource. Nothing is kept between calls, so each call reads and
			 * loads again.
			 */
			public RQLTimeLevel getDataLevel() throws ResourceException
			{
				final URIPath dataLevelPath = reader.getData(dataLevelField, null);
				return ResourceUtil.loadResource(RQLTimeLevel.class, dataLevelPath);
			}

			public RQLFinancialArea getAccountingOrConsolidationArea() throws ResourceException
			{
				final URIPath accountingAreaPath = reader.getData(accountingOrConsolidationAreaField, null);
				return ResourceUtil.loadResource(RQLFinancialArea.class, accountingAreaPath);
			}

			/**
			 * Unlike the two area getters, this one does not pass a missing value on. A null path
			 * raises a mandatory-data contract violation naming pathField, which is rethrown
			 * through unwrapException.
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
			 * Returns <code>true</code> if the underlying request contained no data to process.
			 */
			public boolean isReaderContentEmpty()
			{
				return this.reader.isReaderContentEmpty();
			}

			// Passes the exception through unchanged.
			private static ResourceException unwrapException(final ResourceException ex)
			{
				return (ex);
			}

			/**
			 * Nested reader scoped to structureField. All getters read from it rather than from
			 * the outer request reader.
			 */
			private final RequestReader reader;

			private static final DataField<URIPath> dataLevelField = DataField.valueOf("pathServiceRequest.dataLevel", URIPath.TYPE, true);
			private static final DataField<URIPath> accountingOrConsolidationAreaField = DataField.valueOf("pathServiceRequest.accountingOrConsolidationArea", URIPath.TYPE, true);
			private static final DataField<Text> pathField = DataField.valueOf("pathServiceRequest.path", Text.TYPE, true);

			/**
			 * Groups the three data fields under the name PathServiceRequest. This is the field
			 * that ExecuteRequest.addColumns registers as the request's only column.
			 */
			private static final DataStructureField structureField = new DataStructureField("PathServiceRequest", dataLevelField, accountingOrConsolidationAreaField, pathField);
		}
	}

	public static class ExecuteResponse implements Response
	{
		/**
		 * The container shares this writer, so setting the folder path fills the response row
		 * directly. The column list comes from the container's static addColumns.
		 */
		public ExecuteResponse(final ResponseWriter writer)
		{
			this.writer = writer;

			this.container = new PostingDirectoryFolderPathContainer(this.writer);

			final List<Field> columns = new LinkedList<>();
			addColumns(columns);
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}

		/**
		 * Empty, because the row value is written by setPostingDirectoryFolderPath instead.
		 */
		public void fillRowData() throws ResourceException
		{
		}

		public final void setPostingDirectoryFolderPath(final JournalFolderRQLCapable postingDirectoryPath)
		{
			this.container.setJournalFolderRQLCapable(postingDirectoryPath);
		}

		private final ResponseWriter writer;
		private final PostingDirectoryFolderPathContainer container;

		private static void addColumns(final List<Field> columns)
		{
			PostingDirectoryFolderPathContainer.addColumns(columns);
		}

		public static class PostingDirectoryFolderPathContainer implements Response
		{
			public void fillRowData()
			{
			}

			/**
			 * A null folder is written as URIPath.NIL, so the column always receives a value.
			 * Otherwise the folder's own path is stored.
			 */
			public void setJournalFolderRQLCapable(@Nullable final JournalFolderRQLCapable postingDirectoryPath)
			{
				this.writer.setData(pathField, (postingDirectoryPath == null) ? URIPath.NIL : postingDirectoryPath.getPath());
			}

			private PostingDirectoryFolderPathContainer(final ResponseWriter writer)
			{
				this.writer = writer;
			}

			private static final DataField<URIPath> pathField = DataField.valueOf("postingDirectoryFolderPath", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private static void addColumns(final List<Field> columns)
			{
				columns.add(pathField);
			}
		}
	}
}
