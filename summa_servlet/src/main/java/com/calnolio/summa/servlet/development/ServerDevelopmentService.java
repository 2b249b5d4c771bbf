/*
 * Extends DevelopmentService with server-side operations that generate comments and random change
 * events in a model.
 */
package com.calnolio.summa.servlet.development;

import com.calnolio.lisa.util.development.DevelopmentService;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;

import java.util.Map;

import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

public interface ServerDevelopmentService extends DevelopmentService {

	/**
	 * Casts whatever DevelopmentService.get() holds to this interface. It throws from orElseThrow
	 * when no service is present, and a ClassCastException when the registered service is not of
	 * this type.
	 */
	public static ServerDevelopmentService getOrThrow() {
		return (ServerDevelopmentService) DevelopmentService.get().orElseThrow();
	}

	/**
	 * The result is keyed by financial position and then by time level, with one integer for each
	 * pair.
	 */
	public abstract Map<FinancialPositionModel, Map<TimeLevel, Integer>> createComments(int commentsPerBA, StatusListener statusListener);

	/**
	 * Creates random change events.
	 */
	public abstract void createRandomChangeEvents(@NotNull ModelKey modelKey, int countPerBA);

}
