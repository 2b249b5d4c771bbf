/*
 * Builds and maintains a list of CalnoLioEngageForm views on the server. getListDataModel creates
 * the starting snapshot from the class index, sorted by object ID. modelChanged then applies each
 * incoming insert, remove or edit event to that list at the index the event carries.
 * getNotificationKeys tells the inherited machinery which events to deliver.
 */
package com.calnolio.adam.servlet.communication.imdb.datamodel.lucanetengage;

import com.calnolio.adam.database.model.employee.generators.GenericInsertEvent;
import com.calnolio.adam.database.model.employee.generators.GenericRemoveEvent;
import com.calnolio.adam.database.model.lucanetengage.CalnoLioEngageForm;
import com.calnolio.adam.shared.communication.datamodel.CalnoLioEngageFormDataModelGenerator;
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

import java.util.Comparator;
import java.util.List;

import ln.base_util.IteratorUtil;

/**
 * Keeps a list data model of CalnoLioEngageForm views in step with insert, remove and edit events.
 * Insert and edit events for other object types are ignored.
 */
public class CalnoLioEngageFormDataModelGeneratorImpl extends AbstractListMADMG implements CalnoLioEngageFormDataModelGenerator {
  @Override
  public void modelChanged(ModelEvent event) {
    // The three event kinds are tested in turn with instanceof, and any other ModelEvent falls
    // through and leaves the list untouched.
    if(event instanceof GenericInsertEvent) {
      GenericInsertEvent evt = (GenericInsertEvent) event;

      Identifiable insertedObj = evt.getCreatedObject();

      if(insertedObj instanceof CalnoLioEngageForm) {
        // The index comes straight from the event and is not checked against the list size here,
        // and the view is created from the inserted object rather than taken from the event.
        insertItem(evt.getInsertIndex(), insertedObj.createIdentifiableView(), event.getEventCallback());
      }
    } else if(event instanceof GenericRemoveEvent) {
      GenericRemoveEvent evt = (GenericRemoveEvent) event;
      // Unlike insert and edit, removal is applied by the event's index alone, with no test here
      // of what kind of object was removed.
      removeItem(evt.getRemovedIndex(), event.getEventCallback());
    } else if(event instanceof IdentifiableEditEvent) {
      IdentifiableEditEvent evt = (IdentifiableEditEvent) event;
      Identifiable identifiable = evt.getIdentifiable();

      if(identifiable instanceof CalnoLioEngageForm) {
        changeItem(evt.getListIndex(), identifiable.createIdentifiableView(), event.getEventCallback());
      }
    }
  }

  @Override
  protected NotificationKey[] getNotificationKeys() {
    // Only the form class key is requested, so this model follows CalnoLioEngageForm changes.
    return new NotificationKey[] { CalnoLioEngageForm.CALNOLIO_ENGAGE_FORM_CLASS_KEY };
  }

  @Override
  protected ListDataModel getListDataModel() {
    ListDataModel _model = new ListDataModel(new DataModelGeneratorParameter(CalnoLioEngageFormDataModelGenerator.class));
    List<? extends IdentifiableView> data = SarahServerUtil.convertToIdentifiableViewArrayList(
        IteratorUtil.buildList(SummaIndexManager.current().getCalnoLioEngageFormClassIndex().getAllElements()));
    // Sorting ascending by object ID fixes the starting order: forms with IDs 12, 3 and 7 end up
    // as 3, 7, 12, whatever order the index returned them in, and the indices carried by later
    // events are applied to this list unchanged.
    data.sort(Comparator.comparingLong(IdentifiableView::getObjectID));
    _model.addAll(data);
    return _model;
  }
}
