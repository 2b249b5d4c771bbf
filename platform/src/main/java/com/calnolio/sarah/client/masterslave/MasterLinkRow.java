/*
 * Shows a caption and a hyperlink for the master link a detail-panel model holds under a key.
 * activate subscribes to changes of that key and deactivate removes the subscription; each change
 * runs update, which re-reads the value, hides both components unless it is a MasterLinkContainer
 * and otherwise sets the link's text from the container's label. A click navigates to the
 * container's navigation point through the context passed to activate.
 */
package com.calnolio.sarah.client.masterslave;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.sarah.shared.masterslave.MasterLinkContainer;

import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A form row with a link to the master of an object: the model holds a {@link MasterLinkContainer}
 * under a key; the row is hidden while it holds none.
 */
public class MasterLinkRow {

	private final LNLabel label = LNLabel.createCaption(UIText.DE("Master:"));
	private final LNHyperlink link = new LNHyperlink(UIText.DE("Master"), UIText.DE("Master"));
	@Nullable
	private DPSectionModel model;
	@Nullable
	private String key;
	@Nullable
	private DetailPanelContext context;
	@Nullable
	private MasterLinkContainer container;
	/**
	 * Kept in a field so the same listener instance can be removed in deactivate.
	 */
	private final PropertyChangeListener listener = event -> update();

	public MasterLinkRow() {
		link.addActionListener(event -> {
			if (container != null && context != null) {
				context.navigateTo(container.getMasterNavigationPoint());
			}
		});
		// No model is set yet, so this hides the label and the link.
		update();
	}

	public void activate(@NotNull DPSectionModel model, @NotNull String key, @NotNull DetailPanelContext context) {
		// Drops the listener of any earlier model and key, so a repeated activate leaves only one
		// subscription.
		deactivate();
		this.model = model;
		this.key = key;
		this.context = context;
		model.getPropertyChangeFacade().addPropertyChangeListener(key, listener);
		update();
	}

	public void deactivate() {
		if (model != null && key != null) {
			model.getPropertyChangeFacade().removePropertyChangeListener(key, listener);
		}
		model = null;
		key = null;
		// With the context cleared, a click after deactivate does nothing.
		context = null;
	}

	@NotNull
	public LNLabel getLabelComponent() {
		return label;
	}

	@NotNull
	public LNHyperlink getLinkComponent() {
		return link;
	}

	public void setUsable(boolean usable) {
		// following the link changes nothing, so it is available in read only panels too
		link.setEnabled(container != null);
	}

	private void update() {
		Object value = model == null || key == null ? null : model.get(key);
		container = value instanceof MasterLinkContainer ? (MasterLinkContainer) value : null;
		boolean visible = container != null;
		label.setVisible(visible);
		link.setVisible(visible);
		link.setEnabled(visible);
		if (container != null) {
			Data<?> text = container.getLabel();
			// A container without a label shows the text "Master".
			link.setText(text == null ? "Master" : DisplayDataFormatContextManager.toDisplayString(text));
		}
	}
}
