/*
 * Serves every employee form as a list data model in ascending object-id order and keeps that list
 * in step with events sent under the employee form class key. getListDataModel builds the first
 * snapshot from the class index. modelChanged then turns each later event into insertItem,
 * removeItem or changeItem at the index the event carries, handing on the event's callback. Those
 * indices are applied as given to the list built here, so the event source has to count positions
 * in the same order.
 */
package com.calnolio.adam.servlet.communication.imdb.datamodel.employee;

import com.calnolio.adam.database.model.employee.AbstractEmployeeForm;
import com.calnolio.adam.database.model.employee.generators.GenericInsertEvent;
import com.calnolio.adam.database.model.employee.generators.GenericRemoveEvent;
import com.calnolio.adam.shared.communication.datamodel.EmployeeFormDataModelGenerator;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractListMADMG;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.ListDataModel;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.Collections;
import java.util.List;

import ln.base_util.IteratorUtil;

public class EmployeeFormDataModelGeneratorImpl extends AbstractListMADMG implements EmployeeFormDataModelGenerator {

  @Override
  public void modelChanged(ModelEvent event) {
    if (event instanceof GenericInsertEvent) {
      GenericInsertEvent insertEvent = (GenericInsertEvent) event;
      Identifiable insertedChild = insertEvent.getCreatedObject();
      // Inserted objects of any other class are ignored, so only employee forms are added to the
      // list.
      if (insertedChild instanceof AbstractEmployeeForm) {
        insertItem(insertEvent.getInsertIndex(), insertedChild.createIdentifiableView(), event.getEventCallback());
      }
    } else if (event instanceof GenericRemoveEvent) {
      // A remove event carries only an index, so no type check is possible and whatever item sits
      // at that position is removed.
      removeItem(((GenericRemoveEvent) event).getRemovedIndex(), event.getEventCallback());
    } else if (event instanceof IdentifiableEditEvent) {
      IdentifiableEditEvent generalEditEvent = (IdentifiableEditEvent) event;
      Identifiable identifiable = generalEditEvent.getIdentifiable();
      if (identifiable instanceof AbstractEmployeeForm) {
        changeItem(generalEditEvent.getListIndex(), identifiable.createIdentifiableView(), event.getEventCallback());
      }
    }
  }

  @Override
  protected NotificationKey[] getNotificationKeys() {
    return new NotificationKey[] { AbstractEmployeeForm.EMPLOYEE_FORM_CLASS_KEY };
  }

  @Override
  protected ListDataModel getListDataModel() {
    ListDataModel dataModel = new ListDataModel(new DataModelGeneratorParameter(
        EmployeeFormDataModelGenerator.class));

    // get all employee forms, sorted by object id

    List<IdentifiableView> componentViews = SarahServerUtil.convertToIdentifiableViewArrayList(IteratorUtil.buildList(
        SummaIndexManager.current().getEmployeeFormClassIndex().getAllElements()));
    // Sorts ascending by object id, so ids 42, 7 and 19 end up as 7, 19, 42; Long.compareTo cannot
    // overflow the way subtracting two large ids could.
    Collections.sort(componentViews, (iv1, iv2) -> Long.valueOf(iv1.getObjectID())
        .compareTo(Long.valueOf(iv2.getObjectID())));
    dataModel.addAll(componentViews);
    return dataModel;
  }

}
