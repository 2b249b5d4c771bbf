package com.calnolio.adam.client.sections.license;

import com.calnolio.common.ide.sections.rest.FirstLineInnerFormPanel;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.constraints.MinMaxDataConstraint;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.num.Int32;
import ln.base_data.other.UserDefinedDataType;

/**
 * A field for editing quantities in the range 0..(max int),
 * with the ability to switch to "unlimited".
 *
 */
public class AmountField extends FirstLineInnerFormPanel {
	/**
	 * Creates an amount field with support for all {@link LimitMode}s.
	 * @param context the UI context
	 * @return a new field
	 */
	public static AmountField createCompleteField(UIContext context) {
		// Offers NONE, LIMITED and UNLIMITED, so the user can also select zero.
		return new AmountField(context, LimitMode.values());
	}

	/**
	 * Creates an amount field with support for the 2 {@link LimitMode}s
	 * {@link LimitMode#LIMITED} and {@link LimitMode#UNLIMITED}.
	 * @param context the UI context
	 * @return a new field
	 */
	public static AmountField createRequiredField(UIContext context) {
		// Leaves out NONE, so zero can't be chosen from the list.
		return new AmountField(context, LimitMode.LIMITED, LimitMode.UNLIMITED);
	}

	private final PanelDataField limitField;
	private final ListSelectionField modeField;
	private PanelModel model;
	private String key;
	private boolean active;
	/**
	 * This listener is registered only in activate and only when a model exists. The null check
	 * keeps a stray call harmless.
	 */
	private final PropertyChangeListener modelChangeListener = evt -> {
		if (model != null) {
			updateFromModel();
		}
	};

	private AmountField(UIContext context, LimitMode... modes) {
		super(4);
		modeField = new ListSelectionField(modes);
		modeField.setNullAllowed(false);
		// Only LIMITED edits the number. Zero and Integer.MAX_VALUE stand for NONE and UNLIMITED,
		// so this field's range starts at 1.
		limitField = new PanelDataField(context, UserDefinedDataType.valueOf(Int32.TYPE,
				new MinMaxDataConstraint(Int32.valueOf(1), true, Int32.valueOf(Integer.MAX_VALUE), false)));
		initLayout();
	}

	/**
	 * Sets a panel model. This is assumed to be done only once, since
	 * involved components aren't reset.
	 * @param model the model
	 * @param key the key for retrieving amounts
	 */
	public void setModelAndKey(PanelModel model, String key) {
		// Components keep their bindings, so binding a second model would leave the old one wired
		// up.
		assert this.model == null;
		this.model = model;
		this.key = key;
		limitField.setModelAndKey(this.model, key);
		updateFromModel();
		// If activate ran before a model existed, no listener could be registered then, so
		// register it now.
		if (active) {
			activate();
		}
	}

	/**
	 * Activates this panel
	 */
	public void activate() {
		active = true;
		if (model != null) {
			model.getPropertyChangeFacade().addPropertyChangeListener(key, modelChangeListener);
			updateFromModel();
		}
	}

	/**
	 * Deactivates this panel
	 */
	public void deactivate() {
		if (model != null) {
			model.getPropertyChangeFacade().removePropertyChangeListener(key, modelChangeListener);
		}
		active = false;
	}

	private void initLayout() {
		FormLayout layout = FormLayout.createEmbeddedDefault(this);
		layout.add(0, 0, modeField);
		layout.add(1, 0, limitField);
		modeField.getOriginalModel().getPropertyChangeFacade().addPropertyChangeListener(
				"selectionChanged", event ->
		{
			LimitMode mode = (LimitMode) modeField.getOriginalModel().getSelectedItem();
			Int32 amount = (Int32) model.getValue(key);
			switch (mode) {
				case NONE:
					limitField.setVisible(false);
					// Write only on a real change, because each model write notifies listeners,
					// including this field's own.
					if (!Objects.equals(amount, Int32.ZERO)) {
						model.set(key, Int32.ZERO);
					}
					break;
				case UNLIMITED:
					limitField.setVisible(false);
					if (!Objects.equals(amount, Int32.valueOf(Integer.MAX_VALUE))) {
						model.set(key, Int32.valueOf(Integer.MAX_VALUE));
					}
					break;
				case LIMITED:
					limitField.setVisible(true);
					// Leaving a sentinel value or an empty value for LIMITED seeds 1, the smallest
					// value the limit field accepts.
					if (amount.isNIL() || Objects.equals(amount, Int32.ZERO)
							|| Objects.equals(amount, Int32.valueOf(Integer.MAX_VALUE)))
					{
						model.set(key, Int32.valueOf(1));
					}
					break;
			}
		});
		setMinimumSize(new Dimension(1, limitField.getPreferredSize().height));
	}

	@SuppressWarnings("Duplicates")
	private void updateFromModel() {
		// Decodes the stored value into a mode. For example, 0 gives NONE, Integer.MAX_VALUE gives
		// UNLIMITED, and 5 gives LIMITED with the number field shown.
		Int32 amount = (Int32) model.getValue(key);
		if (amount.intValue() == 0) {
			modeField.getOriginalModel().setSelectedItem(LimitMode.NONE);
			limitField.setVisible(false);
		} else if (amount.intValue() == Integer.MAX_VALUE) {
			modeField.getOriginalModel().setSelectedItem(LimitMode.UNLIMITED);
			limitField.setVisible(false);
		} else {
			modeField.getOriginalModel().setSelectedItem(LimitMode.LIMITED);
			limitField.setVisible(true);
		}
	}

	private enum LimitMode {
		NONE(UIText.GLOBAL("-")),
		LIMITED(UIText.DE("begrenzt auf")),
		UNLIMITED(UIText.DE("unbegrenzt"));

		private final UIText text;

		LimitMode(UIText UIText) {
			this.text = UIText;
		}

		@Override
		public String toString() {
			// The label goes through the display formatter, so it follows the current display
			// context.
			return DisplayDataFormatContextManager.toDisplayString((Data) text);
		}
	}
}
