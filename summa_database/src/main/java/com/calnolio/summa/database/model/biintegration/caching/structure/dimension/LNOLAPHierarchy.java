package com.calnolio.summa.database.model.biintegration.caching.structure.dimension;

import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.summa.database.model.biintegration.caching.LNOLAPException;
import com.calnolio.summa.database.model.biintegration.caching.OLAPCacheController;
import com.calnolio.summa.database.model.biintegration.caching.structure.ModelUpdateHandler;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPElement;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPEmptyElement;
import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionSubset;
import com.calnolio.summa.database.notification.PositionNotificationKey;
import com.calnolio.user.database.model.UserModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.base_binding.object.ObjectProperty;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.DatabaseAccess;
import ln.modeling.cube.Hierarchy;
import ln.modeling.cube.HierarchyElement;

/**
 * Abstract superclass for LNOLAP hierarchies which containts functionality shared by all classes modeling
 * such hierarchies.
 * 
 */
public abstract class LNOLAPHierarchy implements Hierarchy, ModelUpdateHandler {
	/**
	 * Map of all the elements contained in the hierarchy, where the keys are their keys
   */
  private final Map<String, LNOLAPElement> elementsByKey = new HashMap<String, LNOLAPElement>();
  /**
   * The elements of this hierarchy that have no parents (i.e. itself is the parent item)
   */
  private final WList<HierarchyElement> rootElements = WList.of();
  /**
   * A flag that denotes if the hierarchy has been initialized
   */
  protected boolean isInitialized = false;
  /**
   * The dimension this hierarchy belongs to.
   */
  private final LNOLAPDimension dimension;

  /**
   * Constructor
   * 
   * @param dimension
   *          the parent dimension of this hierarchy
   */
  protected LNOLAPHierarchy(LNOLAPDimension dimension) {
    this.dimension = dimension;
  }

  public ObjectProperty<Name>	propName() {
	  return dimension.propName();	  
  }
  
  public ObjectProperty<Text> propID() {
	  return dimension.propID();	  
  }
  
  //YET: is this okay or make a hierarchy cube object?
  public long getObjectID() {
      return dimension.getObjectID();
  }
  
  public RList<HierarchyElement> propRoots() {
	  try {     
	      // An initialization failure is only logged, and the roots list is returned as it stands,
	      // possibly empty.
	      ensureInitialized();
	  } catch (LNOLAPException e) {
		  Logger.fatal(e);
	  }
	  // Returns the field itself, so callers see later additions and removals.
	  return rootElements;	  
  }
  
	/**
	 * Method for adding an element to the hierarchy identified by a key and having an optional parent.
	 * 
	 * @param element
	 *          The element
	 * @throws LNOLAPException
	 *           if something goes wrong
	 */
	public void addElement(LNOLAPElement element) throws LNOLAPException {
		// Does not call ensureInitialized, so it can be used while the hierarchy is being built.
		String elementKey = element.getElementKey();
		
		// A duplicate key is rejected, and the map and roots list stay unchanged.
		if (elementsByKey.containsKey(elementKey)) {
			throw new LNOLAPException("Element \"" + element.propName().get() + "\" already added to hierarchy \"" + propName().get() + ".\"");
		} else {
			elementsByKey.put(elementKey, element);
			// if this element has no parents, add it to the root elements
			if (element.propParent().get() == null) {
				rootElements.inject(element);
			}
		}
	}
	
  /**
   * Method for retrieving a Hierarchy element object by identifier
   * 
   * @param key
   *          the identifier of the element to retrieve
   * @return the element object
   * @throws LNOLAPException
   *           if something goes wrong
   */
  public LNOLAPElement getElement(String key) throws LNOLAPException {
    ensureInitialized();
    return elementsByKey.get(key);
  }

  /**
   * Method for retrieving all hierarchy elements
   * 
   * @return an iterator over the hierarchy elements
   */
  public Iterator<LNOLAPElement> getElements() {
    try {
      ensureInitialized();
    } catch (LNOLAPException e) {
      // Iterator-returning signature cannot throw the checked exception, so it is wrapped.
      throw new IllegalStateException(e);
    }
    // Iterates the live map values; changing the hierarchy during iteration makes the HashMap
    // iterator fail.
    return elementsByKey.values().iterator();
  }

  /**
   * Method for retrieving the number of elements in the hierarchy
   * 
   * @return the size of the hierarchy
   * @throws LNOLAPException
   *           if something goes wrong
   */
  public int getNumberOfElements() throws LNOLAPException {
    ensureInitialized();
    return elementsByKey.size();
  }

	/**
	 * Method for removing an element to the hierarchy.
	 * 
	 * @param element
	 *          The element
	 */
	public void removeElement(LNOLAPElement element) {
		// Removing a key that is not present leaves the map unchanged.
		elementsByKey.remove(element.getElementKey());
		// if this element has no parents, it was part of the root elements, so remove it from them
		if (element.propParent().get() == null) {
			rootElements.extract(element);
		}
	}
  
  /**
   * Implements the {@link ModelUpdateHandler} interface method
   */
  @Override
  public boolean modelChanged(ModelEvent event) {
    boolean doRefresh = false;
    // Events are ignored until the hierarchy is built; a later first access builds it from current
    // data anyway.
    if (isInitialized && isRelevantEvent(event)) {
      doRefresh = doUpdate(event);
    }
    return doRefresh;
  }
  
  @Override
  public LNOLAPDimension getDimension() {
	  return dimension;
  }

  /**
   * If the hierarchy is empty, fill it with an empty element
   */
	protected void fillIfEmpty() {
		if (elementsByKey.isEmpty()) {
			try {
				// The map is empty here, so the duplicate-key check in addElement cannot fire.
				addElement(new LNOLAPEmptyElement(this));
			} catch (LNOLAPException e) { // should not happen
				Logger.fatal(e);
			}
		}
	}

  /**
   * If the hierarchy contains one element and that element is an empty element, remove that element.
   */
  protected synchronized void removeEmptyElementIfPresent() {
    // Handles only the case where the placeholder is the sole element; a placeholder next to real
    // elements is left in place.
    if (elementsByKey.size() == 1) {
      LNOLAPElement element = elementsByKey.values().iterator().next();
      if (element instanceof LNOLAPEmptyElement) {
        element.kill();
      }
    }
  }

	/**
   * Empties the list of elements and sets the initialized flag false
   */
  protected synchronized void clear() {
    // Resetting the flag makes the next access rebuild the elements and register listeners again.
    if (isInitialized) {
      elementsByKey.clear();
      rootElements.clear();
      isInitialized = false;
    }
  }

  /**
   * Abstract method for updating the hierarchy in response to a relevant {@link ModelEvent}. Implemented
   * individually by the subclasses.
   * 
   * @param event
   *          the event as delivered by the framework
   * @return whether the update requires a refresh
   */
  protected abstract boolean doUpdate(ModelEvent event);
  
  /**
   * Abstract method for getting the notification keys for the dimension
   * 
   * @return this hierarchy's corresponding dimension's notification keys
   */
  protected abstract Set<NotificationKey> getNotificationKeysForDimension();

  /**
   * Method for checking if an {@link ModelEvent} was an event to which this table has to respond to.
   * 
   * @param event
   *          the event as delivered by the framework
   * @return if this event was a relevant event.
   */
  private boolean isRelevantEvent(ModelEvent event) {
    // Most dimension types also react to attribute value changes; PERIOD and YEARTODATE do not. A
    // new dimension type needs its own case, otherwise the default branch throws.
    switch (getDimension().getDimensionType()) {
    case ACCOUNT:
      if (event.getNotificationKey().equals(OLAPCacheController.ACCOUNT_NOTIFICATION_KEY)
          || event.getNotificationKey() instanceof PositionNotificationKey
          || event.getNotificationKey().equals(OLAPCacheController.WORKSPACE_NOTIFICATION_KEY)
          || event.getNotificationKey().equals(OLAPCacheController.ATTRIBUTE_VALUE_NOTIFICATION_KEY)) {
        return true;
      }
      break;
    case ADJUSTMENTLEVEL:
      if (event.getNotificationKey().equals(OLAPCacheController.VALUATION_LEVEL_DELTA_NOTIFICATION_KEY)
          || event.getNotificationKey().equals(OLAPCacheController.ATTRIBUTE_VALUE_NOTIFICATION_KEY)) {
        return true;
      }
      break;
    case CONSOLIDATIONUNIT:
      if (OLAPCacheController.CONSOLIDATABLE_NOTIFICATION_KEYS.contains(event.getNotificationKey())
          || event.getNotificationKey().equals(OLAPCacheController.ATTRIBUTE_VALUE_NOTIFICATION_KEY)) {
        return true;
      }
      break;
    case DATALEVEL:
      if (event.getNotificationKey().equals(OLAPCacheController.ACTUAL_TIME_LEVEL_NOTIFICATION_KEY)
          || event.getNotificationKey().equals(OLAPCacheController.PLANNING_TIME_LEVEL_NOTIFICATION_KEY)
          || event.getNotificationKey().equals(OLAPCacheController.ATTRIBUTE_VALUE_NOTIFICATION_KEY)) {
        return true;
      }
      break;
    case DISPLAYCURRENCY:
      if (event.getNotificationKey().equals(OLAPCacheController.DISPLAY_CURRENCY_NOTIFICATION_KEY)
          || event.getNotificationKey().equals(OLAPCacheController.ATTRIBUTE_VALUE_NOTIFICATION_KEY)) {
        return true;
      }
      break;
    case LEGALENTITYPARTNER:
      if (OLAPCacheController.LEGAL_ENTITY_PARTNER_NOTIFICATION_KEY.contains(event.getNotificationKey())
          || event.getNotificationKey().equals(OLAPCacheController.ATTRIBUTE_VALUE_NOTIFICATION_KEY)) {
        return true;
      }
      break;
    case PERIOD:
      if (event.getNotificationKey().equals(OLAPCacheController.ACTUAL_TIME_LEVEL_NOTIFICATION_KEY)
          || event.getNotificationKey().equals(OLAPCacheController.PLANNING_TIME_LEVEL_NOTIFICATION_KEY)) {
        return true;
      }
      break;
    case TRANSACTIONTYPE:
      if (event.getNotificationKey().equals(OLAPCacheController.TRANSACTION_TYPE_NOTIFICATION_KEY)
          || event.getNotificationKey().equals(OLAPCacheController.ATTRIBUTE_VALUE_NOTIFICATION_KEY)) {
        return true;
      }
      break;
    case YEARTODATE:
      if (event.getNotificationKey().equals(OLAPCacheController.YEAR_TO_DATE_NOTIFICATION_KEY)) {
        return true;
      }
      break;
    default:
      throw new RuntimeException("snh: unknown enum type");
    }
    return false;
  }

  /**
   * Ensures that the hierarchy has been initialized
   * 
   * @throws LNOLAPException
   */
  private synchronized void ensureInitialized() throws LNOLAPException {
    // Builds the hierarchy lazily on first access through the subset with this object ID, then
    // registers the cache listeners. The flag is set only at the end, so if building throws, the
    // next access tries again.
    if (!isInitialized) {
      boolean built = false;
      try {
        ((FinancialDimensionSubset) IdentifiableManager.current()
            .getIdentifiableThrowRuntimeException(getObjectID())).getHierarchyCreator().createHierarchy(this);
        Set<NotificationKey> notificationKeys = getNotificationKeysForDimension();
        DatabaseAccess databaseAccess = DatabaseAccess.current();
        OLAPCacheController.getInstance().addModelListeners(databaseAccess.getModelKey(),
            UserModel.currentUser(), notificationKeys);

        // fill the list if it is empty
        fillIfEmpty();
        built = true;
      } finally {
        if (!built) {
          elementsByKey.clear();
          rootElements.clear();
        }
      }
      isInitialized = true;
    }
  }
}
