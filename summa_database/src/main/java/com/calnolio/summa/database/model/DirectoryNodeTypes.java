/*
 * Serves five fixed directory node types as REST resources: each constant carries a one-letter
 * path segment and a display name, and the nested DirectoryNodeTypesResource is the parent of all
 * five. Lookup goes from a path segment through getChild to a constant, and a read of the parent
 * writes one row per constant in declaration order. The parent itself hangs under the root of the
 * current transaction's IMDB.
 */
package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model._message._DirectoryNodeTypes;
import com.calnolio.summa.database.model._message._DirectoryNodeTypesConstant;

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
 * ReST resource TP with its predefined directory node types, each addressed by its own path segment.
 */
public enum DirectoryNodeTypes implements Resource {
	/**
	 * The first argument becomes this constant's URI path segment and must match the case label in
	 * getChild; the display name is converted from a VarChar into a Name when the enum class
	 * initializes.
	 */
	DOCUMENT("P", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Document"))),
	FOLDER("O", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Folder"))),
	FILE("U", (Name) Name.TYPE.convert((Data) VarChar.valueOf("File"))),
	APP("T", (Name) Name.TYPE.convert((Data) VarChar.valueOf("App"))),
	SCRIPT("H", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Script")));
	
	/**
	 * A single shared instance that getParentResource returns for every constant.
	 */
	public static final DirectoryNodeTypesResource DIRECTORY_NODE_TYPES_RESOURCE = new DirectoryNodeTypesResource();
	
	private final URIPathSegment pathSegment;
	private final Name displayName;
	
	private DirectoryNodeTypes(final String pathSegment, final Name displayName) {
		this.pathSegment = URIPathSegment.valueOf(pathSegment);
		this.displayName = displayName;
	}

	@Override
	public URIPathSegment getPathSegment() {
		return pathSegment;
	}

	@Override
	public Resource getParentResource() {
		return DIRECTORY_NODE_TYPES_RESOURCE;
	}
	
	@Override
	public Name getName_2() {
		return displayName;
	}
	
	@Read
	public void read(final _DirectoryNodeTypesConstant.Read read) throws ResourceException {
		read.setName(displayName);
		read.fillRowData();
	}
	
	public static final class DirectoryNodeTypesResource implements Resource {
		private final URIPathSegment pathSegment = URIPathSegment.valueOf("TP");
		
		public DirectoryNodeTypesResource() {}

		@Override
		public URIPathSegment getPathSegment() {
			return pathSegment;
		}

		@Override
		public Resource getParentResource() {
			// Resolved on each call from the transaction active at that moment, so a transaction
			// must be current when this is called.
			return (Resource) Transaction.current().getIMDB().getRoot();
		}
		
		@Child
		public DirectoryNodeTypes getChild(final URIPathSegment pathSegment) {
			final String myPathSegmentString = pathSegment.stringValue();
			switch (myPathSegmentString) {
				case "P": return DirectoryNodeTypes.DOCUMENT;
				case "O": return DirectoryNodeTypes.FOLDER;
				case "U": return DirectoryNodeTypes.FILE;
				case "T": return DirectoryNodeTypes.APP;
				case "H": return DirectoryNodeTypes.SCRIPT;
			}
			return null;
		}

		@Read
		public void read(final _DirectoryNodeTypes.Read read) throws ResourceException {
			// read the predefined Directory Node types
			read.setDirectoryNodeTypes(DirectoryNodeTypes.DOCUMENT);
			// Each write emits the row for the value just set, so set and write must alternate; a
			// constant added to the enum also needs its own pair here and a case in getChild.
			read.write();
			read.setDirectoryNodeTypes(DirectoryNodeTypes.FOLDER);
			read.write();
			read.setDirectoryNodeTypes(DirectoryNodeTypes.FILE);
			read.write();
			read.setDirectoryNodeTypes(DirectoryNodeTypes.APP);
			read.write();
			read.setDirectoryNodeTypes(DirectoryNodeTypes.SCRIPT);
			read.write();
		}
	}
}
