package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.time.PersistentDeviantYearConfig;
import com.calnolio.sarah.database.model.time.PersistentPeriodModel;
import com.calnolio.sarah.shared.communication.datamodel.PeriodModelDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

import java.beans.PropertyChangeListener;

import org.jetbrains.annotations.NotNull;

/**
 * The deviant years of the model's period model, in their order; a year the period model adds is
 * appended.
 */
public class PeriodModelDataModelGeneratorImpl extends AbstractModelAccessDMG<ListDataModel<?>> implements PeriodModelDataModelGenerator {

	private PersistentPeriodModel periodModel;
	private int size;

	private final PropertyChangeListener listener = event -> {
		if (event.getNewValue() instanceof PersistentDeviantYearConfig) {
			addUpdateOperation(ModelAccessOperations.listInsert(size++, ((PersistentDeviantYearConfig) event.getNewValue()).createIdentifiableView()), null);
		}
	};

	@Override
	protected AbstractDataModelUpdate createDataModelUpdate(DataModelGeneratorParameter dataModelGeneratorParameter) {
		return new ModelAccessDataModelUpdate(dataModelGeneratorParameter);
	}

	@Override
	protected ListDataModel<?> generateDataModel() {
		ListDataModel<IdentifiableView> dataModel = new ListDataModel<>(dataModelGeneratorParameter);
		stopListening();
		periodModel = ModelRoot.current().getPeriodModel();
		for (PersistentDeviantYearConfig config : periodModel.getDeviantYearConfigs()) {
			dataModel.add(config.createIdentifiableView());
		}
		size = dataModel.size();
		periodModel.getPropertyChangeFacade().addPropertyChangeListener(PersistentPeriodModel.PROPERTY_DEVIANT_YEARS, listener);
		return dataModel;
	}

	/** Registers for no model events: the period model tells of its changes as property changes. */
	@Override
	public void modelChanged(@NotNull ModelEvent event) {
	}

	@Override
	public boolean destroyDataModel(DataModelGeneratorParameter parameter) {
		stopListening();
		return super.destroyDataModel(parameter);
	}

	@Override
	public void destroy() {
		stopListening();
		super.destroy();
	}

	private void stopListening() {
		if (periodModel != null) {
			periodModel.getPropertyChangeFacade().removePropertyChangeListener(PersistentPeriodModel.PROPERTY_DEVIANT_YEARS, listener);
			periodModel = null;
		}
	}
}
