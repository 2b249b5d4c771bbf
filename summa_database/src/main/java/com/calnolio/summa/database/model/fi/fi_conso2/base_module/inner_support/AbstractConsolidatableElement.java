/*
 * Base class for the nodes of a consolidation workspace tree. Each node's state lives in five
 * slots that are read and written through the current transaction's change manager. Workspace-wide
 * data such as the OID, namespace, default row format and tree nodes comes from the
 * WorkspaceDelegate that each subclass supplies. Three support objects (child-parent, description,
 * icon/row-format) are created fresh, copied from a source element, or rebuilt from XML, and
 * getLNXMLElement writes them back under the same child names. Create, edit and delete actions
 * raise change events 1005, 1007 and 1008, and getPanelData and setPanelData exchange the editable
 * state as a string-keyed map.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support;

import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.folder.FolderProperties;
import com.calnolio.identifiable.database.model.listener.FinancialAreaDependencyManager;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.util.DescriptionSupport;
import com.calnolio.identifiable.database.model.util.DescriptionSupportHolder;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.AttributableUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.WorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.BookingEntryOptimizationDetailHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.FinancialChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.iconrowformatsupport.IconRowFormatHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.iconrowformatsupport.IconRowFormatSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.structurevalidation.WorkspaceStructureValidator;
import com.calnolio.summa.database.model.financial.comment.CommentManager;
import com.calnolio.summa.shared.datamodel.SummaOptionalStructureChangeHint;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;
import org.eclipse.collections.impl.set.mutable.UnifiedSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T is the element type of the tree; self() casts this to T unchecked, so passing this to the
 * delegate as T only holds if the concrete subclass is a T.
 */
public abstract class AbstractConsolidatableElement<T extends ConsolidatableElement<T>> extends DefaultIdentifiable
		implements MediaDocumentProvider, ManagedNameIdentifiable, ChangeEventOwner, FolderProperties,
		ChildParentSupportHolder<T>, DescriptionSupportHolder, BookingEntryOptimizationDetailHandler, IconRowFormatHolder,
		PanelDataCapable, PanelDataProvider, DefaultObjectGraphMember {

	/**
	 * These raw fields are touched only by _ln_getFieldValue and _ln_setFieldValue; every other
	 * method goes through readField and writeField with a transaction, using the slot numbers
	 * declared further down.
	 */
	private DefaultChildParentSupport<T> childParentSupport;

	private DescriptionSupport descriptionSupport;

	private IconRowFormatSupport iconRowFormatSupport;

	private URIPathSegment segment;

	private int listIndex;

	@Override
	protected void domainIDChanged() {
		// The transaction is taken before super.domainIDChanged() runs; afterwards the new domain
		// ID is encoded into the URI path segment.
		Transaction transaction = Transaction.current();
		super.domainIDChanged();
		// This is the only write to segmentSlot in this class, so the path segment follows every
		// domain ID change.
		this.writeField(URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(this.getDomainID())), segmentSlot, transaction);
	}

	public URIPathSegment getPathSegment() {
		Transaction transaction = Transaction.current();
		// Returns the value written by domainIDChanged.
		return (URIPathSegment) this.readField(segmentSlot, transaction);
	}
	
	/**
	 * Creates a notification key for the delegate class of every organisation element type.
	 * 
	 * @return The set of notification keys
	 */
	public static Set<NotificationKey> createNotificationKeys() { 
		// A set is used, so element types that share a delegate class name produce one key.
		Set<NotificationKey> result = new UnifiedSet<>();
		for ( OrganisationElementMetaData element : OrganisationElementMetaData.values() ) {
			String className = element.getDelegateClassName();
			result.add( new ClassNotificationKey( className ) );
		}
		return result;
	}

	/**
	 * Order matters: listIndex is set to 0, the supports are built, the 1005 creation event is
	 * raised, and only then is the name set.
	 */
	public AbstractConsolidatableElement(@NotNull NameData name, boolean sendCreateEvents) {
		super(name.getDataType());
		Transaction transaction = Transaction.current();
		this.writeField(Integer.valueOf(0), listIndexSlot, transaction);
		this.initSupports();
		if (this.isChangeEventEnabled()) {
			// 1005: creation event
			ChangeEventService.get().create(this, this.asContextProvider(this), 1005, new ChangeEventParameter[0]);
		}
		// setName compares the name against the one held after super(name.getDataType()). If they
		// differ, it adds a 1007 event carrying the name, whatever the value of sendCreateEvents.
		this.setName(name, sendCreateEvents);
	}

	/**
	 * Restores an element with a known OID: the supports are built, but no creation event is
	 * raised and this class does not call setName.
	 */
	public AbstractConsolidatableElement(long oid, NameData name) {
		super(oid, name);
		Transaction transaction = Transaction.current();
		this.writeField(Integer.valueOf(0), listIndexSlot, transaction);
		this.initSupports();
	}

	@Override
	public final void setListIndex(int listIndex) {
		Transaction transaction = Transaction.current();
		this.writeField(Integer.valueOf(listIndex), listIndexSlot, transaction);
	}

	@Override
	public final int getListIndex() {
		Transaction transaction = Transaction.current();
		return (Integer) this.readField(listIndexSlot, transaction);
	}

	public AbstractConsolidatableElement(long oid, int domainID, NameData name) {
		super(oid, domainID, name);
		Transaction transaction = Transaction.current();
		this.writeField(Integer.valueOf(0), listIndexSlot, transaction);
		this.initSupports();
	}

	/**
	 * Rebuilds the supports from XML instead of creating them fresh. No change event is raised,
	 * and listIndex restarts at 0 because getLNXMLElement does not write it.
	 */
	public AbstractConsolidatableElement(LNElement xmlElement) {
		super(xmlElement);
		Transaction transaction = Transaction.current();
		this.writeField(Integer.valueOf(0), listIndexSlot, transaction);
		this.initFromXML(xmlElement);
	}

	protected AbstractConsolidatableElement(AbstractConsolidatableElement<T> source) {
		// Delegating to the name constructor builds fresh supports and raises 1005. The three
		// lines below then replace those supports with copies of the source's supports, made for
		// this element.
		this(source.getNameData(), true);
		Transaction transaction = Transaction.current();
		this.writeField(((DefaultChildParentSupport<T>) source.readField(childParentSlot, transaction)).createCopy(this), childParentSlot, transaction);
		this.writeField(((DescriptionSupport) source.readField(descriptionSlot, transaction)).createCopy(this), descriptionSlot, transaction);
		this.writeField(((IconRowFormatSupport) source.readField(iconRowFormatSlot, transaction)).createCopy(this), iconRowFormatSlot, transaction);
	}

	@Override
	@Nullable
	public Set<Permission> getWriteAccessPermissions() {
		// The permissions belong to the workspace object found by getWorkspaceOID(), not to this
		// element.
		return IdentifiableManager.current().getIdentifiableThrowRuntimeException(this.getWorkspaceOID()).getWriteAccessPermissions();
	}

	@Override
	@NotNull
	public final DefaultChildParentSupport<T> getChildParentSupport() {
		Transaction transaction = Transaction.current();
		return (DefaultChildParentSupport<T>) this.readField(childParentSlot, transaction);
	}

	@Override
	public TreeDataNode createIdentifiableView() {
		// Combines the current symbol and row format ID with the delegate's default tree node.
		return this.createTreeDataNode(this.getSymbol(), this.getRowFormatID());
	}

	@NotNull
	public final Optional<@NotNull String> getOptionalNameToManage() {
		// Optional.of never yields an empty Optional; a null name string throws
		// NullPointerException instead.
		return Optional.of(this.getNameAsString());
	}

	@Override
	@NotNull
	public final NameData getWorkspaceName() {
		// The cast assumes the delegate's workspace name is a NameData.
		return (NameData) this.getAreaWorkspaceDelegate().getWorkspaceName();
	}

	@Override
	public final String getNamespace() {
		return this.getAreaWorkspaceDelegate().getNamespace();
	}

	public List<NameData> getPathToParent() {
		return this.getChildParentSupport().getPathToParent();
	}

	/** This element as an element of its own tree. */
	@SuppressWarnings("unchecked")
	private T self() {
		// Unchecked: the cast does not fail here, only later where the value is used as a concrete
		// T.
		return (T) this;
	}

	@Override
	public final InternalNavigationPoint createNavigationPoint() throws NavigationException {
		return this.getAreaWorkspaceDelegate().createNavigationPoint(self());
	}

	@Override
	public ConsolidatableElementTreeDataNode createTreeDataNode() {
		// A subclass or delegate that builds a node of another type makes this cast throw
		// ClassCastException.
		return (ConsolidatableElementTreeDataNode) this.createIdentifiableView();
	}

	@Override
	public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		return this.getAreaWorkspaceDelegate().createDefaultTreeDataNode(symbol, rowFormatID, self());
	}

	@Override
	public final long getWorkspaceOID() {
		return this.getAreaWorkspaceDelegate().getWorkspaceOID();
	}

	protected abstract WorkspaceDelegate<T> getAreaWorkspaceDelegate();

	@NotNull
	public NameData getType() {
		// Unlike getDefaultSymbol, there is no null check on getMetaData() here.
		return this.getMetaData().getLabelName();
	}

	@Override
	@NotNull
	public Data getAttributableTypeDescription() {
		return (Data) this.getType();
	}

	@NotNull
	public Map<String, Object> getPanelData() {
		// The keys must match those that setPanelData reads. oid, key_type,
		// attributableDimensionType and isFolderGeneralPropertiesEditable are output only.
		Map<String, Object> result = new UnifiedMap<>();
		result.put("oid", this.getObjectID());
		result.put("name", this.getNameData());
		result.put("symbol", this.getSymbol());
		result.put("rowFormatID", this.getRowFormatID());
		result.put("descriptionMediaDocument", this.getMediaDocument());
		result.put("key_type", this.getType());
		// Always true, so the client is always told the general properties are editable.
		boolean workspaceAttributeValueEditable = true;

		// The attribute values are copied into a new map, so the panel gets a snapshot rather than
		// the model's map.
		result.put("attributeValueMap", new UnifiedMap<>(ModelRoot.current().getAttributeValueModel().getAttributeValueMap(this)));
		result.put("attributableDimensionType", this.getAttributableDimensionType().name());
		result.put("isFolderGeneralPropertiesEditable", workspaceAttributeValueEditable);
		return result;
	}

	public void setPanelData(Map<String, Object> data) {
		// One save raises several 1007 events: setName adds one only when the name changed,
		// setSymbol and setRowFormatID add one each even if nothing changed, and a final one
		// follows the attribute update.
		this.setName((NameData) data.get("name"));
		this.setSymbol((Symbol) data.get("symbol"));
		// A missing or null rowFormatID entry throws NullPointerException when it is unboxed.
		this.setRowFormatID((Integer) data.get("rowFormatID"));
		this.getDescriptionSupport().setMediaDocument((MediaDocument) data.get("descriptionMediaDocument"));
		Map valuesToStore = (Map) data.get("attributeValueMap");
		// The attribute values are written by object ID through the model, not through this
		// element's slots.
		ModelRoot.current().getAttributeValueModel().updateAttributeValues(this.getObjectID(), valuesToStore);
		if (this.isChangeEventEnabled()) {
			// 1007: edit event
			ChangeEventService.get().create(this, this.asContextProvider(this), 1007, new ChangeEventParameter[0]);
		}
		this.scheduleModelEditEvent();
	}

	private ChangeEventContextProvider asContextProvider(Identifiable id) {
		// Yields null when the element is not a context provider; the event is then created
		// without a context.
		return (id instanceof ChangeEventContextProvider) ? (ChangeEventContextProvider) id : null;
	}

	/** The form the element interfaces declare (the raw NameData). */
	@Override
	public void setName(NameData name) {
		// Always sends events.
		setName(name, true);
	}

	@Override
	public boolean setName(NameData name, boolean sendEvents) {
		// Equal names (both null included) return false at once: no event is raised, super.setName
		// is not called and the parent chain is not walked.
		if (Objects.equals(this.getNameData(), name)) {
			return false;
		}
		if (this.isChangeEventEnabled()) {
			// This event is raised before the name changes, and it is raised even when sendEvents
			// is false.
			ChangeEventService.get().create(this, this.asContextProvider(this), 1007,
					new ChangeEventParameter[]{new NameParameter(name)});
		}
		boolean result = super.setName(name, sendEvents);
		// The chain is walked only after super.setName has stored the new name.
		this.checkParentChain();
		return result;
	}

	/**
	 * An empty name skips the walk. Otherwise it climbs the parent chain, calling subjectChanged
	 * for this element and then for each ancestor, and stops when that returns true, when the chain
	 * ends, or at an ancestor with object ID 1401 or 4601, which is not notified.
	 */
	private void checkParentChain() {
		if (this.getName().stringValue().length() == 0) {
			return;
		}
		PersistentListenerSubject subject = this;
		ChildParentSupportHolder<?> parent = (ChildParentSupportHolder<?>) this.getChildParentSupport().getParent();
		// subjectChanged runs before the null check, so this element is notified even without a
		// parent. Example: element E with parent P whose OID is 1401. subjectChanged(E) returns
		// false, P is not null, and the 1401 check returns, so P is not notified.
		while (!FinancialAreaDependencyManager.subjectChanged(subject) && parent != null) {
			if (parent.getObjectID() == 1401L) {
				return;
			}
			if (parent.getObjectID() == 4601L) {
				return;
			}
			// Each ancestor must be both a PersistentListenerSubject and a
			// ChildParentSupportHolder, otherwise these casts throw ClassCastException.
			subject = (PersistentListenerSubject) parent;
			parent = (ChildParentSupportHolder<?>) parent.getParent();
		}
	}

	@Override
	@NotNull
	public Symbol getSymbol() {
		Transaction transaction = Transaction.current();
		return ((IconRowFormatSupport) this.readField(iconRowFormatSlot, transaction)).getSymbol();
	}

	@Override
	public void setSymbol(Symbol symbol) {
		// The 1007 event fires before the change and whether or not the value differs. Only the
		// symbol's icon ID is stored, and a null symbol throws NullPointerException.
		Transaction transaction = Transaction.current();
		if (this.isChangeEventEnabled()) {
			ChangeEventService.get().create(this, this.asContextProvider(this), 1007, new ChangeEventParameter[0]);
		}
		((IconRowFormatSupport) this.readField(iconRowFormatSlot, transaction)).setIconID(symbol.getIconID());
	}

	@Override
	public int getRowFormatID() {
		Transaction transaction = Transaction.current();
		return ((IconRowFormatSupport) this.readField(iconRowFormatSlot, transaction)).getRowFormatID();
	}

	@Override
	public void setRowFormatID(int rowFormatID) {
		// Same event rule as setSymbol: a 1007 event is raised before every call.
		Transaction transaction = Transaction.current();
		if (this.isChangeEventEnabled()) {
			ChangeEventService.get().create(this, this.asContextProvider(this), 1007, new ChangeEventParameter[0]);
		}
		((IconRowFormatSupport) this.readField(iconRowFormatSlot, transaction)).setRowFormatID(rowFormatID);
	}

	@Override
	public int getDefaultRowFormatID() {
		return this.getAreaWorkspaceDelegate().getDefaultRowFormatID();
	}

	@Override
	public Symbol getDefaultSymbol() {
		// Elements without metadata fall back to Symbol.NIL.
		if (this.getMetaData() != null) {
			return this.getMetaData().getLabelSymbol();
		}
		return Symbol.NIL;
	}

	@Override
	public final MediaDocument getMediaDocument() {
		Transaction transaction = Transaction.current();
		return ((DescriptionSupport) this.readField(descriptionSlot, transaction)).getMediaDocument();
	}

	@Override
	public final AttributableDimensionType getAttributableDimensionType() {
		return this.getAreaWorkspaceDelegate().getAttributableDimensionType();
	}

	public boolean match(@NotNull SearchContext context) {
		Transaction transaction = Transaction.current();
		// The search runs against the persistent form of the description document.
		return AttributableUtil.contextMatchesAttributable(context, this,
				((DescriptionSupport) this.readField(descriptionSlot, transaction)).getPersistentMediaDocument());
	}

	@Override
	@Deprecated
	public final SearchElement getParent() {
		Transaction transaction = Transaction.current();
		// Guards against an unset child-parent slot and returns null in that case; the slot is
		// read twice in the same transaction.
		return this.readField(childParentSlot, transaction) != null
				? ((DefaultChildParentSupport<T>) this.readField(childParentSlot, transaction)).getParent() : null;
	}

	@Override
	@Deprecated
	@NotNull
	public final List<? extends SearchElement> getChildren() {
		Transaction transaction = Transaction.current();
		if (this.readField(childParentSlot, transaction) != null) {
			// The children come in their sortable order; an unset slot yields an empty list
			// instead of null.
			return ((DefaultChildParentSupport<T>) this.readField(childParentSlot, transaction)).getSortableChildren();
		}
		return Collections.emptyList();
	}

	@Override
	@NotNull
	public abstract DefaultChildParentSupport<T> createChildParentSupport(@NotNull ChildParentSupportHolder<T> holder);

	@Override
	public final boolean isChildValidType(@NotNull T newChild) {
		// The metadata of this element's type decides which child types are allowed.
		return this.getMetaData().isChildTypeValid(newChild);
	}

	@Override
	@Nullable
	public final ConsolidatableElement<T> getTreeParent() {
		return this.getChildParentSupport().getParent();
	}

	@Override
	public abstract ConsolidatableElementMetaData getMetaData();

	public final boolean matchServerClassName(@NotNull Collection<String> serverClassNames) {
		// The canonical name uses dots for nested classes, while getLNXMLElement writes getName(),
		// which uses '$'. The two strings differ for nested subclasses.
		return serverClassNames.contains(this.getClass().getCanonicalName());
	}

	@Override
	public final WorkspaceStructureValidator getWorkspaceStructureValidator() {
		return this.getAreaWorkspaceDelegate().getWorkspaceStructureValidator();
	}

	@Override
	@NotNull
	public DescriptionSupport getDescriptionSupport() {
		Transaction transaction = Transaction.current();
		return (DescriptionSupport) this.readField(descriptionSlot, transaction);
	}

	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> details) {
		// Only the child-parent support contributes reasons; this class adds none of its own.
		this.getChildParentSupport().fillWithKillRejectingReasons(details);
	}

	// change events are always enabled
	private boolean isChangeEventEnabled() {
		return true;
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> opts) {
		// The order is: comments are released, children are killed, super.doKill runs, the 1008
		// event is raised, and finally this element is detached from its parent.
		CommentManager.dimensionObjectKilled(this);
		// The hint is added to a copy, so the caller's set and the later setParentToNull call keep
		// the original options; only the children see DO_NOT_UPDATE_PARENT_VALUES.
		Set<OptionalStructureChangeHint> opts4Children = new UnifiedSet<>(opts);
		opts4Children.add(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_PARENT_VALUES);
		this.getChildParentSupport().killAllChildren(opts4Children);
		super.doKill(opts);
		if (this.isChangeEventEnabled()) {
			ChangeEventService service = ChangeEventService.get();
			// the element is being killed, so only its context OID is passed on
			ChangeEventContextProvider.Adapter adapter = this instanceof ChangeEventContextProvider
					? new ChangeEventContextProvider.Adapter(((ChangeEventContextProvider) this).getChangeEventContextOID())
					: null;
			// 1008: deletion event
			service.create(this, adapter, 1008,
					new ChangeEventParameter[]{new HiddenNameParameter(this.getNameData())});
		}
		// The parent link is cleared last, after the deletion event has been created.
		this.getChildParentSupport().setParentToNull(opts);
	}

	private void verifyFinancialSupport() {
		// Enforces that every FinancialValueHolder has a FinancialChildParentSupport; both init
		// paths call this check right after writing the child-parent support.
		if (this instanceof FinancialValueHolder && !(this.getChildParentSupport() instanceof FinancialChildParentSupport)) {
			throw new IllegalStateException("snh: Every FinancialValueHolder must have a FinancialChildParentSupport! Prepare to die!");
		}
	}

	private void initSupports() {
		Transaction transaction = Transaction.current();
		// createChildParentSupport runs during the superclass constructor, so instance fields of
		// the subclass are not yet initialised when the override executes.
		this.writeField(this.createChildParentSupport(this), childParentSlot, transaction);
		// The check must follow the write above, because it reads the support back from the slot.
		this.verifyFinancialSupport();
		this.writeField(DescriptionSupport.createNewInstance(this), descriptionSlot, transaction);
		this.writeField(new IconRowFormatSupport(this), iconRowFormatSlot, transaction);
	}

	private void initFromXML(LNElement xmlElement) {
		Transaction transaction = Transaction.current();
		// Each support reads its own named child element if one exists, and otherwise the whole
		// element. The names match those written by getLNXMLElement.
		if (xmlElement.getChild("IconRowFormatSupport") == null) {
			this.writeField(new IconRowFormatSupport(this, xmlElement), iconRowFormatSlot, transaction);
		} else {
			this.writeField(new IconRowFormatSupport(this, xmlElement.getChild("IconRowFormatSupport")), iconRowFormatSlot, transaction);
		}
		// The child-parent support is created empty first, then filled by initByXML.
		this.writeField(this.createChildParentSupport(this), childParentSlot, transaction);
		if (xmlElement.getChild("ChildParentSupport") == null) {
			this.getChildParentSupport().initByXML(xmlElement);
		} else {
			this.getChildParentSupport().initByXML(xmlElement.getChild("ChildParentSupport"));
		}
		this.verifyFinancialSupport();
		if (xmlElement.getChild("DescriptionSupport") == null) {
			this.writeField(DescriptionSupport.doXMLImport(this, xmlElement), descriptionSlot, transaction);
		} else {
			this.writeField(DescriptionSupport.doXMLImport(this, xmlElement.getChild("DescriptionSupport")), descriptionSlot, transaction);
		}
	}

	@Override
	@NotNull
	public LNElement getLNXMLElement(@NotNull String elementName) {
		Transaction transaction = Transaction.current();
		// The three supports are added as children named IconRowFormatSupport, DescriptionSupport
		// and ChildParentSupport; segment and listIndex are not written.
		LNElement xmlElement = super.getLNXMLElement(elementName, false);
		// Stores the binary class name, with '$' for nested classes.
		xmlElement.setAttribute("treeElementClassName", XMLUtil.toString(this.getClass().getName()));
		xmlElement.addChild(((IconRowFormatSupport) this.readField(iconRowFormatSlot, transaction)).getLNXMLElement("IconRowFormatSupport"));
		xmlElement.addChild(this.getDescriptionSupport().getLNXMLElement("DescriptionSupport"));
		xmlElement.addChild(this.getChildParentSupport().getLNXMLElement("ChildParentSupport"));
		return xmlElement;
	}

	/**
	 * Slot numbers are offsets past the three fields of the superclass. Example: listIndexSlot 4
	 * maps to field index 7, which _ln_getFieldValue resolves to case 4, the listIndex field.
	 */
	private static int childParentSlot = 0;

	private static int descriptionSlot = 1;

	private static int iconRowFormatSlot = 2;

	private static int segmentSlot = 3;

	private static int listIndexSlot = 4;

	/**
	 * Slot 5 would map to field index 8, which _ln_getFieldValue and _ln_setFieldValue reject with
	 * IllegalStateException.
	 */
	private static int reservedSlot = 5;

	/**
	 * Unlike the other constructors, this one writes no slot itself: listIndex and the supports
	 * are not set here.
	 */
	public AbstractConsolidatableElement(LogConstructorElement constructorElement) {

		super(constructorElement);

	}

	public AbstractConsolidatableElement(InstanceConstructorElement constructorElement) {

		super(constructorElement);

	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// Indexes 0 to 2 belong to the superclass; only the own fields are handled below.
		if (index < 3) {
			return super._ln_getFieldValue(index);
		}

		// Subtracting 3 turns the field index back into a slot number; for example, index 5 gives
		// case 2, the icon/row-format support.
		switch (index - 3) {
			case 0:
				return this.childParentSupport;
			case 1:
				return this.descriptionSupport;
			case 2:
				return this.iconRowFormatSupport;
			case 3:
				return this.segment;
			case 4:
				return this.listIndex;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < 3) {
			super._ln_setFieldValue(index, value);
			return;
		}

		switch (index - 3) {
			case 0:
				this.childParentSupport = (DefaultChildParentSupport<T>) value;
				return;
			case 1:
				this.descriptionSupport = (DescriptionSupport) value;
				return;
			case 2:
				this.iconRowFormatSupport = (IconRowFormatSupport) value;
				return;
			case 3:
				this.segment = (URIPathSegment) value;
				return;
			case 4:
				this.listIndex = ((Integer) value).intValue();
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Three inherited fields plus the five own fields, indexes 3 to 7.
		return 8;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < 3) {
			return super._ln_getFieldName(index);
		}

		switch (index - 3) {
			case 0:
				return "childParentSupport";
			case 1:
				return "descriptionSupport";
			case 2:
				return "iconRowFormatSupport";
			case 3:
				return "segment";
			case 4:
				return "listIndex";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < 3) {
			return super._ln_isSwappedField(index);
		}

		// None of the own fields is stored as swap data.
		switch (index - 3) {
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
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	private Object readField(int fieldNum, Transaction txn) {
		// Adds the same offset of 3 that the _ln_ methods subtract, so a slot number and a field
		// index always refer to the same field.
		return this._ln_getChangeManager(txn).getFieldValue(this, fieldNum + 3, txn);
	}

	private void writeField(Object value, int fieldNum, Transaction txn) {
		this._ln_getChangeManager(txn).setFieldValue(this, fieldNum + 3, value, txn);
	}

	private Object readSwapField(int fieldNum, Transaction txn) {
		// The offset here is the superclass's field count, not the fixed 3 that readField uses.
		return txn.readSwapData(this, fieldNum + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int fieldNum, Transaction txn) {
		// The value must be a Data, otherwise the cast throws ClassCastException.
		txn.writeSwapData(this, fieldNum + super._ln_getFieldCount(), (Data) value);
	}

}
