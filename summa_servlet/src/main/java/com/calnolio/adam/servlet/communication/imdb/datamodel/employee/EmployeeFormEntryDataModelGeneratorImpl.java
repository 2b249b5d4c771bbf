/*
 * Lists all employee form entries, ordered by object id, as a list data model and applies later
 * insert, remove and edit events sent under the entry key. getListDataModel takes every element
 * from the class index and sorts it for the first snapshot. modelChanged calls insertItem,
 * removeItem or changeItem at the index held in each event and forwards the event callback. The
 * list built here does not look those indices up itself, so the sender has to count them in the
 * same ascending object-id order.
 */
package com.calnolio.adam.servlet.communication.imdb.datamodel.employee;

import com.calnolio.adam.database.model.employee.EmployeeFormEntry;
import com.calnolio.adam.database.model.employee.generators.GenericInsertEvent;
import com.calnolio.adam.database.model.employee.generators.GenericRemoveEvent;
import com.calnolio.adam.shared.communication.datamodel.EmployeeFormEntryDataModelGenerator;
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

public class EmployeeFormEntryDataModelGeneratorImpl extends AbstractListMADMG implements
    EmployeeFormEntryDataModelGenerator {

  @Override
  public void modelChanged(ModelEvent event) {
    if (event instanceof GenericInsertEvent) {
      GenericInsertEvent insertEvent = (GenericInsertEvent) event;
      Identifiable insertedChild = insertEvent.getCreatedObject();
      // A created object of another class is dropped without any change to the list.
      if (insertedChild instanceof EmployeeFormEntry) {
        insertItem(insertEvent.getInsertIndex(), insertedChild.createIdentifiableView(), event.getEventCallback());
      }
    } else if (event instanceof GenericRemoveEvent) {
      // Removal goes purely by index, because the remove event carries no object to check.
      removeItem(((GenericRemoveEvent) event).getRemovedIndex(), event.getEventCallback());
    } else if (event instanceof IdentifiableEditEvent) {
      IdentifiableEditEvent generalEditEvent = (IdentifiableEditEvent) event;
      Identifiable identifiable = generalEditEvent.getIdentifiable();
      // Only an edited EmployeeFormEntry replaces the item at the event's list index; other edits
      // are ignored.
      if (identifiable instanceof EmployeeFormEntry) {
        changeItem(generalEditEvent.getListIndex(), identifiable.createIdentifiableView(), event.getEventCallback());
      }
    }
  }

  @Override
  protected NotificationKey[] getNotificationKeys() {
    return new NotificationKey[] { EmployeeFormEntry.EMPLOYEE_FORM_ENTRY_KEY };
  }

  @Override
  protected ListDataModel getListDataModel() {
    ListDataModel dataModel = new ListDataModel(new DataModelGeneratorParameter(EmployeeFormEntryDataModelGenerator.class));

    // get all employee form entries, sorted by object id

    List<IdentifiableView> componentViews = SarahServerUtil.convertToIdentifiableViewArrayList(IteratorUtil.buildList(
        SummaIndexManager.current().getEmployeeFormEntryClassIndex().getAllElements()));
    // Sorts ascending by object id, so ids 9, 2, 5 become 2, 5, 9; Long.compareTo avoids the
    // overflow a subtraction of ids could produce.
    Collections.sort(componentViews, (iv1, iv2) -> Long.valueOf(iv1.getObjectID())
        .compareTo(Long.valueOf(iv2.getObjectID())));
    dataModel.addAll(componentViews);
    return dataModel;
  }

}
