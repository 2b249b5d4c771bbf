/*
 * Holds one balance account row made of an account ID and a name, checks that a filled row is
 * complete, and saves it to or loads it from XML attributes. A row with both fields empty counts
 * as empty and passes validation.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.lisa.util.ValidationException;

import ln.base_data.i18n.UITextBlock;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class ICBalanceAccountConfig {

	public static final String FIELD_CONFIGS = "fieldConfigs";

	private String accountID = "";
	private String accountName = "";

	public ICBalanceAccountConfig() {
	}

	public ICBalanceAccountConfig( final LNElement root ) {
		loadFromXMLElement( root );
	}

	//********************************************************************************
	//
	// Getter/Setter
	//

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName( final String aAccountName ) {
		// Null becomes an empty string and other input is trimmed, so the length checks in isEmpty
		// and validate never see null or surrounding blanks here.
		this.accountName = aAccountName == null ? "" :aAccountName .trim() ;
	}

	//********************************************************************************
	//
	// Helper methods
	//

	public boolean isEmpty() {
		return accountID.length() == 0 && accountName.length() == 0;
	}

	public void validate( final String id, final int rowIndex ) throws ValidationException {
		if ( isEmpty() ) {
			return;
		}
		// Only reached when at least one field is set, so at most one of the two checks can fail.
		// The message shows rowIndex + 1, so index 0 is reported as row 1.
		if ( accountName.length() == 0 ) {
			throw new ValidationException( id, FIELD_CONFIGS, UITextBlock.textDE( "Zeile %1: Bitte geben Sie einen Kontobezeichnung an!" ).param( "%1", rowIndex + 1 ).build() );
		}
		if ( accountID.length() == 0 ) {
			throw new ValidationException( id, FIELD_CONFIGS, UITextBlock.textDE( "Zeile %1: Bitte geben Sie einen Kontonummer an!" ).param( "%1", rowIndex + 1 ).build() );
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
		return root;
	}

	private void loadFromXMLElement( final LNElement xmlElement ) {
		accountID = XMLUtil.getString( xmlElement, "accountID" );
		accountName = XMLUtil.getString( xmlElement, "accountName" );
	}
}
