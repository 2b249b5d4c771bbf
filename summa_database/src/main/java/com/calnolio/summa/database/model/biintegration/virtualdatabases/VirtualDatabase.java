/*
 * Represents one virtual database in the BI integration tree: an ordered list of financial view
 * cubes, an ordered list of dimension subsets, a description document and a locked flag, placed in
 * a folder. State enters through the constructors (new name, XML element, copy), setPanelData and
 * the persistence hooks, and leaves through getPanelData, getLNXMLElement and tree nodes. The
 * description and lock flag are read and written through getSlotValue/setSlotValue, which go
 * through the current transaction's change manager, while the two lists are changed directly on
 * their fields. Listener registration on every cube and dimension lets subjectKilled drop deleted
 * entries, and handleCubeChanged pulls new cube dimensions into this database.
 */
package com.calnolio.summa.database.model.biintegration.virtualdatabases;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.biintegration.BIIntegrationUtil;
import com.calnolio.summa.database.model.biintegration.financialcubes.FinancialViewCube;
import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionSubset;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.biintegration.FinancialCubeContainer;
import com.calnolio.summa.shared.biintegration.FinancialDimensionSubsetContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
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

public class VirtualDatabase extends DefaultIdentifiable implements VirtualDatabaseTreeElement, PersistentListener,
		ChangeEventOwner, MediaDocumentProvider, DefaultObjectGraphMember {

	/**
	 * Member cubes in display order; duplicates are filtered only on the panel path, not when
	 * loading XML.
	 */
	private PersistentList<FinancialViewCube> financialViewCubes;
	/**
	 * May hold dimensions that no member cube uses; getAdditionalDimensions reports exactly those.
	 */
	private PersistentList<FinancialDimensionSubset> dimensions;
	private PersistentMediaDocument description;
	private boolean locked;
	
	private FolderElementParentSupport<VirtualDatabaseFolder, VirtualDatabase> parentSupport;

	/**
	 * Slot numbers count from this class's first own field; the slot helpers add 3 for the
	 * inherited fields, so lockedSlot 3 becomes index 6, which _ln_getFieldValue maps to the
	 * locked field.
	 */
	private static int
		cubesSlot = 0,
		dimensionsSlot = 1,
		descriptionSlot = 2,
		lockedSlot = 3,
		parentSlot = 4,
		unusedSlot = 5;

	/**
	 * The name is enhanced before checkName runs against all databases, so the comparison uses the
	 * same form that gets stored; it is set without firing because the object is still being
	 * built.
	 */
	public VirtualDatabase(@NotNull Name name) {
		super(name.getDataType());
		Transaction transaction = Transaction.current();
		this.financialViewCubes = (PersistentList<FinancialViewCube>) new PersistentArrayList();
		this.dimensions = (PersistentList<FinancialDimensionSubset>) new PersistentArrayList();
		setSlotValue(new PersistentMediaDocument(), descriptionSlot, transaction);
		this.parentSupport = new FolderElementParentSupport<VirtualDatabaseFolder, VirtualDatabase>();

		name = BIIntegrationUtil.enhance(name);
		BIIntegrationUtil.checkName(this.getObjectID(), name, SummaRoot.current().getBIIntegrationManager().getAllDatabasesIterator());
		setNameWithoutFiring((NameData) name);
		
		ChangeEventService.get().create(this, 1005);
	}

	/**
	 * The lists and description are created empty first because loadFromXML's setters clear and
	 * refill them and then replace the description slot.
	 */
	public VirtualDatabase(LNElement vdbElem) {
		super(vdbElem);
		Transaction transaction = Transaction.current();
		this.financialViewCubes = (PersistentList<FinancialViewCube>) new PersistentArrayList();
		this.dimensions = (PersistentList<FinancialDimensionSubset>) new PersistentArrayList();
		setSlotValue(new PersistentMediaDocument(), descriptionSlot, transaction);
		this.parentSupport = new FolderElementParentSupport<VirtualDatabaseFolder, VirtualDatabase>();
		loadFromXML(vdbElem);
	}

	/**
	 * The copy shares the same cube and dimension objects by reference, takes a name with a
	 * postfix computed against all existing databases, and gets its own description copy bound to
	 * the new object id.
	 */
	private VirtualDatabase(final VirtualDatabase original) {
		super();
		Transaction transaction = Transaction.current();
        this.financialViewCubes = (PersistentList<FinancialViewCube>) new PersistentArrayList();
        this.dimensions = (PersistentList<FinancialDimensionSubset>) new PersistentArrayList();
		setSlotValue(new PersistentMediaDocument(), descriptionSlot, transaction);
        this.parentSupport = new FolderElementParentSupport<VirtualDatabaseFolder, VirtualDatabase>();
		setNameWithoutFiring((NameData) BIIntegrationUtil.getNameWithPostfix(original.getObjectID(), original.getName(), SummaRoot.current().getBIIntegrationManager().getAllDatabasesIterator()));
		this.financialViewCubes.addAll(original.financialViewCubes);
		this.dimensions.addAll(original.dimensions);
		setSlotValue(Boolean.valueOf((Boolean) original.getSlotValue(lockedSlot, transaction)), lockedSlot, transaction);
		setSlotValue(PersistentMediaDocument.createCopy((PersistentMediaDocument) original.getSlotValue(descriptionSlot, transaction), getObjectID()), descriptionSlot, transaction);
		
		ChangeEventService.get().create(this, 1005);

		// Fired only after both lists, the lock flag and the description are filled, so listeners
		// see the complete copy.
		fireListenerModified();
	}

	@Override
	public @NotNull Symbol getSymbol() {
		Transaction transaction = Transaction.current();
		return (boolean)getSlotValue(lockedSlot, transaction) ? Symbol.BII_SERVER_LOCK : Symbol.BII_SERVER;
	}

	@Override
	public short getChangeEventCategoryID() {
		return 125;
	}
	
	@Override
	public VirtualDatabaseFolder getParent() {
		return parentSupport.getParent();
	}

	@Override
	public void setParent(Folder vdbFolder) {
		parentSupport.setParent(vdbFolder, this);
	}

	/**
	 * The keys written here are the ones setPanelData reads back; the description is handed out as
	 * a new MediaDocument built from the persistent one.
	 */
	public @NotNull Map<String, Object> getPanelData() {
		Transaction transaction = Transaction.current();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", UIName.DE("Virtuelle Datenbank"));
		map.put("name", getNameData());
		map.put("keyOID", getObjectID());
		map.put("isLocked", isLocked());
		map.put("cubeList", getCubeContainers());
		map.put("dimensionList", getDimensionContainers()); //which cubes includes the dimension selection?
		map.put("description", ((PersistentMediaDocument)getSlotValue(descriptionSlot, transaction)).createMediaDocument());
        return map;
	}

	@SuppressWarnings({"unchecked", "ConstantConditions"})
	public void setPanelData(Map<String, Object> map) {
		Transaction transaction = Transaction.current();
		setName((NameData)map.get("name"));
		setSlotValue(((Boolean)map.get("isLocked")).booleanValue(), lockedSlot, transaction);
		setCubeContainers((List<FinancialCubeContainer>)map.get("cubeList"));

		List<FinancialDimensionSubsetContainer> dimConList = (List<FinancialDimensionSubsetContainer>) map.get("dimensionList");
		List<FinancialDimensionSubset> dimList = new ArrayList<FinancialDimensionSubset>();
		// Null or invalid containers are skipped and repeats dropped with the first position kept:
		// containers for A, B, A give [A, B].
		for (FinancialDimensionSubsetContainer con : dimConList) {
			if (con != null && con.isValid()) {
				FinancialDimensionSubset dim = (FinancialDimensionSubset) IdentifiableManager.current().getIdentifiableThrowRuntimeException(con.getOID());
				if (!dimList.contains(dim)) {
					dimList.add(dim);
				}
			}
		}
		setDimensions(dimList);
		((PersistentMediaDocument)getSlotValue(descriptionSlot, transaction)).updateBy((MediaDocument)map.get("description"), this.getObjectID());
        scheduleModelEditEvent();
		ChangeEventService.get().create(this, 1007);
	}

	@Override
	public boolean isFolder() {
		return false;
	}

	/**
	 * Newlines become spaces and the ends are trimmed, so "Sales\nplan \n" yields "Sales plan".
	 */
	public String getDescription() {
		Transaction transaction = Transaction.current();
		String desc = ((PersistentMediaDocument)getSlotValue(descriptionSlot, transaction)).createMediaDocument().getText();
		desc = desc.replaceAll("\n", " ");
		desc = desc.trim();
		return desc;
	}

	public boolean isLocked() {
		Transaction transaction = Transaction.current();
		return (boolean)getSlotValue(lockedSlot, transaction);
	}

	@Override
	public TreeDataNode createIdentifiableView() {
		return createTreeDataNode(getSymbol(), Resources.FORMAT_CONTENT_BLACK);
	}

	@Override
	public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int formatID) {
		TreeDataNode node = super.createTreeDataNode(symbol, formatID);		
		node.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
		node.setShowChangeEventProtocolEnabled();
		return node;
	}

	/**
	 * Read-only view; changes must go through the setters so that listeners are notified.
	 */
	public List<FinancialViewCube> getFinancialViewCubes() {
		return Collections.unmodifiableList(financialViewCubes);
	}

	private void setFinancialViewCubes(List<FinancialViewCube> financialViewCubes) {
		this.financialViewCubes.clear();
		this.financialViewCubes.addAll(financialViewCubes);
		fireListenerModified();
	}

	public List<FinancialDimensionSubset> getDimensions() {
		return Collections.unmodifiableList(dimensions);
	}

	/**
	 * Returns the dimensions no member cube contains. With dimensions [D1, D2, D3], cube C1
	 * holding D1 and cube C2 holding D3, the result is [D2].
	 */
	public List<FinancialDimensionSubset> getAdditionalDimensions() {
		List<FinancialDimensionSubset> additionalDimensions = new ArrayList<FinancialDimensionSubset>(dimensions);
		for (FinancialDimensionSubset dim : dimensions) {
			for (FinancialViewCube cube : this.financialViewCubes) {
				if (cube.getDimensions().contains(dim)) {
					additionalDimensions.remove(dim);
				}
			}
		}
		return additionalDimensions;
	}

	/**
	 * Replaces the contents and fires listeners but schedules no edit event; setPanelData
	 * schedules that itself.
	 */
	public void setDimensions(List<FinancialDimensionSubset> dimensions) {
		this.dimensions.clear();
		this.dimensions.addAll(dimensions);
		fireListenerModified();
	}

	@Override
	public void register(ListenerRegistrationHelper helper) {
		helper.registerAll(financialViewCubes);
		helper.registerAll(dimensions);
	}

	@Override
	public void subjectKilled(PersistentListenerSubject subject) {
		if (subject instanceof FinancialViewCube) {
			financialViewCubes.remove(subject);
		} else if (subject instanceof FinancialDimensionSubset) {
			dimensions.remove(subject);
		}
    	scheduleModelEditEvent();
	}

	@Override
	public MediaDocument getMediaDocument() {
		Transaction transaction = Transaction.current();
		return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) getSlotValue(descriptionSlot, transaction));
	}

	@Override
	public @NotNull NameData getWorkspaceName() {
		return (NameData) UIName.DE("BI-Integration");
	}

	@Override
	protected int getListIndex() {
		return parentSupport.getListIndex(this);
	}

	@Override
	public VirtualDatabase createCopy() {
		return new VirtualDatabase(this);
	}
	
	@Override
	public InternalNavigationPoint createNavigationPoint() throws NavigationException {
		return new ObjectIDNavigationPoint("businessIntelligenceIntegration_", getNameData(), getObjectID());
	}

	/**
	 * Acts only for member cubes and only adds: with own dimensions [D1, D2] and a cube holding D1
	 * and D4, the list becomes [D1, D2, D4]. Dimensions a cube dropped stay, and listeners fire
	 * once only if something was added.
	 */
	public void handleCubeChanged(FinancialViewCube financialViewCube) {
		if (financialViewCubes.contains(financialViewCube)) {
			boolean fire = false;
			for (FinancialDimensionSubset dim : financialViewCube.getDimensions()) {
				if (!dimensions.contains(dim)) {
					dimensions.add(dim);
					fire = true;
				}
			}
			if (fire) {
				fireListenerModified();
				scheduleModelEditEvent();
			}
		}
	}

	/**
	 * Matches on the name or, when a description document exists, on its text search.
	 */
	public boolean match(@NotNull SearchContext context) {
		Transaction transaction = Transaction.current();
		return context.found(this.getNameAsString()) || ((PersistentMediaDocument) getSlotValue(descriptionSlot, transaction) != null && ((PersistentMediaDocument)getSlotValue(descriptionSlot, transaction)).search(context));
	}

	@Override
	public @NotNull List<? extends SearchElement> getChildren() {
		return Collections.emptyList();
	}

	@Override
	public @NotNull Set<Permission> getWriteAccessPermissions() {
		// Write access requires the access permission created for this database's object id.
		return Set.of(SummaPermissions.createVirtualDatabaseAccessPermission(getObjectID(), true));
	}

	@Override
	protected boolean setName(NameData name, boolean scheduleEditEvent) {
		Name newName = BIIntegrationUtil.enhance((Name)name);
		if(!Util.equals(getNameData(), newName)) {
			BIIntegrationUtil.checkName(this.getObjectID(), newName, SummaRoot.current().getBIIntegrationManager().getAllDatabasesIterator());
			ChangeEventService.get().create(this, 1007, new NameParameter((NameData) newName));
			return super.setName(((NameData)newName), scheduleEditEvent);
		} else {
			return false;
		}
	}

	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> blocks) {
		// Database can be deleted under all circumstances
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> contextHints) {
		Transaction transaction = Transaction.current();
		// The description document is deleted and its slot set to the result before the change
		// event and the superclass kill run.
		setSlotValue(PersistentMediaDocument.delete((PersistentMediaDocument) getSlotValue(descriptionSlot, transaction)), descriptionSlot, transaction);
		ChangeEventService.get().create(this, 1008, new HiddenNameParameter(this.getNameData()));
		super.doKill(contextHints);
	}

	/**
	 * Same filtering as the dimension loop in setPanelData: null or invalid containers are skipped
	 * and repeated cubes are kept once, in first-seen order.
	 */
	private void setCubeContainers(List<FinancialCubeContainer> cubeContainers) {
		List<FinancialViewCube> cubes = new ArrayList<FinancialViewCube>();
		for (FinancialCubeContainer con : cubeContainers) {
			if (con != null && con.isValid()) {
				FinancialViewCube cube = (FinancialViewCube) IdentifiableManager.current().getIdentifiableThrowRuntimeException(con.getObjectID());
				if (!cubes.contains(cube)) {
					cubes.add(cube);
				}
			}
		}
		setFinancialViewCubes(cubes);
	}

	/**
	 * Builds a fresh container per cube with its name, description, id, type and URI path, so the
	 * panel never holds the cube itself.
	 */
	private List<FinancialCubeContainer> getCubeContainers() {
		List<FinancialCubeContainer> cubeList = new ArrayList<FinancialCubeContainer>();
		for (FinancialViewCube cube : financialViewCubes) {
			FinancialCubeContainer con = new FinancialCubeContainer(cube.getNameData(), cube.getDescription(), cube.getObjectID(), cube.getType(), IdentifiableUtil.getURIPath(cube));
			cubeList.add(con);
		}
		return cubeList;
	}

	/**
	 * One container per own dimension, in list order; each container then records the ids of the
	 * member cubes that use it.
	 */
	private List<FinancialDimensionSubsetContainer> getDimensionContainers() {
		List<FinancialDimensionSubsetContainer> dimensionList = new ArrayList<FinancialDimensionSubsetContainer>();
		for (FinancialDimensionSubset dim : dimensions) {
			dimensionList.add(dim.getDimensionContainer());
		}
		// mark which cubes contain dimension
		for (FinancialViewCube cube : financialViewCubes) {
			for (FinancialDimensionSubset dim : cube.getDimensions()) {
				for (FinancialDimensionSubsetContainer con : dimensionList) {
					if (con.getOID() == dim.getObjectID()) {
						con.addOwner(cube.getObjectID());
					}
				}
			}
		}
		return dimensionList;
	}

	@SuppressWarnings("unchecked")
	private void loadFromXML(LNElement vdbElem) {
		Transaction transaction = Transaction.current();
		List<LNElement> cubeElements = vdbElem.getChildren("Cube");
		List<FinancialViewCube> viewCubes = new ArrayList<FinancialViewCube>(cubeElements.size());
		for (LNElement cubeElem : cubeElements) {
			FinancialViewCube cube = (FinancialViewCube) XMLRestoreContext.getIdentifiableThrowRuntimeException(cubeElem, "cubeOID");
			viewCubes.add(cube);
		}
		setFinancialViewCubes(viewCubes);
		
		List<LNElement> dimElements = vdbElem.getChildren("Dimension");
		List<FinancialDimensionSubset> dims = new ArrayList<FinancialDimensionSubset>(dimElements.size());
		for (LNElement dimElem : dimElements) {
			FinancialDimensionSubset dim = (FinancialDimensionSubset) XMLRestoreContext.getIdentifiableThrowRuntimeException(dimElem, "dimensionOID");
			dims.add(dim);
		}
		setDimensions(dims);
		
		setSlotValue(XMLUtil.getBoolean(vdbElem, "isLocked", false), lockedSlot, transaction);
		setSlotValue(PersistentMediaDocument.fromXMLElement(vdbElem, "Description", null, getObjectID()), descriptionSlot, transaction);
	}
	
	/**
	 * Writes the same layout loadFromXML reads: one Cube child per cube, one Dimension child per
	 * dimension, the isLocked attribute and the Description child.
	 */
	public LNElement getLNXMLElement(String elementName) {
		Transaction transaction = Transaction.current();
		LNElement e = super.getLNXMLElement(elementName, true);
		e.setAttribute("BIIntegrationTreeType", "leaf");
		for (FinancialViewCube cube : financialViewCubes) {
			LNElement cubeElem = new LNElement("Cube");
			cubeElem.setAttribute("cubeOID", XMLUtil.toString(cube.getObjectID()));
			e.addChild(cubeElem);
		}
		for (FinancialDimensionSubset dim : dimensions) {
			LNElement dimElem = new LNElement("Dimension");
			dimElem.setAttribute("dimensionOID", XMLUtil.toString(dim.getObjectID()));
			e.addChild(dimElem);
		}
		e.setAttribute("isLocked", XMLUtil.toString(((boolean)getSlotValue(lockedSlot, transaction))));
		PersistentMediaDocument.fillXMLElement(e, ((PersistentMediaDocument) getSlotValue(descriptionSlot, transaction)), "Description");
		return e;
	}

	// IMDB

	public VirtualDatabase(LogConstructorElement element) {
		super(element);
	}

	public VirtualDatabase(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		if(i < 3) { return super._ln_getFieldValue(i); }
		switch(i - 3) {
			case 0: return financialViewCubes;
			case 1: return dimensions;
			case 2: return description;
			case 3: return locked;
			case 4: return parentSupport;
			}
		throw new IllegalStateException("wrong index: " + i);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int i, Object o) {
		// Same index mapping as _ln_getFieldValue, so a value written at an index is read back
		// from the same field.
		if(i < 3) { super._ln_setFieldValue(i, o); return; }
		switch(i - 3) {
			case 0: financialViewCubes = (PersistentList<FinancialViewCube>)o; return;
			case 1: dimensions = (PersistentList<FinancialDimensionSubset>)o; return;
			case 2: description = (PersistentMediaDocument)o; return;
			case 3: locked = (Boolean)o; return;
			case 4: parentSupport = (FolderElementParentSupport<VirtualDatabaseFolder, VirtualDatabase>)o; return;
			}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public int _ln_getFieldCount() {
		// Three inherited fields plus five own fields.
		return 8;
	}

	@Override
	public String _ln_getFieldName(int i) {
		if(i < 3) { return super._ln_getFieldName(i); }
		switch(i - 3) {
			case 0: return "financialViewCubes";
			case 1: return "dimensions";
			case 2: return "description";
			case 3: return "isLocked";
			case 4: return "parentSupport";
			}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		// None of this class's own fields are swapped.
		if(i < 3) { return super._ln_isSwappedField(i); }
		switch(i - 3) {
			case 0: return false;
			case 1: return false;
			case 2: return false;
			case 3: return false;
			case 4: return false;
			}
		throw new IllegalStateException("wrong index: " + i);
	}
	
	/**
	 * Converts a slot to a field index by adding 3 and reads through the transaction's change
	 * manager, so a read sees that transaction's view of the field.
	 */
	private Object getSlotValue(int slot, Transaction transaction) {
		slot = slot + 3;
		return _ln_getChangeManager(transaction).getFieldValue(this, slot, transaction);
	}
	
	/**
	 * Writes through the change manager with the same offset, so the change belongs to the given
	 * transaction.
	 */
	private void setSlotValue(Object value, int slot, Transaction transaction) {
		slot = slot + 3;
		_ln_getChangeManager(transaction).setFieldValue(this, slot, value, transaction);
	}
	
	private Object readSwapSlot(int slot, Transaction transaction) {
		slot = slot + super._ln_getFieldCount();
		return transaction.readSwapData(this, slot);
	}
	
	private void writeSwapSlot(Object value, int slot, Transaction transaction) {
		slot = slot + super._ln_getFieldCount();
		transaction.writeSwapData(this, slot, (Data) value);
	}
}
