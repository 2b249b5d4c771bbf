/*
 * Serves two fixed values as REST resources: each constant carries a path segment and a display
 * name, and the nested DebitCreditResource is the parent of both. Lookup goes from a path segment
 * through getChild to a constant, and a read of the parent writes one row per constant. The parent
 * itself hangs under the root of the current transaction's IMDB.
 */
package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model._message._DebitCredit;
import com.calnolio.summa.database.model._message._DebitCreditConstant;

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
 * ReST resource FE with its predefined debit/credit values, each addressed by its own path segment.
 */
public enum DebitCredit implements Resource {
	/**
	 * The first argument becomes this constant's URI path segment, and getChild maps it back here.
	 * The second argument is converted from a VarChar into a Name once, when the enum class
	 * initializes.
	 */
	DEBIT("P", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Debit"))),
	CREDIT("O", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Credit")));

	/**
	 * A single shared instance that getParentResource returns for both constants.
	 */
	public static final DebitCreditResource DEBIT_CREDIT_RESOURCE = new DebitCreditResource();

	private final URIPathSegment pathSegment;
	private final Name displayName;

	private DebitCredit(final String pathSegment, final Name displayName) {
		this.pathSegment = URIPathSegment.valueOf(pathSegment);
		this.displayName = displayName;
	}

	@Override
	public URIPathSegment getPathSegment() {
		return pathSegment;
	}

	@Override
	public Resource getParentResource() {
		return DEBIT_CREDIT_RESOURCE;
	}

	@Override
	public Name getName_2() {
		return displayName;
	}

	@Read
	public void read(final _DebitCreditConstant.Read read) throws ResourceException {
		read.setName(displayName);
		read.fillRowData();
	}

	public static final class DebitCreditResource implements Resource {
		private final URIPathSegment pathSegment = URIPathSegment.valueOf("FE");

		public DebitCreditResource() {}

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
		public DebitCredit getChild(final URIPathSegment pathSegment) {
			final String myPathSegmentString = pathSegment.stringValue();
			switch (myPathSegmentString) {
				case "P": return DebitCredit.DEBIT;
				case "O": return DebitCredit.CREDIT;
			}
			// A segment other than "P" or "O" yields null instead of an exception.
			return null;
		}

		@Read
		public void read(final _DebitCredit.Read read) throws ResourceException {
			// read the DEBIT/CREDIT predefined values:
			read.setDebitCredit(DebitCredit.DEBIT);
			// Each write emits the row for the value just set, so set and write must alternate;
			// the two pairs give DEBIT then CREDIT.
			read.write();
			read.setDebitCredit(DebitCredit.CREDIT);
			read.write();
		}
	}
}
