/*
 * Shows a default booking in a detail panel section and keeps a cancel-booking checkbox and a
 * cancel-option combo in step with the container held by the section model. initDPSection builds
 * the UI, binds the checkbox to the model key "cancelBooking" and registers one shared listener on
 * the model ("cancelBooking", "container") and on the option model ("selectionChanged"). That
 * listener toggles the combo's visibility and the checkbox font, and writes the chosen
 * CancelBookingOption into the container. activate and deactivate pair up the option model and the
 * master link row, which reads "masterLinkContainer". Title, symbol and help ID come from the
 * container's type, and a BlockValuesTab plus a description tab make up the tabs.
 */
package com.calnolio.summa.client.sections.journal.defaultbe;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.DefaultPopupSizeController;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.masterslave.MasterLinkRow;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.client.sections.AbstractBEDPSection;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.CancelBookingOption;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.beans.PropertyChangeListener;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.IconService;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *	Detail panel section for displaying/editing a default booking.
 */
public final class DefaultBEDPSection extends AbstractBEDPSection {

	/**
	 * Listener for cancel booking, cancel option and container changes.
	 */
	private final PropertyChangeListener modelChangeListener = event -> {
		// One listener serves three properties, and the property name picks the branch; any other
		// name falls through to the empty default.
		switch (event.getPropertyName()) {
			case "cancelBooking":
				updateCancelOptionVisibility();
				// Set the boldness for the label of the checkbox
				updateCheckBoxFont((Boolean) this.model.get("cancelBooking"));

				// set or clear the container value
				boolean booking = (Boolean) this.model.get("cancelBooking");
				DefaultBEContainer container = (DefaultBEContainer) this.model.get("container");
				// Ticking the box writes an option into the container at once, so the combo and
				// the container hold the same value; unticking sets the option to null, which is
				// the state loadData reads back as not cancelled.
				if (booking) {
					CancelBookingOption option = container.getCancelBookingOption();
					if (option == null) {
						// if no option was previously chosen, cancel after the last booking month
						option = CancelBookingOption.AFTER_LAST_BOOKING_MONTH;
					}
					this.cancelOptionModel.setSelectedItem(option);
					container.setCancelBookingOption(option);
				} else {
					container.setCancelBookingOption(null);
				}
				break;
			// Fired by the option combo's model when the user picks another option, and the choice
			// goes straight into the current container.
			case "selectionChanged":
				CancelBookingOption cancelOption = (CancelBookingOption) event.getNewValue();
				DefaultBEContainer cont = (DefaultBEContainer) this.model.get("container");
				cont.setCancelBookingOption(cancelOption);
				break;
			// Fired when a container is set, and also when loadData switches the type from Excel
			// planning to manual, so the title and icon are refreshed from the container type
			// before the combo is synced to its option.
			case "container":
				this.getGeneralPanel().setTypeText(this.getTitle());
				this.getGeneralPanel().setTypeIcon(IconService.get().createIcon(this.getSymbol()));
				// set the state and selected item based on the CancelBookingOption of the newly loaded container
				updateCancelOptionVisibility();
				CancelBookingOption option = ((DefaultBEContainer) this.model.get("container")).getCancelBookingOption();
				this.cancelOptionModel.setSelectedItem(option);
			default:
		}
	};

	/**
	 * Fixed popup size returned by the controller installed in initUI, whatever the UI scale
	 * context is.
	 */
	private static final SelectionField.PopupSize popupSize = new SelectionField.PopupSize(250, 75, 0, 100);

	private final PanelCheckBox cancelBookingCheckBox = new PanelCheckBox(UIText.DE("Buchung stornieren"));
	/**
	 * Combo model over every CancelBookingOption value; it is activated and deactivated together
	 * with the section.
	 */
	private final DefaultLNComboBoxModel cancelOptionModel = new DefaultLNComboBoxModel(CancelBookingOption
			.values());
	private final ListSelectionField cancelOptionField = new ListSelectionField(this.cancelOptionModel);

	private final MasterLinkRow masterLinkRow = new MasterLinkRow();

	/**
	 * Activates the superclass first, then the option model, refreshes the combo's visibility from
	 * the current flag and binds the master link row to "masterLinkContainer"; a non-null context
	 * is required.
	 */
	@Override
	public void activate() {
		super.activate();

		this.cancelOptionModel.activate();
		this.updateCancelOptionVisibility();
		assert this.getContext() != null;
		this.masterLinkRow.activate(this.model, "masterLinkContainer", this.getContext());
	}

	/**
	 * Help ID, title and symbol are all read from the loaded container, so the model must already
	 * hold a container when they are asked for.
	 */
	@Override
	public @Nullable HelpID getHelpID() {
		return this.getBEContainer().getDefaultBEType().getHelpID();
	}

	@Override
	public @NotNull Data<?> getTitle() {
		return this.getBEContainer().getTypeName();
	}

	@Override
	public @NotNull Symbol getSymbol() {
		return this.getBEContainer().getDefaultBEType().getSymbol();
	}

	/**
	 * Reverses activate: the option model and the master link row are deactivated after the
	 * superclass.
	 */
	@Override
	public void deactivate() {
		super.deactivate();

		this.cancelOptionModel.deactivate();
		this.masterLinkRow.deactivate();
	}

	@Override
	public Class<?> getDPSectionModelClass() {
		return DefaultBEDPSectionModel.class;
	}

	/**
	 * Binds view and model
	 */
	@Override
	public void initDPSection() {
		this.initUI();
		super.initDPSection();

		BEInfoTableConfig tableConfig = new BEInfoTableConfig(null,
				BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE, null);
		this.getGeneralPanel().initValues(this.model, tableConfig);

		// Binds the checkbox to "cancelBooking", so a click reaches the listener through the
		// model's property change and not through the checkbox itself.
		this.cancelBookingCheckBox.setModelAndKey(this.model, "cancelBooking");

		//cancel booking options.
		this.cancelOptionModel.getPropertyChangeFacade()
				.addPropertyChangeListener("selectionChanged", this.modelChangeListener);

		this.model.getPropertyChangeFacade()
				.addPropertyChangeListener("cancelBooking", this.modelChangeListener);

		this.model.getPropertyChangeFacade().addPropertyChangeListener("container", this.modelChangeListener);

		// Applies the current flag once, because the listeners only react to later changes.
		this.updateCancelOptionVisibility();
		// Set the boldness for the label of the checkbox
		updateCheckBoxFont((Boolean) this.model.get("cancelBooking"));
	}

	@Override
	protected void initUI() {
		// fixed popup size for the cancel option field
		this.cancelOptionField.setPopupSizeController(new DefaultPopupSizeController() {
			public SelectionField.PopupSize getPopupSize(final UIScaleContext context) {
				return DefaultBEDPSection.popupSize;
			}
		});

		super.initUI();
	}

	// The general panel is only usable if the user may use the design mode
	@Override
	public void setUsableComponents(boolean usable) {
		// Even when the section is usable, the general panel stays read-only unless
		// isDesignModePermitted, which loadData sets from the create/modify/delete permission, is
		// true; the master link row is made usable in every case.
		super.setUsableComponents(usable);
		this.getGeneralPanel().setUsable(usable && (Boolean) model.get("isDesignModePermitted"));
		this.masterLinkRow.setUsable(true);
	}

	/**
	 * Asks the {@link BlockValuesTab}, if present, to focus a specific block.
	 *
	 * @param blockName The name of the block to focus.
	 */
	public void setBlockFocusIfPossible(final String blockName) {
		// Collects the BlockValuesTab instances from the tab manager; createDPSectionTabManager
		// supplies one, so the set holds at most one, and an empty set makes this a no-op.
		final Set<BlockValuesTab> setBlockValuesTab = this.getDPSectionTabManager().getTabs().stream()
																					   .filter(dpst -> dpst instanceof BlockValuesTab)
																					   .map(dpst -> (BlockValuesTab) dpst)
																					   .collect(Collectors.toSet());

		assert setBlockValuesTab.size() <= 1;

		for (final BlockValuesTab tab : setBlockValuesTab) {
			tab.selectBlockByName(blockName);
		}
	}

	@Override
	protected void fillGeneralPanelNorthFormLayout(FormLayout layout) {
		// Places the master link label and link side by side in row 2 of the north layout.
		layout.add(0, 2, this.masterLinkRow.getLabelComponent(), FormAlignment.NORTH_FILL);
		layout.add(1, 2, this.masterLinkRow.getLinkComponent(), FormAlignment.NORTH_FILL);
	}

	@Override
	protected void fillGeneralPanelSouthFormLayout(final FormLayout layout) {

		// Checkbox and option combo share an inner panel with hide mode REMOVE_NOTHING, so hiding
		// the combo does not remove its cell from the layout.
		InnerFormPanel p = new InnerFormPanel();
		FormLayout ll = FormLayout.createEmbeddedDefault(p);
		ll.add(0, 0, this.cancelBookingCheckBox, FormAlignment.WEST);
		ll.add(1, 0, this.cancelOptionField, FormAlignment.HORIZONTAL_FILL);
		ll.setHideMode(FormLayout.HideMode.REMOVE_NOTHING);

		// The inner panel spans two columns starting at row 2 of the south layout.
		layout.add(0, 2, 2, 1, p, FormAlignment.NORTH_FILL);
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager() {
		return new DPSectionTabManager(
				new BlockValuesTab(),
				new DPSectionTab[]{
						new DescriptionDPSectionTab(
								"descriptionMediaDocument",
								"name"
						)
				}
		);
	}

	private DefaultBEContainer getBEContainer() {
		return (DefaultBEContainer) this.model.get("container");
	}

	/**
	 * Shows the option combo only while "cancelBooking" is true; the value is unboxed, so it must
	 * be a non-null Boolean.
	 */
	private void updateCancelOptionVisibility() {
		boolean selected = (Boolean) this.model.get("cancelBooking");
		this.cancelOptionField.setVisible(selected);
	}

	/**
	 * The label is bold while the booking is marked for cancellation and uses the standard font
	 * otherwise.
	 */
	private void updateCheckBoxFont(boolean isCancel) {
		cancelBookingCheckBox.setFont(isCancel ? LookAndFeel.FONT_STANDARD_BOLD : LookAndFeel.FONT_STANDARD);
	}
}
