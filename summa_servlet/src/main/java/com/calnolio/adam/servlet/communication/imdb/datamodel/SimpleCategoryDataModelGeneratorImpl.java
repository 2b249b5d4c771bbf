package com.calnolio.adam.servlet.communication.imdb.datamodel;

import com.calnolio.adam.database.model.develop.SimpleCategoryModel;
import com.calnolio.adam.shared.communication.datamodel.SimpleCategoryDataModelGenerator;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractListMapMADMG;
import com.calnolio.sarah.shared.datamodel.ListMapDataModel;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.notification.SimpleCategoryNotificationKey;

/**
 * Configures the basic data model for the simple category model on the serverside
 * 
 */
public class SimpleCategoryDataModelGeneratorImpl extends AbstractListMapMADMG implements
    SimpleCategoryDataModelGenerator {

  @Override
  public void init(Session serverSession) {
    // The parent init runs before the keys are registered.
    super.init(serverSession);

    // add a notification for each category
    for (SimpleCategories cat : SimpleCategories.values()) {
      // One key per SimpleCategories value, so every enum constant is subscribed without further
      // changes here.
      registerNotificationKey(new SimpleCategoryNotificationKey(cat));
    }
  }

  /**
   * Only insert and remove are handled; edit and other events are ignored.
   */
  @Override
  public void modelChanged(ModelEvent event) {
    // Every event delivered here must carry a SimpleCategoryNotificationKey, or this cast throws.
    // The key's category selects which list in the map is updated.
    SimpleCategoryNotificationKey key = (SimpleCategoryNotificationKey) event.getNotificationKey();
    // check by type of notification
    if (event instanceof IdentifiableInsertEvent) {
      // cast the event to insert the item into the data model of the category
      IdentifiableInsertEvent insertEvent = (IdentifiableInsertEvent) event;
      // push the add to the client
      insert(key.getCategory(), insertEvent.getInsertedChildIndex(),
          insertEvent.getInsertedChild().createIdentifiableView(), event.getEventCallback());
    } else if (event instanceof IdentifiableRemoveEvent) {
      // cast the event and remove the item from the data model of the category
      IdentifiableRemoveEvent removeEvent = (IdentifiableRemoveEvent) event;
      // remove the item from the data model
      remove(key.getCategory(), removeEvent.getRemovedChildIndex(), event.getEventCallback());
    }

  }

  @Override
  public ListMapDataModel getListMapDataModel() {
    SimpleCategoryModel simpleCategoryModel = SummaRoot.current().getSimpleCategoryModel();

    ListMapDataModel dataModel = new ListMapDataModel(this.dataModelGeneratorParameter);
    // Every category in SimpleCategories is loaded. Each list keeps the order of getCategory,
    // which the insert and remove indices refer to.
    for (SimpleCategories cat : SimpleCategories.values()) {
      // push all items of this category to the client
      dataModel.addAll(cat, SarahServerUtil.convertToIdentifiableViewArrayList(simpleCategoryModel.getCategory(cat)));
    }
    return dataModel;
  }

}
