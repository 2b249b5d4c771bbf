package com.calnolio.sarah.client.sections.attribute;

import com.calnolio.identifiable.shared.datamodel.AttributeNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.datamodel.AttributeDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.shared.datamodel.attribute.AttributeDataModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tab with the attribute values of an element: one field, named by the attribute, per attribute of the model that applies
 * to the tab's dimension (the model locale attributes, the names in other languages, aside), showing its value of the section
 * model's value map (key {@link #ATTRIBUTE_VALUE_MAP}); an emptied field removes the value. With auto hide the tab is only
 * shown while there are attributes.
 */
public class AttributeEditpanelDPSectionTab extends DPSectionTab {

	public static final String ATTRIBUTE_VALUE_MAP = "attributeValueMap";

	@NotNull
	private final AttributableDimensionType dimensionType;
	private final boolean autoHide;
	private final JPanel fieldPanel = new JPanel(new GridBagLayout());
	private final Map<String, JTextField> fields = new LinkedHashMap<>();
	@Nullable
	private DPSectionModel model;
	@Nullable
	private Usable.Callback usableCallback;
	/** Whether a field writes its value into the model (which then needs no new fields), or the fields are refilled from it. */
	private boolean writing;
	private final PropertyChangeListener modelListener = event -> {
		if (!writing) {
			rebuildFields();
		}
	};

	private AttributeEditpanelDPSectionTab(@NotNull AttributableDimensionType dimensionType, boolean autoHide) {
		super(UIText.DE("Attribute"));
		this.dimensionType = dimensionType;
		this.autoHide = autoHide;
		fieldPanel.setOpaque(false);
		getContentPanel().add(fieldPanel);
	}

	/** A tab that is hidden while the element has no attributes. */
	@NotNull
	public static AttributeEditpanelDPSectionTab createWithAutoHide(@NotNull AttributableDimensionType dimensionType) {
		return new AttributeEditpanelDPSectionTab(dimensionType, true);
	}

	@NotNull
	public static AttributeEditpanelDPSectionTab createWithoutAutoHide(@NotNull AttributableDimensionType dimensionType) {
		return new AttributeEditpanelDPSectionTab(dimensionType, false);
	}

	@NotNull
	public AttributableDimensionType getDimensionType() {
		return dimensionType;
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		model = dpSection.getDPSectionModel();
		model.getPropertyChangeFacade().addPropertyChangeListener(ATTRIBUTE_VALUE_MAP, modelListener);
		rebuildFields();
	}

	/** Whether the element has attributes to show. */
	public boolean hasContent() {
		return !fields.isEmpty();
	}

	public void setUsableCallback(@Nullable Usable.Callback usableCallback) {
		this.usableCallback = usableCallback;
	}

	@Override
	public void setUsable(boolean usable) {
		boolean effective = usableCallback == null ? usable : usableCallback.shouldSetUsable(this, usable);
		super.setUsable(effective);
		fields.values().forEach(field -> field.setEditable(effective));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> currentValues() {
		Object values = model == null ? null : model.get(ATTRIBUTE_VALUE_MAP);
		return values instanceof Map ? (Map<String, Object>) values : Map.of();
	}

	/** Adds the names of the attributes at and below the node that apply to the dimension, by key, in the order of the tree. */
	private void addApplicableAttributes(@NotNull TreeDataNode node, @NotNull Map<String, String> names) {
		if (node instanceof AttributeNode && !((AttributeNode) node).isModelLocale() && ((AttributeNode) node).isAssignedTo(dimensionType)) {
			names.put(((AttributeNode) node).getKey(), node.getName().toString());
		}
		node.getChildren().forEach(child -> addApplicableAttributes(child, names));
	}

	private static String text(@Nullable Object value) {
		return value == null ? "" : value instanceof Data ? DisplayDataFormatContextManager.toDisplayString((Data<?>) value) : value.toString();
	}

	private void rebuildFields() {
		Map<String, Object> values = currentValues();
		Map<String, String> attributes = new LinkedHashMap<>();
		addApplicableAttributes(DataModelAccess.<AttributeDataModel>get(AttributeDataModelGenerator.class).getRoot(), attributes);
		if (autoHide) {
			// also when no attribute applies from the start, where no field is made
			setShow(!attributes.isEmpty());
		}
		if (attributes.keySet().equals(fields.keySet())) {
			writing = true;
			try {
				fields.forEach((key, field) -> {
					if (!field.getText().equals(text(values.get(key)))) {
						field.setText(text(values.get(key)));
					}
				});
			} finally {
				writing = false;
			}
			return;
		}
		fieldPanel.removeAll();
		fields.clear();
		int row = 0;
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			JTextField field = new JTextField(text(values.get(attribute.getKey())), 30);
			field.setEditable(isUsable());
			field.getDocument().addDocumentListener(new FieldListener(attribute.getKey(), field));
			fields.put(attribute.getKey(), field);
			fieldPanel.add(LNLabel.createCaption(UIText.GLOBAL(attribute.getValue() + ":")),
					new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 2, 8), 0, 0));
			fieldPanel.add(field,
					new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
			row++;
		}
		fieldPanel.revalidate();
		fieldPanel.repaint();
	}

	/** Writes the edited value of its attribute back into the model's value map; an empty field removes the value. */
	private final class FieldListener implements DocumentListener {

		private final String key;
		private final JTextField field;

		private FieldListener(String key, JTextField field) {
			this.key = key;
			this.field = field;
		}

		private void changed() {
			if (model == null || writing) {
				return;
			}
			Map<String, Object> values = new LinkedHashMap<>(currentValues());
			String text = field.getText().trim();
			if (!text.equals(text(values.get(key)))) {
				values.put(key, text.isEmpty() ? null : text);
				writing = true;
				try {
					model.set(ATTRIBUTE_VALUE_MAP, values);
				} finally {
					writing = false;
				}
			}
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			changed();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			changed();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			changed();
		}
	}
}
