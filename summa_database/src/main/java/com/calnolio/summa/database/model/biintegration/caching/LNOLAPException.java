/*
 * Checked exception that carries a message and, through the second constructor, the cause it
 * wraps.
 */
package com.calnolio.summa.database.model.biintegration.caching;

public class LNOLAPException extends Exception{

	public LNOLAPException(String message){
		super(message);
	}
	
	public LNOLAPException(String message, Throwable cause){
		super(message, cause);
	}
}
