/*
 * Defines the Create request for a consolidation unit sub total, reading its name and attributes,
 * parent and sub total flag from a RequestReader. The constructor first checks the reader's
 * columns against the three static field descriptors and requires a single row. After that, each
 * getter reads one field from the same reader. The name is mandatory and raises a contract
 * violation when absent. The sub total flag falls back to a caller-supplied default, and the
 * parent path is loaded as a hierarchy element.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Bool;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;

/**
 * RQL resource manager messages for consolidation unit sub totals.
 *
 */
public abstract class _ConsolidationUnitSubTotalRQLManager
{

	/**
	 * Create request with its name, parent and sub total fields.
	 *
	 */
	public static class Create implements Request
	{

		private static final DataField< NameAndAttributes > nameAndAttributesField = DataField.valueOf( "nameAndAttributes", NameAndAttributes.TYPE, true );

		public NameAndAttributes getNameAndAttributes() throws ResourceException
		{
			// A null default makes an absent value come back as null, which the check below turns
			// into a mandatory-data contract violation.
			final NameAndAttributes result = reader.getData( nameAndAttributesField, null );
			try
			{
				if ( result == null )
				{
					throw ContractViolationException.mandatoryDataMissing( nameAndAttributesField );
				}
				else
				{
					return result;
				}
			}
			catch ( final ResourceException e )
			{
				// passThrough returns the exception unchanged, so the contract violation raised
				// above reaches the caller as is.
				throw passThrough( e );
			}
		}

		private static final DataField< URIPath > parentField = DataField.valueOf( "parent", URIPath.TYPE, true );

		public RQLHierarchyElement getParent() throws ResourceException
		{
			// Unlike the name, the parent path is not checked for null here; it goes straight to
			// ResourceUtil.loadResource for the RQLHierarchyElement type.
			final URIPath value = reader.getData( parentField, null );

			return ResourceUtil.loadResource( RQLHierarchyElement.class, value );
		}

		private static final DataField< Bool > isSubTotalField = DataField.valueOf( "isSubTotal", Bool.TYPE, false );

		public Bool getIsSubTotal( final Bool defaultValue ) throws ResourceException
		{
			return reader.getData( isSubTotalField, defaultValue );
		}

		public boolean isisSubTotal( final boolean defaultValue ) throws ResourceException
		{
			// The primitive default is wrapped into a Bool and unwrapped again, so
			// isisSubTotal(true) returns true when the column is absent and otherwise returns the
			// sent flag.
			return getIsSubTotal( Bool.valueOf( defaultValue ) ).booleanValue();
		}

		@SuppressWarnings( "deprecation" )
		public Create( final RequestReader reader ) throws ResourceException
		{
			this.reader = reader;
			final List< Field > fields = new LinkedList< Field >();
			// The descriptors are gathered into a list and then passed as an array, because
			// checkColumns takes a Field array.
			addFields( fields );
			this.reader.checkColumns( fields.toArray( new Field[ fields.size() ] ) );
			// Runs after the column check, so a request whose columns fit but which holds several
			// rows is still rejected.
			this.reader.checkSingleRow();
		}

		private final RequestReader reader;

		@SuppressWarnings( "deprecation" )
		public boolean isReaderContentEmpty()
		{
			return reader.isReaderContentEmpty();
		}

		/**
		 * Lists exactly the fields the getters read, so the constructor's column check covers
		 * every one of them.
		 */
		private static void addFields( final List< Field > fields )
		{
			fields.add( nameAndAttributesField );
			fields.add( parentField );
			fields.add( isSubTotalField );
		}

		private static ResourceException passThrough( final ResourceException e )
		{
			return e;
		}
	}
}
