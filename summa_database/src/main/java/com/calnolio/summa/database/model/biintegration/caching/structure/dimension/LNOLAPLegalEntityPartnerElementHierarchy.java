/*
 * Keeps a cached OLAP hierarchy of legal entity partner elements in step with model change events.
 * Elements registered through addElement and removeElement are also indexed by model object ID.
 * doUpdate uses that index in several ways. It passes edit and attribute events to the matching
 * element. For a removed child, it kills that child's element. For an inserted child, it builds a
 * new element and lets the subset's hierarchy creator add that element's children. doUpdate
 * returns whether the cached structure changed.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.dimension;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributeValueChangeEvent;
import com.calnolio.summa.database.model.biintegration.caching.LNOLAPException;
import com.calnolio.summa.database.model.biintegration.caching.OLAPCacheController;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPElement;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPLegalEntityPartnerElement;
import com.calnolio.summa.database.model.biintegration.financialdimensions.LegalEntityPartnerDimensionSubset;
import com.calnolio.summa.database.model.biintegration.financialdimensions.LegalEntityPartnerHierarchyCreator;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.biintegration.ElementHierarchyType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_log.Logger;

public class LNOLAPLegalEntityPartnerElementHierarchy extends LNOLAPHierarchy {

	/**
	 * Index from model object ID to cached element. It holds only LNOLAPLegalEntityPartnerElement
	 * instances, and the addElement and removeElement overrides keep it in step with the base
	 * hierarchy.
	 */
	private final Map<Long, LNOLAPLegalEntityPartnerElement> elementsByObjectID = new HashMap<Long, LNOLAPLegalEntityPartnerElement>();

	public LNOLAPLegalEntityPartnerElementHierarchy(
			LNOLAPDimension dimension) {
		super(dimension);
	}

	@Override
	public void addElement(LNOLAPElement newLegalEntityElement) throws LNOLAPException {
		// The base class registers the element first, so if it throws LNOLAPException the index is
		// left untouched.
		super.addElement(newLegalEntityElement);
		if (newLegalEntityElement instanceof LNOLAPLegalEntityPartnerElement) {
			elementsByObjectID.put(newLegalEntityElement.getObjectID(),
					(LNOLAPLegalEntityPartnerElement) newLegalEntityElement);
		}
	}

	@Override
	public void removeElement(LNOLAPElement element) {
		super.removeElement(element);
		// Removal goes by object ID for any element type; an ID that is not indexed is simply a
		// no-op on the map.
		elementsByObjectID.remove(element.getObjectID());
	}

	@Override
	protected Set<NotificationKey> getNotificationKeysForDimension() {
		// The controller's shared key set is returned wrapped read-only, so callers cannot change
		// it through this hierarchy.
		return Collections
				.unmodifiableSet(OLAPCacheController.LEGAL_ENTITY_PARTNER_NOTIFICATION_KEY);
	}

	/**
	 * Returns true only when the cached structure changed. Events about objects missing from the
	 * index, and event types not handled here, return false.
	 */
	@Override
	protected boolean doUpdate(ModelEvent event) {
		boolean changed = false;
		if (event instanceof IdentifiableEditEvent) {
			Identifiable edited = ((IdentifiableEditEvent) event)
					.getIdentifiable();
			// search corresponding element
			if (elementsByObjectID.containsKey(edited.getObjectID())) {
				changed = elementsByObjectID.get(edited.getObjectID())
						.modelChanged(event);
			}
		} else if (event instanceof AttributeValueChangeEvent) {
			Attributable edited = ((AttributeValueChangeEvent) event)
					.getAttributable();
			if (elementsByObjectID.containsKey(edited.getObjectID())) {
				changed = elementsByObjectID.get(edited.getObjectID())
						.modelChanged(event);
			}
		} else if (event instanceof IdentifiableRemoveEvent) {
			long removedChild = ((IdentifiableRemoveEvent) event)
					.getRemovedChildOID();
			LNOLAPLegalEntityPartnerElement childElement = elementsByObjectID
					.get(removedChild);
			// kill the element of the removed child
			if (childElement != null) {
				childElement.kill();
				changed = true;
				fillIfEmpty();
			}
		} else if (event instanceof IdentifiableInsertEvent) {
			IdentifiableInsertEvent insertEvent = (IdentifiableInsertEvent) event;
			// Inserts whose parent was itself newly created are skipped here.
			if (!insertEvent.isParentNewCreated()) {
				LegalEntityPartnerElement child = (LegalEntityPartnerElement) insertEvent
						.getInsertedChild();

				// identify the right subset of this dimension
				LegalEntityPartnerDimensionSubset subset = IdentifiableManager
						.current().getIdentifiableThrowRuntimeException(
								getObjectID());

				// determine creator and insertion type
				LegalEntityPartnerHierarchyCreator hierarchyCreator = subset
						.getHierarchyCreator();
				// A null insertion type means the creator does not place this child in the subset,
				// so nothing is added, just as when the user lacks the show permission.
				ElementHierarchyType childrenType = hierarchyCreator
						.getInsertionType(child,
								(LegalEntityPartnerElement) insertEvent
										.getParent());
				// check if user should be able to see given element
				if (childrenType != null
						&& com.calnolio.permission.SecurityManager
								.current()
								.hasPermission(
										SummaPermissions.LegalEntityPartnerPermissions.SHOW_LEGAL_ENTITY_PARTNER)) {

					try {
						// An IllegalArgumentException anywhere in this block makes doUpdate return
						// false, even if an element was already added.
						hierarchyCreator.revalidateElementConfiguration();

						// Any empty element is removed before the new one is inserted.
						removeEmptyElementIfPresent();
						LNOLAPLegalEntityPartnerElement newLNOLAPElement;
						/* search parent element */
						LegalEntityPartnerElement parent = child.getParent();
						assert(parent != null) : "snh: parent is null";
						// When the parent is already cached, the new element is attached under it
						// at the child index given by the insert event.
						if (elementsByObjectID.containsKey(parent.getObjectID())) {
							LNOLAPLegalEntityPartnerElement parentElement = elementsByObjectID.get(parent.getObjectID());
							try {
								newLNOLAPElement = new LNOLAPLegalEntityPartnerElement(this, child, subset.getElementName(child), parentElement, insertEvent.getInsertedChildIndex());
								addElementWithChildren(
										child, hierarchyCreator,
										childrenType, newLNOLAPElement);
								changed = true;
							} catch (LNOLAPException e) {
								// A duplicate add is logged and changed stays false, so the branch
								// below then tries a top-level insertion.
								Logger.fatal((Data) Text.valueOf("snh: element added twice!"), e);
								fillIfEmpty();
							}
						}
						
						/*
						 * add element with given type and index, unless
						 * added above to an existing parent
						 */
						if (!changed) {
							// Example: if the creator returns 3 and the event's child index is 2,
							// the new element is placed at position 5 with no parent element.
							int insertionIndex = hierarchyCreator.getInsertionIndex(child);
							try {
								newLNOLAPElement = new LNOLAPLegalEntityPartnerElement(this, child, subset.getElementName(child), null, insertionIndex + insertEvent.getInsertedChildIndex());
								addElementWithChildren(
										child, hierarchyCreator,
										childrenType, newLNOLAPElement);
								changed = true;
							} catch (LNOLAPException e) {
								Logger.fatal((Data) Text.valueOf("snh: element added twice!"), e);
								fillIfEmpty();
							}
						}
					} catch (IllegalArgumentException e) {
						return false;
					}
				}
			}
		}
		// changed is set to true only by successful modelChanged calls, kills and inserts.
		return changed;
	}

	/**
	 * First registers olapElement through this class's addElement, so the object ID index is
	 * updated too. If the model element has sortable children, the creator adds them.
	 * THIS_AND_ALL_NEXT and ALL_NEXT pass true, while NEXT and THIS_AND_NEXT pass false. Any other
	 * type adds no children.
	 */
	private void addElementWithChildren(
			LegalEntityPartnerElement newElement,
			LegalEntityPartnerHierarchyCreator hierarchyCreator,
			ElementHierarchyType childrenType, LNOLAPLegalEntityPartnerElement olapElement) throws LNOLAPException {
		addElement(olapElement);
		if (newElement.getSortableChildren().isEmpty()) {
			return;
		}
		if (childrenType == ElementHierarchyType.THIS_AND_ALL_NEXT || childrenType == ElementHierarchyType.ALL_NEXT) {
			hierarchyCreator.handleChildren(newElement, olapElement, this,
					true);
		} else if (childrenType == ElementHierarchyType.NEXT
				|| childrenType == ElementHierarchyType.THIS_AND_NEXT) {
			hierarchyCreator.handleChildren(newElement, olapElement, this,
					false);
		}
	}
}
