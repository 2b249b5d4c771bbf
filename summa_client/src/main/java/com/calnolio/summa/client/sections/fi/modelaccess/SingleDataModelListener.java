/*
 * Connects one server data model, chosen by its generator class, to FI listener notification. The
 * generator parameter is built once from the class, and each register or deregister call looks the
 * model up through DataModelAccess to attach or detach this listener. Every change event on that
 * model is passed on as an FI data model change.
 */
package com.calnolio.summa.client.sections.fi.modelaccess;

import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.DataModel;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;

public class SingleDataModelListener<T1 extends DataModelGenerator> extends AbstractDataModelListener implements
    DataModelListener {

  private Class<T1> dataModelClass;
  private final DataModelGeneratorParameter dataModelParameter;

  public SingleDataModelListener(Class<T1> aDataModelClass) {
    dataModelClass = aDataModelClass;
    dataModelParameter = new DataModelGeneratorParameter(dataModelClass);
  }

  /**
   * Looked up on each call, so register and deregister both ask for the model with the same class
   * and parameter.
   */
  private DataModel getDataModel() {
    return DataModelAccess.get(dataModelClass, dataModelParameter);
  }

  @Override
  protected final void register() {
    DataModelAccess.addDataModelListener(getDataModel(), this);
  }

  @Override
  protected final void deregister() {
    DataModelAccess.removeDataModelListener(getDataModel(), this);
  }

  @Override
  public final void dataModelChanged(DataModelEvent dataModelEvent) {
    fireFIDataModelChanged();
  }

}
