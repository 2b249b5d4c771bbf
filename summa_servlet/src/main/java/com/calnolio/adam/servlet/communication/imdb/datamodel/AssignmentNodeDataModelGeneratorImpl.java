package com.calnolio.adam.servlet.communication.imdb.datamodel;

import com.calnolio.adam.database.model.assignment.AssignmentNode;
import com.calnolio.adam.shared.communication.datamodel.AssignmentNodeDataModelGenerator;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.notification.AssignmentNodeCreateEvent;
import com.calnolio.sarah.database.notification.AssignmentNodeRemoveEvent;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractListMADMG;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.ListDataModel;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ln.base_util.IteratorUtil;

/**
 * @see AssignmentNodeDataModelGenerator
 */
public class AssignmentNodeDataModelGeneratorImpl extends AbstractListMADMG implements AssignmentNodeDataModelGenerator {

  /**
   * Create events are applied only when the created object is an AssignmentNode, and edit events
   * only when the edited object is one. Remove events are applied without a type check, and any
   * other event type is ignored.
   */
  @Override
  public void modelChanged(ModelEvent event) {
    // check if event is create, remove or edit event
    if (event instanceof AssignmentNodeCreateEvent) {
      // Indices from the events are passed on unchanged, so they only line up if the event order
      // matches the id-sorted list from getListDataModel.
      AssignmentNodeCreateEvent nodeCreateEvent = (AssignmentNodeCreateEvent) event;
      // get added node
      Identifiable createdObject = nodeCreateEvent.getCreatedObject();
      // check if it is an AssignmentNode
      if (createdObject instanceof AssignmentNode) {
        // insert new item into data model
        insertItem(nodeCreateEvent.getIndex(), createdObject.createIdentifiableView(), event.getEventCallback());
      }
    } else if (event instanceof AssignmentNodeRemoveEvent) {
      // get removed node index
      int index = ((AssignmentNodeRemoveEvent)event).getIndex();
      // remove node from data model
      removeItem(index, event.getEventCallback());
    } else if (event instanceof IdentifiableEditEvent) {
      // get edit event
      IdentifiableEditEvent assignmentEditEvent = (IdentifiableEditEvent) event;
      // get edited object
      Identifiable identifiable = assignmentEditEvent.getIdentifiable();
      // check if it is an assignment node
      if (identifiable instanceof AssignmentNode) {
        // change item in data model to get pushed
        changeItem(assignmentEditEvent.getListIndex(), identifiable.createIdentifiableView(), event.getEventCallback());
      }
    }
  }

  /**
   * Builds the initial list from the class index, sorted ascending by object id, so positions do
   * not depend on the index's iteration order.
   */
  @Override
  protected ListDataModel getListDataModel() {
    // create data model object
    ListDataModel dataModel = new ListDataModel(new DataModelGeneratorParameter(AssignmentNodeDataModelGenerator.class));

    // get all assignment-nodes
    List<IdentifiableView> assignmentNodeViews = SarahServerUtil.convertToIdentifiableViewArrayList(IteratorUtil.buildList(
        SummaIndexManager.current().getAssignmentNodeClassIndex().getAllElements()));
    // sort assignment-nodes by object id
    Collections.sort(assignmentNodeViews, new Comparator<IdentifiableView>() {

      // Equal ids compare as 0, and Collections.sort is stable, so such views keep their index
      // order.
      @Override
      public int compare(IdentifiableView view1, IdentifiableView view2) {
        // test views on same reference
        if (view1 == view2) {
          // Shortcut for the same instance; the id comparison below would also give 0.
          return 0;
        }

        // return comparison of object id
        return Long.valueOf(view1.getObjectID()).compareTo(Long.valueOf(view2.getObjectID()));
      }
    });
    // add assignment nodes to data model
    dataModel.addAll(assignmentNodeViews);

    // return data model
    return dataModel;
  }

  /**
   * Subscribes by the AssignmentNode class name.
   */
  @Override
  protected NotificationKey[] getNotificationKeys() {
    // return array with ClassNotificationKey for AssignmentNode class
    return new NotificationKey[] { new ClassNotificationKey(AssignmentNode.class.getName()) };
  }

}
