package com.calnolio.summa.database.model.datalevel;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.database.model.businessevent.listener.ValueDependentBEHandler;

import java.time.LocalDate;

import ln.base_data.other.Symbol;
import ln.xml.LNElement;

class TimeLevelModelInitializer_Current
{
	/**
	 * Order matters: setActualTimeLevel checks planning levels in the root folder, so the folder
	 * must already be set.
	 */
	static void initialize( TimeLevelModel model, LNElement rootElement )
	{
		// change listener, root folder and actual time level
		model.setValueDependentBEHandler( new ValueDependentBEHandler( rootElement.getChild( "ValueDependentBEHandler" ) ) );
		model.setTimeLevelRootFolder( new TimeLevelFolder( rootElement.getChild( "TimeLevelRoot" ) ) );
		model.setActualTimeLevel( (ActualTimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException( TimeLevelModel.actualTimeLevelObjectID ) );
	}

	/**
	 * The content of a model whose restore file has no time level model: the default change
	 * listener, the root folder (as the legacy import builds it) and the default actual time level,
	 * over the months of the current year.
	 */
	static void initializeWithoutXML( TimeLevelModel model )
	{
		model.setValueDependentBEHandler( new ValueDependentBEHandler( (LNElement) null ) );
		TimeLevelFolder root = new TimeLevelFolder( 1202L, 1 );
		root.setSymbol( Symbol.FOLDER_ROOT_16 );
		root.setRowFormatID( Resources.FORMAT_FOLDER_ROOT );
		model.setTimeLevelRootFolder( root );
		ActualTimeLevel actualTimeLevel = new ActualTimeLevel();
		// the model's code reads the actual level's range everywhere; a new one covers the current year
		int year = LocalDate.now().getYear();
		actualTimeLevel.setMonthRangeWithoutFiring( new MonthRange( new Month( year, 1 ), new Month( year, 12 ) ) );
		actualTimeLevel.setParent( root );
		model.setActualTimeLevel( actualTimeLevel );
	}
}
