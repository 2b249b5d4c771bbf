package com.calnolio.summa.database.model.publishing;

import com.calnolio.common.dom.script.elements.properties.Variable;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.server.model.CachableResource;
import com.calnolio.summa.database.model.script.ScriptNodeConfig;
import com.calnolio.summa.database.model.script.ScriptOwner;
import com.calnolio.summa.database.model.script.ScriptVariableHandler;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;
import com.calnolio.summa.shared.publishing.PublishingScriptContainer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.UUID;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root topic of a book or a library. It owns the script whose parameters fill the place
 * holders of its topics, and it can be closed. Its fields follow the 19 fields of TopicNode. Its
 * section downloads the script as a resource; a node made without a script file offers an empty one.
 */
public abstract class PublishingNode extends TopicNode implements ScriptOwner, CachableResource {

	private static final int SUPER_FIELDS = 19;
	private static final int CLOSED_INDEX = 0;
	private static final int CONFIG_INDEX = 1;

	private boolean closed;
	private ScriptNodeConfig scriptNodeConfig;

	protected PublishingNode() {
		Transaction transaction = Transaction.current();
		writeOwnField(false, CLOSED_INDEX, transaction);
		writeOwnField(new ScriptNodeConfig(getObjectID(), "publishing"), CONFIG_INDEX, transaction);
	}

	protected PublishingNode(LNElement element) {
		super(element);
		Transaction transaction = Transaction.current();
		writeOwnField(XMLUtil.getBoolean(element, "closed", false), CLOSED_INDEX, transaction);
		LNElement configElement = element.getChild("ScriptNodeConfig");
		writeOwnField(configElement != null ? new ScriptNodeConfig(configElement, getObjectID())
				: new ScriptNodeConfig(getObjectID(), "publishing"), CONFIG_INDEX, transaction);
	}

	protected PublishingNode(LogConstructorElement element) {
		super(element);
	}

	protected PublishingNode(InstanceConstructorElement element) {
		super(element);
	}

	/** The element itself or its nearest ancestor that is a publishing node; null where there is none. */
	@Nullable
	public static PublishingNode getParentPublishingNode(@Nullable HierarchyElement element) {
		HierarchyElement current = element;
		while (current != null) {
			if (current instanceof PublishingNode) {
				return (PublishingNode) current;
			}
			current = current instanceof Node ? ((Node) current).getParent() : null;
		}
		return null;
	}

	/** A folder moved: every topic below it now belongs to the publishing node of its new place. */
	static void handleParentChange(@NotNull Node folder) {
		for (Iterator<TopicNode> topics = folder.getTreeIterator(TopicNode.class); topics.hasNext(); ) {
			onTopicNodeParentChanged(topics.next());
		}
	}

	/**
	 * A topic moved. Its place holders now resolve through the publishing node above its new
	 * place, so its references are registered anew and that publishing node counts as edited.
	 */
	static void onTopicNodeParentChanged(@NotNull TopicNode topic) {
		topic.fireVetoerModified();
		PublishingNode publishingNode = getParentPublishingNode(topic);
		if (publishingNode != null && publishingNode != topic) {
			publishingNode.scheduleModelEditEvent();
		}
	}

	public boolean isClosed() {
		return (Boolean) readOwnField(CLOSED_INDEX, Transaction.current());
	}

	/** Whether the image captions of the topics below are shown. */
	public abstract boolean isShowImageCaption();

	/** The script containers the panel shows: one per script that feeds this node's place holders. */
	protected abstract List<PublishingScriptContainer> createPublishingScriptContainerList();

	/**
	 * The parameters that give values to place holders of the given publishing node, as seen from
	 * this node. This node's own parameters for itself; subclasses may add others.
	 */
	@NotNull
	protected List<DOMParameter> getPlaceHolderParameters(long publishingNodeOID) {
		return getParameterList();
	}

	/**
	 * The text a place holder stands for: the value of its parameter, else (for this node's own place holder) the value
	 * its script gives the variable; null where it has none.
	 */
	@Nullable
	public String getReferencedText(long publishingNodeOID, @NotNull UUID placeHolderUUID) {
		DOMParameter parameter = findParameter(publishingNodeOID, placeHolderUUID);
		Object value = parameter != null ? parameter.getValue() : publishingNodeOID == getObjectID() ? scriptValue(placeHolderUUID) : null;
		if (value == null) {
			return null;
		}
		return value instanceof Data ? DisplayDataFormatContextManager.toDisplayString((Data) value) : value.toString();
	}

	/**
	 * The text a place holder is replaced by in generated documents: its value, else its
	 * parameter's name in angle brackets, else an empty text.
	 */
	@NotNull
	public String getPlaceHolderText(long publishingNodeOID, @NotNull UUID placeHolderUUID) {
		String text = getReferencedText(publishingNodeOID, placeHolderUUID);
		if (text != null) {
			return text;
		}
		DOMParameter parameter = findParameter(publishingNodeOID, placeHolderUUID);
		return parameter != null ? "<" + parameter.getName() + ">" : "";
	}

	/** The value this node's script gives the variable itself; null where it has no such variable. */
	@Nullable
	private Data scriptValue(@NotNull UUID variableID) {
		ScriptNodeConfig config = getScriptNodeConfig();
		Object variable = config.hasModelFile()
				? ScriptVariableHandler.getScriptVariableHandler(getObjectID(), config.getModelFile()).getScript().getVariable(variableID) : null;
		return variable instanceof Variable ? ((Variable) variable).getValue() : null;
	}

	@Nullable
	private DOMParameter findParameter(long publishingNodeOID, @NotNull UUID placeHolderUUID) {
		for (DOMParameter parameter : getPlaceHolderParameters(publishingNodeOID)) {
			if (Util.equals(parameter.getVariableID(), placeHolderUUID)) {
				return parameter;
			}
		}
		return null;
	}

	// ------ ScriptOwner ------

	@Override
	public ScriptNodeConfig getScriptNodeConfig() {
		return (ScriptNodeConfig) readOwnField(CONFIG_INDEX, Transaction.current());
	}

	@Override
	public List<DOMParameter> getParameterList() {
		return getScriptNodeConfig().getParameterList();
	}

	/** The checksum of the uploaded script; null before the first upload. */
	@Override
	@Nullable
	public String getVersionString() {
		return getScriptNodeConfig().getCheckSum();
	}

	@Override
	@NotNull
	public String downloadResource() {
		return getScriptNodeConfig().createDownloadKey();
	}

	@Override
	public void updateBy(ETLProcessContainer container, boolean updateName) {
		getScriptNodeConfig().updateBy(container, updateName);
		scheduleModelEditEvent();
	}

	// ------ Panel ------

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		Map<String, Object> panelData = super.getPanelData();
		getScriptNodeConfig().fillPanelData(panelData);
		panelData.put("parameterListChanged", false);
		panelData.put("bookOrLibraryIsclosed", isClosed());
		panelData.put("bookOrLibraryState", Text.valueOf(getState().toString()));
		panelData.put("publishScriptContainerList", createPublishingScriptContainerList());
		return panelData;
	}

	@Override
	public void setPanelData(Map<String, Object> panelData) {
		super.setPanelData(panelData);
		Object closedValue = panelData.get("bookOrLibraryIsclosed");
		if (closedValue != null) {
			writeOwnField((Boolean) closedValue, CLOSED_INDEX, Transaction.current());
		}
		if (panelData.get("userDefinedParameterList") != null) {
			getScriptNodeConfig().setPanelData(panelData);
		}
	}

	// ------ Copy, kill, XML ------

	@Override
	protected void configureNode(@NotNull CopyContext context, @NotNull Node copy) {
		super.configureNode(context, copy);
		PublishingNode copiedNode = (PublishingNode) copy;
		Transaction transaction = Transaction.current();
		copiedNode.writeOwnField(isClosed(), CLOSED_INDEX, transaction);
		ScriptNodeConfig copiedConfig = new ScriptNodeConfig(copiedNode.getObjectID(), getScriptNodeConfig().getProject());
		copiedConfig.updateBy(getScriptNodeConfig());
		copiedNode.writeOwnField(copiedConfig, CONFIG_INDEX, transaction);
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		getScriptNodeConfig().doKill();
		super.doKill(hints);
	}

	@Override
	protected void fillXMLElement2(LNElement element) {
		super.fillXMLElement2(element);
		element.setAttribute("closed", XMLUtil.toString(isClosed()));
		LNElement configElement = new LNElement("ScriptNodeConfig");
		getScriptNodeConfig().fillLNXMLElement(configElement);
		element.addChild(configElement);
	}

	// ------ Persistence ------

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index < SUPER_FIELDS) {
			return super._ln_getFieldValue(index);
		}
		switch (index - SUPER_FIELDS) {
			case CLOSED_INDEX:
				return closed;
			case CONFIG_INDEX:
				return scriptNodeConfig;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < SUPER_FIELDS) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - SUPER_FIELDS) {
			case CLOSED_INDEX:
				closed = (Boolean) value;
				return;
			case CONFIG_INDEX:
				scriptNodeConfig = (ScriptNodeConfig) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return SUPER_FIELDS + 2;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < SUPER_FIELDS) {
			return super._ln_getFieldName(index);
		}
		switch (index - SUPER_FIELDS) {
			case CLOSED_INDEX:
				return "closed";
			case CONFIG_INDEX:
				return "scriptNodeConfig";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < SUPER_FIELDS) {
			return super._ln_isSwappedField(index);
		}
		if (index - SUPER_FIELDS <= CONFIG_INDEX) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object readOwnField(int index, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, index + SUPER_FIELDS, transaction);
	}

	private void writeOwnField(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index + SUPER_FIELDS, value, transaction);
	}
}
