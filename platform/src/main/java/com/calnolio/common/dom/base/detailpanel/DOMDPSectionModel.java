package com.calnolio.common.dom.base.detailpanel;

import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.base.section.DOMEditController;
import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.panelwidgets.PanelModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The model of a node's section: its values are the properties of the node's edit controller.
 * Setting a value reports a change for every property the edit controller names as changed.
 */
public class DOMDPSectionModel implements PanelModel
{
	private final DOMUIContext uiContext;
	private final AbstractDOMNode node;
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	private final PropertyChangeFacade facade = new PropertyChangeFacade(support);


	public DOMDPSectionModel(DOMUIContext uiContext, AbstractDOMNode node)
	{
		this.uiContext = uiContext;
		this.node = node;
	}


	public DOMUIContext getUIContext()
	{
		return uiContext;
	}


	public AbstractDOMNode getNode()
	{
		return node;
	}


	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(@NotNull String key)
	{
		return (T) node.getEditController().getValue(uiContext, key);
	}


	@Override
	public void set(@NotNull String key, Object value)
	{
		DOMEditController controller = node.getEditController();
		List<String> changed = controller.setValue(uiContext, key, value);
		for (String property : changed)
		{
			Object newValue = controller.hasProperty(property) ? controller.getValue(uiContext, property) : null;
			// the old value is not known any more, so the event always reaches the listeners
			support.firePropertyChange(new PropertyChangeEvent(this, property, null, newValue));
		}
	}


	@Override
	public void firePropertyChange(@NotNull String key)
	{
		support.firePropertyChange(new PropertyChangeEvent(this, key, null, get(key)));
	}

	@NotNull
	@Override
	public PropertyChangeFacade getPropertyChangeFacade()
	{
		return facade;
	}
}
