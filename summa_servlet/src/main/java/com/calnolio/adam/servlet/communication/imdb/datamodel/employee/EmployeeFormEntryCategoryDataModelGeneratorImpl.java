/*
 * Presents all employee form entry categories as a list data model sorted by object id and follows
 * later changes to them through events under the category key. getListDataModel fills the first
 * snapshot from the class index. modelChanged maps insert, remove and edit events onto insertItem,
 * removeItem and changeItem, using the position each event reports and forwarding its callback.
 * Because those positions are used unchanged, they only hit the right item when the sender counts
 * in the same ascending object-id order.
 */
package com.calnolio.adam.servlet.communication.imdb.datamodel.employee;

import com.calnolio.adam.database.model.employee.EmployeeFormEntryCategory;
import com.calnolio.adam.database.model.employee.generators.GenericInsertEvent;
import com.calnolio.adam.database.model.employee.generators.GenericRemoveEvent;
import com.calnolio.adam.shared.communication.datamodel.EmployeeFormEntryCategoryDataModelGenerator;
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

public class EmployeeFormEntryCategoryDataModelGeneratorImpl extends AbstractListMADMG implements
    EmployeeFormEntryCategoryDataModelGenerator {

  @Override
  public void modelChanged(ModelEvent event) {
    if (event instanceof GenericInsertEvent) {
      GenericInsertEvent insertEvent = (GenericInsertEvent) event;
      Identifiable insertedChild = insertEvent.getCreatedObject();
      // Only EmployeeFormEntryCategory objects are inserted; any other created object under the
      // same key leaves the list unchanged.
      if (insertedChild instanceof EmployeeFormEntryCategory) {
        insertItem(insertEvent.getInsertIndex(), insertedChild.createIdentifiableView(), event.getEventCallback());
      }
    } else if (event instanceof GenericRemoveEvent) {
      // The index is used directly with no type check, since the remove event carries nothing else
      // to check.
      removeItem(((GenericRemoveEvent) event).getRemovedIndex(), event.getEventCallback());
    } else if (event instanceof IdentifiableEditEvent) {
      IdentifiableEditEvent generalEditEvent = (IdentifiableEditEvent) event;
      Identifiable identifiable = generalEditEvent.getIdentifiable();
      // Edits to other Identifiable types under this key are skipped, so changeItem only replaces
      // category views.
      if (identifiable instanceof EmployeeFormEntryCategory) {
        changeItem(generalEditEvent.getListIndex(), identifiable.createIdentifiableView(), event.getEventCallback());
      }
    }
  }

  @Override
  protected NotificationKey[] getNotificationKeys() {
    return new NotificationKey[] { EmployeeFormEntryCategory.EMPLOYEE_FORM_ENTRY_CATEGORY_KEY };
  }

  @Override
  protected ListDataModel getListDataModel() {

    ListDataModel dataModel = new ListDataModel(new DataModelGeneratorParameter(EmployeeFormEntryCategoryDataModelGenerator.class));

    // get all employee form entry categories, sorted by object id

    List<IdentifiableView> componentViews = SarahServerUtil.convertToIdentifiableViewArrayList(IteratorUtil.buildList(
        SummaIndexManager.current().getEmployeeFormEntryCategoryClassIndex().getAllElements()));
    // Ascending by object id, for instance 15, 3, 8 becomes 3, 8, 15; Long.compareTo avoids the
    // overflow that subtracting ids could cause.
    Collections.sort(componentViews, (iv1, iv2) -> Long.valueOf(iv1.getObjectID())
        .compareTo(Long.valueOf(iv2.getObjectID())));
    dataModel.addAll(componentViews);
    return dataModel;
  }

}
