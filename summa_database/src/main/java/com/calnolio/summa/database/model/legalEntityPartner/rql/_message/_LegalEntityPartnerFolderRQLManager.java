package com.calnolio.summa.database.model.legalEntityPartner.rql._message;

import com.calnolio.summa.database.model.legalEntityPartner.rql.FolderOrPartnerGroup;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;

/**
 * RQL messages to manage legal entity partner folders.
 */
public abstract class _LegalEntityPartnerFolderRQLManager
{
	/**
	 * Request to create a folder with the mandatory fields
	 * 
	 * <ul>
	 * <li>nameAndAttributes</li>
	 * <li>parent</li>
	 * </ul>
	 */
	public static class Create implements Request
	{
		/**
		 * Flag true: both fields are required to create a folder.
		 */
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
		
		private final RequestReader requestReader;
		
		/**
		 * Create a request to create a data set.
		 * 
		 * @param requestReader
		 * The RQL reader to be used.
		 * @exception ResourceException
		 * An exception that provides information on a REST API error.
		 */
		public Create(final RequestReader requestReader) throws ResourceException
		{
			super();
			this.requestReader = requestReader;
			/* Check data set for all necessary columns. */
			final List<Field> list = new LinkedList<Field>();
			addColumns(list);
			// Columns and the single-row check run at construction, so a malformed request fails
			// before any getter runs.
			this.requestReader.checkColumns(list.toArray(new Field[list.size()]));
			/* Check data set for required number of rows (**only** one row). */
			this.requestReader.checkSingleRow();
		}
		
		/**
		 * Read the mandatory nameAndAttributes field.
		 * 
		 * @exception ResourceException
		 * If the field is missing.
		 */
		public NameAndAttributes getNameAndAttributes() throws ResourceException
		{
			/* Read the input data I. */
			final NameAndAttributes value = this.requestReader.getData(nameAndAttributesField, null);
			// The field is read with a null default so that absence is reported as missing
			// mandatory data instead of being returned.
			try
			{
				if (value == null)
					throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);	
				
				return value;
			}
			catch (final ResourceException ce)
			{
				// passThrough returns its argument, so the exception leaves unchanged.
				throw passThrough(ce);
			}
		}
		
		/**
		 * Read the parent field and load the referenced resource.
		 * 
		 * @exception ResourceException
		 * An exception that provides information on a REST API error.
		 */
		public FolderOrPartnerGroup getParent() throws ResourceException
		{
			/* Read the input data II. */
			final URIPath value = this.requestReader.getData(parentField, null);
			// The path goes to loadResource as read. The cast throws ClassCastException if the
			// resource is not a FolderOrPartnerGroup.
			return (FolderOrPartnerGroup) ResourceUtil.loadResource(FolderOrPartnerGroup.class, value);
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
		 * Add all columns to the given list.
		 * 
		 * @param list
		 * The list to add the columns.
		 */
		private static void addColumns(final List<Field> list)
		{
			list.add(nameAndAttributesField);
			list.add(parentField);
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
