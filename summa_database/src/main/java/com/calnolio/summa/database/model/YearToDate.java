/*
 * Exposes the current period and twelve numbered year-to-date periods as read-only REST resources.
 * Each of the thirteen constants carries a one-letter path segment and a name. YearToDateResource
 * is their shared parent and hangs under the root of the current transaction's database. getChild
 * maps a segment back to its constant, so the letters in the constructor calls and in the switch
 * must agree. Reading the parent writes all thirteen constants as rows, and reading a constant
 * writes its own name.
 */
package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model._message._YearToDate;
import com.calnolio.summa.database.model._message._YearToDateConstant;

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
 * Enumeration of the current period and the year-to-date periods.
 * 
 */
public enum YearToDate implements Resource{

    /**
     * The thirteen segments are all different single letters; for example, "T" resolves to
     * YEAR_TO_DATE_3 through the switch in getChild.
     */
    CURRENT     ( "P", (Name) Name.TYPE.convert( (Data) VarChar.valueOf( "Current" ) ) ),
    YEAR_TO_DATE_1  ( "O", (Name) Name.TYPE.convert( (Data) VarChar.valueOf( "YearToDate_1" ) ) ),
    YEAR_TO_DATE_2  ( "U", (Name) Name.TYPE.convert( (Data) VarChar.valueOf( "YearToDate_2" ) ) ),
    YEAR_TO_DATE_3  ( "T", (Name) Name.TYPE.convert( (Data) VarChar.valueOf( "YearToDate_3" ) ) ),
    YEAR_TO_DATE_4  ( "H", (Name) Name.TYPE.convert( (Data) VarChar.valueOf( "YearToDate_4" ) ) ),
    YEAR_TO_DATE_5  ( "W", (Name) Name.TYPE.convert( (Data) VarChar.valueOf( "YearToDate_5" ) ) ),
    YEAR_TO_DATE_6  ( "Q", (Name) Name.TYPE.convert( (Data) VarChar.valueOf( "YearToDate_6" ) ) ),
    YEAR_TO_DATE_7  ( "X", (Name) Name.TYPE.convert( (Data) VarChar.valueOf( "YearToDate_7" ) ) ),
    YEAR_TO_DATE_8  ( "M", (Name) Name.TYPE.convert( (Data) VarChar.valueOf( "YearToDate_8" ) ) ),
    YEAR_TO_DATE_9  ( "V", (Name) Name.TYPE.convert( (Data) VarChar.valueOf( "YearToDate_9" ) ) ),
    YEAR_TO_DATE_10  ( "S", (Name) Name.TYPE.convert( (Data) VarChar.valueOf( "YearToDate_10" ) ) ),
    YEAR_TO_DATE_11  ( "Z", (Name) Name.TYPE.convert( (Data) VarChar.valueOf( "YearToDate_11" ) ) ),
    /**
     * A constant added after this one also needs its own case in getChild and its own row in the
     * parent's read.
     */
    YEAR_TO_DATE_12  ( "E", (Name) Name.TYPE.convert( (Data) VarChar.valueOf( "YearToDate_12" ) ) );


	/**
	 * Static, so every constant reports this same object as its parent.
	 */
	public static final YearToDateResource YEAR_TO_DATE_RESOURCE = new YearToDateResource();
	private final URIPathSegment pathSegment;
	private final Name name;


	/**
	 * The String segment is converted to a URIPathSegment once per constant; the Name is kept as
	 * given.
	 */
	YearToDate( final String pathSegment, final  Name name )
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
        return YEAR_TO_DATE_RESOURCE;
	}



    /**
     * Getter for allowed readings
     * @throws ResourceException
     */
	@Read
    public void read( _YearToDateConstant.Read read ) throws ResourceException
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
     * This class represents a holder for YearToDates modelled as resource
     * 
     */
    public static final class YearToDateResource implements Resource{

        /**
         * Fixed segment that the period constants sit under; for example, segment "E" below it
         * resolves to YEAR_TO_DATE_12.
         */
        private final URIPathSegment pathSegment = URIPathSegment.valueOf( "WF" );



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
			// Looked up anew on each call from the current transaction, so it needs an active
			// transaction, and the root is cast to Resource.
			return (Resource) Transaction.current().getIMDB().getRoot();
		}



        /**
         * Getter method for resource children.
         */
		@Child
        public YearToDate getChild( final URIPathSegment pathSegment )
		{
			// Matching is exact and case-sensitive; any segment outside the thirteen letters
			// returns null rather than throwing.
			switch ( pathSegment.stringValue() )
			{
                case "P" : return YearToDate.CURRENT;
                case "O" : return YearToDate.YEAR_TO_DATE_1;
                case "U" : return YearToDate.YEAR_TO_DATE_2;
                case "T" : return YearToDate.YEAR_TO_DATE_3;
                case "H" : return YearToDate.YEAR_TO_DATE_4;
                case "W" : return YearToDate.YEAR_TO_DATE_5;
                case "Q" : return YearToDate.YEAR_TO_DATE_6;
                case "X" : return YearToDate.YEAR_TO_DATE_7;
                case "M" : return YearToDate.YEAR_TO_DATE_8;
                case "V" : return YearToDate.YEAR_TO_DATE_9;
                case "S" : return YearToDate.YEAR_TO_DATE_10;
                case "Z" : return YearToDate.YEAR_TO_DATE_11;
                case "E" : return YearToDate.YEAR_TO_DATE_12;
				default : return null;
			}
		}



        /**
         * Getter for allowed readings
         * @throws ResourceException
         */
		@Read
        public void read( final _YearToDate.Read rowBuffer )
		        throws ResourceException

		{
            // Each setter call is paired with a write, so the buffer emits one row per constant,
            // starting with CURRENT.
            rowBuffer.setYearToDate( CURRENT );
            rowBuffer.write();
			
            rowBuffer.setYearToDate( YEAR_TO_DATE_1 );
            rowBuffer.write();
			
            rowBuffer.setYearToDate( YEAR_TO_DATE_2 );
            rowBuffer.write();
			
            rowBuffer.setYearToDate( YEAR_TO_DATE_3 );
            rowBuffer.write();
			
            rowBuffer.setYearToDate( YEAR_TO_DATE_4 );
            rowBuffer.write();
			
            rowBuffer.setYearToDate( YEAR_TO_DATE_5 );
            rowBuffer.write();
			
            rowBuffer.setYearToDate( YEAR_TO_DATE_6 );
            rowBuffer.write();
			
            rowBuffer.setYearToDate( YEAR_TO_DATE_7 );
            rowBuffer.write();
			
            rowBuffer.setYearToDate( YEAR_TO_DATE_8 );
            rowBuffer.write();
			
            rowBuffer.setYearToDate( YEAR_TO_DATE_9 );
            rowBuffer.write();
			
            rowBuffer.setYearToDate( YEAR_TO_DATE_10 );
            rowBuffer.write();
			
            rowBuffer.setYearToDate( YEAR_TO_DATE_11 );
            rowBuffer.write();
			
            // The last pair writes YEAR_TO_DATE_12, so a full read yields thirteen rows in
            // declaration order.
            rowBuffer.setYearToDate( YEAR_TO_DATE_12 );
            rowBuffer.write();

		}
	}
}
