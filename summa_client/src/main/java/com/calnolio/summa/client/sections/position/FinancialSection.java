/*
 * Keeps a financial explorer section, its optional chart model and the shared
 * ClarkAppFrameViewConfig in step. While the section is selected, listeners on the view config
 * refresh the chart, fall back from an unusable view type, update the explorer's error text and,
 * through NavigationChangeListener, record and announce navigation points; deselected removes the
 * same listeners. Changes the user makes in the chart model are written back into the view
 * config's chart settings, and divider moves on the section are stored there as well. The view
 * config is the stored state, and the chart model mirrors it in both directions.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.chart.LNChartModelEvent;
import com.calnolio.lisa.chart.LNChartModelListener;
import com.calnolio.lisa.locale.DefaultExplorerDetailSectionNameSupport;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.FinancialChartViewConfig;
import com.calnolio.summa.client.widgets.financialchart.FinancialChartModel;
import com.calnolio.summa.client.widgets.financialchart.FinancialChartModelDataSource;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelGroupTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.List;

import javax.swing.SwingUtilities;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * The section that displays a financial view.
 */
public final class FinancialSection extends DefaultExplorerDetailSection {

	/**
	 * Created only by createChartModel, so it stays null until a chart is requested; every use
	 * below checks for null first.
	 */
	private FinancialChartModel chartModel;

	private ClarkAppFrameViewConfig viewConfig;

	/**
	 * Set once from the constructor argument and passed to isConsolidationViewValid and
	 * updateErrorState, which only restrict view types when it is true.
	 */
	private boolean consolidationMode;

	/**
	 * listens to view config changes and sets up a navigation point update for the new config
	 */
	private final NavigationChangeListener changeListener = new NavigationChangeListener();

	/**
	 * Handed to FinancialViewSelectedDimensionUtil to find the selected organisation element; it
	 * is null until setFinancialViewConfigContext is called.
	 */
	private FinancialViewConfigContext viewConfigContext;

	/**
	 * Single handler shared by the view config properties registered in selected() and the
	 * section's own "dividerLocation" property registered in bindViewConfig; it dispatches on the
	 * property name.
	 */
	private final PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent e) {
			if (Util.equals(e.getPropertyName(), "financialChartConfig")) {
				refreshChart();
			} else if (Util.equals(e.getPropertyName(), "dividerLocation")) {
				// The divider position is copied into a new chart view config (the setter returns
				// the value that is stored), so it is kept with the rest of the chart settings.
				int newDividerLoc = (Integer) e.getNewValue();
				FinancialChartViewConfig chartViewConfig = viewConfig.getFinancialChartViewConfig();
				viewConfig.setFinancialChartViewConfig(chartViewConfig.setChartDividerPosition(newDividerLoc));
			} else if (Util.equals(e.getPropertyName(), "financialViewConfig")) {
				// A new financial view config can change both whether the view type is allowed and
				// whether the columns are valid, so both checks run.
				validateViewType();
				updateErrorState();
			} else if (Util.equals(e.getPropertyName(), "consolidatable") || Util.equals(e.getPropertyName(), "compareConsolidatable")) {
				// Only the view type depends on the consolidatable, so the column error state is
				// left alone here.
				validateViewType();
            } else if (Util.equals(e.getPropertyName(), "valuationLevel") || Util.equals(e.getPropertyName(), "compareValuationLevel")) {
                updateErrorState();
            } else if (Util.equals(e.getPropertyName(), "viewType")) {
                //if a former company is selected in a different view and changed to consolidation view section should
            	//change to path up to consolidatable
            	TreeDataNode element = ConsolidatableElementClientUtil.getUpToDateConsolidatableElement(viewConfig.getFirstEnabledConsolidatable());
            	// The element is taken from the first enabled consolidatable and refreshed through
            	// ConsolidatableElementClientUtil before its parent and children are read.
            	int viewType = viewConfig.getViewType();
            	TreeDataNode parent = element.getParent();
            	updateErrorState();
                // Validation is used when there is no parent, the parent's delegate class is the
                // named folder class, the element has children, or the view type is neither 2 nor
                // 5. For example, a childless element with a non-folder parent under view type 2
                // takes the else branch.
                if (parent == null || parent.getDelegateClass().equals("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationFolder") || element.getChildCount() != 0 || (viewType != 2 && viewType != 5)) {
                	validateViewType();
                } else {
                	// Instead of changing the view type, the selection moves up to the parent's
                	// path, which setConsolidationPath writes to path 1 or path 2.
                	setConsolidationPath(element.getParent().getPathToRoot());
                }
			}
		}
	};

	/**
	 * listens to changes to the chart by the user and updates the view config accordingly
	 */
	private final LNChartModelListener chartModelListener = new LNChartModelListener() {
		public void chartModelChanged(LNChartModelEvent event) {
			// Event type 3 syncs the chart settings back into the view config; event type 7 hides
			// the detail panel.
			if (event.getEventType() == 3) {
				FinancialChartViewConfig chartViewConfig = viewConfig.getFinancialChartViewConfig();
				// Only the first setting that differs is written per event (chart type, then
				// perspective, then legend), so each event stores at most one change.
				if (chartModel.getChartType() != chartViewConfig.getChartType()) {
					viewConfig.setFinancialChartViewConfig(chartViewConfig.setChartType(chartModel.getChartType()));
				} else if (chartModel.isUsePerspective() != chartViewConfig.isUsePerspective()) {
					viewConfig.setFinancialChartViewConfig(chartViewConfig.setUsePerspective(chartModel.isUsePerspective()));
				} else if (chartModel.isShowLegend() != chartViewConfig.isShowLegend()) {
					viewConfig.setFinancialChartViewConfig(chartViewConfig.setShowLegend(chartModel.isShowLegend()));
				}
			} else if (event.getEventType() == 7) {
				// Goes through the overridden setDetailPanelVisible, so the chart's visibility
				// flag in the view config is updated too.
				FinancialSection.this.setDetailPanelVisible(false);
			}
		}
	};

	/**
	 * Outside consolidation mode every view mode is valid. In consolidation mode, modes 5 and 2
	 * need a node with at least one child; for example, mode 2 on a leaf returns false, while mode
	 * 4 on a leaf returns true.
	 */
	public static boolean isConsolidationViewValid(int viewMode, TreeDataNode treeDataNode, boolean forConsolidation) {
		if (!forConsolidation) {
			return true;
		}

		List children = treeDataNode.getChildren();
		// A null child list counts the same as an empty one, so a node without children fails for
		// modes 5 and 2.
		return viewMode != 5 && viewMode != 2 || children != null && children.size() != 0;
	}

	public FinancialSection(SectionGeneratorConfig config, boolean forConsolidation, DefaultExplorerDetailSectionNameSupport nameSupport) {
	    super(config, true, false, nameSupport);
		consolidationMode = forConsolidation;

		// Binding happens in the constructor, so viewConfig is set before any listener or the
		// navigation controller can use it.
		bindViewConfig(config);
		getExplorer().setNavigationController(new FinancialSectionNavigationController(this));
	}

	public void setFinancialViewConfigContext(FinancialViewConfigContext context) {
		viewConfigContext = context;
	}

	/**
	 * The chart model starts with the chart type, legend and perspective stored in the view
	 * config. The listener is attached only after these setters, so the initial values are not
	 * written back.
	 */
	public FinancialChartModel createChartModel(FinancialChartModelDataSource dataSource) {
		chartModel = new FinancialChartModel(dataSource);
		chartModel.setChartType(viewConfig.getFinancialChartViewConfig().getChartType());
		chartModel.setShowLegend(viewConfig.getFinancialChartViewConfig().isShowLegend());
		chartModel.setUsePerspective(viewConfig.getFinancialChartViewConfig().isUsePerspective());
		chartModel.addChartModelListener(chartModelListener);
		return chartModel;
	}

	@Override
	public void selected() {
		super.selected();

		// The vetoable and plain listeners let NavigationChangeListener react both before and
		// after each view config change.
		viewConfig.getVetoableChangeFacade().addVetoableChangeListener(changeListener);
		viewConfig.getPropertyChangeFacade().addPropertyChangeListener(changeListener);
		viewConfig.getPropertyChangeFacade().addPropertyChangeListener("financialViewConfig", propertyChangeListener);
		viewConfig.getPropertyChangeFacade().addPropertyChangeListener("consolidatable", propertyChangeListener);
		viewConfig.getPropertyChangeFacade().addPropertyChangeListener("compareConsolidatable", propertyChangeListener);
		viewConfig.getPropertyChangeFacade().addPropertyChangeListener("valuationLevel", propertyChangeListener);
		viewConfig.getPropertyChangeFacade().addPropertyChangeListener("compareValuationLevel", propertyChangeListener);
		viewConfig.getPropertyChangeFacade().addPropertyChangeListener("legalEntityPartner1", propertyChangeListener);
		viewConfig.getPropertyChangeFacade().addPropertyChangeListener("legalEntityPartner2", propertyChangeListener);
		viewConfig.getPropertyChangeFacade().addPropertyChangeListener("viewType", propertyChangeListener);
		viewConfig.getPropertyChangeFacade().addPropertyChangeListener("financialChartConfig", propertyChangeListener);

		// Called after registration so that a chart and error state made while the section was
		// deselected catch up with the current view config.
		refreshChart();
	}

	@Override
	public void deselected() {
		super.deselected();

		// Each removal mirrors a registration in selected(), so a deselected section stops
		// reacting to view config changes; any new property added there must be removed here as
		// well.
		viewConfig.getVetoableChangeFacade().removeVetoableChangeListener(changeListener);
		viewConfig.getPropertyChangeFacade().removePropertyChangeListener(changeListener);
		viewConfig.getPropertyChangeFacade().removePropertyChangeListener("financialViewConfig", propertyChangeListener);
		viewConfig.getPropertyChangeFacade().removePropertyChangeListener("consolidatable", propertyChangeListener);
		viewConfig.getPropertyChangeFacade().removePropertyChangeListener("compareConsolidatable", propertyChangeListener);
		viewConfig.getPropertyChangeFacade().removePropertyChangeListener("valuationLevel", propertyChangeListener);
		viewConfig.getPropertyChangeFacade().removePropertyChangeListener("compareValuationLevel", propertyChangeListener);
		viewConfig.getPropertyChangeFacade().removePropertyChangeListener("legalEntityPartner1", propertyChangeListener);
		viewConfig.getPropertyChangeFacade().removePropertyChangeListener("legalEntityPartner2", propertyChangeListener);
		viewConfig.getPropertyChangeFacade().removePropertyChangeListener("viewType", propertyChangeListener);
		viewConfig.getPropertyChangeFacade().removePropertyChangeListener("financialChartConfig", propertyChangeListener);
	}

	@Override
	public void setDetailPanelVisible(boolean visible) {
		super.setDetailPanelVisible(visible);

		FinancialChartViewConfig chartViewConfig = viewConfig.getFinancialChartViewConfig();
		// Writes only when the flag differs, so calling this again with the same value leaves the
		// stored chart config unchanged.
		if (chartViewConfig.isChartVisible() != visible) {
			viewConfig.setFinancialChartViewConfig(chartViewConfig.setChartVisible(visible));
		}
	}

	private void bindViewConfig(SectionGeneratorConfig config) {
		viewConfig = (ClarkAppFrameViewConfig) config.getAppFrameViewConfig();
		// Registered on the section itself, not on the view config, so divider moves are captured
		// for the section's whole lifetime, not only while it is selected.
		addPropertyChangeListener("dividerLocation", propertyChangeListener);
	}

	private void refreshChart() {
		FinancialChartViewConfig chartViewConfig = viewConfig.getFinancialChartViewConfig();
		// Without a chart model only the view type and error state are refreshed.
		if (chartModel != null) {
			chartModel.setChartType(chartViewConfig.getChartType());
			chartModel.setShowLegend(chartViewConfig.isShowLegend());
			chartModel.setUsePerspective(chartViewConfig.isUsePerspective());
		}

		validateViewType();
		updateErrorState();
	}

	private void validateViewType() {
		TreeDataNode data = (TreeDataNode) FinancialViewSelectedDimensionUtil.getOrganisationElement(viewConfigContext, viewConfig);
		if (!isConsolidationViewValid(viewConfig.getViewType(), data, consolidationMode)) {
			// An invalid view type in consolidation mode is replaced by view type 4, which raises
			// another "viewType" change on the view config while the section is selected.
			viewConfig.setViewType(4);
		}
	}

	private void updateErrorState() {
		boolean chartInvalid = false;

		// Only view type 6 in consolidation mode can mark the columns invalid; a model without
		// organisation element shows that instead. Every other state clears the error text.
		if (viewConfig.getViewType() == 6 && consolidationMode) {
			// for this view type we have to check if the selected valuation level(s) are composite or simple
			chartInvalid = !validateColumns(((com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfigNode) viewConfig.getFinancialViewConfig()).getConfig().getColumnConfigs());
		}

		// The invalid-columns message takes precedence over the empty-model message. Either case
		// marks the chart model's view invalid, and only the final branch clears both.
		if (chartInvalid) {
			getExplorer().setErrorText(UIText.DE("Bitte w\u00e4hlen Sie eine andere Ansicht oder eine Bewertungsebenengruppe!"));
			if (chartModel != null) {
				chartModel.setInvalidView(true);
			}
		} else if (DimensionAccess.getInstance().getFilteredOrganisationElementDataModel().getRoot().getChildCount() == 0) {
			// a new model: no organisation element below the root to show values of yet
			getExplorer().setErrorText(UIText.DE("Es gibt noch kein Organisationselement."));
			if (chartModel != null) {
				chartModel.setInvalidView(true);
			}
		} else {
			// Disabling the error text is how the explorer's message is cleared once the view is
			// valid again.
			getExplorer().setErrorTextEnabled(false);
			if (chartModel != null) {
				chartModel.setInvalidView(false);
			}
		}
	}

	/**
	 * Non-value columns are skipped, and an empty list or one without value columns is valid.
	 * NO_GRID columns must each hold a valuation level group with the same object ID as the
	 * previous NO_GRID column. For example, two columns on group ID 10 pass, but 10 followed by 11
	 * fails. Grid columns instead require the first enabled valuation level to be a group.
	 */
	private boolean validateColumns(List<AbstractFinancialViewColumnConfig> configs) {
		IdentifiableView lastComposite = null;
		boolean validColumns = true;

		for (AbstractFinancialViewColumnConfig columnConfig : configs) {
			if (!(columnConfig instanceof ValueFinancialViewColumnConfig)) {
				continue; // ignore non-value columns
			}

			// multiple value columns are only valid if they are all composite and all refer to the same valuation
			// level group
			ValueFinancialViewColumnConfig valueColConfig = (ValueFinancialViewColumnConfig) columnConfig;
			ValueFinancialViewColumnConfig.DimensionConfig vlDimConfig = valueColConfig.getValuationLevelDimensionConfig();
			FinancialViewConfig.DimensionGridType gridType = vlDimConfig.getDimensionGridType();
			switch (gridType) {
				case NO_GRID: {
					IdentifiableView vl = vlDimConfig.getDimensionIdentifiableView();
					validColumns &= vl instanceof ValuationLevelGroupTreeDataNode;
					// The ID comparison only runs once the current column has passed the group
					// check and an earlier NO_GRID column exists; lastComposite then tracks this
					// column for the next one.
					if (validColumns && lastComposite != null) {
						validColumns &= (lastComposite.getObjectID() == vl.getObjectID());
						lastComposite = vl;
					} else {
						lastComposite = vl;
					}
					break;
				}
				case FIRST_GRID:
				case SECOND_GRID: {
					validColumns &= ((ValuationLevelTreeDataNode) viewConfig.getFirstEnabledValuationLevel())
							.isValuationLevelGroup();
					break;
				}
				default:
					// Any other grid type is treated as a programming error rather than being
					// ignored.
					throw new IllegalStateException("unexpected dimensionGridType " + gridType);
			}

			// The loop stops at the first invalid column, because validColumns can never become
			// true again.
			if (!validColumns) {
				break;
			}
		}

		return validColumns;
	}

	 private void setConsolidationPath(TreeDataNode[] consolidatables) {
		 // Path 2 is used only when "consolidatable" is disabled and "compareConsolidatable" is
		 // enabled; every other combination writes path 1.
		 if (!viewConfig.isDimensionPropertyEnabled("consolidatable") && viewConfig.isDimensionPropertyEnabled("compareConsolidatable")) {
			 viewConfig.setConsolidatablePath2(consolidatables);
		 } else {
			 viewConfig.setConsolidatablePath1(consolidatables);
		 }
	 }

	/**
	 * Both listener interfaces are registered on the view config for every property, and
	 * isRelevantChange filters out the properties that do not affect navigation.
	 */
	private final class NavigationChangeListener implements PropertyChangeListener, VetoableChangeListener {

		/**
		 * Non-null from the moment a navigation point update is requested until the Swing event
		 * queue runs it. It lets one update happen per round of change notifications.
		 */
		private Runnable pendingReset;

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			// The plain change notification announces the navigation without being throttled, so
			// it can fire once per relevant property.
			if (isRelevantChange(e)) {
				getNavigationController().fireNavigationPerformed();
			}
		}

		@Override
		public void vetoableChange(PropertyChangeEvent e) throws PropertyVetoException {
			if (!isRelevantChange(e)) {
				return;
			}

			// Further vetoable changes in the same round are ignored, because the update already
			// requested covers them.
			if (pendingReset != null) {
				// an update is already pending for this round of change notifications
				return;
			}

			// The navigation manager is updated with the current point before the change is
			// applied, so it records the state being left.
			FinancialSection.this.getUIContext().getUiContainer().getNavigationManager()
					.updateNavigationPoint(FinancialSection.this.getNavigationController().getCurrentNavigationPoint());

			// allow the next update as soon as this round of change notifications has finished
			pendingReset = new Runnable() {
				@Override
				public void run() {
					pendingReset = null;
				}
			};
			// invokeLater runs the reset after the events already queued, so several changes made
			// in one go count as one round.
			SwingUtilities.invokeLater(pendingReset);
		}

		/**
		 * Changes to these five properties are treated as display settings and neither update the
		 * navigation point nor announce a navigation.
		 */
		private boolean isRelevantChange(PropertyChangeEvent e) {
			return !Util.equals("hideElementsConfiguration", e.getPropertyName())
					&& !Util.equals("accountShowType", e.getPropertyName())
					&& !Util.equals("compareConfiguration", e.getPropertyName())
					&& !Util.equals("invertRates", e.getPropertyName())
					&& !Util.equals("digitAndPeriodViewConfig", e.getPropertyName());
		}
	}
}
