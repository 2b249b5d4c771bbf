/*
 * Defines the account data kinds (a monetary item plus decimal and percentage variants 0 to 9) and
 * exposes them as REST resources. Each constant carries a short path segment and a display name.
 * The nested AccountDataTypeResource sits under the segment "EE" below the current transaction's
 * database root and is the parent of every constant. Navigation goes from the root to that
 * collection, and then getChild maps a segment to a constant. Reading the collection writes one
 * row per constant, and reading a constant sets its name.
 */
package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model._message._AccountDataType;
import com.calnolio.summa.database.model._message._AccountDataTypeConstant;

import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * AccountDataType
 */
public enum AccountDataType implements Resource {
	
	/**
	 * The first argument is the URI path segment; it must be unique and must equal the matching
	 * case in AccountDataTypeResource.getChild, or navigation to this constant finds nothing. The
	 * second argument is the display name, converted once from VarChar to Name when the enum is
	 * initialized.
	 */
	MONETARY_ITEM("P", (Name) Name.TYPE.convert(VarChar.valueOf("Monetary item"))),
	DECIMAL_0("O", (Name) Name.TYPE.convert(VarChar.valueOf("Decimal_0"))),
	DECIMAL_1("U", (Name) Name.TYPE.convert(VarChar.valueOf("Decimal_1"))),
	DECIMAL_2("T", (Name) Name.TYPE.convert(VarChar.valueOf("Decimal_2"))),
	DECIMAL_3("H", (Name) Name.TYPE.convert(VarChar.valueOf("Decimal_3"))),
	DECIMAL_4("W", (Name) Name.TYPE.convert(VarChar.valueOf("Decimal_4"))),
	DECIMAL_5("Q", (Name) Name.TYPE.convert(VarChar.valueOf("Decimal_5"))),
	DECIMAL_6("X", (Name) Name.TYPE.convert(VarChar.valueOf("Decimal_6"))),
	DECIMAL_7("M", (Name) Name.TYPE.convert(VarChar.valueOf("Decimal_7"))),
	DECIMAL_8("V", (Name) Name.TYPE.convert(VarChar.valueOf("Decimal_8"))),
	DECIMAL_9("S", (Name) Name.TYPE.convert(VarChar.valueOf("Decimal_9"))),
	PERCENTAGE_0("Z", (Name) Name.TYPE.convert(VarChar.valueOf("Percentage_0"))),
	PERCENTAGE_1("E", (Name) Name.TYPE.convert(VarChar.valueOf("Percentage_1"))),
	PERCENTAGE_2("F", (Name) Name.TYPE.convert(VarChar.valueOf("Percentage_2"))),
	PERCENTAGE_3("N", (Name) Name.TYPE.convert(VarChar.valueOf("Percentage_3"))),
	/**
	 * From here on the segments have two characters; getChild matches the whole string, so "KP"
	 * and "P" resolve to different constants.
	 */
	PERCENTAGE_4("KP", (Name) Name.TYPE.convert(VarChar.valueOf("Percentage_4"))),
	PERCENTAGE_5("PP", (Name) Name.TYPE.convert(VarChar.valueOf("Percentage_5"))),
	PERCENTAGE_6("OP", (Name) Name.TYPE.convert(VarChar.valueOf("Percentage_6"))),
	PERCENTAGE_7("UP", (Name) Name.TYPE.convert(VarChar.valueOf("Percentage_7"))),
	PERCENTAGE_8("TP", (Name) Name.TYPE.convert(VarChar.valueOf("Percentage_8"))),
	PERCENTAGE_9("HP", (Name) Name.TYPE.convert(VarChar.valueOf("Percentage_9")));
	
	/**
	 * The AccountDataType resource.
	 */
	public static final AccountDataTypeResource ACCOUNT_DATA_TYPE_RESOURCE = new AccountDataTypeResource();
	
	/**
	 * Returns the path segment that uniquely identifies this resource relative to its
	 * parent resource.
	 * 
	 * @return the non-null path segment
	 */
	@Override
	public URIPathSegment getPathSegment() {
		return pathSegment;
	}
	
	/**
	 * Returns the parent resource.
	 * 
	 * @return The parent resource
	 */
	@Override
	public Resource getParentResource() {
		// Every constant returns this same instance, so all twenty-one share one parent path.
		return ACCOUNT_DATA_TYPE_RESOURCE;
	}
	
	/**
	 * Reads this resource.
	 * 
	 * @param readOperation The read operation.
	 * 
	 * @throws ResourceException
	 */
	@calnolio.api.rest.annotations.Read
	public void read(_AccountDataTypeConstant.Read readOperation) throws ResourceException {
		// Sets the display name on the read operation before fillRowData is called for this
		// constant.
		readOperation.setName(displayName);
		readOperation.fillRowData();
	}
	
	/**
	 * Returns the display name of this AccountDataType
	 * 
	 * @return the display name
	 */
	@Override
	public Name getName_2() {
		return displayName;
	}
	
	/**
	 * Runs once per constant; URIPathSegment.valueOf turns the code string into the segment that
	 * getPathSegment returns.
	 */
	private AccountDataType(String pathSegment, Name displayName) {
		this.pathSegment = URIPathSegment.valueOf(pathSegment);
		this.displayName = displayName;
	}
	
	private final URIPathSegment pathSegment;
	private final Name displayName;
	
	/**
	 * The AccountDataType resource.
	 * 
	 */
	public static final class AccountDataTypeResource implements Resource {
		
		@Override
		public URIPathSegment getPathSegment() {
			return pathSegment;
		}
		
		@Override
		public Resource getParentResource() {
			// The parent is looked up from the current transaction on each call, so this needs a
			// current transaction, and the root object must implement Resource or the cast throws
			// ClassCastException.
			return (Resource) Transaction.current().getIMDB().getRoot();
		}
		
		/**
		 * Returns the AccountDataType child resource for the specified path segment.
		 * 
		 * @param pathSegment The path segment of the AccountDataType resource.
		 * 
		 * @return the AccountDataType resource or <code>null</code> if this resource has no child for the specified path segment.
		 */
		@calnolio.api.rest.annotations.Child
		public AccountDataType getChild(URIPathSegment pathSegment) {
			// Matches the full segment string against the codes declared on the constants. A new
			// constant needs a case here and a block in read, because neither is built from
			// values().
			switch (pathSegment.stringValue()) {
			case "P": return AccountDataType.MONETARY_ITEM;
			case "O": return AccountDataType.DECIMAL_0;
			case "U": return AccountDataType.DECIMAL_1;
			case "T": return AccountDataType.DECIMAL_2;
			case "H": return AccountDataType.DECIMAL_3;
			case "W": return AccountDataType.DECIMAL_4;
			case "Q": return AccountDataType.DECIMAL_5;
			case "X": return AccountDataType.DECIMAL_6;
			case "M": return AccountDataType.DECIMAL_7;
			case "V": return AccountDataType.DECIMAL_8;
			case "S": return AccountDataType.DECIMAL_9;
			case "Z": return AccountDataType.PERCENTAGE_0;
			case "E": return AccountDataType.PERCENTAGE_1;
			case "F": return AccountDataType.PERCENTAGE_2;
			case "N": return AccountDataType.PERCENTAGE_3;
			case "KP": return AccountDataType.PERCENTAGE_4;
			case "PP": return AccountDataType.PERCENTAGE_5;
			case "OP": return AccountDataType.PERCENTAGE_6;
			case "UP": return AccountDataType.PERCENTAGE_7;
			case "TP": return AccountDataType.PERCENTAGE_8;
			case "HP": return AccountDataType.PERCENTAGE_9;
			}
			// Any segment not listed, for example "K" or "PPP", ends up here.
			return null;
		}
		
		/**
		 * Reads this resource.
		 * 
		 * @param readOperation The read operation.
		 * 
		 * @throws ResourceException
		 */
		@calnolio.api.rest.annotations.Read
		public void read(_AccountDataType.Read readOperation) throws ResourceException {
			// Writes one row per constant by setting the value and then calling write, reusing the
			// same read operation for all twenty-one rows.
			readOperation.setAccountDataType(AccountDataType.MONETARY_ITEM);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.DECIMAL_0);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.DECIMAL_1);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.DECIMAL_2);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.DECIMAL_3);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.DECIMAL_4);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.DECIMAL_5);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.DECIMAL_6);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.DECIMAL_7);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.DECIMAL_8);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.DECIMAL_9);
			readOperation.write();
			
			
			// The percentage rows follow the decimal rows, the same order in which the constants
			// are declared.
			readOperation.setAccountDataType(AccountDataType.PERCENTAGE_0);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.PERCENTAGE_1);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.PERCENTAGE_2);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.PERCENTAGE_3);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.PERCENTAGE_4);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.PERCENTAGE_5);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.PERCENTAGE_6);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.PERCENTAGE_7);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.PERCENTAGE_8);
			readOperation.write();
			
			readOperation.setAccountDataType(AccountDataType.PERCENTAGE_9);
			readOperation.write();
		}
		
		/**
		 * Segment of this collection under the database root; the constants' own segments are
		 * resolved relative to it.
		 */
		private final URIPathSegment pathSegment = URIPathSegment.valueOf("EE");
	}
}
