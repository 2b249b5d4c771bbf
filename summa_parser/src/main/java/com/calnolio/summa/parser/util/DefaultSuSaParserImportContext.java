package com.calnolio.summa.parser.util;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A base class for an import context that holds a time level and a valuation level.
 *
 */
public abstract class DefaultSuSaParserImportContext extends AbstractSuSaParserImportContext {

	/**
	 * @return Returns the actual time level.
	 */
	public static IdentifiableView getActualTimeLevel() {
		// Delegates to the DimensionAccess singleton, so the result reflects its current state.
		return DimensionAccess.getInstance().getActualTimeLevel();
	}

	/**
	 * @return Returns the first planning time level, or null.
	 */
	@Nullable
	public static IdentifiableView getFirstPlanningTimeLevel() {
		// A missing planning time level is logged, not thrown. The new Throwable puts the caller's
		// stack trace into the debug log.
		final TimeLevelTreeDataNode result = DimensionAccess.getInstance().getTimeLevelDataModel().getFirstPlanningTimeLevel();
		if ( result == null ) {
			Logger.debug( "LNP-12843", Text.valueOf( "DimensionAccess.getInstance().getTimeLevelDataModel().getFirstPlanningTimeLevel() delivered [NULL]" ),
			              new Throwable() );
		}
		return result;
	}

	/**
	 * @return Returns the default valuation level for data imports, or null.
	 */
	@Nullable
	public static ValuationLevelTreeDataNode getRootValuationLevel() {
		// The default valuation level for data imports may be null. The caller has to handle that,
		// because this method only logs it.
		final ValuationLevelTreeDataNode result = DimensionAccess.getInstance().getValuationLevelTreeDataModel().getDefaultDataImportValuationLevel();
		if ( result == null ) {
			Logger.debug( "LNP-12843", Text.valueOf( "DimensionAccess.getInstance().getValuationLevelTreeDataModel().getDefaultDataImportValuationLevel() delivered [NULL]" ),
			              new Throwable() );
		}
		return result;
	}

	private IdentifiableView timeLevel;
	private IdentifiableView valuationLevel;

	/**
	 * Creates a context and sets the given fixed levels.
	 *
	 * @param aTimeLevel  Time level.
	 * @param aValuationLevel  Valuation level.
	 */
	protected DefaultSuSaParserImportContext( @NotNull IdentifiableView aTimeLevel, @NotNull IdentifiableView aValuationLevel ) {
		timeLevel = aTimeLevel;
		valuationLevel = aValuationLevel;
	}

	/**
	 * Initializes the context from the XML element.
	 *
	 * @param xmlElement  XML element.
	 */
	protected DefaultSuSaParserImportContext( LNElement xmlElement ) {
		loadFromXMLElement( xmlElement );
	}

	//********************************************************************************
	//
	// Getter
	//

	public IdentifiableView getTimeLevel() {
		return timeLevel;
	}

	public IdentifiableView getValuationLevel() {
		return valuationLevel;
	}

	//********************************************************************************
	//
	// serialization
	//

	/**
	 * Fill the needed data into the XML element.
	 * Already filled information need not be overwritten.
	 *
	 * @param ioElement  XML element.
	 */
	protected abstract void doFillXMLElement( LNElement ioElement );

	/**
	 * Reads the time level and the valuation level from the XML element.
	 * 
	 * @param xmlElement  XML element.
	 */
	private void loadFromXMLElement( LNElement xmlElement ) {
		// These attribute names must stay the same as the ones written by fillXMLElement, or saved
		// contexts no longer load.
		final long loc_timeLevelOIDasLong = XMLUtil.getLong( xmlElement, "timeLevelOID" );
		final long loc_valuationLevelOIDasLong = XMLUtil.getLong( xmlElement, "valuationLevelOID" );

		// An OID that resolves to nothing leaves the level null. The context is still created and
		// the problem only goes to the debug log.
		timeLevel = DimensionAccess.getInstance().getTimeLevel( loc_timeLevelOIDasLong );
		valuationLevel = DimensionAccess.getInstance().getValuationLevelTreeDataModel().getValuationLevelOrFolder( loc_valuationLevelOIDasLong );
		if ( timeLevel == null ) {
			Logger.debug( "LNP-12843", Text.valueOf( "timeLevel was [NULL] after receiving '" + loc_timeLevelOIDasLong + "' as timeLevelOID" ),
			              new Throwable() );
		}
		if ( valuationLevel == null ) {
			Logger.debug( "LNP-12843", Text.valueOf( "valuationLevel was [NULL] after receiving '" + loc_valuationLevelOIDasLong + "' as valuationLevelOID" ),
			              new Throwable() );
		}
	}

	/**
	 * Fill the needed data into the XML element.
	 *
	 * @param ioElement  XML element.
	 */
	public final void fillXMLElement( LNElement ioElement ) {
		// The base attributes are written before doFillXMLElement runs, so subclasses find them
		// already set.
		ioElement.setAttribute( "timeLevelOID", XMLUtil.toString( timeLevel.getObjectID() ) );
		ioElement.setAttribute( "valuationLevelOID", XMLUtil.toString( valuationLevel.getObjectID() ) );
		doFillXMLElement( ioElement );
	}
}
