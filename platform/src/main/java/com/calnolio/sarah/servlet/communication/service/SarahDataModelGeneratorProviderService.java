/*
 * Registers the server-side generators behind ten data model generator interfaces, each under the
 * integer key getGeneratorKey derives from its interface. Eight entries are constructor references
 * that build a new generator per call of the creator. The two tree entries instead wrap their
 * generator in perParameter, so that one delegating generator hands out separate tree generators
 * for different parameters. MultidimensionalTreeDMGImpl fits the Supplier of TreeDMGImpl there, so
 * it is a subtype of TreeDMGImpl.
 */
package com.calnolio.sarah.servlet.communication.service;

import com.calnolio.sarah.server.communication.framework.datamodel.ImdbAccessDataModelGenerator;
import com.calnolio.sarah.server.communication.framework.internal.AccessCreator;
import com.calnolio.sarah.server.communication.framework.service.DataModelGeneratorProviderService;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractDelegatingDataModelGenerator;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AttributeDataModelGeneratorImpl;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.DelayedExecutionConfigDataModelGeneratorImpl;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.MultidimensionalTreeDMGImpl;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.PeriodModelDataModelGeneratorImpl;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.StateDataModelGeneratorImpl;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.TreeDMGImpl;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.UserDataModelGeneratorImpl;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.UserTasksDataModelGeneratorImpl;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.UserWatchesDataModelGeneratorImpl;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.TasksOfUsersDataModelGeneratorImpl;
import com.calnolio.sarah.shared.communication.datamodel.AttributeDataModelGenerator;
import com.calnolio.sarah.shared.communication.datamodel.DelayedExecutionConfigDataModelGenerator;
import com.calnolio.sarah.shared.communication.datamodel.MultidimensionalTreeDMG;
import com.calnolio.sarah.shared.communication.datamodel.PeriodModelDataModelGenerator;
import com.calnolio.sarah.shared.communication.datamodel.StateDataModelGenerator;
import com.calnolio.sarah.shared.communication.datamodel.TreeDMG;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.task.UserTasksDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.task.UserWatchesDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.task.TasksOfUsersDataModelGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * The server side of the platform's own data model generator interfaces, keyed by their generator keys.
 */
public class SarahDataModelGeneratorProviderService implements DataModelGeneratorProviderService {

	@NotNull
	@Override
	public Map<Integer, AccessCreator<ImdbAccessDataModelGenerator>> getAccessCreators() {
		// A new map is built on each call; if two interfaces gave the same key, the later put
		// would replace the earlier one.
		Map<Integer, AccessCreator<ImdbAccessDataModelGenerator>> accessCreators = new HashMap<>();
		accessCreators.put(getGeneratorKey(StateDataModelGenerator.class), StateDataModelGeneratorImpl::new);
		accessCreators.put(getGeneratorKey(PeriodModelDataModelGenerator.class), PeriodModelDataModelGeneratorImpl::new);
		accessCreators.put(getGeneratorKey(UserDataModelGenerator.class), UserDataModelGeneratorImpl::new);
		accessCreators.put(getGeneratorKey(AttributeDataModelGenerator.class), AttributeDataModelGeneratorImpl::new);
		accessCreators.put(getGeneratorKey(UserTasksDataModelGenerator.class), UserTasksDataModelGeneratorImpl::new);
		accessCreators.put(getGeneratorKey(UserWatchesDataModelGenerator.class), UserWatchesDataModelGeneratorImpl::new);
		accessCreators.put(getGeneratorKey(TasksOfUsersDataModelGenerator.class), TasksOfUsersDataModelGeneratorImpl::new);
		// Each call of this creator builds a new delegating wrapper, so the tree generators made
		// for one wrapper are never shared with another.
		accessCreators.put(getGeneratorKey(TreeDMG.class), () -> perParameter(TreeDMGImpl::new));
		accessCreators.put(getGeneratorKey(MultidimensionalTreeDMG.class), () -> perParameter(MultidimensionalTreeDMGImpl::new));
		accessCreators.put(getGeneratorKey(DelayedExecutionConfigDataModelGenerator.class), DelayedExecutionConfigDataModelGeneratorImpl::new);
		return accessCreators;
	}

	/**
	 * A tree generator follows the nodes of the one tree it read last, while the client keeps the tree of each parameter
	 * (e.g. a Smart Accounting tree per Datenebene and Buchungskreis, chosen again from its cache): each gets its own.
	 */
	private static ImdbAccessDataModelGenerator perParameter(Supplier<TreeDMGImpl> creator) {
		// The delegating base class decides when to ask for a generator; this subclass only
		// supplies fresh instances.
		return new AbstractDelegatingDataModelGenerator<TreeDMGImpl>() {
			@Override
			protected TreeDMGImpl createDataModelGenerator(DataModelGeneratorParameter parameter) {
				// The parameter is not handed to the constructor; each call yields a new, separate
				// generator.
				return creator.get();
			}
		};
	}
}
