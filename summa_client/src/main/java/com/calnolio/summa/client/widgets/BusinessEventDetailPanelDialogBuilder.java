package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.DialogBoundsConfig;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPCommitListener;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.DetailPanelDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.client.sections.journal.BookingPopupController;
import com.calnolio.summa.client.sections.journal.BusinessEventDPSectionModel;
import com.calnolio.summa.client.sections.journal.defaultbe.DefaultBEDPSection;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;

/**
 * Builder for the instantiation of the view elements for displaying, i.e. editing,
 * a business event.
 */
public class BusinessEventDetailPanelDialogBuilder {

	private final XWindow window;
	private final ClarkAppFrameViewConfig viewConfig;
	private final DPCommitListener commitListener;
	private final UIContext uiContext;

	/**
	 * Create new builder on the given elements.
	 *
	 * @param window window element to open the view in
	 * @param context UI context to create the view within
	 * @param viewConfig config for the laying out of the view
	 * @param commitListener listener on commit for the view
	 *                       (controller within client)
	 */
	public BusinessEventDetailPanelDialogBuilder(final XWindow window,
												 final UIContext context,
												 final ClarkAppFrameViewConfig viewConfig,
												 final DPCommitListener commitListener)
	{
		this.window = window;
		this.viewConfig = viewConfig;
		this.commitListener = commitListener;
		this.uiContext = context;
	}

	/**
	 * Show dialog for an opened, existing business event.
	 *
	 * @param businessEvent event to display / edit
	 * @param blockToFocus block to set the focus to (optional)
	 */
	public void showExistingBusinessEvent(final IdentifiableView businessEvent,
										  final Optional<String> blockToFocus)
	{
		// An existing event gets a controller without a container, so configureDPSectionModel sets
		// no defaults. The dialog title is the event's own name.
		final DetailPanelDialogCreator.Config config =
				new DetailPanelDialogCreator.Config.ConfigBuilder(window, uiContext,
						viewConfig.createBusinessEventCopy(),
						new ContainerDetailPanelController(), businessEvent, businessEvent.getNameData())
						.buildConfig();

		// Only dialogs for existing events register the print booking report action, and only they
		// may focus a block.
		showDetailPanel(DialogBoundsConfig.Type.FlyingDetailPanel, config, true, new Dimension(800, 600),	blockToFocus);
	}

	/**
	 * Show dialog for a new, empty business event.
	 *
	 * @param type type of business event
	 * @param container data container object for said bus.event
	 * @param title title of the dialog
	 *
	 */
	public void showNewBusinessEvent(final IdentifiableView type,
									 final BusinessEventDataContainer container,
									 @NotNull final Data title)
	{
		// A new event's controller carries the container so its values prefill the sections. The
		// dialog opens in edit mode and discards changes on cancel.
		final DetailPanelDialogCreator.Config config =
				new DetailPanelDialogCreator.Config.ConfigBuilder(window, uiContext,
						viewConfig.createBusinessEventCopy(),
						new ContainerDetailPanelController(container), type, title)
						.enterEditModeOnStart(true)
						.abortChangesOnCancel(true)
						.isForNewObject(true)
						.buildConfig();

		// No menu action and no block focus for new events.
		showDetailPanel(DialogBoundsConfig.Type.FlyingNewBusinessEvent, config, false, new Dimension(700, 500),
				Optional.empty());
	}

	private void showDetailPanel(final DialogBoundsConfig.Type dialogViewConfigListID,
								 final DetailPanelDialogCreator.Config config,
								 final boolean registerMenu,
								 final Dimension DEFAULT_DIALOG_SIZE,
								 final Optional<String> blockToFocus) {

		// When registerMenu is false, null is passed instead of a factory, so no print action is
		// created. Otherwise each dialog context gets its own action.
		final DetailPanelContext dialog  = DetailPanelDialogCreator.showBusinessEvents(dialogViewConfigListID, config, uiContext,
				registerMenu ? (context -> new PrintBookingReportAction(context)) : null, commitListener);

		applyBlockFocus(blockToFocus, dialog);
	}

	private void applyBlockFocus(final Optional<String> blockToFocus,
								 final DetailPanelContext dialog) {
		// An empty Optional leaves the focus as the dialog sets it.
		if(blockToFocus.isPresent()) {
			final Set<DefaultBEDPSection> sections = dialog.getDetailPanel().getCurrentDPSections().stream()
					.filter(section -> section instanceof DefaultBEDPSection)
					.map(section -> (DefaultBEDPSection) section)
					.collect(Collectors.toSet());

			// Exactly one DefaultBEDPSection is expected, but this is only checked with assertions
			// enabled. Without them every matching section, or none, receives the focus request.
			assert sections.size() == 1;

			for(final DefaultBEDPSection section : sections) {
				section.setBlockFocusIfPossible(blockToFocus.get());
			}
		}
	}

	/**
	 * Private implementation of the controller for the container view.
	 */
	private static final class ContainerDetailPanelController extends AbstractDetailPanelController {

		/**
		 * Null for existing events. It is set only through the one-argument constructor.
		 */
		private BusinessEventDataContainer container;

		/**
		 * Create new controller on the given container.
		 * @param dataContainer container providing the default data
		 */
		private ContainerDetailPanelController(BusinessEventDataContainer dataContainer) {
			this.container = dataContainer;
		}

		/**
		 * Create new controller.
		 */
		private ContainerDetailPanelController() {
			//Nothing in here.
		}

		@Override
		public List getCurrentDPSectionClassList(final Object selectedObject) {
			// The sections shown depend on the selected object's delegate class. The object must
			// be an IdentifiableView or the cast fails.
			return BookingUtil.getDPSectionClassesForBE(
					((IdentifiableView) selectedObject).getDelegateClass());
		}

		@Override
		public void configureDPSectionModel(final DPSectionModel model,
											final boolean isForNewObject)
		{
			// Defaults apply only when a container was given, which is the case for new events.
			if(null != this.container) {
				final BusinessEventDPSectionModel dpSectionModel =
						(BusinessEventDPSectionModel) model;

				dpSectionModel.setDefaultContainer(container);
				// The panel data map is applied after these fixed keys, so it is set last for any
				// key it shares with them.
				dpSectionModel.set("container", container);

				dpSectionModel.set("financialArea", container.getFinancialAreaIdentifiable());
				dpSectionModel.set("timeLevel", container.getTimeLevel());
				for(final Map.Entry<String, ?> entry : container.getPanelDataMap().entrySet()) {
					dpSectionModel.set(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Action for printing the booking report.
	 */
	private static final class PrintBookingReportAction extends ClientUserAction {

		private final DetailPanelContext detailPanelContext;

		/**
		 * Construct new user action for printing a booking report.
		 * @param detailPanel detail panel context for the bookings' DP
		 */
		private PrintBookingReportAction(final DetailPanelContext detailPanel) {
			super(detailPanel, UIText.DE("Buchungsbericht drucken"), Symbol.PRINT_16); //$NON-NLS-1$
			setDisplayTextOnButton(true);
			this.detailPanelContext = detailPanel;
		}

		@Override
		protected void doExecute(final ActionEvent event) {
			// The current explorer node is assumed to be an IdentifiableView. It is printed as a
			// one-element list.
			final IdentifiableView ie =
					(IdentifiableView) this.detailPanelContext.getCurrentExplorerNode();
			final List<IdentifiableView> slimDataList = new ArrayList<>();
			slimDataList.add(ie);

			// The print action is triggered directly with a null event rather than through a
			// button.
			new BookingPopupController.PrintUserAction(this.detailPanelContext, slimDataList)
					.actionPerformed(null);
		}
	}
}
