/*
 * A persistent tree node that carries one app (a PersistentApp), a lifecycle state, a description
 * and a program type, and that may belong to an app workspace. The persistent fields other than
 * the description are read and written through getStoredField/setStoredField. These route a local
 * index, offset by the superclass field count, to the current transaction's change manager, while
 * the _ln_ methods map the same serial indexes onto the raw Java fields. The program type is
 * either stored or inferred from the tree: SMART_ACCOUNTING for a fast-close multidimensional
 * tree, CONSOLIDATION for a consolidated-statement one, OTHER otherwise. XML import and export,
 * copying and killing each carry the app and the description along with the node.
 */
package com.calnolio.summa.database.apps;

import com.calnolio.common.ide.apps.AppDeploymentClass;
import com.calnolio.identifiable.database.model.util.DescriptionSupport;
import com.calnolio.identifiable.database.model.util.DescriptionSupportHolder;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.apps.AbstractAppWorkspace;
import com.calnolio.sarah.database.apps.AppFactory;
import com.calnolio.sarah.database.apps.AppProvider;
import com.calnolio.sarah.database.apps.PersistentApp;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributableType;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTreeConfiguration;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet.AppState;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProgramNode extends TaskableNode implements Attributable, AppProvider, DomainIdentifiable, DescriptionSupportHolder, DefaultObjectGraphMember {

	/**
	 * Kind of program, tied to the tree type by determineProgramType and getPanelData;
	 * SMART_ACCOUNTING and CONSOLIDATION are flagged journal dependent, OTHER is not.
	 */
	public enum ProgramType {
		SMART_ACCOUNTING(true),
		CONSOLIDATION(true),
		OTHER(false);

		private final boolean journalDependent;

		ProgramType(boolean journalDependentNodes) {
			this.journalDependent = journalDependentNodes;
		}

		public boolean isJournalDependentProgramType() {
			return journalDependent;
		}
	}

	/**
	 * In this class app, programType, appState and owner are touched directly only by the _ln_
	 * accessors; every other method goes through getStoredField/setStoredField with the current
	 * transaction.
	 */
	private PersistentApp app;

	/**
	 * Null until it is set or inferred; getProgramType fills it on the first read.
	 */
	@Nullable
	private ProgramType programType;

	private AppState appState;
	/**
	 * Unlike the other fields it is assigned and read directly rather than through setStoredField,
	 * though the _ln_ accessors still expose it at descriptionSupportIndex.
	 */
	private DescriptionSupport descriptionSupport;

	/**
	 * Workspace that owns this node, set by setWorkspace; with no owner, getWorkspaceOID falls
	 * back to the tree OID and write access depends on the superclass alone.
	 */
	private AbstractAppWorkspace<?> owner;


	/**
	 * Builds a node for a given app: the state starts as CREATED with no owner, the app is stored
	 * and told this node owns it, and the description starts from the blueprint's description.
	 */
	ProgramNode(@NotNull PersistentApp app) {
		super();
		Transaction txn = Transaction.current();
		setStoredField(AppState.CREATED, appStateIndex, txn);
		setStoredField(null, ownerIndex, txn);

		setApp(app);

		descriptionSupport = DescriptionSupport.createNewInstance(this);
		descriptionSupport.setMediaDocument(getBlueprint().getBlueprintDescription());
	}

	/**
	 * Rebuilds a node from XML. State and owner are seeded first so that readFromElement can
	 * overwrite appState, and the owner is never read from XML. The description comes from the
	 * first of three element names present, or is created empty.
	 */
	ProgramNode(LNElement xElement) {
		super(xElement);

		Transaction txn = Transaction.current();
		setStoredField(AppState.CREATED, appStateIndex, txn);
		setStoredField(null, ownerIndex, txn);


		readFromElement(xElement);

		// A bare media document under DescriptionMediaDocument is wrapped in a new
		// DescriptionSupport; the descriptionSupport and DescriptionSupport spellings hold a full
		// export, and fillXMLElement2 writes the capitalized one.
		if(xElement.getChild("DescriptionMediaDocument") != null) {

			this.descriptionSupport = DescriptionSupport.createNewInstance(this,
					PersistentMediaDocument.fromXMLElement(xElement, "DescriptionMediaDocument",
							"description", getObjectID()));

		}  else if(xElement.getChild("descriptionSupport") != null) {

			this.descriptionSupport = DescriptionSupport.doXMLImport(this, xElement.getChild("descriptionSupport"));

		}  else if(xElement.getChild("DescriptionSupport") != null) {

			this.descriptionSupport = DescriptionSupport.doXMLImport(this, xElement.getChild("DescriptionSupport"));

		}  else {
			this.descriptionSupport = DescriptionSupport.createNewInstance(this);
		}

	}

	/**
	 * A node whose app is set later (setApp), once the node is in its tree; its program type is
	 * then inferred from the tree.
	 */
	ProgramNode() {
		Transaction txn = Transaction.current();
		setStoredField(AppState.CREATED, appStateIndex, txn);
		setStoredField(null, ownerIndex, txn);

		this.descriptionSupport = DescriptionSupport.createNewInstance(this);
		setSymbol(Symbol.ASSISTANT_16);
	}

	/**
	 * The program type is fixed at once from the parent's tree instead of being inferred lazily;
	 * the app is left for setApp.
	 */
	ProgramNode(Node parent) {
		Transaction txn = Transaction.current();
		setStoredField(AppState.CREATED, appStateIndex, txn);
		setStoredField(null, ownerIndex, txn);

		this.descriptionSupport = DescriptionSupport.createNewInstance(this);
		setSymbol(Symbol.ASSISTANT_16);
		setProgramType(determineProgramType(parent.getTree()));
	}

	public AttributableType getAttributableType() {
		return AttributableType.LOCALE_BASED_ATTRIBUTABLE;
	}

	@Override
	public PersistentApp getApp() {
		Transaction txn = Transaction.current();
		return (PersistentApp) getStoredField(appIndex, txn);
	}

	/**
	 * Writes and schedules a model edit event only when the state actually changes, so setting the
	 * same value again does nothing; enum constants are singletons, so the identity check is
	 * exact.
	 */
	public void setAppState(AppState value) {
		Transaction txn = Transaction.current();
		if(getStoredField(appStateIndex, txn) != value) {
			setStoredField(value, appStateIndex, txn);
			scheduleModelEditEvent();
		}
	}

	@NotNull
	public ProgramType getProgramType() {
		// On the first read of an unset type, the type is inferred from the current tree and
		// stored, so later calls return that stored value.
		Transaction txn = Transaction.current();
		if(getStoredField(programTypeIndex, txn) == null) {
			this.setStoredField(inferProgramType(), programTypeIndex, txn);
		}
		return (ProgramType) getStoredField(programTypeIndex, txn);
	}


	@Override
	@NotNull
	public DescriptionSupport getDescriptionSupport() {
		return descriptionSupport;
	}

	@Override
	public MediaDocument getMediaDocument() { return getDescriptionSupport().getMediaDocument(); }

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		Transaction txn = Transaction.current();
		Map<String, Object> map = super.getPanelData();

		map.put("appState", getStoredField(appStateIndex, txn));
		// Falls back to inferring the type without storing it, so building panel data writes
		// nothing.
		ProgramNode.ProgramType type = ((ProgramType) getStoredField(programTypeIndex, txn) != null)
				? (ProgramType) getStoredField(programTypeIndex, txn) : inferProgramType();

		NodeInfoContainer.TreeInfo.TreeType treeType = null;
		// Reverse of determineProgramType; OTHER matches no case and leaves treeType null in the
		// map.
		switch (type) {
			case SMART_ACCOUNTING:
				treeType = NodeInfoContainer.TreeInfo.TreeType.FAST_CLOSE;
				break;
			case CONSOLIDATION:
				treeType = NodeInfoContainer.TreeInfo.TreeType.CONSOLIDATED_FINANCIAL_STATEMENT;
				break;
		}
		map.put("treeType", treeType);
		return map;
	}

	@Override
	public long getWorkspaceOID() {
		Transaction txn = Transaction.current();
		// Example: a node owned by workspace W reports W's workspace OID; a node with no owner
		// reports its tree OID.
		return getStoredField(ownerIndex, txn) != null ? ((AbstractAppWorkspace<?>) getStoredField(ownerIndex, txn)).getWorkspaceOID() : getTreeOID();
	}

	@Override
	public boolean objectAllowsWriteAccess() {
		Transaction txn = Transaction.current();
		// Access is granted if either the owning workspace or the superclass allows it; a null
		// owner short-circuits to the superclass check.
		return (getStoredField(ownerIndex, txn) != null && ((AbstractAppWorkspace<?>) getStoredField(ownerIndex, txn)).objectAllowsWriteAccess()) || super.objectAllowsWriteAccess();
	}

	/**
	 * Only stores the owner; unlike setAppState it raises no edit event.
	 */
	void setWorkspace(AbstractAppWorkspace<?> value) {
		Transaction txn = Transaction.current();
		setStoredField(value, ownerIndex, txn);
	}


	/**
	 * A true result makes the copy skip this node; the app's canBeCopied decides this for each
	 * copy context.
	 */
	protected boolean skipChildToCopy(@NotNull CopyContext copyContext) {
		Transaction txn = Transaction.current();
		return !((PersistentApp) getStoredField(appIndex, txn)).canBeCopied(copyContext);
	}

	/**
	 * Finishes a copy: the state resets to INITIALIZED unless the context carries the appState
	 * copy flag. Attribute values and the description's media document are carried over, and the
	 * app is copied with the copy as its new owner.
	 */
	protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node copy) {
		ProgramNode copyInstance = (ProgramNode) copy;
		if (!copyContext.containsCopyFlag("appState")) {
			copyInstance.setAppState(AppState.INITIALIZED);
		}
		ModelRoot.current().getAttributeValueModel().updateAttributeValues(copyInstance, ModelRoot.current().getAttributeValueModel().getAttributeValueMap(this));
		copyInstance.descriptionSupport.setMediaDocument(this.getMediaDocument());
		copyInstance.setApp(this.getApp().copyApp(copyContext, copyInstance));
	}


	@Override
	protected void addToIndex() {
		// The superclass indexes are updated first, then the program-node class index;
		// removeFromIndex undoes both in the same order.
		super.addToIndex();
		SummaIndexManager.current().getProgramNodeClassIndex().getOrAdd(this);
	}

	@Override
	protected void removeFromIndex() {
		super.removeFromIndex();
		SummaIndexManager.current().getProgramNodeClassIndex().remove(this);
	}

	/**
	 * Writes what the XML constructor reads back: DescriptionSupport and AppNode children plus
	 * appState and ProgramType attributes. An unset type is written as the inferred one without
	 * storing it, so the element always carries a ProgramType attribute.
	 */
	protected void fillXMLElement2(LNElement ret) {
		Transaction txn = Transaction.current();
		ret.addChild(getDescriptionSupport().getLNXMLElement("DescriptionSupport"));
		ret.addChild(((PersistentApp) getStoredField(appIndex, txn)).getLNXMLElement("AppNode", true));
		ret.setAttribute("appState", XMLUtil.toString(((AppState) getStoredField(appStateIndex, txn)).name()));
		ret.setAttribute("ProgramType", XMLUtil.toString((
				((ProgramType) getStoredField(programTypeIndex, txn)) != null
				? ((ProgramType) getStoredField(programTypeIndex, txn)) : inferProgramType()).name()));

	}

	@Override
	protected TreeDataNode doCreateTreeDataNode() {
		Transaction txn = Transaction.current();
		TreeDataNode ret = super.doCreateTreeDataNode();
		ret.setUserObject("appState", getStoredField(appStateIndex, txn));
		ret.setUserObject(AppDeploymentClass.class.getName(), getApp().getBlueprint().getBlueprintMetaInformation().getPersistentIDEHeader().getDeploymentClasses());
		ret.setUserObject("aliasToModuleIDMap", new HashMap<>(getApp().getAliasToModuleIDMap()));
		ret.setUserObject("blueprintView", getApp().getBlueprint().createSimpleView());

		return ret;
	}

    @NotNull
	private static ProgramType determineProgramType(Tree parent) {

		// Only an inner tree of a multidimensional tree carries a type, taken from its parent's
		// configuration; any other tree type, or any other tree, yields OTHER.
		if(parent instanceof InnerMultidimensionalTree) {
			MultidimensionalTreeConfiguration conf = ((InnerMultidimensionalTree) parent).getParentMultiDimensionalTree().getMultidimensionaltreeConfiguration();

			switch (conf.getTreeType()) {
				case FAST_CLOSE:
					return ProgramType.SMART_ACCOUNTING;
				case CONSOLIDATED_FINANCIAL_STATEMENT:
					return ProgramType.CONSOLIDATION;
			}
		}

		return ProgramType.OTHER;
	}

	private void setProgramType(@NotNull ProgramType programType) {
		Transaction txn = Transaction.current();
		setStoredField(programType, programTypeIndex, txn);
	}

	/**
	 * Stores the app and makes this node its owner; v must not be null, because setOwner is called
	 * on it.
	 */
	void setApp(PersistentApp v) {
		Transaction txn = Transaction.current();
		setStoredField(v, appIndex, txn);
		v.setOwner(this);
	}

    /**
     * Infers the ProgramType from the tree this node belongs to.
     *
     * @return The inferred ProgramType.
     */
    @NotNull
    ProgramType inferProgramType() {
        // Has no side effect; callers decide whether to store the result.
        return determineProgramType(super.getTree());
    }

	private void readFromElement(LNElement elem) {
		Transaction txn = Transaction.current();
		// An AppNode child is parsed into a new PersistentApp; without one, a legacy app is
		// created for this node. A missing appState attribute means INITIALIZED.
		LNElement appLNElement = elem.getChild("AppNode");
	    if(appLNElement != null) {
	        setStoredField(new PersistentApp(this, appLNElement), appIndex, txn);
	    } else {
	        setStoredField(AppFactory.createLegacy(this), appIndex, txn);
	    }
	    if(!XMLUtil.containsAttribute(elem, "appState")){
			setStoredField(AppState.INITIALIZED, appStateIndex, txn);
		}else {
			// valueOf throws IllegalArgumentException for a name that is not a constant; the
			// ProgramType read below behaves the same way.
			setStoredField(AppState.valueOf(XMLUtil.getString(elem, "appState")), appStateIndex, txn);
		}
		if(elem.getAttribute("ProgramType") != null) {
			setStoredField(ProgramType.valueOf(elem.getAttribute("ProgramType")), programTypeIndex, txn);
		} else {

			// add task to XMLImportFinalizer to infer the ProgramType after import
			XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(() -> {
				Transaction _txn = Transaction.current();
				// The type is stored before handleDomainID runs, so any domain-ID logic that reads
				// getProgramType sees the stored value.
				ProgramType inferredProgramType = inferProgramType();
				setStoredField(inferredProgramType, programTypeIndex, _txn);
				handleDomainID();
			});
		}
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> changeHints) {
		// Kills the node, then its description, then its app; the null check covers a node whose
		// app was never set.
		super.doKill(changeHints);
		descriptionSupport.kill();
		PersistentApp apsObj = getApp();
		if (apsObj != null) {
			apsObj.kill();
		}
	}

	// FIELD SEPARATION METHODS
	private final static int appIndex = 0;
	/**
	 * Local indexes, offset by the superclass field count to give serial indexes; spareIndex, one
	 * past the last, is the number of local fields.
	 */
	private final static int programTypeIndex = 1;
	private final static int appStateIndex = 2;
	private final static int descriptionSupportIndex = 3;
	private final static int ownerIndex = 4;

	private final static int spareIndex = 5;

	@Override
	public Object _ln_getFieldValue(int serialIdx) {
		// Serial indexes below the superclass count belong to the superclass; the rest are shifted
		// down to a local index. With a superclass count of 10, index 12 gives 2 and returns
		// appState. Anything beyond the five local fields throws IllegalStateException.
		if(serialIdx < super._ln_getFieldCount()) {
			return super._ln_getFieldValue(serialIdx);
		}
	 	switch (serialIdx-super._ln_getFieldCount()) {
	  		case appIndex:
	  			return app;
	  		case appStateIndex:
				return appState;
			case programTypeIndex:
				return programType;
	  		case descriptionSupportIndex:
	  			return descriptionSupport;
	  		case ownerIndex:
	  			return owner;
	  		default:
	  			break;
	  	}
	  	throw new IllegalStateException("wrong index: "+serialIdx);
	}

	@Override
	public void _ln_setFieldValue(int serialIdx, Object value) {
		// Uses the same index mapping as _ln_getFieldValue and casts the value to the field's
		// declared type; a wrong type throws ClassCastException.
		if(serialIdx < super._ln_getFieldCount()) {
			super._ln_setFieldValue(serialIdx,value);
			return;
		}
	    switch (serialIdx-super._ln_getFieldCount()) {
		  case appIndex:
			  app = (PersistentApp) value;
			  return;
		  case appStateIndex:
			  appState = (AppState) value;
			  return;
			 case programTypeIndex:
				 programType = (ProgramType) value;
				 return;
		  case descriptionSupportIndex:
			  descriptionSupport = (DescriptionSupport) value;
			  return;
		  case ownerIndex:
			  owner = (AbstractAppWorkspace<?>) value;
			  return;
		  default:
			  break;
	  	}
	  	throw new IllegalStateException("wrong index: "+serialIdx);
	}

	@Override
	public int _ln_getFieldCount() {
		// Adds the five local fields to the superclass count.
		return super._ln_getFieldCount() + spareIndex;
	}

	@Override
	public String _ln_getFieldName(int serialIdx) {
		if(serialIdx < super._ln_getFieldCount()) {
			return super._ln_getFieldName(serialIdx);
		}
		switch (serialIdx-super._ln_getFieldCount()) {
			case appIndex:
				return "app";
			case appStateIndex:
				return "appState";
			case programTypeIndex:
				return "programType";
			case descriptionSupportIndex:
				return "descriptionSupport";
			case ownerIndex:
				return "owner";
			default:
				break;
		}
		throw new IllegalStateException("wrong index: "+serialIdx);
	}

	@Override
	public boolean _ln_isSwappedField(int serialIdx) {
		// None of the local fields is swapped.
		if(serialIdx < super._ln_getFieldCount()) {
			return super._ln_isSwappedField(serialIdx);
		}
		switch (serialIdx-super._ln_getFieldCount()) {
			case appIndex:
				return false;
			case appStateIndex:
				return false;
			case programTypeIndex:
				return false;
			case descriptionSupportIndex:
				return false;
			case ownerIndex:
				return false;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: "+serialIdx);
	}

	private Object getStoredField(int idx, Transaction txn) {
		// Reads a local field at its serial index through the change manager of the given
		// transaction.
		return _ln_getChangeManager(txn).getFieldValue(this, idx+super._ln_getFieldCount(), txn);
	}

	private void setStoredField(Object value, int idx, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, idx + super._ln_getFieldCount(), value, txn);
	}

	private Object getSwapField(int idx, Transaction txn) {
		return txn.readSwapData(this, idx + super._ln_getFieldCount());
	}

	private void setSwapField(Object value, int idx, Transaction txn) {
		txn.writeSwapData(this, idx + super._ln_getFieldCount(), (Data) value);
	}


	// constructors for the persistent snapshot
	public ProgramNode(LogConstructorElement elem) {
		// Snapshot constructors only delegate; unlike the other constructors, they seed no state,
		// owner or description.
		super(elem);
	}

	public ProgramNode(InstanceConstructorElement elem) {
		super(elem);
	}
	
}
