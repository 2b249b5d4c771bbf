/*
 * Fixes the two default conversion types as REST resources and groups them under one parent
 * resource that hangs off the current transaction's database root. Each constant reads back its
 * name, while the parent resolves the constants by their one-letter segments and lists both in
 * declaration order.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion;

import com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion._message._DefaultConversionType;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion._message._DefaultConversionTypeConstant;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

public enum DefaultConversionType implements Resource {
	/**
	 * The single-letter segments here must match the cases in
	 * DefaultConversionTypeResource.getChild, which resolves segments by hand instead of reading
	 * these fields.
	 */
	POSTING_LEVEL_WITH_AVERAGE_OR_HISTORICAL_EXCHANGE_RATE("P", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Posting level with average or historical exchange rate"))),
	ACCOUNT_LEVEL_WITH_YEAR_TO_DATE_EXCHANGE_RATE("O", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Account level with year to date exchange rate")));

	private final URIPathSegment pathSegment;
	private final Name name;

	private DefaultConversionType(final String pathSegment, final Name name) {
		this.pathSegment = URIPathSegment.valueOf(pathSegment);
		this.name = name;
	}

	/**
	 * One shared parent instance, returned by every constant's getParentResource.
	 */
	public static final DefaultConversionTypeResource DEFAULT_CONVERSION_TYPE_RESOURCE = new DefaultConversionTypeResource();

	@Override
	public URIPathSegment getPathSegment() {
		return this.pathSegment;
	}

	@Override
	public Resource getParentResource() {
		return DefaultConversionType.DEFAULT_CONVERSION_TYPE_RESOURCE;
	}

	@Override
	public Name getName_2() {
		return this.name;
	}

	@Read
	public void read(final _DefaultConversionTypeConstant.Read read) throws ResourceException {
		read.setName(this.name);
		read.fillRowData();
	}

	public static final class DefaultConversionTypeResource implements calnolio.api.rest.Resource {

		private final URIPathSegment pathSegment = URIPathSegment.valueOf("QF");

		@Override
		public URIPathSegment getPathSegment() {
			return this.pathSegment;
		}

		@Override
		public Resource getParentResource() {
			// The parent is looked up on each call from the transaction active at that moment, so
			// this needs a current transaction.
			return (Resource) Transaction.current().getIMDB().getRoot();
		}

		@Child
		public DefaultConversionType getChild(final URIPathSegment pathSegment) {
			// For example "P" yields the posting-level constant; any other text, such as a
			// lowercase "p", yields null instead of throwing.
			switch (pathSegment.stringValue()) {
			case "P":
				return DefaultConversionType.POSTING_LEVEL_WITH_AVERAGE_OR_HISTORICAL_EXCHANGE_RATE;

			case "O":
				return DefaultConversionType.ACCOUNT_LEVEL_WITH_YEAR_TO_DATE_EXCHANGE_RATE;

			default:
				return null;
			}
		}

		@Read
		public void read(final _DefaultConversionType.Read read) throws ResourceException {
			// Each set is followed by write, emitting one row per constant, posting-level first.
			read.setDefaultConversionType(DefaultConversionType.POSTING_LEVEL_WITH_AVERAGE_OR_HISTORICAL_EXCHANGE_RATE);
			read.write();

			read.setDefaultConversionType(DefaultConversionType.ACCOUNT_LEVEL_WITH_YEAR_TO_DATE_EXCHANGE_RATE);
			read.write();
		}

	}
}
