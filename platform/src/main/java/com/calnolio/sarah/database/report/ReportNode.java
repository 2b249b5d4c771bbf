/*
 * A tree node that owns one report configuration, kept as one extra persistent field placed right
 * after all fields of TaskableNode. The settings either come from a factory that is handed the new
 * node, or are read by reflection from the "Config" child of the element. fillXMLElement2 writes
 * that child back, with the class name the reading constructor needs. Panel data and copies are
 * handed on to the settings.
 */
package com.calnolio.sarah.database.report;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.function.Function;

import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.sarah.shared.workspace.NodeIDs;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A node of a tree that holds the settings of a report. Adds one persistent field: the settings.
 */
public class ReportNode<T extends ReportConfig> extends TaskableNode {

	/**
	 * Raw slot used only by the _ln_ field accessors; getConfig and setConfig go through the
	 * change manager of the current transaction instead.
	 */
	private ReportConfig config;

	/** A report node whose settings are made for it by the factory. */
	public ReportNode(@NotNull Function<ReportNode<T>, T> configFactory) {
		super();
		// The factory runs after super(), so it gets a node that already exists and can tie the
		// new settings to it.
		setConfig(configFactory.apply(this));
	}

	/**
	 * Reads the node with its settings; the settings class (named in the "Config" child) is read
	 * with its constructor taking the element and the node.
	 */
	public ReportNode(@NotNull LNElement element) {
		super(element);
		LNElement configElement = element.getChild("Config");
		// A missing "Config" child is rejected, since getConfig must never return null.
		if (configElement == null) {
			throw new IllegalArgumentException("report node without settings");
		}
		String className = configElement.getAttribute("class");
		try {
			// The settings class must declare a constructor taking (LNElement, ReportNode);
			// setAccessible lets it be non-public.
			Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(LNElement.class, ReportNode.class);
			constructor.setAccessible(true);
			setConfig((ReportConfig) constructor.newInstance(configElement, this));
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException("can't read report settings " + className, e);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
					: new IllegalArgumentException("can't read report settings " + className, e.getCause());
		}
	}

	public ReportNode(LogConstructorElement element) {
		super(element);
	}

	public ReportNode(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.REPORT;
	}

	@SuppressWarnings("unchecked")
	@NotNull
	public T getConfig() {
		// The settings sit at index super._ln_getFieldCount(): if TaskableNode has 5 fields,
		// config is index 5 and _ln_getFieldCount returns 6.
		return (T) _ln_getChangeManager(Transaction.current()).getFieldValue(this, super._ln_getFieldCount(), Transaction.current());
	}

	private void setConfig(@NotNull ReportConfig config) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, super._ln_getFieldCount(), config, txn);
	}

	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = super.getPanelData();
		// the report's section reads the read accesses its report needs under this key
		data.put("permissionContainer", getConfig().getNodePermissionContainer());
		// The settings fill the map last, so they can overwrite keys the superclass or the line
		// above put there.
		getConfig().fillPanelData(data);
		return data;
	}

	@Override
	public void setPanelData(@NotNull Map<String, Object> data) {
		super.setPanelData(data);
		// The node's own values are taken first; the settings' setPanelData then also schedules an
		// edit event on this node.
		getConfig().setPanelData(data);
	}

	@Override
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return getConfig().getDPSectionJavaClassNames();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected HierarchyElement newInstance(@NotNull CopyContext context) {
		// The copy is a new node whose settings are createCopy of these settings, made for the new
		// node.
		return new ReportNode<T>(node -> (T) getConfig().createCopy(node));
	}

	@Override
	protected void configureNode(@NotNull CopyContext context, @NotNull Node copy) {
	}

	@Override
	protected void fillXMLElement2(@NotNull LNElement element) {
		LNElement configElement = getConfig().getLNXMLElement("Config");
		// This attribute is the class name the reading constructor loads and instantiates.
		configElement.setAttribute("class", getConfig().getClass().getName());
		element.addChild(configElement);
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// Indices below the parent's count go to the superclass; any index past the config slot
		// throws.
		if (index < super._ln_getFieldCount()) {
			return super._ln_getFieldValue(index);
		}
		if (index == super._ln_getFieldCount()) {
			return config;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < super._ln_getFieldCount()) {
			super._ln_setFieldValue(index, value);
		} else if (index == super._ln_getFieldCount()) {
			config = (ReportConfig) value;
		} else {
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_getFieldName(index);
		}
		if (index == super._ln_getFieldCount()) {
			return "config";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_isSwappedField(index);
		}
		if (index == super._ln_getFieldCount()) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
