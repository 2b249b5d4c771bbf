/*
 * Stores a financial dimension subset in the in-memory database: an ordered list of dimension
 * attributes, two chosen attributes for element ID and element name, a short text, a rich-text
 * description and the folder parent. Persistent values are read and written through slot helpers
 * that map each slot number onto a change-manager field index after the three inherited ones,
 * always within the current transaction. A subset is built from a name, from an XML element or as
 * a copy of another subset. XML import queues a finalizer that resolves the attributes after
 * restore. Editors exchange state through panel data maps, and listener callbacks keep the
 * attribute list in step with the attribute model, reporting edits as change events.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.AttributeModel;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.shared.datamodel.attribute.ReservedAttribute;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.biintegration.BIIntegrationUtil;
import com.calnolio.summa.database.model.biintegration.caching.OLAPCacheController;
import com.calnolio.summa.shared.biintegration.DimensionAttributeContainer;
import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.biintegration.FinancialDimensionSubsetContainer;
import com.calnolio.summa.shared.biintegration.FinancialDimensionSubsetTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract base; subclasses supply the dimension type, editability, the hierarchy creator and the
 * copy used for duplication.
 */
public abstract class FinancialDimensionSubset extends DefaultIdentifiable implements FinancialDimensionTreeElement,
		PersistentListenerSubject, PersistentListener, PersistentPropertyChangeListener, ChangeEventOwner,
		MediaDocumentProvider, PanelDataCapable, PanelDataProvider, DefaultObjectGraphMember {

	/**
	 * Order matters: panel containers and the XML export both emit attributes in this list's
	 * order.
	 */
	private PersistentList<FinancialDimensionAttribute> attributeList;
	/**
	 * These plain fields are assigned only by _ln_setFieldValue; the rest of the class reads and
	 * writes them through getSlotValue and setSlotValue.
	 */
	private FinancialDimensionAttribute elementIDAttribute;
	private FinancialDimensionAttribute elementNameAttribute;
	private String shortDescription;
	private PersistentMediaDocument description;

	private FolderElementParentSupport<FinancialDimensionFolder, FinancialDimensionTreeElement> parentSupport;

	/**
	 * Slot numbers are offsets: getSlotValue and setSlotValue add 3, so slot 0 is field index 3.
	 * They must match the case numbers in the _ln_ switch methods.
	 */
	private static int attributeListSlot = 0;
	private static int elementIDSlot = 1;
	private static int elementNameSlot = 2;
	private static int shortDescriptionSlot = 3;
	private static int descriptionSlot = 4;
	private static int parentSupportSlot = 5;
	/**
	 * Six slots plus the three indexes handled by the superclass give the 9 returned by
	 * _ln_getFieldCount.
	 */
	private static int slotCount = 6;


	/**
	 * Builds a fresh subset with a default attribute list. It throws if the enhanced name fails
	 * validation.
	 */
	protected FinancialDimensionSubset(@NotNull Name name) {

		super(name.getDataType());

		Transaction tx = Transaction.current();

		this.attributeList = new PersistentArrayList<FinancialDimensionAttribute>();

		// The description slot gets an empty document first, so later reads such as getPanelData
		// never find it unset.
		this.setSlotValue(new PersistentMediaDocument(), descriptionSlot, tx);

		this.parentSupport = new FolderElementParentSupport<FinancialDimensionFolder, FinancialDimensionTreeElement>();

		// The name is enhanced before validation, so the duplicate and reserved-name checks see
		// the final form.
		Name tmp = BIIntegrationUtil.enhance(name);

		validateName(tmp);

		// Sets the name without firing events; unlike setName, this records no separate rename
		// change event.
		setNameWithoutFiring(tmp);

		ReservedAttributeWrapper oidWrapper = new ReservedAttributeWrapper(ReservedAttribute.OID);
		// The OID wrapper becomes the element ID and, below, the NAME wrapper becomes the element
		// name.
		this.setSlotValue(oidWrapper, elementIDSlot, tx);

		ReservedAttributeWrapper nameWrapper = new ReservedAttributeWrapper(ReservedAttribute.NAME);
		this.setSlotValue(nameWrapper, elementNameSlot, tx);

		// The same wrapper objects are also put in the list, so subjectKilled can match a removed
		// list entry against the element ID or name slot.
		attributeList.add(getElementIDAttribute());
		attributeList.add(getElementNameAttribute());

		// Three more reserved wrappers follow, giving a default list of five in order: OID, NAME,
		// ROWFORMATID, ICONID, TYPE.
		ReservedAttributeWrapper rowFormatWrapper = new ReservedAttributeWrapper(ReservedAttribute.ROWFORMATID);
		attributeList.add(rowFormatWrapper);

		ReservedAttributeWrapper iconWrapper = new ReservedAttributeWrapper(ReservedAttribute.ICONID);
		attributeList.add(iconWrapper);

		ReservedAttributeWrapper typeWrapper = new ReservedAttributeWrapper(ReservedAttribute.TYPE);
		attributeList.add(typeWrapper);

		// An empty short description keeps getDescription from returning null for a new subset.
		this.setSlotValue("", shortDescriptionSlot, tx);

		// Records the creation change event with code 1005; the copy constructor records the same
		// code.
		ChangeEventService.get().create(this, 1005);

		// Fires only after the list is filled, so the listener registration done by register
		// covers all five attributes.
		fireListenerModified();

	}

	/**
	 * XML restore path: the short text and description are read at once, but the attributes and
	 * the two chosen attributes are set later by AttributeFinalizer.
	 */
	protected FinancialDimensionSubset(LNElement element) {

		super(element);

		Transaction tx = Transaction.current();

		this.attributeList = new PersistentArrayList<FinancialDimensionAttribute>();

		this.setSlotValue(new PersistentMediaDocument(), descriptionSlot, tx);

		this.parentSupport = new FolderElementParentSupport<FinancialDimensionFolder, FinancialDimensionTreeElement>();

		importAttributes(element);
	}

	/**
	 * Duplicates another subset under a new name derived from the source name.
	 */
	protected FinancialDimensionSubset(FinancialDimensionSubset finDimSubset) {

		super();

		Transaction tx = Transaction.current();

		this.attributeList = new PersistentArrayList<FinancialDimensionAttribute>();

		this.setSlotValue(new PersistentMediaDocument(), descriptionSlot, tx);

		this.parentSupport = new FolderElementParentSupport<FinancialDimensionFolder, FinancialDimensionTreeElement>();

		// The postfixed name is built against every dimension the BI integration manager holds, so
		// the copy does not reuse an existing name.
		Name name = BIIntegrationUtil.getNameWithPostfix(finDimSubset.getObjectID(), finDimSubset.getName(), SummaRoot
				.current().getBIIntegrationManager().getAllDimensionsIterator());

		this.setNameWithoutFiring((NameData) name);

		// Each attribute is copied with createCopy, so the two subsets share no attribute objects
		// in their lists.
		for (FinancialDimensionAttribute att : finDimSubset.attributeList) {
			attributeList.add(att.createCopy());
		}

		FinancialDimensionAttribute elementIDAtt = finDimSubset.getElementIDAttribute();
		// The element ID and name get their own copies, separate from the objects just added to
		// the list.
		this.setSlotValue(elementIDAtt.createCopy(), elementIDSlot, tx);

		FinancialDimensionAttribute elementNameAtt = finDimSubset.getElementNameAttribute();
		this.setSlotValue(elementNameAtt.createCopy(), elementNameSlot, tx);

		this.setSlotValue(finDimSubset.getSlotValue(shortDescriptionSlot, tx), shortDescriptionSlot, tx);

		PersistentMediaDocument description = (PersistentMediaDocument) finDimSubset.getSlotValue(descriptionSlot, tx);
		// The description is copied and tied to this object's ID rather than left pointing at the
		// source subset.
		this.setSlotValue(PersistentMediaDocument.createCopy(description, getObjectID()), descriptionSlot, tx);

		ChangeEventService.get().create(this, 1005);

		fireListenerModified();

	}

	@Override
	@NotNull
	public Symbol getSymbol() {
		return Symbol.BII_NODE;
	}

	@Override
	public short getChangeEventCategoryID() {
		return 124;
	}

	@Override
	public Name getName() {
		return (Name) getNameData();
	}

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {

		Transaction tx = Transaction.current();

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("name", getNameData());
		result.put("type",
				UIText.textDE("Financial Dimension Subset - %1").param("%1", getType().getTypeName()).build());



		result.put("keyOID", getObjectID());

		result.put("dimensionType", this.getType());

		String ShortDescription = (String) getSlotValue(shortDescriptionSlot, tx);
		result.put("shortDescription", ShortDescription);

		PersistentMediaDocument pMD = (PersistentMediaDocument) getSlotValue(descriptionSlot, tx);
		// The stored document is turned into a MediaDocument for the panel, and setPanelData later
		// merges an edited one back into the stored document.
		MediaDocument mDescription = pMD.createMediaDocument();
		result.put("description", mDescription);

		result.put("attributeList", getDimensionAttributeContainerList());


		// The chosen attributes are sent as containers, like the list entries, so the editor can
		// match them against the list.
		result.put("elementIDAttribute", this.getElementIDAttribute().createContainer());
		result.put("elementNameAttribute", getElementNameAttribute().createContainer());

		return result;

	}

	@Override
	public void setPanelData(Map<String, Object> data) {

		Transaction tx = Transaction.current();

		NameData name = (NameData) data.get("name");
		setName(name);

		@SuppressWarnings("unchecked")
		List<DimensionAttributeContainer> attributeList = (List<DimensionAttributeContainer>) data.get("attributeList");
		// Duplicate containers collapse to one entry; see setAttributeContainers.
		setAttributeContainers(attributeList);

		DimensionAttributeContainer attContainer = (DimensionAttributeContainer) data.get("elementNameAttribute");
		// A new wrapper is built from the container, so the element name is matched to list
		// entries by equality, not by identity.
		FinancialDimensionAttribute att = this.createAttributeWrapper(attContainer);
		setElementNameAttribute(att);

		String shortDescription = (String) data.get("shortDescription");
		setSlotValue(shortDescription, shortDescriptionSlot, tx);

		MediaDocument description = (MediaDocument) data.get("description");
		((PersistentMediaDocument) this.getSlotValue(descriptionSlot, tx)).updateBy(description, this.getObjectID());

		scheduleModelEditEvent();

		// Records an edit change event with code 1007, the same code setName uses for renames.
		ChangeEventService.get().create(this, 1007);

	}

	/**
	 * Returns the short text from shortDescriptionSlot, not the rich-text description document.
	 */
	public String getDescription() {

		Transaction tx = Transaction.current();

		return (String) this.getSlotValue(shortDescriptionSlot, tx);

	}


	@Override
	public abstract FinancialDimensionSubset createCopy();

	public abstract DimensionType getType();

	@Override
	@NotNull
	public NameData getWorkspaceName() {
		return UIName.DE("BI-Integration");
	}

	public abstract boolean isEditable();

	public abstract HierarchyCreator getHierarchyCreator();

	@Override
	public void register(ListenerRegistrationHelper helper) {
		for (FinancialDimensionAttribute a : attributeList) {
			a.register(helper);
		}
		helper.register(AttributeModel.getPersistentNotificationKey());
	}

	@Override
	public void propertyChange(PersistentNotificationKey key, PropertyChangeEvent event) {
		Transaction tx = Transaction.current();

		if (!ModelRoot.isModelInitialized())
			return;
		FinancialDimensionAttribute elementNameAtt = (FinancialDimensionAttribute) getSlotValue(elementNameSlot, tx);
		String localeKey = ReservedAttribute.USER_DEPENDENT_MODEL_LOCALE.getKey();
		// A subset whose element name is any other attribute ignores attribute model changes
		// entirely.
		if (!elementNameAtt.getKey().equals(localeKey))
			return;

		if (!key.equals(AttributeModel.getPersistentNotificationKey()))
			return;

		if (!(event.getEventType() == PropertyChangeEvent.EventType.Add)) {
			if (!(event.getEventType() == PropertyChangeEvent.EventType.Edit))
				return;
			if (!(event.getOwner() instanceof PersistentAttribute))
				return;
			handleAttributeEdit(event);
		}
		else {
			DefaultPropertyChangeEvent dpce = (DefaultPropertyChangeEvent) event;
			handleAttributeAdd(dpce);
		}

	}

	@Override
	public void subjectKilled(PersistentListenerSubject persistentListenerSubject) {

		Transaction tx = Transaction.current();

		Iterator<FinancialDimensionAttribute> iterator = this.attributeList.iterator();
		for (FinancialDimensionAttribute att; iterator.hasNext();) {
			att = iterator.next();
			if (att.shouldRemove(persistentListenerSubject)) {
				// Removal goes through the iterator so the loop carries on over the remaining
				// entries.
				iterator.remove();
				FinancialDimensionAttribute OIDAttribute = (FinancialDimensionAttribute) getSlotValue(elementIDSlot, tx);
				if (att.equals(OIDAttribute)) {
					// The element ID replacement is chosen with the same isAllowedAsElementName
					// test as the element name.
					for (FinancialDimensionAttribute rotA : attributeList) {
						boolean isAllowedAsElementName = rotA.isAllowedAsElementName();
						if (isAllowedAsElementName) {
							this.setSlotValue(rotA, elementIDSlot, tx);
							break;
						}
					}
				}
				FinancialDimensionAttribute NameAttribute = (FinancialDimensionAttribute) getSlotValue(elementNameSlot, tx);
				if (att.equals(NameAttribute)) {
					for (FinancialDimensionAttribute rotA : attributeList) {
						boolean isAllowedAsElementName = rotA.isAllowedAsElementName();
						if (isAllowedAsElementName) {
							this.setSlotValue(rotA, elementNameSlot, tx);
							break;
						}
					}
				}

			}
		}

		// Scheduled even when nothing was removed.
		scheduleModelEditEvent();
	}

	@Override
	public final FinancialDimensionFolder getParent() {
		return parentSupport.getParent();
	}

	@Override
	public final void setParent(Folder newParent) {
		parentSupport.setParent(newParent, this);
	}

	/**
	 * Returns a new list of containers in list order; changing it does not touch the stored list.
	 */
	public List<DimensionAttributeContainer> getDimensionAttributeContainerList() {
		List<DimensionAttributeContainer> result = new ArrayList<DimensionAttributeContainer>();

		for (FinancialDimensionAttribute att : attributeList) {
			result.add(att.createContainer());
		}

		return result;
	}

	public FinancialDimensionAttribute getElementIDAttribute() {
		Transaction tx = Transaction.current();
		FinancialDimensionAttribute elementIDAttribute;
		elementIDAttribute = (FinancialDimensionAttribute) getSlotValue(elementIDSlot, tx);

		return elementIDAttribute;
	}

	public FinancialDimensionAttribute getElementNameAttribute() {
		Transaction tx = Transaction.current();
		FinancialDimensionAttribute elementNameAttribute;
		elementNameAttribute = (FinancialDimensionAttribute) getSlotValue(elementNameSlot, tx);
		return elementNameAttribute;
	}

	@Override
	public boolean isFolder() {
		return false;
	}


	@Override
	public TreeDataNode createIdentifiableView() {
		return createTreeDataNode(getSymbol(), Resources.FORMAT_CONTENT_BLUE);
	}

	@Override
	public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int color) {

		FinancialDimensionSubsetTreeDataNode node = new FinancialDimensionSubsetTreeDataNode(this.getObjectID(),
				(NameData) this.getNameData(), this.getClass().getName(), this.getType(), getDescription(),
				this.isEditable(), symbol, color);
		node.setShowChangeEventProtocolEnabled();

		return node;
	}

	public FinancialDimensionSubsetContainer getDimensionContainer() {
		return new FinancialDimensionSubsetContainer(this.getNameData(), this.getObjectID(), this.getType(),
				this.getDescription(), this.isEditable());
	}

	@Override
	public InternalNavigationPoint createNavigationPoint() throws NavigationException {
		return new ObjectIDNavigationPoint("businessIntelligenceIntegration_", getNameData(), getObjectID());
	}

	@Override
	public NotificationKey getNotificationKey() {
		return OLAPCacheController.FINANCIAL_DIMENSION_NOTIFICATION_KEY;
	}

	@Override
	public boolean match(@NotNull SearchContext context) {
		Transaction tx = Transaction.current();

		if (context.found(getNameAsString()))
			return true;
		if (((PersistentMediaDocument) getSlotValue(descriptionSlot, tx)) == null)
			return false;
		else if (((PersistentMediaDocument) getSlotValue(descriptionSlot, tx)).search(context))
			return true;
		else
			return false;
	}

	@Override
	@NotNull
	public List<? extends SearchElement> getChildren() {
		return Collections.emptyList();
	}

	@Override
	public MediaDocument getMediaDocument() {
		Transaction tx = Transaction.current();

		PersistentMediaDocument description = (PersistentMediaDocument) getSlotValue(descriptionSlot, tx);
		return PersistentMediaDocument.toMediaDocument(description);
	}

	@Override
	protected final int getListIndex() {
		return parentSupport.getListIndex(this);
	}

	@Override
	protected boolean setName(NameData name, boolean fireEvents) {
		Name tmp = BIIntegrationUtil.enhance((Name) name);

		if (Util.equals(this.getNameData(), tmp))
			return false;

		validateName(tmp);

		ChangeEventService ces = ChangeEventService.get();
		ces.create(this, 1007, new ChangeEventParameter[] { new NameParameter(tmp) });

		return super.setName(tmp, fireEvents);
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> optionalStructureChangeHints) {
		Transaction tx = Transaction.current();

		PersistentMediaDocument description = PersistentMediaDocument.delete((PersistentMediaDocument) this
				.getSlotValue(descriptionSlot, tx));
		this.setSlotValue(description, descriptionSlot, tx);

		ChangeEventService cmes = ChangeEventService.get();

		cmes.create(this, 1008, new HiddenNameParameter(getNameData()));

		super.doKill(optionalStructureChangeHints);

	}

	private void handleAttributeEdit(PropertyChangeEvent event) {
		// Adds a model-locale attribute only if no list entry has the same key, so repeated edit
		// events do not add duplicates.
		PersistentAttribute attribute = (PersistentAttribute) event.getOwner();

		if (!attribute.isModelLocale())
			return;

		boolean hit = false;
		for (FinancialDimensionAttribute a : attributeList) {
			if (a.getKey().equals(attribute.getKey())) {
				hit = true;
				break;
			}
		}

		if (!hit) {
			// The listener is refreshed after adding, so the new attribute is registered too.
			this.attributeList.add(new PersistentAttributeWrapper(attribute));

			fireListenerModified();
			scheduleModelEditEvent();

		}

	}

	private void handleAttributeAdd(DefaultPropertyChangeEvent dpce) {
		// Unlike handleAttributeEdit, this does no key check before adding a model-locale
		// attribute.
		PersistentAttribute att = (PersistentAttribute) dpce.getNewValue();
		if (!att.isModelLocale())
			return;
		attributeList.add(new PersistentAttributeWrapper(att));

		fireListenerModified();
		scheduleModelEditEvent();
	}

	private void validateName(Name tmp) {
		// Runs BIIntegrationUtil.checkName against every dimension, then rejects the reserved name
		// "Measures" in any case, such as "measures" or "MEASURES", with a user-facing
		// IllegalUserActionException.
		BIIntegrationUtil.checkName(this.getObjectID(), tmp, SummaRoot.current().getBIIntegrationManager()
				.getAllDimensionsIterator());
		if (tmp.stringValue().equalsIgnoreCase("Measures"))
			throw new IllegalUserActionException(UIText
					.textDE(
							"Der Name '%1' ist f\u00fcr die interne Verwendung reserviert. Bitte w\u00e4hlen Sie einen anderen Namen!")
					.param("%1", Text.safeValueOf(tmp)).build());
	}

	private FinancialDimensionAttribute createAttributeWrapper(DimensionAttributeContainer container) {


		FinancialDimensionAttribute att;
		if (container.isReservedAttribute()) {
			att = new ReservedAttributeWrapper(container.getReservedAttribute());
		}
		else {
			att = new PersistentAttributeWrapper(SummaRoot.current().getAttributeModel()
					.getAttribute(container.getKey()));
		}
		return att;

	}

	private void setAttributeContainers(List<DimensionAttributeContainer> attributeList) {

		List<FinancialDimensionAttribute> tmpAttributeList = new ArrayList<FinancialDimensionAttribute>();

		for (DimensionAttributeContainer container : attributeList) {

			FinancialDimensionAttribute att = createAttributeWrapper(container);

			if (!tmpAttributeList.contains(att))
				tmpAttributeList.add(att);

		}
		replaceAttributes(tmpAttributeList);
	}

	private void replaceAttributes(List<FinancialDimensionAttribute> attributeList) {
		// Clears and refills the persistent list rather than replacing it, then fires so listener
		// registrations follow the new attributes.
		this.attributeList.clear();
		this.attributeList.addAll(attributeList);
		fireListenerModified();
	}

	public void setElementIDAttribute(FinancialDimensionAttribute elementIDAttribute) {
		// Stores the attribute in the slot without adding it to the attribute list.
		Transaction tx = Transaction.current();
		this.setSlotValue(elementIDAttribute, elementIDSlot, tx);
		fireListenerModified();
	}

	public void setElementNameAttribute(FinancialDimensionAttribute elementNameAttribute) {
		Transaction tx = Transaction.current();
		this.setSlotValue(elementNameAttribute, elementNameSlot, tx);
		fireListenerModified();
	}

	private void importAttributes(LNElement element) {
		// Reads the attribute child elements and the two chosen-attribute children now, but
		// resolves them into wrappers only when the global import finalizer runs.
		Transaction tx = Transaction.current();
		List<LNElement> attributeElements = element.getChildren("FinancialDimensionAttribute");
		LNElement elementIDAttributeElement = element.getChild("ElementIDAttribute");
		LNElement elementNameAttributeElement = element.getChild("ElementNameAttribute");

		XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(
				new AttributeFinalizer(getObjectID(), attributeElements, elementIDAttributeElement,
						elementNameAttributeElement));

		// A missing shortDescription attribute becomes an empty string.
		String shortDescription = XMLUtil.getString(element, "shortDescription", "");
		this.setSlotValue(shortDescription, shortDescriptionSlot, tx);

		PersistentMediaDocument description = PersistentMediaDocument.fromXMLElement(element, "Description", null,
				this.getObjectID());
		this.setSlotValue(description, descriptionSlot, tx);
	}

	private static class AttributeFinalizer implements XMLImportFinalizer.Finalizer {

		private final long ownerId;
		private final List<LNElement> attributeElements;
		private final LNElement elementIDElement;
		private final LNElement elementNameElement;

		private AttributeFinalizer(long ownerId, List<LNElement> attributeElements, LNElement elementIDElement,
				LNElement elementNameElement ) {
			this.ownerId = ownerId;
			this.attributeElements = attributeElements;
			this.elementIDElement = elementIDElement;
			this.elementNameElement = elementNameElement;
		}

		@Override
		public void execute() {
			FinancialDimensionSubset restoredObject = (FinancialDimensionSubset) XMLRestoreContext
					.getIdentifiableThrowRuntimeException(ownerId);
			List<FinancialDimensionAttribute> attributeList = new ArrayList<FinancialDimensionAttribute>(
					attributeElements.size());
			for (LNElement e : attributeElements) {
				attributeList.add(createAttribute(e));
			}
			restoredObject.replaceAttributes(attributeList);
			restoredObject.setElementIDAttribute(createAttribute(elementIDElement));

			if (elementNameElement == null) {
				for (FinancialDimensionAttribute a : attributeList) {
					if (a.getKey().equals(ReservedAttribute.NAME.getKey())) {
						restoredObject.setElementNameAttribute(a);
						break;
					}
				}
				if (restoredObject.getElementNameAttribute() == null) {
					restoredObject.setElementNameAttribute(new ReservedAttributeWrapper(ReservedAttribute.OID));
				}
			} else {
				restoredObject.setElementNameAttribute(createAttribute(elementNameElement));
			}
		}

		private FinancialDimensionAttribute createAttribute(LNElement attributeElement) {
			// The element's "type" attribute selects the wrapper class; any other value throws
			// IllegalStateException.
			FinancialDimensionAttribute result;
			String type = XMLUtil.getString(attributeElement, "type");
			switch (type) {
			case "persistentAttributeWrapper":
				result = new PersistentAttributeWrapper(attributeElement);
				break;
			case "reservedAttributeWrapper":
				result = new ReservedAttributeWrapper(attributeElement);
				break;
			default:
				throw new IllegalStateException("snh: unknown attribute element!");
			}
			return result;
		}

	}

	public LNElement getLNXMLElement(String childName) {
		// Writes the element under the child names importAttributes reads back: each list entry as
		// "FinancialDimensionAttribute", then "ElementIDAttribute", "ElementNameAttribute", the
		// "Description" content and the shortDescription attribute. The leaf marker identifies the
		// element type in the BI integration tree.
		Transaction tx = Transaction.current();
		LNElement result = super.getLNXMLElement(childName, true);
		result.setAttribute("BIIntegrationTreeType", "leaf");

		for (FinancialDimensionAttribute att : attributeList) {
			result.addChild(att.getXMLElement("FinancialDimensionAttribute"));
		}

		result.addChild(((FinancialDimensionAttribute) getSlotValue(elementIDSlot, tx))
				.getXMLElement("ElementIDAttribute"));
		result.addChild(((FinancialDimensionAttribute) getSlotValue(elementNameSlot, tx))
				.getXMLElement("ElementNameAttribute"));

		PersistentMediaDocument description = ((PersistentMediaDocument) getSlotValue(descriptionSlot, tx));
		PersistentMediaDocument.fillXMLElement(result, description, "Description");

		result.setAttribute("shortDescription", XMLUtil.toString(((String) getSlotValue(shortDescriptionSlot, tx))));
		return result;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index < 3)
			return super._ln_getFieldValue(index);
		switch (index - 3) {
		default:
			throw new IllegalStateException("wrong index: " + index);
		case 0:
			return attributeList;
		case 1:
			return elementIDAttribute;
		case 2:
			return elementNameAttribute;
		case 3:
			return shortDescription;
		case 4:
			return description;
		case 5:
			return parentSupport;
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < 3) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - 3) {
		default:
			throw new IllegalStateException("wrong index: " + index);
		case 0:
			this.attributeList = (PersistentList<FinancialDimensionAttribute>) value;
			return;
		case 1:
			this.elementIDAttribute = (FinancialDimensionAttribute) value;
			return;
		case 2:
			this.elementNameAttribute = (FinancialDimensionAttribute) value;
			return;
		case 3:
			this.shortDescription = (String) value;
			return;
		case 4:
			this.description = (PersistentMediaDocument) value;
			return;
		case 5:
			this.parentSupport = (FolderElementParentSupport<FinancialDimensionFolder, FinancialDimensionTreeElement>) value;
			return;
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 9;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < 3)
			return super._ln_getFieldName(index);
		switch (index - 3) {
		default:
			throw new IllegalStateException("wrong index: " + index);
		case 0:
			return "attributeList";
		case 1:
			return "elementIDAttribute";
		case 2:
			return "elementNameAttribute";
		case 3:
			return "shortDescription";
		case 4:
			return "description";
		case 5:
			return "parentSupport";
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < 3)
			return super._ln_isSwappedField(index);
		switch (index - 3) {
		default:
			throw new IllegalStateException("wrong index: " + index);
		case 0:
			return false;
		case 1:
			return false;
		case 2:
			return false;
		case 3:
			return false;
		case 4:
			return false;
		case 5:
			return false;
		}
	}

	private Object getSlotValue(int slot, Transaction tx) {
		// Reads through the transaction's change manager at index slot + 3. Example:
		// shortDescriptionSlot 3 reads field 6.
		return this._ln_getChangeManager(tx).getFieldValue(this, slot + 3, tx);
	}

	private void setSlotValue(Object value, int slot, Transaction tx) {
		// Writes through the same change manager and index mapping as getSlotValue.
		_ln_getChangeManager(tx).setFieldValue(this, slot + 3, value, tx);
	}

	private Object readSwapSlot(int slot, Transaction tx) {
		// Swap data is addressed after the superclass's reported field count rather than after a
		// fixed 3.
		return tx.readSwapData(this, slot + super._ln_getFieldCount());
	}

	private void writeSwapSlot(Object value, int slot, Transaction tx) {
		// The value is cast to Data, so it must be a Data instance.
		tx.writeSwapData(this, slot + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Passes straight to the superclass and initialises no slots here.
	 */
	public FinancialDimensionSubset(LogConstructorElement logConstructorElement) {
		super(logConstructorElement);
	}

	public FinancialDimensionSubset(InstanceConstructorElement instanceConstructorElement) {
		super(instanceConstructorElement);
	}

}
