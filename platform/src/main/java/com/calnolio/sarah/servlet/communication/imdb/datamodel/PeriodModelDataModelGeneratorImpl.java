/*
 * Sends the current model's deviant year configs as a list and keeps the client's list in step.
 * The listed IDs mirror the client's list index for index. A property-change listener on the
 * period model turns added years into inserts at the end and removed years into removals. Edit
 * events of the configs become in-place changes. The listener must come off the period model
 * before the list is rebuilt and when the generator is torn down.
 */
package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.time.PersistentDeviantYearConfig;
import com.calnolio.sarah.database.model.time.PersistentPeriodModel;
import com.calnolio.sarah.shared.communication.datamodel.PeriodModelDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * The deviant years of the model's period model, in their order; a year the period model adds is
 * appended.
 */
public class PeriodModelDataModelGeneratorImpl extends AbstractModelAccessDMG<ListDataModel<?>> implements PeriodModelDataModelGenerator {

	/**
	 * This is the period model that holds the listener; it is null whenever no listener is
	 * registered.
	 */
	private PersistentPeriodModel periodModel;
	/** The object ids of the years listed, in list order. */
	private final List<Long> listed = new ArrayList<>();

	/**
	 * For example, with three years listed, an added one makes listed four long and is inserted at
	 * index 3. An event that has a config as neither its new nor its old value is ignored.
	 */
	private final PropertyChangeListener listener = event -> {
		if (event.getNewValue() instanceof PersistentDeviantYearConfig) {
			listed.add(((PersistentDeviantYearConfig) event.getNewValue()).getObjectID());
			addUpdateOperation(ModelAccessOperations.listInsert(listed.size() - 1, nodeOf((PersistentDeviantYearConfig) event.getNewValue())), null);
		} else if (event.getOldValue() instanceof PersistentDeviantYearConfig) {
			int index = listed.indexOf(((PersistentDeviantYearConfig) event.getOldValue()).getObjectID());
			// A year that was never listed is skipped, so no removal is sent for an index the
			// client lacks.
			if (index >= 0) {
				listed.remove(index);
				addUpdateOperation(ModelAccessOperations.listRemove(index), null);
			}
		}
	};

	/** The years' tree nodes, which the section's popup and detail panel take. */
	private static TreeDataNode nodeOf(PersistentDeviantYearConfig config) {
		return config.createTreeDataNode(Symbol.DEVIANTYEAR_16, Resources.FORMAT_CONTENT_BLACK);
	}

	@Override
	protected NotificationKey[] getNotificationKeys() {
		// This class key delivers edits of every deviant year config; modelChanged keeps only the
		// listed ones.
		return new NotificationKey[] {new ClassNotificationKey(PersistentDeviantYearConfig.class.getName())};
	}

	@Override
	protected AbstractDataModelUpdate createDataModelUpdate(DataModelGeneratorParameter dataModelGeneratorParameter) {
		return new ModelAccessDataModelUpdate(dataModelGeneratorParameter);
	}

	@Override
	protected ListDataModel<?> generateDataModel() {
		ListDataModel<TreeDataNode> dataModel = new ListDataModel<>(dataModelGeneratorParameter);
		// Removing the listener first matters because periodModel is overwritten next. Otherwise
		// the former model would keep the listener, or the same model would get it twice.
		stopListening();
		periodModel = ModelRoot.current().getPeriodModel();
		// Cleared and filled in the same loop as the data model, so index i names the same year in
		// both.
		listed.clear();
		for (PersistentDeviantYearConfig config : periodModel.getDeviantYearConfigs()) {
			dataModel.add(nodeOf(config));
			listed.add(config.getObjectID());
		}
		// The listener is added only after the list is filled, so the indexes it computes start
		// from the complete list.
		periodModel.getPropertyChangeFacade().addPropertyChangeListener(PersistentPeriodModel.PROPERTY_DEVIANT_YEARS, listener);
		return dataModel;
	}

	/** A renamed year is shown with its new name; the period model tells of new and deleted years as property changes. */
	@Override
	public void modelChanged(@NotNull ModelEvent event) {
		if (event instanceof IdentifiableEditEvent && ((IdentifiableEditEvent) event).getIdentifiable() instanceof PersistentDeviantYearConfig) {
			PersistentDeviantYearConfig config = (PersistentDeviantYearConfig) ((IdentifiableEditEvent) event).getIdentifiable();
			int index = listed.indexOf(config.getObjectID());
			// A year of another period model, or one not listed, has index -1 and sends nothing.
			if (index >= 0) {
				addUpdateOperation(ModelAccessOperations.listChange(index, nodeOf(config)), event.getEventCallback());
			}
		}
	}

	@Override
	public boolean destroyDataModel(DataModelGeneratorParameter parameter) {
		// Both teardown paths remove the listener, so a discarded generator gets no more calls
		// from the period model.
		stopListening();
		return super.destroyDataModel(parameter);
	}

	@Override
	public void destroy() {
		stopListening();
		super.destroy();
	}

	private void stopListening() {
		// The null check makes repeat calls harmless; clearing the field marks that nothing is
		// registered.
		if (periodModel != null) {
			periodModel.getPropertyChangeFacade().removePropertyChangeListener(PersistentPeriodModel.PROPERTY_DEVIANT_YEARS, listener);
			periodModel = null;
		}
	}
}
