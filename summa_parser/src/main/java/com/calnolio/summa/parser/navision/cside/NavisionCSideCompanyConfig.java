/*
 * Holds the company settings for the C/SIDE converter, read from one XML element. The constructor
 * reads each attribute once and fills in fixed column or table names where an attribute is
 * missing. doValidate2 checks each intercompany debitor and creditor entry, and fillXMLElement2
 * writes every setting back as an attribute or child element. Since resolved defaults are exported
 * too, a config saved after loading names every column explicitly, even those the source left out.
 * The package-private getters pass these names to the parser code in the same package, and
 * valuationLevel is the only value that can change after construction.
 */
package com.calnolio.summa.parser.navision.cside;

import com.calnolio.lisa.util.ValidationException;
import com.calnolio.summa.parser.util.ICDebitorCreditorConfig;
import com.calnolio.summa.parser.util.Item;
import com.calnolio.summa.parser.util.parserconfig.JDBCParserCompanyConfig;

import java.util.List;

import ln.base_util.ArrayUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Unternehmenseinstellungen des C/SIDE-Konverters
 */
class NavisionCSideCompanyConfig extends JDBCParserCompanyConfig {

	/**
	 * Used only as labels passed to each intercompany entry's validate call, one for debitor
	 * entries and one for creditor entries.
	 */
	private static final String debitorsTableName = "tabDebitors";
	private static final String creditorsTableName = "tabCreditors";
	
	/**
	 * Defaults to true when the loadProfitCenters attribute is absent.
	 */
	private boolean loadProfitCenters;

	private String tableNameSachkonto;
	private String tableNameSachposten;

	private String sachkontoNumber;
	private String sachkontoName;

	private String sachpostenSachkontoNumber;
	private String sachpostenKostenstelleCode;
	private String sachpostenBuchungsdatum;
	private String sachpostenBetrag;
	
	private String sachpostenBelegNr;
	private String sachpostenBelegDatum;
	private String sachpostenBuchungsText;
	private String sachpostenCreator;
	private String sachpostenExterneBelegNr;
	private String sachpostenProjektNr;
	
	private String delimiterGeneralStart;
	private String delimiterGeneralEnd;
	private String delimiterValue;
	/**
	 * Starts as an empty array, so the constructor can append to it and fillXMLElement2 writes no
	 * children when the source had no NotUseHerkunftsCode elements.
	 */
	private Item[] notUseHerkunftsCodes = new Item[0];
	
	private String valuationLevel;

	/**
	 * Both intercompany arrays start empty and grow by one entry for each matching child element
	 * in the constructor.
	 */
	private ICDebitorCreditorConfig[] icDebitorConfigs = new ICDebitorCreditorConfig[0];
	private ICDebitorCreditorConfig[] icCreditorConfigs = new ICDebitorCreditorConfig[0];
	
	private String tableNameDebitoren;
	private String tableNameKreditoren;

	private String debitorenNumber;
	private String kreditorenNumber;
	
	private String debitorenBetrag;
	private String kreditorenBetrag;
	
	private String debitorenBuchungsdatum;
	private String kreditorenBuchungsdatum;
	
	private String debitorenBelegNr;
	private String kreditorenBelegNr;
	
	private String debitorenCreator;
	private String kreditorenCreator;

	/**
	 * Shared defaults: the debitor, creditor and Sachposten booking date, document number and user
	 * ID columns fall back to the same column names.
	 */
	private static final String defaultBookingDateColumn = "Buchungsdatum";
	private static final String defaultDocumentNumberColumn = "Belegnr_";
	private static final String defaultUserIdColumn = "Benutzer-ID";

	/**
	 * Konstruktor
	 *
	 * @param config Unternehmenseinstellungen
	 */
	NavisionCSideCompanyConfig(LNElement config) {
		super(config);

		// The third argument is the fallback, so a missing attribute loads profit centers.
		this.loadProfitCenters = XMLUtil.getBoolean(config, "loadProfitCenters", true);
		// These account and posting names are read without a presence check or default, unlike the
		// settings read further down.
		this.tableNameSachkonto = XMLUtil.getString(config, "tableName_Sachkonto");
		this.tableNameSachposten = XMLUtil.getString(config, "tableName_Sachposten");
		this.sachkontoNumber = XMLUtil.getString(config, "sachkonto_Number");
		this.sachkontoName = XMLUtil.getString(config, "sachkonto_Name");
		this.sachpostenSachkontoNumber = XMLUtil.getString(config, "sachposten_SachkontoNumber");
		this.sachpostenKostenstelleCode = XMLUtil.getString(config, "sachposten_KostenstelleCode");
		this.sachpostenBuchungsdatum = XMLUtil.getString(config, "sachposten_Buchungsdatum");
		this.sachpostenBetrag = XMLUtil.getString(config, "sachposten_Betrag");
		
		// Only a missing attribute falls back to the default; an attribute that is present but
		// empty keeps its empty value. For example, without delimiterGeneralStart the start
		// delimiter becomes "[", and the end and value delimiters fall back to "]" and a single
		// quote.
		if (XMLUtil.containsAttribute(config, "delimiterGeneralStart"))
			this.delimiterGeneralStart = XMLUtil.getString(config, "delimiterGeneralStart");
		else this.delimiterGeneralStart = "[";
		if (XMLUtil.containsAttribute(config, "delimiterGeneralEnd"))
			this.delimiterGeneralEnd = XMLUtil.getString(config, "delimiterGeneralEnd");
		else this.delimiterGeneralEnd = "]";
		if (XMLUtil.containsAttribute(config, "delimiterValue"))
			this.delimiterValue = XMLUtil.getString(config, "delimiterValue");
		else this.delimiterValue = "\'";
		// Each NotUseHerkunftsCode child becomes one Item added to the array, so three such
		// children give an array of length three.
		for (LNElement f : (List<LNElement>) config.getChildren("NotUseHerkunftsCode")) {
			this.notUseHerkunftsCodes = (Item[]) ArrayUtil.addToArray(this.notUseHerkunftsCodes, new Item(f), new Item[]{});
		}
		
		// Falls back to an empty string when the attribute is absent.
		this.valuationLevel = XMLUtil.getString(config, "valuationLevel", "");

		// ICDebitorConfig children fill the debitor array and ICCreditorConfig children fill the
		// creditor array, one entry per element.
		for (LNElement f : (List<LNElement>) config.getChildren("ICDebitorConfig"))
			this.icDebitorConfigs = (ICDebitorCreditorConfig[]) ArrayUtil.addToArray(this.icDebitorConfigs, new ICDebitorCreditorConfig(f), new ICDebitorCreditorConfig[]{});
		for (LNElement f : (List<LNElement>) config.getChildren("ICCreditorConfig"))
			this.icCreditorConfigs = (ICDebitorCreditorConfig[]) ArrayUtil.addToArray(this.icCreditorConfigs, new ICDebitorCreditorConfig(f), new ICDebitorCreditorConfig[]{});

		
		// When no table name is configured, the detailed debitor and creditor posting tables are
		// used.
		if (XMLUtil.containsAttribute(config, "tableName_Debitoren"))
			this.tableNameDebitoren = XMLUtil.getString(config, "tableName_Debitoren");
		else this.tableNameDebitoren = "Detaillierte Debitorenposten";
		if (XMLUtil.containsAttribute(config, "tableName_Kreditoren"))
			this.tableNameKreditoren = XMLUtil.getString(config, "tableName_Kreditoren");
		else this.tableNameKreditoren = "Detaillierte Kreditorenposten";
		
		if (XMLUtil.containsAttribute(config, "debitoren_Number"))
			this.debitorenNumber = XMLUtil.getString(config, "debitoren_Number");
		else this.debitorenNumber = "DebitorenNr_";
		if (XMLUtil.containsAttribute(config, "kreditoren_Number"))
			this.kreditorenNumber = XMLUtil.getString(config, "kreditoren_Number");
		else this.kreditorenNumber = "KreditorenNr_";		
		
		// Debitor and creditor amounts share the same default column name.
		if (XMLUtil.containsAttribute(config, "debitoren_Betrag"))
			this.debitorenBetrag = XMLUtil.getString(config, "debitoren_Betrag");
		else this.debitorenBetrag = "Betrag (MW)";
		if (XMLUtil.containsAttribute(config, "kreditoren_Betrag"))
			this.kreditorenBetrag = XMLUtil.getString(config, "kreditoren_Betrag");
		else this.kreditorenBetrag = "Betrag (MW)";		
		
		// The booking date, document number and creator defaults come from the shared constants
		// above.
		if (XMLUtil.containsAttribute(config, "debitoren_Buchungsdatum"))
			this.debitorenBuchungsdatum = XMLUtil.getString(config, "debitoren_Buchungsdatum");
		else this.debitorenBuchungsdatum = defaultBookingDateColumn;
		if (XMLUtil.containsAttribute(config, "kreditoren_Buchungsdatum"))
			this.kreditorenBuchungsdatum = XMLUtil.getString(config, "kreditoren_Buchungsdatum");
		else this.kreditorenBuchungsdatum = defaultBookingDateColumn;
		
		if (XMLUtil.containsAttribute(config, "debitoren_BelegNr"))
			this.debitorenBelegNr = XMLUtil.getString(config, "debitoren_BelegNr");
		else this.debitorenBelegNr = defaultDocumentNumberColumn;
		if (XMLUtil.containsAttribute(config, "kreditoren_BelegNr"))
			this.kreditorenBelegNr = XMLUtil.getString(config, "kreditoren_BelegNr");
		else this.kreditorenBelegNr = defaultDocumentNumberColumn;

		if (XMLUtil.containsAttribute(config, "debitoren_Creator"))
			this.debitorenCreator = XMLUtil.getString(config, "debitoren_Creator");
		else this.debitorenCreator = defaultUserIdColumn;
		if (XMLUtil.containsAttribute(config, "kreditoren_Creator"))
			this.kreditorenCreator = XMLUtil.getString(config, "kreditoren_Creator");
		else this.kreditorenCreator = defaultUserIdColumn;
		
		// The Sachposten document number and creator columns reuse the same shared defaults as
		// debitors and creditors; the other Sachposten columns have their own defaults.
		if (XMLUtil.containsAttribute(config, "sachposten_BelegNr"))
			this.sachpostenBelegNr = XMLUtil.getString(config, "sachposten_BelegNr");
		else this.sachpostenBelegNr = defaultDocumentNumberColumn;
		if (XMLUtil.containsAttribute(config, "sachposten_BelegDatum"))
			this.sachpostenBelegDatum = XMLUtil.getString(config, "sachposten_BelegDatum");
		else this.sachpostenBelegDatum = "Belegdatum";
		if (XMLUtil.containsAttribute(config, "sachposten_BuchungsText"))
			this.sachpostenBuchungsText = XMLUtil.getString(config, "sachposten_BuchungsText");
		else this.sachpostenBuchungsText = "Beschreibung";
		if (XMLUtil.containsAttribute(config, "sachposten_Creator"))
			this.sachpostenCreator = XMLUtil.getString(config, "sachposten_Creator");
		else this.sachpostenCreator = defaultUserIdColumn;
		if (XMLUtil.containsAttribute(config, "sachposten_ExterneBelegNr"))
			this.sachpostenExterneBelegNr = XMLUtil.getString(config, "sachposten_ExterneBelegNr");
		else this.sachpostenExterneBelegNr = "Externe Belegnummer";
		if (XMLUtil.containsAttribute(config, "sachposten_ProjektNr"))
			this.sachpostenProjektNr = XMLUtil.getString(config, "sachposten_ProjektNr");
		else this.sachpostenProjektNr = "Projektnr_";
	}

	/* Unternehmenseinstellungen validieren */
	@Override
	protected void doValidate2() throws ValidationException {

		// Each entry gets its table label and its position, so the third ICDebitorConfig is
		// validated with "tabDebitors" and index 2; the first entry that fails ends validation
		// with its exception.
		for (int i = 0; i < icDebitorConfigs.length; i++) {
			icDebitorConfigs[i].validate(debitorsTableName, i);
		}
		for (int i = 0; i < icCreditorConfigs.length; i++) {
			icCreditorConfigs[i].validate(creditorsTableName, i);
		}
	}

	/* Unternehmenseinstellungen in ein XML Element exportieren */
	@Override
	protected void fillXMLElement2(LNElement configElement) {
		// Writes the values as resolved in the constructor, so defaults that filled in missing
		// attributes are exported as explicit attributes.
		configElement.setAttribute("loadProfitCenters", XMLUtil.toString(this.loadProfitCenters));
		configElement.setAttribute("tableName_Sachkonto", XMLUtil.toString(this.tableNameSachkonto));
		configElement.setAttribute("tableName_Sachposten", XMLUtil.toString(this.tableNameSachposten));
		configElement.setAttribute("sachkonto_Number", XMLUtil.toString(this.sachkontoNumber));
		configElement.setAttribute("sachkonto_Name", XMLUtil.toString(this.sachkontoName));
		configElement.setAttribute("sachposten_SachkontoNumber", XMLUtil.toString(this.sachpostenSachkontoNumber));
		configElement.setAttribute("sachposten_KostenstelleCode", XMLUtil.toString(this.sachpostenKostenstelleCode));
		configElement.setAttribute("sachposten_Buchungsdatum", XMLUtil.toString(this.sachpostenBuchungsdatum));
		configElement.setAttribute("sachposten_Betrag", XMLUtil.toString(this.sachpostenBetrag));
		
		configElement.setAttribute("delimiterGeneralStart", XMLUtil.toString(this.delimiterGeneralStart));
		configElement.setAttribute("delimiterGeneralEnd", XMLUtil.toString(this.delimiterGeneralEnd));
		configElement.setAttribute("delimiterValue", XMLUtil.toString(this.delimiterValue));
		// One NotUseHerkunftsCode child is written per stored Item.
		for (Item f : this.notUseHerkunftsCodes)
			configElement.addChild(f.getXMLElement("NotUseHerkunftsCode"));
		configElement.setAttribute("valuationLevel", XMLUtil.toString(this.valuationLevel));

		// Entries that report isEmpty are left out, so empty intercompany entries disappear after
		// a save and reload.
		for (ICDebitorCreditorConfig c : this.icDebitorConfigs)
			if (!c.isEmpty()) configElement.addChild(c.getXMLElement("ICDebitorConfig"));
		for (ICDebitorCreditorConfig c : this.icCreditorConfigs)
			if (!c.isEmpty()) configElement.addChild(c.getXMLElement("ICCreditorConfig"));

		// Debitor and creditor settings are set directly as attribute values, without
		// XMLUtil.toString.
		configElement.setAttribute("tableName_Debitoren", this.tableNameDebitoren);
		configElement.setAttribute("tableName_Kreditoren", this.tableNameKreditoren);

		configElement.setAttribute("debitoren_Betrag", this.debitorenBetrag);
		configElement.setAttribute("kreditoren_Betrag", this.kreditorenBetrag);
		
		configElement.setAttribute("debitoren_Number", this.debitorenNumber);
		configElement.setAttribute("kreditoren_Number", this.kreditorenNumber);
		
		configElement.setAttribute("debitoren_Buchungsdatum", this.debitorenBuchungsdatum);
		configElement.setAttribute("kreditoren_Buchungsdatum", this.kreditorenBuchungsdatum);		
		
		configElement.setAttribute("debitoren_BelegNr", this.debitorenBelegNr);
		configElement.setAttribute("kreditoren_BelegNr", this.kreditorenBelegNr);
		
		configElement.setAttribute("debitoren_Creator", this.debitorenCreator);
		configElement.setAttribute("kreditoren_Creator", this.kreditorenCreator);

		// The Sachposten detail columns are exported under the same attribute names the
		// constructor reads.
		configElement.setAttribute("sachposten_BelegNr", XMLUtil.toString(this.sachpostenBelegNr));
		configElement.setAttribute("sachposten_BelegDatum", XMLUtil.toString(this.sachpostenBelegDatum));
		configElement.setAttribute("sachposten_Creator", XMLUtil.toString(this.sachpostenCreator));
		configElement.setAttribute("sachposten_BuchungsText", XMLUtil.toString(this.sachpostenBuchungsText));
		configElement.setAttribute("sachposten_ExterneBelegNr", XMLUtil.toString(this.sachpostenExterneBelegNr));
		configElement.setAttribute("sachposten_ProjektNr", XMLUtil.toString(this.sachpostenProjektNr));
	}

	/**
	 * The getters return the stored values unchanged; they hold the column and table names and
	 * delimiters as resolved in the constructor.
	 */
	boolean getLoadProfitCenters() {return this.loadProfitCenters;}
	String getTableNameSachkonto() {return this.tableNameSachkonto;}
	String getTableNameSachposten() {return this.tableNameSachposten;}
	String getSachkontoNumber() {return this.sachkontoNumber;}
	String getSachkontoName() {return this.sachkontoName;}
	String getSachpostenSachkontoNumber() {return this.sachpostenSachkontoNumber;}
	String getSachpostenKostenstelleCode() {return this.sachpostenKostenstelleCode;}
	String getSachpostenBuchungsdatum() {return this.sachpostenBuchungsdatum;}
	String getSachpostenBetrag() {return this.sachpostenBetrag;}
	String getDelimiterGeneralStart() {return this.delimiterGeneralStart;}
	String getDelimiterGeneralEnd() {return this.delimiterGeneralEnd;}
	String getDelimiterValue() {return this.delimiterValue;}

	String getValuationLevel() {return this.valuationLevel;}
	/**
	 * The only setter; the new level is what fillXMLElement2 exports.
	 */
	void setValuationLevel(String level) {this.valuationLevel = level;}

	/**
	 * Returns the stored arrays rather than copies, so writing into them changes this config.
	 */
	ICDebitorCreditorConfig[] getIcDebitorConfigs() {return this.icDebitorConfigs;}
	ICDebitorCreditorConfig[] getIcCreditorConfigs() {return this.icCreditorConfigs;}

	String getTableNameDebitoren() {return this.tableNameDebitoren;}
	String getTableNameKreditoren() {return this.tableNameKreditoren;}
	
	String getDebitorenNumber() {return this.debitorenNumber;}
	String getKreditorenNumber() {return this.kreditorenNumber;}
	
	String getDebitorenBetrag() {return this.debitorenBetrag;}
	String getKreditorenBetrag() {return this.kreditorenBetrag;}
	
	String getDebitorenBuchungsdatum() {return this.debitorenBuchungsdatum;}
	String getKreditorenBuchungsdatum() {return this.kreditorenBuchungsdatum;}
	
	String getSachpostenBelegNr() {return this.sachpostenBelegNr;}
	String getSachpostenBelegDatum() {return this.sachpostenBelegDatum;}
	String getSachpostenBuchungsText() {return this.sachpostenBuchungsText;}
	String getSachpostenCreator() {return this.sachpostenCreator;}
	String getSachpostenExterneBelegNr() {return this.sachpostenExterneBelegNr;}
	String getSachpostenProjektNr() {return this.sachpostenProjektNr;}

	String getDebitorenBelegNr() {return this.debitorenBelegNr;}
	String getKreditorenBelegNr() {return this.kreditorenBelegNr;}
	
	String getDebitorenCreator() {return this.debitorenCreator;}
	String getKreditorenCreator() {return this.kreditorenCreator;}
}
