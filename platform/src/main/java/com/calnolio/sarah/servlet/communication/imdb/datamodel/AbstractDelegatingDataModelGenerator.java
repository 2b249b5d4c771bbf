/*
 * Routes each data model parameter to a delegate generator of its own. The first read for a
 * parameter creates the delegate with createDataModelGenerator, initialises it with this
 * generator's session and caches it, so later reads for an equal parameter reuse it. Fetching
 * updates collects the queued updates of all delegates first and this generator's own after them.
 * Destroying a parameter drops its delegate, and destroy tears all of them down. Each of these
 * methods touches the map only while holding its monitor.
 */
package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.sarah.server.communication.framework.datamodel.ImdbAccessDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.DataModel;
import com.calnolio.sarah.shared.datamodel.DataModelUpdate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves each parameter by its own delegate generator, created on first use and initialised with
 * this generator's session.
 */
// Extends the raw generator: the delegating generator interfaces are raw data model generators.
@SuppressWarnings("rawtypes")
public abstract class AbstractDelegatingDataModelGenerator<G extends ImdbAccessDataModelGenerator> extends AbstractIMDBGenerator {

	/**
	 * A HashMap matches keys by equals and hashCode, so a delegate is reused only for parameters
	 * equal in that sense.
	 */
	private final Map<DataModelGeneratorParameter, G> delegates = new HashMap<>();

	protected abstract G createDataModelGenerator(DataModelGeneratorParameter parameter);

	@Override
	public DataModel executeReadingDataModel(@NotNull DataModelGeneratorParameter parameter) throws ServerAccessException {
		G delegate;
		// Lookup, creation, init and put share one lock, so two concurrent first reads of a
		// parameter end up with the same delegate; the read itself runs outside the lock.
		synchronized (delegates) {
			delegate = delegates.get(parameter);
			if (delegate == null) {
				delegate = createDataModelGenerator(parameter);
				delegate.init(getSession());
				delegates.put(parameter, delegate);
			}
		}
		return delegate.executeReadingDataModel(parameter);
	}

	@Nullable
	@Override
	public DataModelUpdate[] getDataModelUpdates() {
		List<DataModelUpdate> result = new ArrayList<>();
		synchronized (delegates) {
			for (G delegate : delegates.values()) {
				DataModelUpdate[] updates = delegate.getDataModelUpdates();
				if (updates != null) {
					result.addAll(Arrays.asList(updates));
				}
			}
		}
		DataModelUpdate[] own = super.getDataModelUpdates();
		if (own != null) {
			result.addAll(Arrays.asList(own));
		}
		// No updates at all gives null, not an empty array.
		return result.isEmpty() ? null : result.toArray(new DataModelUpdate[0]);
	}

	@Override
	public boolean destroyDataModel(DataModelGeneratorParameter parameter) {
		synchronized (delegates) {
			G delegate = delegates.get(parameter);
			// The delegate is kept when its destroyDataModel returns false. The result is true
			// only when no delegates remain.
			if (delegate != null && delegate.destroyDataModel(parameter)) {
				delegate.destroy();
				delegates.remove(parameter);
			}
			return delegates.isEmpty();
		}
	}

	@Override
	public void destroy() {
		synchronized (delegates) {
			for (G delegate : delegates.values()) {
				delegate.destroy();
			}
			delegates.clear();
		}
		// Delegates are destroyed first, then this generator's own queue is cleared.
		super.destroy();
	}
}
