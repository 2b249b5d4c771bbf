/*
 * Base detail-panel section that shows one DashboardTab through a DPSectionTabManager, with a help
 * button as its title component. Subclasses supply unwrapRunnable, which the tab receives as a
 * function, and may add rows above the tab through addAdditionalComponents. initDPSection wires
 * the edit-mode handler to the tab, builds the layout, and then runs the superclass and
 * tab-manager setup; activate and deactivate reach the tab manager after the superclass.
 */
package com.calnolio.summa.client.program;

import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.nodes.mainclasses.IDERunnable;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.other.UUID;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractProgramDashboardDPSection extends NonScrollingDPSection {
	/**
	 * Created with true and shared with the DashboardTab; initDPSection gives it the context and
	 * the tab before anything else runs.
	 */
	private final PanelStateControllerEditModeButtonHandler editModeHandler = new PanelStateControllerEditModeButtonHandler(true);
	private final DashboardTab dashboardTab;
	private final DPSectionTabManager tabManager;
	private ShowAppNodeHelpTitlePanelComponent helpTitlePanelComponent = null;

	protected AbstractProgramDashboardDPSection(boolean forEditingProgram,
	                                            Function<DPSectionModel, AppsServlet.AppState> currentAppStateFunction) {
		// The tab receives the subclass's unwrapRunnable, the edit-mode handler, a supplier that
		// always returns UUID.NIL, the editing flag and the app-state function.
		dashboardTab = new DashboardTab(
				this::unwrapRunnable,
				editModeHandler,
				() -> UUID.NIL,
				forEditingProgram,
				currentAppStateFunction
		);
		tabManager = new DPSectionTabManager(dashboardTab);
	}

	@Override
	public Class getDPSectionModelClass() {
		return DefaultDPSectionModel.class;
	}

	@Override
	public void setUsableComponents(boolean isUsable) {
		super.setUsableComponents(isUsable);
		// The tab manager is always set usable, whatever isUsable value the section receives.
		tabManager.setUsable(true);
	}

	@Override
	public void initDPSection() {
		// The handler and layout are set up before super.initDPSection, and the tab manager's UI
		// is initialised before it is bound to this section.
		editModeHandler.init(context, dashboardTab);
		buildLayout();
		super.initDPSection();
		tabManager.initUI();
		tabManager.initDPSection(this);
	}

	@Override
	public void activate() {
		super.activate();
		tabManager.activate();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		tabManager.deactivate();
	}

	@Override
	public final DetailPanelTitleComponent[] getTitleComponents() {
		List<DetailPanelTitleComponent> titlePanelComponents = getTitlePanelComponents();
		return titlePanelComponents.toArray(new DetailPanelTitleComponent[titlePanelComponents.size()]);
	}

	@Override
	public boolean refreshPerDPSectionModelOnly() {
		return true;
	}

	@NotNull
	protected List<DetailPanelTitleComponent> getTitlePanelComponents() {
		return Collections.singletonList(getOrCreateTitlePanelComponent());
	}

	@Nullable
	protected abstract IDERunnable unwrapRunnable(IDEProgram program);

	/**
	 * Creates the help component lazily on the first call and returns that same instance
	 * afterwards.
	 */
	protected ShowAppNodeHelpTitlePanelComponent getOrCreateTitlePanelComponent() {
		if (helpTitlePanelComponent == null) {
			helpTitlePanelComponent = new ShowAppNodeHelpTitlePanelComponent(context);
		}
		return helpTitlePanelComponent;
	}

	protected void addAdditionalComponents(VerticalFormFlowLayout layout) {
		// nothing to do
	}

	private void buildLayout() {
		// The tab manager's component is added last as a fillable row, below anything
		// addAdditionalComponents adds.
		VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(this);
		addAdditionalComponents(layout);
		layout.addFillableRow(tabManager.getUIComponent());
	}

	protected class ShowAppNodeHelpTitlePanelComponent extends ClientUserAction implements DetailPanelTitleComponent {
		private AbstractButton helpButton = createToolbarButton(UIText.DE("Hilfe anzeigen"));

		private ShowAppNodeHelpTitlePanelComponent(UIContext context) {
			super(context, Text.NIL, Symbol.HELP_16);
		}

		@Override
		public String getSortKey() {
			return "AppNodeHelpDetailPanelTitleComponentSortKey";
		}

		@Override
		public JComponent getJComponent() {
			return helpButton;
		}

		/**
		 * The lifecycle callbacks do nothing; only visibility is passed on to the help button.
		 */
		@Override
		public void activate() {
		}

		@Override
		public void deactivate() {
		}

		@Override
		public void refresh() {
		}

		@Override
		public void usabilityChanged(boolean isUsable) {
		}

		@Override
		public void setVisible(boolean isVisible) {
			helpButton.setVisible(isVisible);
		}

		@Override
		protected void doExecute(ActionEvent e) {
			// Expects the current explorer node to be an IdentifiableView holding another
			// IdentifiableView under the user object key blueprintView, and shows the program help
			// for that inner view.
			IdentifiableView appsView = (IdentifiableView) AbstractProgramDashboardDPSection.this.context.getCurrentExplorerNode();
			IdentifiableView appView = (IdentifiableView) appsView.getUserObject("blueprintView");
			ShowIDEProgramHelpUtil.showHelpForIDEProgram(AbstractProgramDashboardDPSection.this.context, appView);
		}
	}
}
