/*
 * Delegating generator that creates a ValuePercentageMapGenerator for each parameter. That map
 * generator maps configuration owner object IDs to value percentage configuration containers. The
 * financial position model is found by the parameter's object ID, and its ValuePercentageManager
 * fills the map on creation. Insert events add or replace one entry, remove events drop one entry
 * by object ID, and all other events are ignored. The position model is looked up again on every
 * call rather than kept in a field.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractDelegatingDataModelGenerator;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractMapMADMG;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValuePercentageConfigurationOwner;
import com.calnolio.summa.database.model.financial.ValuePercentageManager;
import com.calnolio.summa.shared.communication.datamodel.ValuePercentageDataModelGenerator;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.datamodel.ValuePercentageDataModel;

import java.util.HashMap;
import java.util.Map;

public class ValuePercentageDataModelGeneratorImpl extends
		AbstractDelegatingDataModelGenerator<AbstractMapMADMG> implements ValuePercentageDataModelGenerator {

	private static class ValuePercentageMapGenerator extends AbstractMapMADMG {

		/**
		 * Single key for ValuePercentageManager events, shared by all instances.
		 */
		private static final NotificationKey[] notificationKeys = {
			new ClassNotificationKey(ValuePercentageManager.class.getName()) };

		/**
		 * Its object ID names the FinancialPositionModel whose manager supplies the data.
		 */
		private final ObjectDataModelGeneratorParameter parameter;

		public ValuePercentageMapGenerator(final ObjectDataModelGeneratorParameter parameter) {
			this.parameter = parameter;
		}

		@Override
		protected NotificationKey[] getNotificationKeys() {
			return notificationKeys;
		}

		@Override
		protected MapDataModel createMapDataModel() {
			// A new map is filled by the manager on each build. The identifiable found must be a
			// FinancialPositionModel, or the cast throws a ClassCastException.
			Map<Long, ValuePercentageConfigurationContainer> map =
					new HashMap<Long, ValuePercentageConfigurationContainer>();
			((FinancialPositionModel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(parameter.getObjectID()))
			    .getValuePercentageManager().fillValuePercentageConfigurationMap(map);
			return new ValuePercentageDataModel(parameter, map);
		}

		/**
		 * Edits are not handled, so only inserts and removes change the map.
		 */
		public void modelChanged(final ModelEvent event) {
			if (event instanceof IdentifiableInsertEvent) {
			    ValuePercentageManager vpm = ((FinancialPositionModel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(parameter.getObjectID()))
			        .getValuePercentageManager();
			    IdentifiableInsertEvent insertEvent = (IdentifiableInsertEvent) event;
			    // The inserted child must be a ValuePercentageConfigurationOwner, and the manager
			    // supplies its container.
			    ValuePercentageConfigurationOwner vpco = (ValuePercentageConfigurationOwner) insertEvent.getInsertedChild();
			    final ValuePercentageConfigurationContainer valuePercentageConfigurationContainer =
			        vpm.getValuePercentageConfigurationContainer(vpco);
				// Keyed by the owner's object ID, the same key a later remove event uses.
				putItem(vpco.getObjectID(), valuePercentageConfigurationContainer, event.getEventCallback());
			} else if (event instanceof IdentifiableRemoveEvent) {
				// The removed child's OID is used as the key, matching the entry put on insert.
				removeItem(((IdentifiableRemoveEvent) event).getRemovedChildOID(), event.getEventCallback());
			}
		}
	}

	/**
	 * The parameter must be an ObjectDataModelGeneratorParameter, or the cast throws a
	 * ClassCastException.
	 */
	@Override
	protected ValuePercentageMapGenerator createDataModelGenerator(
			final DataModelGeneratorParameter parameter) {
		return new ValuePercentageMapGenerator((ObjectDataModelGeneratorParameter) parameter);
	}
}
