/*
 * Wraps an account's position tree model so it can be shown under a debit, credit or combined
 * scope. Each enum constant maps to a DebitCreditType and passes it to createPositionModel, which
 * fetches the account's position model and wraps it in a DebitCreditFilteredPositionModel. The
 * wrapper subscribes to the source model and relays its events to its own listeners. It passes
 * whole-model events on unchanged and rebuilds tree events so their parent path starts at the
 * root. Root and object ID are delegated to the source. The filter type only affects
 * shouldBeVisible, which may ask the server whether a matching account exists.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.ListenerDelegatingModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModelEvent;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.servlet.imdb.LedgerPanelServlet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Enum describing different "scopes" for debit and credit types, e.g. only showing debit, only showing
 * credit or showing both debit & credit.
 */
public enum DebitCreditDisplayScope
{
   /**
    * Only debit type is displayed.
    */
   DEBIT
   {
      @Override
      public DebitCreditFilteredPositionModel createFilteredPositionModel(long accountObjectID)
      {
         return createPositionModel(accountObjectID, DebitCreditType.DEBIT);
      }
   },
   /**
    * Only credit type is displayed.
    */
   CREDIT
   {
      @Override
      public DebitCreditFilteredPositionModel createFilteredPositionModel(long accountObjectID)
      {
         return createPositionModel(accountObjectID, DebitCreditType.CREDIT);
      }
   },
   /**
    * Both debit and credit are displayed.
    */
   DEBIT_AND_CREDIT
   {
      @Override
      public DebitCreditFilteredPositionModel createFilteredPositionModel(long accountObjectID)
      {
         // The combined scope uses NONE, which isUnfiltered recognises, so such a model is always
         // visible without a server call.
         return createPositionModel(accountObjectID, DebitCreditType.NONE);
      }
   };

   @SuppressWarnings("deprecation")
   public static final class DebitCreditFilteredPositionModel extends TreeDataModel implements DataModelListener,
         ListenerDelegatingModel
   {
      /**
       * Supplies the root and object ID this wrapper reports, and the events it relays.
       */
      private final TreeDataModel source;
      private final DebitCreditType filterType;
      /**
       * A HashSet, so adding the same listener twice stores it once, and the order of notification
       * is unspecified.
       */
      private final Set<DataModelListener> listeners = new HashSet<DataModelListener>();

      private DebitCreditFilteredPositionModel(TreeDataModel source, DebitCreditType filterType)
      {
         super(source.getDataModelGeneratorParameter(), null);

         this.source = source;
         this.filterType = filterType;

         // Subscribing in the constructor means every instance receives the source's events from
         // construction on.
         DataModelAccess.addDataModelListener(source, this);
      }

      @Override
      public void handleAddDataModelListener(DataModelListener listener)
      {
         listeners.add(listener);
      }

      @Override
      public void handleRemoveDataModelListener(DataModelListener listener)
      {
         listeners.remove(listener);
      }

      @Override
      public void dataModelChanged(DataModelEvent event)
      {
         // action type 0: the whole model changed, forward as is
         if(event.getActionType() == 0)
         {
            notifyListeners(event);
         }
         else
         {
            // The assert is checked only when assertions are enabled; otherwise a non-tree event
            // with a nonzero action type fails at the cast below.
            assert (event instanceof TreeDataModelEvent);

            TreeDataModelEvent treeEvent = (TreeDataModelEvent) event;

            // Example: a parent path [5, 12, 30] with root ID 12 becomes [12, 30]; if the root ID
            // is not in the path, null is returned and the event is dropped.
            List<Long> newPathToParent = trimPathToRoot(treeEvent.getPathToParent());

            if(newPathToParent != null)
            {
               // Only the path is replaced; action type, index and node are carried over from the
               // source event.
               notifyListeners(new TreeDataModelEvent(dataModelGeneratorParameter, treeEvent.getActionType(),
                     newPathToParent, treeEvent.getIndex(), treeEvent.getTreeDataNode()));
            }
         }
      }

      @Override
      public TreeDataNode getRoot()
      {
         return source.getRoot();
      }

      @Override
      public long getObjectID()
      {
         return source.getObjectID();
      }

      private void notifyListeners(DataModelEvent event)
      {
         for(DataModelListener listener : listeners)
         {
            listener.dataModelChanged(event);
         }
      }

      @SuppressWarnings("boxing")
      private List<Long> trimPathToRoot(List<Long> pathToParent)
      {
         int i = 0;

         for(Long id : pathToParent)
         {
            // The Long is unboxed for the comparison, and the first matching position wins.
            if(getRoot().getObjectID() == id)
               return pathToParent.subList(i, pathToParent.size());
            i++;
         }

         return null;
      }

      /**
       * @return whether this model should be visible
       */
      @SuppressWarnings("boxing")
      public boolean shouldBeVisible()
      {
         // The checks short-circuit in order, so the server is queried only when the model is
         // filtered and the root has no children.
         return isUnfiltered() || hasChildren() || hasValidAccount();
      }

      private boolean isUnfiltered()
      {
         return DebitCreditType.NONE == filterType;
      }

      private boolean hasChildren()
      {
         return getRoot().getChildCount() > 0;
      }

      private boolean hasValidAccount()
      {
         final long objectID = getRoot().getObjectID();
         try
         {
            // A synchronous server call, made each time shouldBeVisible reaches this check.
            return ((LedgerPanelServlet) ServletAccess.get(LedgerPanelServlet.class))
                  .readHasAtLeastOneValidAccount(objectID, filterType);
         }
         catch(ServerAccessException e)
         {
            // After the error is shown, the method falls through and returns false, so a failed
            // request hides the model.
            ServerAccessUIUtil.showErrorMessage(null, e);
         }

         return false;
      }
   }

   /**
    * @param accountObjectID
    *           the object ID of the account whose positions should be displayed
    * @return a model similar to the model in {@link StatisticsUtil#getPositionModel(long)} but filtered by this
    *         scope's debit/credit type
    */
   public abstract DebitCreditFilteredPositionModel createFilteredPositionModel(long accountObjectID);

   @SuppressWarnings("deprecation")
   private static DebitCreditFilteredPositionModel createPositionModel(long accountObjectID,
         DebitCreditType filterType)
   {
      // Each call builds a new wrapper, and that wrapper registers itself as a listener on the
      // returned model.
      final TreeDataModel positionModel = StatisticsUtil.getPositionModel(accountObjectID);

      return new DebitCreditFilteredPositionModel(positionModel, filterType);
   }
}
