package com.calnolio.summa.database.model.legalEntityPartner.rql._message;

import com.calnolio.summa.database.model.legalEntityPartner.rql.FolderOrPartnerGroup;
import com.calnolio.summa.database.model.legalEntityPartner.rql.RQLLegalEntityPartnerWorkspaceNode;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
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

/**
 * RQL messages to read and update a legal entity partner folder.
 */
public abstract class _LegalEntityPartnerFolderRQLCapable 
{
	/**
	 * Response writing the fields of a folder:
	 * 
	 * <ul>
	 * <li>name</li>
	 * <li>anyName</li>
	 * <li>nameAndAttributes</li>
	 * <li>parent</li>
	 * <li>level</li>
	 * <li>icon</li>
	 * <li>rowFormat</li>
	 * <li>description</li>
	 * <li>children</li>
	 * </ul>
	 */
	public static class Read implements Response
	{
		/**
		 * Read columns are created with the flag true, the value Create uses for its mandatory
		 * fields. Update creates its optional fields with false.
		 */
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
		
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		
		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
		
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
		
		private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
		
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);
		
		private final ResponseWriter writer;
		
		private final ResponseWriter tableWriter;
		
		private final ParentContainer parentContainer;
		
		/**
		 * Stays null until setChildrenIterator is called. fillRowData rejects a null iterator with
		 * a missing-data error for the children field.
		 */
		private Iterator<? extends RQLLegalEntityPartnerWorkspaceNode> childrenIterator;
		
		private final ChildrenContainer childrenContainer;
		
		/**
		 * Create a response to read a data set.
		 * 
		 * @param writer
		 * The RQL writer to be used.
		 */
		public Read(final ResponseWriter writer)
		{
			super();
			this.writer = writer;
			// Child rows go through this table writer. The single-value fields go through the main
			// writer.
			this.tableWriter = this.writer.getTableWriter();
			this.parentContainer = new ParentContainer(this.writer);
			this.childrenContainer = new ChildrenContainer(this.writer);
			final List<Field> list = new LinkedList<Field>();
			addColumns(list);
			// The column set is fixed here, before any setter runs. Every field a setter writes
			// must be one of these columns.
			this.writer.setColumns(list.toArray(new Field[list.size()]));
		}
		
		/**
		 * Sets the {@link Name} field.
		 * 
		 * @param name
		 * The {@link Name} to be used.
		 */
		public void setName(final Name name)
		{
			this.writer.setData(nameField, name);
		}
		
		/**
		 * Sets the {@link AnyName} field.
		 * 
		 * @param name
		 * The {@link AnyName} to be used.
		 */
		public void setAnyName(final AnyName name)
		{
			this.writer.setData(anyNameField, name);
		}
		
		/**
		 * Sets the {@link NameAndAttributes} field.
		 * 
		 * @param nameAndAttributes
		 * The {@link NameAndAttributes} to be used.
		 */
		public void setNameAndAttributes(final NameAndAttributes nameAndAttributes)
		{
			this.writer.setData(nameAndAttributesField, nameAndAttributes);
		}
		
		/**
		 * Sets the parent field.
		 * 
		 * @param parent
		 * The {@link FolderOrPartnerGroup} to be used.
		 */
		public final void setParent(final FolderOrPartnerGroup parent)
		{
			// Goes through ParentContainer so the parent is written as its path, with NIL for a
			// null parent.
			this.parentContainer.setFolderOrPartnerGroup(parent);
		}
		
		/**
		 * Sets the level field.
		 * 
		 * @param level
		 * The {@link Int32} to be used.
		 */
		public void setLevel(final Int32 level)
		{
			this.writer.setData(levelField, level);
		}
		
		/**
		 * Sets the level field.
		 * 
		 * @param level
		 * The level to be used.
		 */
		public void setLevel(final int level)
		{
			// Wraps the primitive so both overloads write the same Int32 column.
			this.writer.setData(levelField, Int32.valueOf(level));
		}
		
		/**
		 * Sets the {@link Symbol} field for the icon.
		 * 
		 * @param icon
		 * The {@link Symbol} to be used.
		 */
		public void setIcon(final Symbol icon)
		{
			this.writer.setData(iconField, icon);
		}
		
		/**
		 * Sets the {@link RowFormat} field.
		 * 
		 * @param rowFormat
		 * The {@link RowFormat} to be used.
		 */
		public void setRowFormat(final RowFormat rowFormat)
		{
			this.writer.setData(rowFormatField, rowFormat);
		}
		
		/**
		 * Sets the {@link Binary} field for the description.
		 * 
		 * @param description
		 * The {@link Binary} to be used.
		 */
		public void setDescription(final Binary description)
		{
			this.writer.setData(descriptionField, description);
		}
		
		/**
		 * Sets the iterator over the children to be written.
		 * 
		 * @param childrenIterator
		 * The iterator over the children.
		 */
		public void setChildrenIterator(final Iterator<? extends RQLLegalEntityPartnerWorkspaceNode> childrenIterator)
		{
			// fillRowData consumes this iterator. A second fill on the same iterator goes on from
			// where the first one stopped.
			this.childrenIterator = childrenIterator;
		}
		
		/**
		 * Write the children as table rows.
		 * 
		 * @exception ResourceException
		 * If no children iterator was set.
		 */
		@Override
		public void fillRowData() throws ResourceException
		{
			try
			{
				// A null iterator is a contract error, but an empty iterator is not.
				if (this.childrenIterator == null)
					throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
			}
			catch (final ResourceException ce)
			{
				// passThrough returns its argument, so the exception leaves unchanged.
				throw passThrough(ce);
			}
			
			/* One row per child; the flag tells whether another row follows. */
			boolean more;
			// Example with three children: write(true), write(true), write(false), with indices 0,
			// 1 and 2. An empty iterator still calls write(false) once, and no child data is set
			// for that row.
			do
			{
				// Reset on each pass, so the last child or an empty iterator ends the loop.
				more = false;
				
				if (this.childrenIterator.hasNext())
				{
					final RQLLegalEntityPartnerWorkspaceNode next = this.childrenIterator.next();
					this.childrenContainer.setRQLLegalEntityPartnerWorkspaceNode(next);
					// Looks ahead: the flag is true only when another child exists, so the final
					// row is written with false.
					if (this.childrenIterator.hasNext())
						more = true;
				}
				
				this.tableWriter.write(more);
			} while (more);
		}
		
		/**
		 * Add the columns to the given list.
		 * 
		 * @param list
		 * The list to add the columns.
		 */
		private static void addColumns(final List<Field> list)
		{
			list.add(nameField);
			list.add(anyNameField);
			list.add(nameAndAttributesField);
			// The parent column sits between nameAndAttributes and level. The order here is the
			// column order passed to setColumns.
			ParentContainer.addColumns(list);
			list.add(levelField);
			list.add(iconField);
			list.add(rowFormatField);
			list.add(descriptionField);
			// Children columns come last: the index first, then the path.
			ChildrenContainer.addColumns(list);
		}
		
		/**
		 * Directly pass through a {@link ResourceException}.
		 * 
		 * @param ce
		 * The original thrown {@link ResourceException}.
		 * 
		 * @return The {@link ResourceException} itself. 
		 */
		private static ResourceException passThrough(final ResourceException ce)
		{
			return ce;
		}
		
		/**
		 * Writes the parent field.
		 */
		public static class ParentContainer implements Response
		{
			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
			
			private final ResponseWriter writer;
			
			private ParentContainer(final ResponseWriter writer)
			{
				super();
				this.writer = writer;
			}
			
			/**
			 * Sets the parent field to the path of the given parent, or to NIL if there is none.
			 * 
			 * @param parent
			 * The {@link FolderOrPartnerGroup} to be used.
			 */
			public void setFolderOrPartnerGroup(final @Nullable FolderOrPartnerGroup parent)
			{
				// A null parent is written as URIPath.NIL rather than left unset.
				this.writer.setData(parentField, parent == null ? URIPath.NIL : parent.getPath());
			}
			
			/**
			 * Nothing to fill.
			 */
			@Override
			public void fillRowData()
			{
			}
			
			/**
			 * Add the columns to the given list.
			 * 
			 * @param list
			 * The list to add the columns.
			 */
			private static void addColumns(final List<Field> list)
			{
				list.add(parentField);
			}
		}
		
		/**
		 * Writes the children table.
		 */
		public static class ChildrenContainer implements Response
		{
			private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);
			
			private static final IndexField childrenIndexField = new IndexField("childrenIndex");
			
			private static final TableField childrenTableField = new TableField("childrenContainer", childrenIndexField, new Field[] { childrenField });
			
			private final ResponseWriter tableWriter;
			
			/**
			 * Row index counter. It starts at 0 and is never reset, so it keeps counting across
			 * calls on the same instance.
			 */
			private int count = 0;
			
			private ChildrenContainer(final ResponseWriter writer)
			{
				super();
				this.tableWriter = writer.getTableWriter();
			}
			
			/**
			 * Sets the next row index and the path of the given child, or NIL if there is none.
			 * 
			 * @param children
			 * The {@link RQLLegalEntityPartnerWorkspaceNode} to be used.
			 */
			public void setRQLLegalEntityPartnerWorkspaceNode(final @Nullable RQLLegalEntityPartnerWorkspaceNode children)
			{
				// Post-increment: the first child gets index 0, the second gets 1, and so on.
				this.tableWriter.setData(childrenIndexField, Int32.valueOf(this.count++));
				// A null child is written as NIL, and its index is still used up.
				this.tableWriter.setData(childrenField, children == null ? URIPath.NIL : children.getPath());
			}
			
			/**
			 * Nothing to fill.
			 */
			@Override
			public void fillRowData()
			{
			}
			
			/**
			 * Add the columns to the given list.
			 * 
			 * @param list
			 * The list to add the columns.
			 */
			private static void addColumns(final List<Field> list)
			{
				list.add(childrenIndexField);
				list.add(childrenField);
			}
		}
	}
	
	/**
	 * Request to update a folder. All fields are optional.
	 */
	public static class Update implements Request
	{
		/**
		 * Flag false: every update field is optional.
		 */
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
		
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
		
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);
		
		private final RequestReader requestReader;
		
		/**
		 * Create a request to update a data set.
		 * 
		 * @param requestReader
		 * The RQL reader to be used.
		 * @exception ResourceException
		 * An exception that provides information on a REST API error.
		 */
		public Update(final RequestReader requestReader) throws ResourceException
		{
			super();
			this.requestReader = requestReader;
			/* Check data set for all necessary columns. */
			final List<Field> list = new LinkedList<Field>();
			addColumns(list);
			// Columns and the single-row check run at construction, so a failing request is
			// rejected before any getter runs.
			this.requestReader.checkColumns(list.toArray(new Field[list.size()]));
			/* Check data set for required number of rows (**only** one row). */
			this.requestReader.checkSingleRow();
		}
		
		/**
		 * Read the optional nameAndAttributes field.
		 * 
		 * @exception ResourceException
		 * An exception that provides information on a REST API error.
		 */
		public NameAndAttributes getNameAndAttributes(final NameAndAttributes defaultValue) throws ResourceException
		{
			// An absent field yields the caller's defaultValue.
			return this.requestReader.getData(nameAndAttributesField, defaultValue);
		}
		
		/**
		 * Read the optional parent field and load the referenced resource.
		 * 
		 * @exception ResourceException
		 * An exception that provides information on a REST API error.
		 */
		public FolderOrPartnerGroup getParent(final FolderOrPartnerGroup defaultValue) throws ResourceException
		{
			/* Read the input data. */
			final URIPath value = this.requestReader.getData(parentField, null);
			// Read with a null default so that absence can be detected. In that case the caller's
			// default is returned and no resource is loaded.
			try
			{
				if (value == null)
				{
					return defaultValue;
				}
			}
			catch (final ResourceException ce)
			{
				throw passThrough(ce);
			}
			// The cast throws ClassCastException if the loaded resource is not a
			// FolderOrPartnerGroup.
			return (FolderOrPartnerGroup) ResourceUtil.loadResource(FolderOrPartnerGroup.class, value);
		}
		
		/**
		 * Read the optional description field.
		 * 
		 * @exception ResourceException
		 * An exception that provides information on a REST API error.
		 */
		public Binary getDescription(final Binary defaultValue) throws ResourceException
		{
			return this.requestReader.getData(descriptionField, defaultValue);
		}
		
		/**
		 * Check whether the reader has no content.
		 * 
		 * @return {@code true} if the reader content is empty, {@code false} otherwise.
		 */
		public boolean isReaderContentEmpty()
		{
			return this.requestReader.isReaderContentEmpty();
		}
		
		/**
		 * Add the columns to the given list.
		 * 
		 * @param list
		 * 			The list to add the columns.
		 */
		private static void addColumns(final List<Field> list)
		{
			list.add(nameAndAttributesField);
			list.add(parentField);
			list.add(descriptionField);
		}
		
		/**
		 * Directly pass through a {@link ResourceException}.
		 * 
		 * @param ce
		 * The original thrown {@link ResourceException}.
		 * 
		 * @return The {@link ResourceException} itself. 
		 */
		private static ResourceException passThrough(final ResourceException ce)
		{
			return ce;
		}
	}
}
