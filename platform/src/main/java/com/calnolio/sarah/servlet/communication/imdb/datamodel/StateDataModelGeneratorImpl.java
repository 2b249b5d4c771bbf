package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.notification.StateModelEvent;
import com.calnolio.sarah.shared.communication.datamodel.StateDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.state.StateTypeInterface;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The state view's folders by state type, as the model's state model fills them; a folder is sent
 * again whenever its state changes.
 */
public class StateDataModelGeneratorImpl extends AbstractMapMADMG implements StateDataModelGenerator {

	private static final NotificationKey[] NOTIFICATION_KEYS = {StateModelEvent.NOTIFICATION_KEY};

	/** The state types the model showed (the others aren't available, e.g. by licence). */
	private final Set<String> shownStateTypes = new HashSet<>();

	@Override
	protected NotificationKey[] getNotificationKeys() {
		return NOTIFICATION_KEYS;
	}

	@Override
	protected MapDataModel createMapDataModel() {
		MapDataModel<StateTypeInterface, TreeDataNode> dataModel = new MapDataModel<>(dataModelGeneratorParameter);
		ModelRoot.current().getStateModel().fillDataModel(dataModel);
		synchronized (shownStateTypes) {
			shownStateTypes.clear();
			for (StateTypeInterface stateType : dataModel.keySet()) {
				shownStateTypes.add(stateType.name());
			}
		}
		return dataModel;
	}

	@Override
	public void modelChanged(@NotNull ModelEvent event) {
		if (!(event instanceof StateModelEvent)) {
			return;
		}
		StateTypeInterface stateType = ((StateModelEvent) event).getStateType();
		synchronized (shownStateTypes) {
			if (!shownStateTypes.contains(stateType.name())) {
				return;
			}
		}
		// the folder holds what this session's user may see
		TreeDataNode folder = ModelRoot.current().getStateModel().getState(stateType)
			.createStateTreeDataNode(getSession().getSecurityManager());
		editItem(stateType, folder, event.getEventCallback());
	}
}
