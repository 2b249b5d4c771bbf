/*
 * Returns the status tree node of one statistic model, taken from the StatisticModelAssignments
 * state of the current SummaRoot.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.statistic.StatisticModelsState;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.communication.servlet.imdb.StatisticStateServlet;
import com.calnolio.summa.shared.container.state.StatisticModelStateTreeDataNode;

import org.jetbrains.annotations.NotNull;

public class StatisticStateServletImpl extends AbstractIMDBServlet implements StatisticStateServlet {

	@NotNull
	@Override
	public StatisticModelStateTreeDataNode readStatus(long statisticModelOID) {
		final StatisticModelsState state = (StatisticModelsState) SummaRoot.current().getStateModel().getState(
			StateType.StatisticModelAssignments);

		// The OID is used twice: as the key into the state, and to fetch the model object that
		// fillContainer fills in; an unknown OID raises a runtime exception.
		return state.getStatisticModelState(statisticModelOID).fillContainer(
			IdentifiableManager.current().getIdentifiableThrowRuntimeException(statisticModelOID), false);
	}

}
