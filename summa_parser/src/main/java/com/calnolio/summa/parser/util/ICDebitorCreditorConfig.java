/*
 * Holds one debtor or creditor row made of an account ID, an account name and a master account ID,
 * plus two flags that decide whether the name and the master ID are required. Validation skips an
 * all-empty row and otherwise checks the required fields in a fixed order. The XML form stores the
 * three values and both flags.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.lisa.util.ValidationException;

import ln.base_data.i18n.UITextBlock;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class ICDebitorCreditorConfig {

	public static final String FIELD_CONFIGS = "fieldConfigs";

	private String accountID = "";
	private String accountName = "";
	private String masterAccountID = "";

	/**
	 * Both flags start true. After loading from XML they are also true when the attributes are
	 * absent, because loadFromXMLElement reads them with true as the default.
	 */
	private boolean useAccountName = true;
	private boolean useMasterAccountId = true;

	public ICDebitorCreditorConfig( boolean useAccountName, boolean useMasterAccountId ) {
		this.useAccountName = useAccountName;
		this.useMasterAccountId = useMasterAccountId; 
	}

	public ICDebitorCreditorConfig( final LNElement root ) {
		loadFromXMLElement( root );
	}

	//********************************************************************************
	//
	// Getter/Setter
	//

	public String getAccountID() {
		return accountID;
	}

	public String getMasterAccountID() {
		return masterAccountID;
	}

	public void setMasterAccountID( final String aMasterKontoNR ) {
		this.masterAccountID = aMasterKontoNR == null ? "" : aMasterKontoNR.trim();
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName( final String aAccountName ) {
		this.accountName = aAccountName == null ? "" : aAccountName.trim();
	}

	//********************************************************************************
	//
	// Helper methods
	//

	public boolean isEmpty() {
		// Looks at all three fields regardless of the flags, so a row with only a master account
		// ID is not empty and gets validated even when that ID is not required.
		return accountID.length() == 0 && accountName.length() == 0 && masterAccountID.length() == 0;
	}

	public void validate( final String id, final int rowIndex ) throws ValidationException {
		if ( isEmpty() ) {
			return;
		}
		// Checks run name, account ID, then master account ID, so the first missing required field
		// is reported. For example, rowIndex 2 with a name but no account ID reports row 3 as
		// missing its account number.
		if (useAccountName) {
			if ( accountName.length() == 0 ) {
				throw new ValidationException( id, FIELD_CONFIGS, UITextBlock.textDE( "Zeile %1: Bitte geben Sie einen Kontobezeichnung an!" ).param( "%1", rowIndex + 1 ).build() );
			}
		}
		if ( accountID.length() == 0 ) {
			throw new ValidationException( id, FIELD_CONFIGS, UITextBlock.textDE( "Zeile %1: Bitte geben Sie eine Kontonummer an!" ).param( "%1", rowIndex + 1 ).build() );
		}
		if (useMasterAccountId) {
			if ( masterAccountID.length() == 0 ) {
				throw new ValidationException( id, FIELD_CONFIGS, UITextBlock.textDE( "Zeile %1: Bitte geben Sie eine Sammelkontonummer an!" ).param( "%1", rowIndex + 1 ).build() );
			}
		}
	}

	//********************************************************************************
	//
	// XML stuff
	//

	public LNElement getXMLElement( final String rootName ) {
		final LNElement root = new LNElement( rootName );
		root.setAttribute( "accountID", XMLUtil.toString( accountID ) );
		root.setAttribute( "accountName", XMLUtil.toString( accountName ) );
		root.setAttribute( "masterAccountID", XMLUtil.toString( masterAccountID ) );
		// The flags are written too, so a config read back through the XML constructor keeps the
		// same validation rules.
		root.setAttribute( "useAccountName", XMLUtil.toString( useAccountName )  );
		root.setAttribute( "useMasterAccountId", XMLUtil.toString( useMasterAccountId ) );
		return root;
	}

	private void loadFromXMLElement( final LNElement xmlElement ) {
		accountID = XMLUtil.getString( xmlElement, "accountID" );
		accountName = XMLUtil.getString( xmlElement, "accountName" );
		masterAccountID = XMLUtil.getString( xmlElement, "masterAccountID" );
		useAccountName = XMLUtil.getBoolean( xmlElement, "useAccountName", true );
		useMasterAccountId = XMLUtil.getBoolean( xmlElement, "useMasterAccountId", true );
	}
}
