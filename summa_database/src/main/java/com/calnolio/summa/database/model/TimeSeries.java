/*
 * Models a fixed catalogue of time series as enum constants and exposes them as REST resources
 * below one shared collection resource. Each constant carries a short path segment code and a
 * display name, and reports the shared TIME_SERIES_RESOURCE as its parent. That collection
 * resource turns an incoming segment into a constant through a string switch, and its read writes
 * one row per constant. Its own parent is the root of the IMDB of the transaction current at call
 * time. Adding a constant means adding it here, adding a case in getChild and adding a set/write
 * pair in the collection read, because none of these is derived from the others.
 */
package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model._message._TimeSeries;
import com.calnolio.summa.database.model._message._TimeSeriesConstant;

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
 * Each constant pairs a short code, used as its URI segment, with a display name; each of the 24
 * codes appears once as a case in TimeSeriesResource.getChild, and a constant whose code is
 * missing there cannot be reached by path.
 */
public enum TimeSeries implements Resource {

	/**
	 * The display name is built by wrapping the text as a VarChar, converting it through
	 * Name.TYPE.convert and casting the result back to Name.
	 */
	CALENDAR_DAYS_PER_MONTH		("P",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Calendar days per month"))),
	NUMBER_OF_MONTHS			("O",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Number of months"))),
	WORKING_DAYS_PER_STATE_BADEN_WUERTTEMBERG ("U",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per state_Baden-Wuerttemberg"))),
	WORKING_DAYS_PER_STATE_BAVARIA ("T",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per state_Bavaria"))),
	WORKING_DAYS_PER_STATE_BERLIN ("H",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per state_Berlin"))),
	WORKING_DAYS_PER_STATE_BRANDENBURG ("W",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per state_Brandenburg"))),
	WORKING_DAYS_PER_STATE_BREMEN ("Q",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per state_Bremen"))),
	WORKING_DAYS_PER_STATE_HAMBURG ("X",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per state_Hamburg"))),
	WORKING_DAYS_PER_STATE_HESSE ("M",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per state_Hesse"))),
	WORKING_DAYS_PER_STATE_LOWER_SAXONY ("V",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per state_LowerSaxony"))),
	WORKING_DAYS_PER_STATE_MECKLENBURG_WESTERN_POMERANIA ("S",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per state_MecklenburgWesternPomerania"))),
	WORKING_DAYS_PER_STATE_NORTH_RHINE_WESTPHALIA ("Z",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per state_North Rhine-Westphalia"))),
	WORKING_DAYS_PER_STATE_RHINELAND_PALATINATE ("E",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per state_RhinelandPalatinate"))),
	WORKING_DAYS_PER_STATE_SAARLAND ("F",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per state_Saarland"))),
	WORKING_DAYS_PER_STATE_SAXONY ("N",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per state_Saxony"))),
	WORKING_DAYS_PER_STATE_SAXONY_ANHALT ("KP",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per state_Saxony-Anhalt"))),
	WORKING_DAYS_PER_STATE_SCHLESWIG_HOLSTEIN ("PP",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per state_Schleswig-Holstein"))),
	WORKING_DAYS_PER_STATE_THURINGIA ("OP",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per state_Thuringia"))),
	MONTHLY_VALUES				("UP",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Monthly values"))),
	WORKING_DAYS_PER_UNION_STANDARD ("TP",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per union_standard"))),
	WORKING_DAYS_PER_COUNTRY_AUSTRIA ("HP",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per country_Austria"))),
	WORKING_DAYS_PER_COUNTRY_SWITZERLAND ("WP",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per country_Switzerland"))),
	WORKING_DAYS_PER_COUNTRY_ENGLAND ("QP",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("Working days per country_England"))),
	WORKING_DAYS_PER_COUNTRY_NETHERLANDS ("XP",  (Name)Name.TYPE.convert((Data)VarChar.valueOf("working days per country_Netherlands")));

	/**
	 * Set once in the constructor from the code string and handed out unchanged by getPathSegment.
	 */
	private final URIPathSegment pathSegment;
	private final Name displayName;

	/**
	 * Enum constants are created before this static field is assigned, so the constructor must not
	 * read it; after class initialisation every constant returns this one instance as its parent.
	 */
	public final static TimeSeriesResource TIME_SERIES_RESOURCE = new TimeSeriesResource();

	/**
	 * Converts the raw code, for example "KP", into a URIPathSegment once, so getPathSegment does
	 * no conversion per call.
	 */
	private TimeSeries (String pathSegment, Name displayName) {
		this.pathSegment = URIPathSegment.valueOf(pathSegment);
		this.displayName = displayName;
	}

	@Override
	public URIPathSegment getPathSegment() {
		return this.pathSegment;
	}

	@Override
	public Resource getParentResource() {
		return TIME_SERIES_RESOURCE;
	}

	/**
	 * Answers a read of a single series: the display name is set on the read and fillRowData
	 * supplies the rest of the row.
	 */
	@Read
	public void read(_TimeSeriesConstant.Read read) throws ResourceException {
		read.setName(displayName);
		read.fillRowData();
	}
	
	@Override
	public Name getName() {
		return this.displayName;
	}

	/**
	 * Collection resource under the fixed segment "TF" whose children are the enum constants; it
	 * resolves a segment to a constant and lists all constants on read.
	 */
	public static final class TimeSeriesResource implements Resource {

		private final URIPathSegment pathSegment = URIPathSegment.valueOf("TF");

		@Override
		public URIPathSegment getPathSegment() {
			return pathSegment;
		}

		@Override
		public Resource getParentResource() {
			// Looked up on every call from the transaction current at that moment, so the result
			// depends on which IMDB that transaction belongs to; the root object is cast to
			// Resource.
			return (Resource) Transaction.current().getIMDB().getRoot();
		}

		/**
		 * Compares the segment text exactly and case-sensitively: "KP" yields
		 * WORKING_DAYS_PER_STATE_SAXONY_ANHALT, while "K" or "kp" fall through to default and
		 * return null, so callers must treat null as an unknown child.
		 */
		@Child
		public TimeSeries getChild(URIPathSegment pathSegment) {
			switch (pathSegment.stringValue()) {
			case "P":
				return TimeSeries.CALENDAR_DAYS_PER_MONTH;
			case "O":
				return TimeSeries.NUMBER_OF_MONTHS;	
			case "U":
				return TimeSeries.WORKING_DAYS_PER_STATE_BADEN_WUERTTEMBERG;
			case "T":
				return TimeSeries.WORKING_DAYS_PER_STATE_BAVARIA;
			case "H":
				return TimeSeries.WORKING_DAYS_PER_STATE_BERLIN;
			case "W":
				return TimeSeries.WORKING_DAYS_PER_STATE_BRANDENBURG;
			case "Q":
				return TimeSeries.WORKING_DAYS_PER_STATE_BREMEN;
			case "X":
				return TimeSeries.WORKING_DAYS_PER_STATE_HAMBURG;
			case "M":
				return TimeSeries.WORKING_DAYS_PER_STATE_HESSE;
			case "V":
				return TimeSeries.WORKING_DAYS_PER_STATE_LOWER_SAXONY;
			case "S":
				return TimeSeries.WORKING_DAYS_PER_STATE_MECKLENBURG_WESTERN_POMERANIA;
			case "Z":
				return TimeSeries.WORKING_DAYS_PER_STATE_NORTH_RHINE_WESTPHALIA;
			case "E":
				return TimeSeries.WORKING_DAYS_PER_STATE_RHINELAND_PALATINATE;
			case "F":
				return TimeSeries.WORKING_DAYS_PER_STATE_SAARLAND;
			case "N":
				return TimeSeries.WORKING_DAYS_PER_STATE_SAXONY;
			case "KP":
				return TimeSeries.WORKING_DAYS_PER_STATE_SAXONY_ANHALT;
			case "PP":
				return TimeSeries.WORKING_DAYS_PER_STATE_SCHLESWIG_HOLSTEIN;
			case "OP":
				return TimeSeries.WORKING_DAYS_PER_STATE_THURINGIA;
			case "UP":
				return TimeSeries.MONTHLY_VALUES;
			case "TP":
				return TimeSeries.WORKING_DAYS_PER_UNION_STANDARD;
			case "HP":
				return TimeSeries.WORKING_DAYS_PER_COUNTRY_AUSTRIA;
			case "WP":
				return TimeSeries.WORKING_DAYS_PER_COUNTRY_SWITZERLAND;
			case "QP":
				return TimeSeries.WORKING_DAYS_PER_COUNTRY_ENGLAND;
			case "XP":
				return TimeSeries.WORKING_DAYS_PER_COUNTRY_NETHERLANDS;
			default:
				return null;
			}
		}

		/**
		 * Writes the rows in enum declaration order, one setTimeSeries followed by one write per
		 * constant; each set must precede its write, and a constant left out here is missing from
		 * the listing even though getChild still resolves it.
		 */
		@Read
		public void read(_TimeSeries.Read read) throws ResourceException {

			read.setTimeSeries(CALENDAR_DAYS_PER_MONTH);
			read.write();
			read.setTimeSeries(NUMBER_OF_MONTHS);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_STATE_BADEN_WUERTTEMBERG);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_STATE_BAVARIA);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_STATE_BERLIN);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_STATE_BRANDENBURG);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_STATE_BREMEN);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_STATE_HAMBURG);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_STATE_HESSE);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_STATE_LOWER_SAXONY);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_STATE_MECKLENBURG_WESTERN_POMERANIA);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_STATE_NORTH_RHINE_WESTPHALIA);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_STATE_RHINELAND_PALATINATE);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_STATE_SAARLAND);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_STATE_SAXONY);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_STATE_SAXONY_ANHALT);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_STATE_SCHLESWIG_HOLSTEIN);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_STATE_THURINGIA);
			read.write();
			read.setTimeSeries(MONTHLY_VALUES);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_UNION_STANDARD);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_COUNTRY_AUSTRIA);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_COUNTRY_SWITZERLAND);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_COUNTRY_ENGLAND);
			read.write();
			read.setTimeSeries(WORKING_DAYS_PER_COUNTRY_NETHERLANDS);
			read.write();
		}
	}
}
