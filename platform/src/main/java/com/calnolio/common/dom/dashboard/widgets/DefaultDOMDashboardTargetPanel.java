package com.calnolio.common.dom.dashboard.widgets;

import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.dashboard.elements.AbstractUIRootNode;
import com.calnolio.common.dom.dashboard.elements.DashboardComponentElement;
import com.calnolio.common.dom.dashboard.elements.ui.InputFieldElement;
import com.calnolio.common.dom.script.elements.ScriptElement;
import com.calnolio.common.dom.script.elements.properties.Variable;
import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.ui.UIContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.other.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows one component (panel) of a dashboard: its name and the variables and input fields below
 * it with their current values from the data provider of the dashboard context, an input field's
 * in a field whose value typed is handed to the data provider.
 */
public class DefaultDOMDashboardTargetPanel extends JPanel {

	/** Where the focus goes when a component is shown. */
	public enum ComponentFocus {
		/** The first focusable widget of the component. */
		STANDARD,
		/** The focus is left where it is. */
		NONE
	}

	/** The dashboard, its values and the ID (object ID as text) of the node it belongs to. */
	public static class DefaultPanelConfig {

		private final AbstractUIRootNode rootNode;
		private final DOMVariableDataProvider dataProvider;
		private final String objectID;

		public DefaultPanelConfig(@NotNull AbstractUIRootNode rootNode, @NotNull DOMVariableDataProvider dataProvider,
				@Nullable String objectID) {
			this.rootNode = rootNode;
			this.dataProvider = dataProvider;
			this.objectID = objectID;
		}

		@NotNull
		public AbstractUIRootNode getRootNode() {
			return rootNode;
		}

		@NotNull
		public DOMVariableDataProvider getDataProvider() {
			return dataProvider;
		}

		@Nullable
		public String getObjectID() {
			return objectID;
		}
	}

	private final DefaultPanelConfig config;
	private volatile DashboardUIContext dashboardContext;
	private DashboardComponentElement currentNode;
	private final JPanel content = new JPanel(new GridBagLayout());

	public DefaultDOMDashboardTargetPanel(@NotNull UIContext uiContext, @NotNull DefaultPanelConfig config) {
		super(new BorderLayout());
		this.config = config;
		this.dashboardContext = new DashboardUIContext(uiContext, config.getDataProvider());
		JScrollPane scrollPane = new JScrollPane(content);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		add(scrollPane, BorderLayout.CENTER);
	}

	@NotNull
	public DefaultPanelConfig getConfig() {
		return config;
	}

	/** The context of the shown dashboard; null once the panel is killed. */
	@Nullable
	public DashboardUIContext getDashboardContext() {
		return dashboardContext;
	}

	public void addDashboardContextProperty(@NotNull String name, @Nullable Object value) {
		DashboardUIContext context = dashboardContext;
		if (context != null) {
			context.setProperty(name, value);
		}
	}

	/** Shows the component (none where null). */
	public void setCurrentNode(@Nullable DashboardComponentElement node, boolean refresh, @NotNull ComponentFocus focus) {
		if (node == currentNode && !refresh) {
			return;
		}
		currentNode = node;
		runInEDT(() -> {
			rebuild();
			if (focus == ComponentFocus.STANDARD && content.getComponentCount() > 0) {
				for (Component component : content.getComponents()) {
					if (component instanceof PanelDataField) {
						component.requestFocusInWindow();
						break;
					}
				}
			}
		});
	}

	@Nullable
	public DashboardComponentElement getCurrentNode() {
		return currentNode;
	}

	/** Whether a component is shown (and the panel not killed). */
	public boolean hasGUI() {
		return currentNode != null && dashboardContext != null;
	}

	public void setUsable(boolean usable) {
		runInEDT(() -> {
			setEnabled(usable);
			for (Component component : content.getComponents()) {
				component.setEnabled(usable);
			}
		});
	}

	/** Drops the shown component and the context; the panel shows nothing from then on. */
	public void kill() {
		currentNode = null;
		dashboardContext = null;
		runInEDT(this::rebuild);
	}

	private void rebuild() {
		content.removeAll();
		DashboardUIContext context = dashboardContext;
		DashboardComponentElement node = currentNode;
		if (context != null && node != null) {
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(4, 6, 4, 6);
			c.anchor = GridBagConstraints.NORTHWEST;
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 2;
			// the panel's name; a panel without one shows none
			String name = node.getElementName("de", null);
			if (name != null) {
				JLabel title = new JLabel(name);
				title.setFont(title.getFont().deriveFont(java.awt.Font.BOLD));
				content.add(title, c);
			}
			c.gridwidth = 1;
			Iterator<AbstractDOMNode> iterator = node.getTreeIterator();
			while (iterator.hasNext()) {
				AbstractDOMNode child = iterator.next();
				if (child instanceof Variable) {
					UUID id = ((ScriptElement) child).getElementID();
					DOMVariableDataProvider provider = context.getDataProvider();
					c.gridy++;
					c.gridx = 0;
					c.weightx = 0;
					c.fill = GridBagConstraints.NONE;
					content.add(new JLabel(child.toString()), c);
					c.gridx = 1;
					c.weightx = 1;
					c.fill = GridBagConstraints.HORIZONTAL;
					if (child instanceof InputFieldElement) {
						// an input field takes its value from the data provider and hands a value typed to it
						PanelDataField field = new PanelDataField(context.getUIContext(), ((InputFieldElement) child).getStaticDataType());
						field.setModelAndKey(new AbstractPanelModel() {
							@Override
							public Object get(String key) {
								return provider.getValue(id);
							}

							@Override
							public void set(String key, Object value) {
								provider.setValue(id, (Data) value);
							}
						}, id.toString());
						content.add(field, c);
					} else {
						Data value = provider.getValue(id);
						content.add(new JLabel(value == null ? "" : value.toString()), c);
					}
				}
			}
			c.gridy++;
			c.weighty = 1;
			content.add(new JPanel(), c);
		}
		revalidate();
		repaint();
	}

	private static void runInEDT(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}
}
