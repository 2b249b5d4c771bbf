/*
 * Mirrors the panel data of the model's delayed execution configuration as a key-value map.
 * createMapDataModel copies every entry, and each edit of the configuration makes modelChanged
 * send every entry again as an edited item.
 */
package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.delayedexecution.DelayedExecutionConfiguration;
import com.calnolio.sarah.shared.communication.datamodel.DelayedExecutionConfigDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.MapDataModel;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The settings for long-running actions of the model (the panel data of its delayed execution
 * configuration, with jobActivated); every setting is sent again when the configuration changes.
 */
public class DelayedExecutionConfigDataModelGeneratorImpl extends AbstractMapMADMG implements DelayedExecutionConfigDataModelGenerator {

	/**
	 * The generator listens only to the configuration class.
	 */
	private static final NotificationKey[] NOTIFICATION_KEYS = {new ClassNotificationKey(DelayedExecutionConfiguration.class.getName())};

	@Override
	protected NotificationKey[] getNotificationKeys() {
		return NOTIFICATION_KEYS;
	}

	@Override
	protected MapDataModel createMapDataModel() {
		MapDataModel<String, Object> dataModel = new MapDataModel<>(dataModelGeneratorParameter);
		// The entries are copied into the model one by one, so later changes to the panel data
		// reach the client only through modelChanged.
		for (Map.Entry<String, Object> entry : ModelRoot.current().getDelayedExecutionConfiguration().getPanelData().entrySet()) {
			dataModel.put(entry.getKey(), entry.getValue());
		}
		return dataModel;
	}

	@Override
	public void modelChanged(@NotNull ModelEvent event) {
		// Inserts and removals are ignored; only an edit resends the values.
		if (!(event instanceof IdentifiableEditEvent)) {
			return;
		}
		for (Map.Entry<String, Object> entry : ModelRoot.current().getDelayedExecutionConfiguration().getPanelData().entrySet()) {
			// Every entry is resent, changed or not, as one edit operation per key, each with the
			// event's callback.
			editItem(entry.getKey(), entry.getValue(), event.getEventCallback());
		}
	}
}
