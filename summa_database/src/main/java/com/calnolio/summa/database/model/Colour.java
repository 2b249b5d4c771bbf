package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model._message._Colour;
import com.calnolio.summa.database.model._message._ColourConstant;

import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * Color
 */
public enum Colour implements Resource {
	
	/**
	 * Codes must be unique and match the cases in ColourResource.getChild. A new colour also needs
	 * a row in ColourResource.read.
	 */
	DEFAULT("P", (Name) Name.TYPE.convert(VarChar.valueOf("Default"))),	
	RED("O", (Name) Name.TYPE.convert(VarChar.valueOf("Red"))),
	GREY("U", (Name) Name.TYPE.convert(VarChar.valueOf("Grey")));
	
	/**
	 * The Color resource.
	 */
	public static final ColourResource COLOUR_RESOURCE = new ColourResource();
	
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
		return COLOUR_RESOURCE;
	}
	
	/**
	 * Reads this resource.
	 * 
	 * @param readOperation The read operation.
	 * 
	 * @throws ResourceException
	 */
	@calnolio.api.rest.annotations.Read
	public void read(_ColourConstant.Read readOperation) throws ResourceException {
		// The name is set before fillRowData so the row holds it.
		readOperation.setName(displayName);
		readOperation.fillRowData();
	}
	
	/**
	 * Returns the display name of this Color
	 * 
	 * @return the display name
	 */
	@Override
	public Name getName_2() {
		return displayName;
	}
	
	private Colour(String pathSegment, Name displayName) {
		this.pathSegment = URIPathSegment.valueOf(pathSegment);
		this.displayName = displayName;
	}
	
	private final URIPathSegment pathSegment;
	private final Name displayName;
	
	/**
	 * The Color resource.
	 * 
	 */
	public static final class ColourResource implements Resource {
		
		@Override
		public URIPathSegment getPathSegment() {
			return pathSegment;
		}
		
		@Override
		public Resource getParentResource() {
			return (Resource) Transaction.current().getIMDB().getRoot();
		}
		
		/**
		 * Returns the Color child resource for the specified path segment.
		 * 
		 * @param pathSegment The path segment of the Color resource.
		 * 
		 * @return the Color resource or <code>null</code> if this resource has no child for the specified path segment.
		 */
		@calnolio.api.rest.annotations.Child
		public Colour getChild(URIPathSegment pathSegment) {
			// Exact, case-sensitive match. An unknown code gives null, and a null segment throws
			// NullPointerException.
			switch (pathSegment.stringValue()) {
				case "P": return Colour.DEFAULT;
				case "O": return Colour.RED;
				case "U": return Colour.GREY;
			}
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
		public void read(_Colour.Read readOperation) throws ResourceException {
			// Rows are written in declaration order, with DEFAULT first.
			readOperation.setColour(Colour.DEFAULT);
			readOperation.write();
			
			readOperation.setColour(Colour.RED);
			readOperation.write();
			
			readOperation.setColour(Colour.GREY);
			readOperation.write();
		}
		
		/**
		 * Must stay distinct from sibling collections such as "EE" and "ZE".
		 */
		private final URIPathSegment pathSegment = URIPathSegment.valueOf("OF");
	}
}
