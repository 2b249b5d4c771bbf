/*
 * Exposes the three value holder split-up types as read-only REST resources. Each constant is a
 * child resource with a one-letter path segment and a name. The nested
 * ValueHolderSplitUpTypeResource is their shared parent and hangs under the root of the current
 * transaction's database. getChild navigates from that parent to a constant by segment. Reading
 * the parent writes one row per constant, while reading a constant writes its name.
 */
package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model._message._ValueHolderSplitUpType;
import com.calnolio.summa.database.model._message._ValueHolderSplitUpTypeConstant;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * 
 * Enumeration of the different split up types for value holder.
 * 
 */
public enum ValueHolderSplitUpType implements Resource{



    /**
     * Each segment here must match its case in getChild, and each constant must be written in the
     * parent's read; otherwise the constant cannot be reached or listed.
     */
    DEFAULT ( "P", (Name) Name.TYPE.convert( (Data) VarChar.valueOf( "DEFAULT" ) ) ),
    ACCOUNT ( "O", (Name) Name.TYPE.convert( (Data) VarChar.valueOf( "ACCOUNT" ) ) ),
    GROUP ( "U", (Name) Name.TYPE.convert( (Data) VarChar.valueOf( "GROUP" ) ) );

	/**
	 * Static, so every constant returns the same parent object.
	 */
	public static final ValueHolderSplitUpTypeResource VALUE_HOLDER_SPLIT_UP_TYPE_RESOURCE = new ValueHolderSplitUpTypeResource();
	private final URIPathSegment pathSegment;
	private final Name name;


	/**
	 * The String segment is converted to a URIPathSegment once; the Name is stored as given.
	 */
	ValueHolderSplitUpType( final String pathSegment, final  Name name )
	{
        this.pathSegment = URIPathSegment.valueOf( pathSegment );
		this.name = name;
	}



    /**
     * Getter method for path segment
     */
	@Override
    public URIPathSegment getPathSegment()
	{
		return this.pathSegment;
	}



    /**
     * Getter method for parent resource
     */
	@Override
    public Resource getParentResource()
	{
        return VALUE_HOLDER_SPLIT_UP_TYPE_RESOURCE;
	}



    /**
     * Getter for allowed readings
     * @throws ResourceException
     */
	@Read
    public void read( _ValueHolderSplitUpTypeConstant.Read read ) throws ResourceException
	{
		// The name is set before fillRowData so the filled row carries it.
		read.setName( this.name );
        read.fillRowData();
	}



	@Override
	public Name getName()
	{
		return this.name;
	}



    /**
     * This class represents a holder for ValueHolderSplitUpTypes modelled as resource
     * 
     */
    public static final class ValueHolderSplitUpTypeResource implements Resource{

        /**
         * Fixed segment that the constants sit under; for example, segment "O" below it resolves
         * to ACCOUNT.
         */
        private final URIPathSegment pathSegment = URIPathSegment.valueOf( "PPP" );



		@Override
        public URIPathSegment getPathSegment()
		{
			return this.pathSegment;
		}



        /**
         * Getter method for parent resource.
         */
		@Override
        public Resource getParentResource()
		{
			// Resolved on every call from the current transaction, so it needs an active
			// transaction, and the root is cast to Resource.
			return (Resource) Transaction.current().getIMDB().getRoot();
		}



        /**
         * Getter method for resource children.
         */
		@Child
        public ValueHolderSplitUpType getChild( final URIPathSegment pathSegment )
		{
			// Matching is exact, so unknown segments, including lower-case "p", return null rather
			// than throwing.
			switch ( pathSegment.stringValue() )
			{
                case "P" : return ValueHolderSplitUpType.DEFAULT;
                case "O" : return ValueHolderSplitUpType.ACCOUNT;
                case "U" : return ValueHolderSplitUpType.GROUP;
				default : return null;
			}
		}



        /**
         * Getter for allowed readings
         * @throws ResourceException
         */
		@Read
        public void read( final _ValueHolderSplitUpType.Read rowBuffer )
		        throws ResourceException

		{
            // Each setter call is followed by write, giving one row per constant in declaration
            // order: DEFAULT, ACCOUNT, GROUP.
            rowBuffer.setValueHolderSplitUpType( DEFAULT );
            rowBuffer.write();
			
            rowBuffer.setValueHolderSplitUpType( ACCOUNT );
            rowBuffer.write();
			
            rowBuffer.setValueHolderSplitUpType( GROUP );
            rowBuffer.write();
		}
	}
}
