/*
 * Assignment table property that holds a single value stored under the "id" property key. Static
 * helpers convert between a text form and Item arrays.
 */
package com.calnolio.summa.parser.util;

import java.util.Arrays;
import java.util.List;

import ln.xml.LNElement;

public class Item extends AssignmentTableProperty {

	private static final String ID_KEY = "id";

	public static Item[] fromString( final String text ) {
		// The superclass parses the text into a raw list of items, which is copied into a typed
		// Item array here.
		final List result = fromString( Item.class, text );
		return (Item[])result.toArray( new Item[result.size()] );
	}

	public static String toString( final Item[] aValues ) {
		return AssignmentTableProperty.toString( Arrays.asList( aValues ) );
	}

	public Item() {
		setValue( ""  );
	}

	public Item( final String code ) {
		super( code );
	}
	
	public Item( final LNElement xmlElement ) {
		super( xmlElement );
	}

	public String getValue() {
		String result = getProperty( ID_KEY );
		// A missing id property reads as an empty string, which isEmpty treats as an empty item.
		if ( result == null ) {
			result = "";
		}
		return result;
	}

	public void setValue( final String id ) {
		setProperty( ID_KEY, id );
	}

	@Override
	public String toString() {
		return getValue();
	}

	@Override
	public boolean isEmpty() {
		return getValue().length() == 0;
	}

}
