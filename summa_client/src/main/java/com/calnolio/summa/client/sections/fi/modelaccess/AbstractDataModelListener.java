package com.calnolio.summa.client.sections.fi.modelaccess;

import java.util.ArrayList;
import java.util.List;

import calnolio.api.dashboard.fidataaccess.FIDataModelListener;

/**
 * Abstract public class that hosts a list of FIDataModelListener instances.
 * Registers with the data provider while at least one listener is present and deregisters when the last one is removed.
 *
 */
public abstract class AbstractDataModelListener {

   /** listeners on this data model */
   private final List<FIDataModelListener> listeners = new ArrayList<>();

   /** register this data model client to the underlying data providers which hold the data. */
   protected abstract void register();

   /** deregister this data model client from the underlying data providers. */
   protected abstract void deregister();

   public void addFIDataModelListener(FIDataModelListener l) {
      // Registration happens on the first listener only and before it is stored, so the first
      // listener never sees an unregistered model.
      if (listeners.isEmpty()) {
         register();
      }
      listeners.add(l);
   }

   public void removeFIDataModelListener(FIDataModelListener l) {
      // Removes one occurrence, so a listener added twice must be removed twice. The provider is
      // deregistered once the list is empty.
      listeners.remove(l);
      if (listeners.isEmpty()) {
         deregister();
      }
   }

   protected void fireFIDataModelChanged() {
      for (FIDataModelListener l : listeners) {
         l.fiDataModelChanged();
      }
   }

}
