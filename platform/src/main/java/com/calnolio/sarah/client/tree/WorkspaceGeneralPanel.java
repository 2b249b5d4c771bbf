package com.calnolio.sarah.client.tree;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The general panel of a workspace element (ledger, statistics model ...): a headline row and
 * rows with name, icon, mnemonic or object types as asked for, then the rows the section adds.
 */
public class WorkspaceGeneralPanel extends FormPanel implements Usable {

	/** The rows the panel can show, with the key of their value in the section model. */
	public enum ComponentRow {
		TYPE("key_type", UIText.DE("Typ:")),
		NAME("name", UIText.DE("Name:")),
		ICON("symbol", UIText.DE("Symbol:")),
		MNEMONIC("key_mnemonic", UIText.DE("Kürzel:")),
		OBJECT_TYPES("key_object_types", UIText.DE("Objekttypen:"));

		private final String key;
		private final UIText label;

		ComponentRow(String key, UIText label) {
			this.key = key;
			this.label = label;
		}

		@NotNull
		public String getKey() {
			return key;
		}

		@NotNull
		public UIText getLabel() {
			return label;
		}
	}

	private final List<JComponent> components = new ArrayList<>();
	private final List<Predicate<Component>> selectors = new ArrayList<>();
	private final List<BiPredicate<Boolean, Boolean>> usableFunctions = new ArrayList<>();
	@Nullable
	private DPSectionModel model;
	@Nullable
	private PanelLabel iconLabel;
	private int nextRow;
	private boolean usable = true;

	/**
	 * Builds the rows.
	 *
	 * @param headline the row shown first, as a headline
	 * @param rows     the rows below it, in order
	 */
	public void initDPSection(@NotNull DPSectionModel model, @NotNull DetailPanelContext<?> context, @NotNull ComponentRow headline,
			@NotNull ComponentRow[] rows) {
		this.model = model;
		PanelLabel headlineLabel = new PanelLabel(model, headline.getKey());
		add(0, nextRow++, 2, 1, headlineLabel, FormAlignment.WEST);
		for (ComponentRow row : rows) {
			JComponent component;
			switch (row) {
				case NAME: {
					PanelDataField field = new PanelDataField(context, Name.TYPE);
					field.setModelAndKey(model, row.getKey());
					component = field;
					break;
				}
				case MNEMONIC: {
					PanelStringField field = new PanelStringField();
					field.setModelAndKey(model, row.getKey());
					component = field;
					break;
				}
				case ICON:
					iconLabel = new PanelLabel();
					component = iconLabel;
					break;
				default:
					component = new PanelLabel(model, row.getKey());
			}
			addAdditionalComponent(row.getLabel(), component);
		}
		addColToFillIfSpaceAvailable(1);
	}

	/** Adds a row with a caption and a component; returns the caption. */
	@NotNull
	public LNLabel addAdditionalComponent(@NotNull Data<?> label, @NotNull JComponent component) {
		LNLabel caption = LNLabel.createCaption(label);
		int row = nextRow++;
		add(0, row, caption, FormAlignment.LABEL_WEST);
		add(1, row, component, FormAlignment.HORIZONTAL_FILL);
		components.add(component);
		return caption;
	}

	/** Adds a text over both columns. */
	public void addMultiLineLabel(@NotNull MultiLineLabel label) {
		add(0, nextRow++, 2, 1, label, FormAlignment.HORIZONTAL_FILL);
	}

	/**
	 * Changes how the components the selector picks follow {@link #setUsable(boolean)}: they are
	 * enabled as the function says, given the usable state and what they would be otherwise.
	 */
	public void addCallbackFunctions(@NotNull Predicate<Component> selector, @NotNull BiPredicate<Boolean, Boolean> usableFunction) {
		selectors.add(selector);
		usableFunctions.add(usableFunction);
		setUsable(usable);
	}

	/** Shows the current values of the model. */
	public void activate() {
		if (model != null && iconLabel != null) {
			Object symbol = model.get(ComponentRow.ICON.getKey());
			iconLabel.setSymbol(symbol instanceof Symbol ? (Symbol) symbol : Symbol.NIL);
		}
	}

	public void deactivate() {
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
		for (JComponent component : components) {
			boolean enabled = usable;
			for (int i = 0; i < selectors.size(); i++) {
				if (selectors.get(i).test(component)) {
					enabled = usableFunctions.get(i).test(usable, enabled);
				}
			}
			if (component instanceof Usable) {
				((Usable) component).setUsable(enabled);
			} else {
				component.setEnabled(enabled);
			}
		}
	}

	@Override
	public boolean isUsable() {
		return usable;
	}
}
