package com.calnolio.adam.servlet.communication.imdb.datamodel;

import com.calnolio.adam.database.model.project.ExpenseCategory;
import com.calnolio.adam.shared.communication.datamodel.ExpenseCategoryDataModelGenerator;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractListMADMG;
import com.calnolio.sarah.shared.datamodel.ListDataModel;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.List;

/**
 * Simple implementation of the ExpenseCategoryDataModelGenerator to push all available expenses categories to the
 * client.
 * 
 */
public class ExpenseCategoryDataModelGeneratorImpl extends AbstractListMADMG implements
    ExpenseCategoryDataModelGenerator {

  /**
   * Subscribes by the ExpenseCategory class name and that of the category model.
   */
  @Override
  protected NotificationKey[] getNotificationKeys() {
    // the category model tells the insertion and removal of a category under its own key
    return new NotificationKey[] { new ClassNotificationKey(ExpenseCategory.class.getName()),
        new ClassNotificationKey(com.calnolio.adam.database.model.project.ExpenseCategoryModel.class.getName()) };
  }

  /**
   * Unlike the id-sorted lists, categories keep the order getCategoryList returns. An empty list
   * yields an empty data model.
   */
  @Override
  protected ListDataModel getListDataModel() {
    // create the data model and add all expense categories
    final ListDataModel dataModel = new ListDataModel(this.dataModelGeneratorParameter);
    List<ExpenseCategory> categoryList = SummaRoot.current().getExpenseCategoryModel().getCategoryList();

    // Position i in the model equals position i in categoryList, which the event indices rely on.
    for (int i = 0; i < categoryList.size(); i++) {
      dataModel.add(toIdentifiableView(categoryList.get(i)));
    }
    return dataModel;
  }

  /**
   * Only edit, insert and remove are handled; other event types are ignored. Indices are used as
   * given, so they must refer to the order of getCategoryList.
   */
  @Override
  public void modelChanged(ModelEvent event) {
    // check by type of notification
    if (event instanceof IdentifiableEditEvent) {
      // cast the event and push the changed item to the client
      IdentifiableEditEvent editEvent = (IdentifiableEditEvent) event;
      // The cast is unchecked: an edit event carrying any identifiable other than an
      // ExpenseCategory throws ClassCastException here.
      changeItem(editEvent.getListIndex(), toIdentifiableView((ExpenseCategory)editEvent.getIdentifiable()),
          event.getEventCallback());
    } else if (event instanceof IdentifiableInsertEvent) {
      // cast the event to insert the item into the data model
      IdentifiableInsertEvent insertEvent = (IdentifiableInsertEvent) event;
      // receive the newly added expense category
      final ExpenseCategory child = (ExpenseCategory)insertEvent.getInsertedChild();
      // push the add to the client
      insertItem(insertEvent.getInsertedChildIndex(), toIdentifiableView(child),
          event.getEventCallback());
    } else if (event instanceof IdentifiableRemoveEvent) {
      // remove the item from the data model
      removeItem(((IdentifiableRemoveEvent) event).getRemovedChildIndex(), event.getEventCallback());
    }
  }

  /**
   * emulates a simple type mapping
   * 
   * @param expenseCategory the category to identify
   * @return a IdentifiableView object of this category
   */
  private IdentifiableView toIdentifiableView(ExpenseCategory expenseCategory) {
    // since expense category is an identifiable
    return expenseCategory.createIdentifiableView();
  }

}
