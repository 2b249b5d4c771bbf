/*
 * Holds a publishing script's parameters: the base script view and parameter list, plus a version
 * string and a separate list of library node parameters. The static isValidPublishingDataType
 * decides which data types may act as publishing parameters. It rejects connection configurations,
 * symbols, row formats and text blocks.
 */
package com.calnolio.summa.shared.publishing;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ScriptParameterContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.DataType;
import ln.base_data.connection.ExcelConnectionConfig;
import ln.base_data.connection.JDBCConnectionConfig;
import ln.base_data.connection.MDXConnectionConfig;
import ln.base_data.connection.MSAnalysisServicesConnectionConfig;
import ln.base_data.connection.OLAPConnectionConfig;
import ln.base_data.connection.SMTPConnectionConfig;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.TextBlock;
import ln.base_util.Util;

public class PublishingScriptContainer extends ScriptParameterContainer {

    private final String versionString;
    
    private final List<DOMParameter> libraryNodeParameters = new ArrayList<>();
    
    public PublishingScriptContainer(IdentifiableView scriptView, List<DOMParameter> parameterList,
            String versionString) {
        // Without library parameters an empty list is passed on, so the internal list starts
        // empty.
        this(scriptView, parameterList, versionString, Collections.EMPTY_LIST);
    }

    public PublishingScriptContainer(IdentifiableView scriptView, List<DOMParameter> parameterList,
            String versionString, List<DOMParameter> libraryNodeParameters) {
        super(scriptView, parameterList);
        this.versionString = versionString;
        // The entries are copied into a list owned by this container, so later changes to the
        // caller's list do not show here.
        this.libraryNodeParameters.addAll(libraryNodeParameters);
    }

    public static boolean isValidPublishingDataType(DataType type) {
		if (type == null)
		{
			return false;
		}
		final boolean isConnectionType = (Util.equals(type, JDBCConnectionConfig.TYPE)
				|| Util.equals(type, OLAPConnectionConfig.TYPE)
				|| Util.equals(type, MDXConnectionConfig.TYPE)
				|| Util.equals(type, MSAnalysisServicesConnectionConfig.TYPE) 
				|| Util.equals(type, ExcelConnectionConfig.TYPE)
				|| Util.equals(type, SMTPConnectionConfig.TYPE));
		final boolean isPublishingType = (Util.equals(type, Symbol.TYPE) || Util.equals(type, RowFormat.TYPE));
		final boolean isTechnicalType = Util.equals(type, TextBlock.TYPE);
		// Any type matching none of the nine listed types is accepted; for example,
		// JDBCConnectionConfig.TYPE sets isConnectionType and yields false.
		return !isTechnicalType && !isConnectionType && !isPublishingType;
    }

    public String getVersionString() {
        return versionString;
    }

	/**
	 * Returns the internal list itself, so changes made through it alter this container.
	 */
	public List<DOMParameter> getLibraryNodeParameterList() {
		return libraryNodeParameters;
	}

}
