/*
 * Writes the name of a transaction currency type constant as a one-column response. The
 * constructor builds the column list with addColumns and declares it to the writer, and setName
 * fills that column.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency._message;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.text.Name;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

/**
* Messages for transaction currency type constants.
*/
public abstract class _TransactionCurrencyTypeConstant {

/**
* Response writing the name of a transaction currency type constant.
*/
public static class Read implements Response {
	
	// data fields
	private static final DataField<Name> nameField = DataField.valueOf( "name", Name.TYPE, true );
	
	// fields
	private final ResponseWriter writer;

	/**
	 * The writer learns of nameField only through this setColumns call, which runs before any
	 * setName.
	 */
	public Read( ResponseWriter writer ) {
		this.writer = writer;
		final List<Field> cols = new LinkedList<Field>();
		addColumns( cols );
		this.writer.setColumns( cols.toArray( new Field[ cols.size() ] ) );
	}
	
	public void setName( Name data ) {
		this.writer.setData( nameField, data );
	}
	
	
	/**
	 * Nothing is filled here; the name reaches the writer only through setName.
	 */
	@Override
	public void fillRowData() throws ResourceException {
	}


	/**
	 * nameField is the only column, so the declared array has length one.
	 */
	private static void addColumns( final List<Field> cols ) {
		cols.add( nameField );
	}
	
	
}


}
