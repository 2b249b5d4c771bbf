package com.calnolio.summa.database.model.datalevel;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.businessevent.listener.ValueDependentBEHandler;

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
}
