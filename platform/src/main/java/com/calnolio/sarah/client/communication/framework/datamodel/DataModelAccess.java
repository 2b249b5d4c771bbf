package com.calnolio.sarah.client.communication.framework.datamodel;

import com.calnolio.sarah.shared.datamodel.ListenerDelegatingModel;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModel;
import com.calnolio.sarah.shared.datamodel.DataModel;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.DataModelUpdate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * The client's data models: read once from their generator on the server, kept here under their
 * parameter and brought up to date by the changes the server sends with its answers.
 */
public final class DataModelAccess {

	private static final Map<DataModelGeneratorParameter, DataModel> MODELS = new ConcurrentHashMap<>();

	private DataModelAccess() {
	}

	/** The model of a generator that needs no parameter beyond its key. */
	@NotNull
	public static <T extends DataModel> T get(@NotNull Class<? extends DataModelGenerator> generatorClass) {
		return get(generatorClass, new DataModelGeneratorParameter(generatorClass));
	}

	@NotNull
	@SuppressWarnings("unchecked")
	public static <T extends DataModel> T get(@NotNull Class<? extends DataModelGenerator> generatorClass,
			@NotNull DataModelGeneratorParameter parameter) {
		DataModel model = MODELS.get(parameter);
		if (model == null) {
			synchronized (MODELS) {
				model = MODELS.get(parameter);
				if (model == null) {
					try {
						model = (DataModel) ServerConnection.get().readDataModel(getClassKey(generatorClass), parameter);
					} catch (ServerAccessException e) {
						// callers treat a model as always there; a failed read is a broken connection
						throw new IllegalStateException("the data model " + parameter + " could not be read", e);
					}
					if (model == null) {
						throw new IllegalStateException("the server has no data model " + parameter);
					}
					MODELS.put(parameter, model);
				}
			}
		}
		return (T) model;
	}

	public static int getClassKey(@NotNull Class<?> generatorClass) {
		return DataModelGeneratorParameter.getClassKey(generatorClass);
	}

	/** The generator itself, for its own methods beyond reading the model. */
	@NotNull
	public static <G> G getDataModelGenerator(@NotNull Class<G> generatorClass) {
		return ServletAccess.getGenerator(generatorClass);
	}

	public static void addDataModelListener(@NotNull DataModel model, @NotNull DataModelListener listener) {
		if (model instanceof ListenerDelegatingModel) {
			((ListenerDelegatingModel) model).handleAddDataModelListener(listener);
		} else {
			model.addDataModelListener(listener);
		}
	}

	public static void removeDataModelListener(@NotNull DataModel model, @NotNull DataModelListener listener) {
		if (model instanceof ListenerDelegatingModel) {
			((ListenerDelegatingModel) model).handleRemoveDataModelListener(listener);
		} else {
			model.removeDataModelListener(listener);
		}
	}

	/** Forgets every model, e.g. after the connection changed. */
	public static void clear() {
		MODELS.clear();
	}

	/** Applies the changes the server sent to the models held here, on the event dispatch thread. */
	public static void applyUpdates(@NotNull List<DataModelUpdate> updates) {
		if (updates.isEmpty()) {
			return;
		}
		Runnable apply = () -> {
			// all models take their changes before a listener is told, so none reads a model the same answer changes later
			// (e.g. a deleted level's journal read before the level's removal is applied)
			Map<DataModelEvent, AbstractDataModel> events = new LinkedHashMap<>();
			for (DataModelUpdate update : updates) {
				// an update without a key is of no model held here
				DataModel model = update.getDataModelKey() == null ? null : MODELS.get(update.getDataModelKey());
				DataModelEvent event = model == null ? null : update.applyTo(model);
				if (event != null && model instanceof AbstractDataModel) {
					events.put(event, (AbstractDataModel) model);
				}
			}
			events.forEach((event, model) -> model.fireEvent(event));
		};
		if (SwingUtilities.isEventDispatchThread()) {
			apply.run();
		} else {
			SwingUtilities.invokeLater(apply);
		}
	}
}
