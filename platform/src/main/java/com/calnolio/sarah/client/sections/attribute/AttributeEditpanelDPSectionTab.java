package com.calnolio.sarah.client.sections.attribute;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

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

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tab with the attribute values of an element: one field per attribute of the section
 * model's value map (key {@link #ATTRIBUTE_VALUE_MAP}). With auto hide the tab is only shown
 * while there are attributes.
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
	private final PropertyChangeListener modelListener = event -> rebuildFields();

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
	private Map<String, String> currentValues() {
		Object values = model == null ? null : model.get(ATTRIBUTE_VALUE_MAP);
		return values instanceof Map ? (Map<String, String>) values : Map.of();
	}

	private void rebuildFields() {
		Map<String, String> values = currentValues();
		if (values.keySet().equals(fields.keySet())) {
			values.forEach((key, value) -> {
				JTextField field = fields.get(key);
				if (!field.getText().equals(value == null ? "" : value)) {
					field.setText(value == null ? "" : value);
				}
			});
			return;
		}
		fieldPanel.removeAll();
		fields.clear();
		int row = 0;
		for (Map.Entry<String, String> entry : values.entrySet()) {
			JTextField field = new JTextField(entry.getValue() == null ? "" : entry.getValue(), 30);
			field.setEditable(isUsable());
			field.getDocument().addDocumentListener(new FieldListener());
			fields.put(entry.getKey(), field);
			fieldPanel.add(LNLabel.createCaption(UIText.GLOBAL(entry.getKey() + ":")),
					new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 2, 8), 0, 0));
			fieldPanel.add(field,
					new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
			row++;
		}
		if (autoHide) {
			setShow(hasContent());
		}
		fieldPanel.revalidate();
		fieldPanel.repaint();
	}

	/** Writes the edited values back into the model. */
	private final class FieldListener implements DocumentListener {

		private void changed() {
			if (model == null) {
				return;
			}
			Map<String, String> values = new LinkedHashMap<>();
			fields.forEach((key, field) -> values.put(key, field.getText()));
			if (!values.equals(currentValues())) {
				model.set(ATTRIBUTE_VALUE_MAP, values);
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
