/*
 * Holds a named setup for running an ETL process: its parameters, a description document, its
 * folder placement, the process node and a run ID string. These are five persistent fields stored
 * after the superclass's fields, and they are always read and written through the current
 * transaction's change manager via read and write, never through the Java fields directly. Each
 * constructor fills the fields through init and then sets the name and the process.
 * getLNXMLElement and the LNElement constructor form an XML round trip. The stored process feeds
 * the auto-task context, the used-object set, the killing vetoes and the panel map.
 */
package com.calnolio.summa.database.model.importwarehouse;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.autoexecute.AutoTaskable;
import com.calnolio.summa.database.etl.fsa.AppETLProcessNode;
import com.calnolio.summa.database.etl.fsa.ETLProcessNode;
import com.calnolio.summa.database.etl.fsa.PersistentExecutionParameter;
import com.calnolio.summa.shared.autoexecute.FWHScriptAutoExecutionContext;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.other.UUID;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stored way to run an ETL process of the import warehouse: the process and the parameters it
 * runs with. The process can't be killed while a configuration uses it. Its fields follow the 3
 * fields of DefaultIdentifiable.
 */
public class ExecutionConfiguration extends DefaultIdentifiable
		implements FolderElement, ElementUser, KillingVetoer, AutoTaskable, MediaDocumentProvider, PanelDataCapable,
		PanelDataProvider, DefaultObjectGraphMember {

	/**
	 * read and write add this to each local index, so PARAMETER_INDEX 2 becomes persistent index
	 * 5. _ln_getFieldValue and _ln_setFieldValue subtract it again before their switch.
	 */
	private static final int SUPER_FIELDS = 3;
	/**
	 * Local indexes 0 to 4 must stay in the same order as FIELD_NAMES and as the switch cases in
	 * _ln_getFieldValue and _ln_setFieldValue.
	 */
	private static final int DESCRIPTION_INDEX = 0;
	private static final int PARENT_SUPPORT_INDEX = 1;
	private static final int PARAMETER_INDEX = 2;
	private static final int ETL_PROCESS_NODE_INDEX = 3;
	private static final int EXECUTION_ID_INDEX = 4;
	/**
	 * Its length of 5 makes _ln_getFieldCount return 3 + 5 = 8.
	 */
	private static final String[] FIELD_NAMES = {"description", "parentSupport", "executionParameter", "etlProcessNode",
			"executionInstanceID"};

	/**
	 * Only _ln_setFieldValue assigns these fields. Other members go through read(), which asks the
	 * change manager for the value in the current transaction.
	 */
	private PersistentMediaDocument description;
	private FolderElementParentSupport<AbstractFolder, ExecutionConfiguration> parentSupport;
	private PersistentExecutionParameter executionParameter;
	private ETLProcessNode etlProcessNode;
	private String executionInstanceID;

	/** A configuration with empty parameters and no process yet (see {@link #setETLProcessNode}). */
	public ExecutionConfiguration() {
		// init gives a new random execution ID and empty parameters. The process field stays null
		// until setETLProcessNode is called.
		init(new PersistentExecutionParameter(new ExecutionParameter()));
	}

	/**
	 * The name is set without firing, and the process is set last, so setETLProcessNode's veto and
	 * edit events see a named configuration.
	 */
	public ExecutionConfiguration(@NotNull String name, @NotNull PersistentExecutionParameter parameter,
			@NotNull ETLProcessNode etlProcessNode) {
		init(parameter);
		setNameWithoutFiring(Name.valueOf(name));
		setETLProcessNode(etlProcessNode);
	}

	/** Reads what {@link #getLNXMLElement(String)} wrote; missing parts keep their defaults. */
	public ExecutionConfiguration(@NotNull LNElement element) {
		// init first writes an empty description and a new random ID. The steps below overwrite
		// them only when the XML holds them, so an element without executionInstanceID gets a
		// fresh ID.
		super(element);
		LNElement parameterElement = element.getChild("ExecutionParameter");
		init(parameterElement != null ? new PersistentExecutionParameter(parameterElement)
				: new PersistentExecutionParameter(new ExecutionParameter()));
		Transaction txn = Transaction.current();
		// Replaces init's empty description with the one read from the element's "description"
		// part, tied to this object's ID.
		write(PersistentMediaDocument.fromXMLElement(element, "description", null, getObjectID()), DESCRIPTION_INDEX, txn);
		if (XMLUtil.containsAttribute(element, "executionInstanceID")) {
			write(XMLUtil.getString(element, "executionInstanceID"), EXECUTION_ID_INDEX, txn);
		}
		// The process is stored in the XML as an OID only. It is resolved through the current
		// IdentifiableManager and then set through setETLProcessNode, so the usual events fire.
		if (XMLUtil.containsAttribute(element, "etlProcessNodeOID")) {
			setETLProcessNode(IdentifiableManager.current().getIdentifiableThrowRuntimeException(
					XMLUtil.getLong(element, "etlProcessNodeOID")));
		}
	}

	/**
	 * Field values come from the log element through the superclass. init is not run here, so no
	 * new ID is drawn.
	 */
	public ExecutionConfiguration(LogConstructorElement element) {
		super(element);
	}

	/**
	 * As with the log constructor, values come from the instance element and no new ID is drawn.
	 */
	public ExecutionConfiguration(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * Writes four of the five fields. The process field is left unwritten, so getETLProcessNode
	 * returns null until it is set.
	 */
	private void init(@NotNull PersistentExecutionParameter parameter) {
		Transaction txn = Transaction.current();
		write(new PersistentMediaDocument(), DESCRIPTION_INDEX, txn);
		write(new FolderElementParentSupport<AbstractFolder, ExecutionConfiguration>(), PARENT_SUPPORT_INDEX, txn);
		write(parameter, PARAMETER_INDEX, txn);
		// The ID is stored as an encoded string, and getExecutionInstanceID decodes it on each
		// call.
		write(UUID.randomUUID().encode(), EXECUTION_ID_INDEX, txn);
	}

	// ------ The process and its parameters ------

	@Nullable
	public ETLProcessNode getETLProcessNode() {
		// Returns null while no process is set, for example right after the no-argument
		// constructor.
		return (ETLProcessNode) read(ETL_PROCESS_NODE_INDEX, Transaction.current());
	}

	/**
	 * Passing null removes the process, which also empties getUsedObjects and adds no killing
	 * veto. The write comes first, so fireVetoerModified and the edit event follow the new value.
	 */
	public void setETLProcessNode(@Nullable ETLProcessNode node) {
		write(node, ETL_PROCESS_NODE_INDEX, Transaction.current());
		fireVetoerModified();
		scheduleModelEditEvent();
	}

	@NotNull
	public ExecutionParameter getExecutionParameter() {
		// Returns what createContainer builds, not the persistent parameter itself. setPanelData
		// writes edits back through updateBy.
		return ((PersistentExecutionParameter) read(PARAMETER_INDEX, Transaction.current())).createContainer();
	}

	/** The ID the runs of this configuration are logged under. */
	@NotNull
	public UUID getExecutionInstanceID() {
		// Decodes the string that init or the XML constructor stored.
		return UUID.fromString((String) read(EXECUTION_ID_INDEX, Transaction.current()));
	}

	/** The programs the process runs; empty where the process isn't a program process. */
	@NotNull
	public List<? extends IdentifiableView> getProgramsAsIdentifiableViewList() {
		// A null process also lands on the empty list, since instanceof is false for null.
		ETLProcessNode node = getETLProcessNode();
		return node instanceof AppETLProcessNode ? ((AppETLProcessNode) node).getProgramsAsIdentifiableViewList()
				: Collections.<IdentifiableView>emptyList();
	}

	/** The task that runs the process with this configuration's parameters. */
	@Override
	@NotNull
	public FWHScriptAutoExecutionContext getAutoTaskExecutionContext() {
		// A configuration without a process can't produce a task, so this throws
		// IllegalStateException instead of returning a partial context.
		ETLProcessNode node = getETLProcessNode();
		if (node == null) {
			throw new IllegalStateException("execution configuration " + getNameAsString() + " has no ETL process");
		}
		// SourceType is Program for an AppETLProcessNode and DOM for any other process node.
		FWHScriptAutoExecutionContext.SourceType sourceType = node instanceof AppETLProcessNode
				? FWHScriptAutoExecutionContext.SourceType.Program : FWHScriptAutoExecutionContext.SourceType.DOM;
		return new FWHScriptAutoExecutionContext(getNameAsString(), node.getObjectID(), node.getNameAsString(),
				getExecutionParameter(), getObjectID(), getExecutionInstanceID(), sourceType);
	}

	// ------ Usage and vetoes ------

	@Override
	public Set<UsageOwner> getUsedObjects() {
		// Returns an empty set when no process is set, otherwise a one-element set with the
		// process.
		ETLProcessNode node = getETLProcessNode();
		return node == null ? Collections.<UsageOwner>emptySet() : Collections.<UsageOwner>singleton(node);
	}

	@Override
	public void fillKillingVetos(KillingVetoableSet vetoables) {
		// Registers the process as vetoable, so that the process is refused killing while it is
		// set here.
		ETLProcessNode node = getETLProcessNode();
		if (node != null) {
			vetoables.add(node);
		}
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// Deletes the description document and writes the result back to the field. After that it
		// signals fireVetoerKilled, and only then lets the superclass finish the kill.
		Transaction txn = Transaction.current();
		write(PersistentMediaDocument.delete((PersistentMediaDocument) read(DESCRIPTION_INDEX, txn)), DESCRIPTION_INDEX, txn);
		fireVetoerKilled();
		super.doKill(hints);
	}

	// ------ Folder element ------

	@Override
	@SuppressWarnings("unchecked")
	public AbstractFolder getParent() {
		// Folder placement is held in the FolderElementParentSupport object that init created.
		return ((FolderElementParentSupport<AbstractFolder, ExecutionConfiguration>) read(PARENT_SUPPORT_INDEX,
				Transaction.current())).getParent();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setParent(Folder parent) {
		((FolderElementParentSupport<AbstractFolder, ExecutionConfiguration>) read(PARENT_SUPPORT_INDEX,
				Transaction.current())).setParent(parent, this);
	}

	/** A copy with the same process, parameters and description, not yet in a folder. */
	@Override
	public FolderElement createCopy() {
		Transaction txn = Transaction.current();
		// The new object runs init, so the copy gets its own random execution ID and logs under a
		// different ID from this one. No parent is set on it.
		ExecutionConfiguration copy = new ExecutionConfiguration();
		copy.setNameWithoutFiring(getNameData());
		// Builds a new persistent parameter from this configuration's container, replacing the
		// empty one that init gave the copy.
		copy.write(new PersistentExecutionParameter(getExecutionParameter()), PARAMETER_INDEX, txn);
		((PersistentMediaDocument) copy.read(DESCRIPTION_INDEX, txn)).updateBy(getMediaDocument(), copy.getObjectID());
		// The copy refers to the same process object. Setting it through setETLProcessNode fires
		// the veto and edit events on the copy.
		copy.setETLProcessNode(getETLProcessNode());
		return copy;
	}

	@Override
	@NotNull
	public Symbol getSymbol() {
		return Symbol.DATATRANSFORMATION_16;
	}

	@Override
	public boolean match(@NotNull SearchContext searchContext) {
		// Checks the name first. The description is searched only when the name doesn't match.
		return searchContext.found(getNameAsString())
				|| ((PersistentMediaDocument) read(DESCRIPTION_INDEX, Transaction.current())).search(searchContext);
	}

	@Override
	@NotNull
	public List<? extends SearchElement> getChildren() {
		// A configuration has no search children.
		return Collections.emptyList();
	}

	@Override
	public MediaDocument getMediaDocument() {
		// Converts the stored persistent document into a MediaDocument.
		return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) read(DESCRIPTION_INDEX, Transaction.current()));
	}

	// ------ Panel ------

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		// Keys must match the ones setPanelData reads, including "executionparamters" as spelled
		// here.
		Map<String, Object> data = new HashMap<>();
		data.put("name", getNameData());
		data.put("oid", getObjectID());
		data.put("key_type", UIText.DE("Ausführungskonfiguration"));
		data.put("description", getMediaDocument());
		data.put("executionparamters", getExecutionParameter());
		ETLProcessNode node = getETLProcessNode();
		// Stores null for the process when none is set, otherwise an identifiable view of it.
		data.put("etlProcessNode", node == null ? null : node.createIdentifiableView());
		data.put("executionInstanceID", getExecutionInstanceID());
		return data;
	}

	@Override
	public void setPanelData(Map<String, Object> data) {
		// Applies only the entries that are present and non-null. The process and the execution ID
		// can't be changed through this map. One edit event is scheduled at the end, even when
		// nothing was applied.
		Transaction txn = Transaction.current();
		if (data.get("name") != null) {
			setNameWithoutFiring((NameData) data.get("name"));
		}
		if (data.get("executionparamters") != null) {
			((PersistentExecutionParameter) read(PARAMETER_INDEX, txn)).updateBy((ExecutionParameter) data.get("executionparamters"));
		}
		if (data.get("description") != null) {
			((PersistentMediaDocument) read(DESCRIPTION_INDEX, txn)).updateBy((MediaDocument) data.get("description"), getObjectID());
		}
		scheduleModelEditEvent();
	}

	// ------ XML ------

	public LNElement getLNXMLElement(String tagName) {
		// Writes the attributes and children that the LNElement constructor reads back. The
		// process goes out as its OID only, and only when one is set.
		Transaction txn = Transaction.current();
		LNElement element = getLNXMLElement(tagName, false);
		element.setAttribute("executionInstanceID", (String) read(EXECUTION_ID_INDEX, txn));
		ETLProcessNode node = getETLProcessNode();
		if (node != null) {
			element.setAttribute("etlProcessNodeOID", XMLUtil.toString(node.getObjectID()));
		}
		element.addChild(((PersistentExecutionParameter) read(PARAMETER_INDEX, txn)).getXMLElement("ExecutionParameter"));
		PersistentMediaDocument.fillXMLElement(element, (PersistentMediaDocument) read(DESCRIPTION_INDEX, txn), "description");
		return element;
	}

	// ------ Persistence ------

	@Override
	public Object _ln_getFieldValue(int index) {
		// Indexes 0 to 2 belong to the superclass. For example, index 6 maps to 6 − 3 = 3, the
		// process node.
		if (index < SUPER_FIELDS) {
			return super._ln_getFieldValue(index);
		}
		switch (index - SUPER_FIELDS) {
			case DESCRIPTION_INDEX:
				return description;
			case PARENT_SUPPORT_INDEX:
				return parentSupport;
			case PARAMETER_INDEX:
				return executionParameter;
			case ETL_PROCESS_NODE_INDEX:
				return etlProcessNode;
			case EXECUTION_ID_INDEX:
				return executionInstanceID;
			default:
				// Index 8 and above have no field here and throw.
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int index, Object value) {
		// Indexes 0 to 2 go to the superclass, as in _ln_getFieldValue.
		if (index < SUPER_FIELDS) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - SUPER_FIELDS) {
			case DESCRIPTION_INDEX:
				description = (PersistentMediaDocument) value;
				return;
			case PARENT_SUPPORT_INDEX:
				parentSupport = (FolderElementParentSupport<AbstractFolder, ExecutionConfiguration>) value;
				return;
			case PARAMETER_INDEX:
				executionParameter = (PersistentExecutionParameter) value;
				return;
			case ETL_PROCESS_NODE_INDEX:
				etlProcessNode = (ETLProcessNode) value;
				return;
			case EXECUTION_ID_INDEX:
				executionInstanceID = (String) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return SUPER_FIELDS + FIELD_NAMES.length;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < SUPER_FIELDS) {
			return super._ln_getFieldName(index);
		}
		// Indexes 3 to 7 map to FIELD_NAMES[0] to FIELD_NAMES[4]. Index 8 and above throw.
		if (index - SUPER_FIELDS < FIELD_NAMES.length) {
			return FIELD_NAMES[index - SUPER_FIELDS];
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < SUPER_FIELDS) {
			return super._ln_isSwappedField(index);
		}
		if (index - SUPER_FIELDS < FIELD_NAMES.length) {
			// None of the five fields here are swapped.
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object read(int index, Transaction txn) {
		// Adds SUPER_FIELDS, so callers pass the local index, such as DESCRIPTION_INDEX 0, which
		// becomes persistent index 3.
		return _ln_getChangeManager(txn).getFieldValue(this, index + SUPER_FIELDS, txn);
	}

	private void write(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + SUPER_FIELDS, value, txn);
	}
}
