package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model._message._AccountHierarchyType;
import com.calnolio.summa.database.model._message._AccountHierarchyTypeConstant;

import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * AccountHierarchyType
 */
public enum AccountHierarchyType implements Resource {
	
	/**
	 * Codes must be unique and match the cases in AccountHierarchyTypeResource.getChild. A new
	 * constant also needs a case there and a row in AccountHierarchyTypeResource.read.
	 */
	GENERAL_LEDGER("P", (Name) Name.TYPE.convert(VarChar.valueOf("General ledger"))),
	SUBLEDGER("O", (Name) Name.TYPE.convert(VarChar.valueOf("Subledger"))),
	STATISTICAL_LEDGER("U", (Name) Name.TYPE.convert(VarChar.valueOf("Statistical ledger"))),
	ANALYSIS("T", (Name) Name.TYPE.convert(VarChar.valueOf("Analysis")));
	
	/**
	 * The AccountHierarchyType resource.
	 */
	public static final AccountHierarchyTypeResource ACCOUNT_HIERARCHY_TYPE_RESOURCE = new AccountHierarchyTypeResource();
	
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
		// Every constant hangs under the same collection resource.
		return ACCOUNT_HIERARCHY_TYPE_RESOURCE;
	}
	
	/**
	 * Reads this resource.
	 * 
	 * @param readOperation The read operation.
	 * 
	 * @throws ResourceException
	 */
	@calnolio.api.rest.annotations.Read
	public void read(_AccountHierarchyTypeConstant.Read readOperation) throws ResourceException {
		// The name is set before fillRowData so the row holds it.
		readOperation.setName(displayName);
		readOperation.fillRowData();
	}
	
	/**
	 * Returns the display name of this AccountHierarchyType
	 * 
	 * @return the display name
	 */
	@Override
	public Name getName_2() {
		return displayName;
	}
	
	private AccountHierarchyType(String pathSegment, Name displayName) {
		this.pathSegment = URIPathSegment.valueOf(pathSegment);
		this.displayName = displayName;
	}
	
	private final URIPathSegment pathSegment;
	private final Name displayName;
	
	/**
	 * The AccountHierarchyType resource.
	 * 
	 */
	public static final class AccountHierarchyTypeResource implements Resource {
		
		@Override
		public URIPathSegment getPathSegment() {
			return pathSegment;
		}
		
		@Override
		public Resource getParentResource() {
			// The cast fails with ClassCastException if the root is not a Resource.
			return (Resource) Transaction.current().getIMDB().getRoot();
		}
		
		/**
		 * Returns the AccountHierarchyType child resource for the specified path segment.
		 * 
		 * @param pathSegment The path segment of the AccountHierarchyType resource.
		 * 
		 * @return the AccountHierarchyType resource or <code>null</code> if this resource has no child for the specified path segment.
		 */
		@calnolio.api.rest.annotations.Child
		public AccountHierarchyType getChild(URIPathSegment pathSegment) {
			// Exact, case-sensitive match. Codes overlap with other enums, which works only
			// because each enum has its own parent collection.
			switch (pathSegment.stringValue()) {
			case "P": return AccountHierarchyType.GENERAL_LEDGER;
			case "O": return AccountHierarchyType.SUBLEDGER;
			case "U": return AccountHierarchyType.STATISTICAL_LEDGER;
			case "T": return AccountHierarchyType.ANALYSIS;
			}
			// An unknown code gives null.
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
		public void read(_AccountHierarchyType.Read readOperation) throws ResourceException {
			// One row per constant, in declaration order. A constant added to the enum but not
			// here is not listed.
			readOperation.setAccountHierarchyType(AccountHierarchyType.GENERAL_LEDGER);
			readOperation.write();
			
			readOperation.setAccountHierarchyType(AccountHierarchyType.SUBLEDGER);
			readOperation.write();
			
			readOperation.setAccountHierarchyType(AccountHierarchyType.STATISTICAL_LEDGER);
			readOperation.write();
			
			readOperation.setAccountHierarchyType(AccountHierarchyType.ANALYSIS);
			readOperation.write();
		}
		
		/**
		 * Must stay distinct from sibling collections such as "EE" and "OF".
		 */
		private final URIPathSegment pathSegment = URIPathSegment.valueOf("ZE");
	}
}
