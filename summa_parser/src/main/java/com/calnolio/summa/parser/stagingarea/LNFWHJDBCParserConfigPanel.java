/*
 * Provides the editor for an LNFWHJDBCParserConfig in three tabs: a general tab, a reporting
 * entities tab and a tab for the JDBC database connection. The general tab stacks the ETL process
 * selection with the general, dimension, value transformation and currency panels. initModel has
 * to run first, because it builds all sub-panels the other methods use.
 * setSuSaParserAssignmentTableContext turns a persisted context into a new parserConfig and pushes
 * its values into the sub-panels, while getSuSaParserAssignmentTableContext collects the sub-panel
 * values back into parserConfig and persists it. Each replacement or update of parserConfig is
 * announced as a PARSER_CONFIG_KEY property change, which refreshes the database panel while the
 * panel is active.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.jdbc.JDBCConfigPanel;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParserAssignmentTableContextSource;
import com.calnolio.summa.parser.util.assignmenttable.AbstractTabbedParserConfigPanel;
import com.calnolio.summa.parser.util.assignmenttable.ReportingEntitiesAssignmentPanel;
import com.calnolio.summa.parser.util.parserconfig.LNFWHParserDimensionConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.jdbc.ConnectionType;
import ln.base_util.Util;

import calnolio.api.dashboard.fidataaccess.ExternalAccessManager;

/**
 * The UI for the {@link LNFWHJDBCParserConfig}.
 */
public class LNFWHJDBCParserConfigPanel extends AbstractTabbedParserConfigPanel {

	private static final String PARSER_CONFIG_KEY = "parserConfig";

	private LNFWHParserGeneralPanel generalPanel;
	private LNFWHDimensionPanel dimensionPanel;
	private LNFWHValueTransformationPanel valueTransformationPanel;
	private CurrencyConfigPanel otherConfigPanel;
	private JDBCConfigPanel databaseConfigPanel;
	private ReportingEntitiesAssignmentPanel reportingEntitiesPanel;
	private final FormPanel generalTabForm = new FormPanel(true);
	private final FormPanel databaseTabForm = new FormPanel(true);

	private LNFWHJDBCParserConfig parserConfig;
	private DPSectionModel sectionModel;

	/**
	 * Keeps the database tab in line with parserConfig. It is registered only between activate and
	 * deactivate, so changes fired while the panel is inactive do not reach the database panel.
	 */
	private final PropertyChangeListener parserConfigListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals(PARSER_CONFIG_KEY)) {
				databaseConfigPanel.setConfig(parserConfig.getDatabaseConfig());
			}
		}
	};

	LNFWHJDBCParserConfigPanel(DetailPanelContext documentContextView) {
		super(documentContextView);
	}

	@Override
	public void initModel(DPSectionModel sectionModel) {
		super.initModel(sectionModel);
		this.sectionModel = sectionModel;
		buildTabs();
	}

	@Override
	public void setUsable(boolean usable) {
		super.setUsable(usable);
		databaseConfigPanel.setUsable(usable);
	}

	/**
	 * @return new {@link SuSaParserAssignmentTableContext} with settings of this panel.<br>
	 * NEVER <code>null</code>.
	 */
	public SuSaParserAssignmentTableContext getSuSaParserAssignmentTableContext() {
		updateParserConfig();
		@SuppressWarnings("unchecked")
		List<IdentifiableView> etlProcessList = (List<IdentifiableView>) sectionModel.get("etlProcessNodes");
		parserConfig.setETLProcessList(etlProcessList);
		SuSaParserAssignmentTableContext context = parserConfig.toPersistent();
		setSuSaParserAssignmentTableContext(context, SuSaParserAssignmentTableContextSource.DATABASE);
		return context;
	}

	private void updateParserConfig() {
		// A copy made through a persistent round trip, so the property change carries the state
		// before the update as an object separate from parserConfig, which is changed in place
		// below.
		LNFWHJDBCParserConfig oldConfig = new LNFWHJDBCParserConfig(parserConfig.toPersistent());
		parserConfig.setCompaniesList(reportingEntitiesPanel.getCompanyList());
		parserConfig.setSplitImportOptions(reportingEntitiesPanel.getSplitImportOptions());
		parserConfig.setDatabaseConfig(databaseConfigPanel.getConfig());
		parserConfig.setBookingPeriodsPerYear(generalPanel.getBookingPeriods());
		parserConfig.setAdjustmentLevelSuffixList(generalPanel.getAdjustmentLevelSuffixList());
		// A fresh dimension config is filled by four panels in turn, each adding its own settings,
		// and then replaces the one in parserConfig.
		LNFWHParserDimensionConfig dimensionConfig = new LNFWHParserDimensionConfig();
		dimensionPanel.fillConfig(dimensionConfig);
		valueTransformationPanel.fillConfig(dimensionConfig);
		otherConfigPanel.fillConfig(dimensionConfig);
		generalPanel.fillConfig(dimensionConfig);
		parserConfig.setDimensionConfig(dimensionConfig);
		firePropertyChange(PARSER_CONFIG_KEY, oldConfig, parserConfig);
	}

	public void setSuSaParserAssignmentTableContext(SuSaParserAssignmentTableContext persistent,
			SuSaParserAssignmentTableContextSource source) {
		// A null context falls back to the persisted form of a config built with the no-argument
		// constructor, that is, an empty database config and no ETL processes.
		if (persistent == null) {
			persistent = createDefaultContext();
		}
		LNFWHJDBCParserConfig oldConfig = parserConfig;
		parserConfig = new LNFWHJDBCParserConfig(persistent);
		// A map-backed model that fires a property change for every key set. loadData fills it
		// from the new config, and the dimension, value transformation and currency panels then
		// read their values from it in initModel.
		AbstractPanelModel panelModel = new AbstractPanelModel() {
			private Map<String, Object> values = new HashMap<>();
			@Override
			public void set(String key, Object value) {
				values.put(key, value);
				firePropertyChange(key);
			}

			@Override
			public Object get(String key) {
				return values.get(key);
			}
		};
		parserConfig.loadData(panelModel);
		reportingEntitiesPanel.setCompanyList(parserConfig.getCompanyList());
		// Split import options are copied into the section model only for a user import. Other
		// sources, such as the rebuild done in getSuSaParserAssignmentTableContext, keep the
		// current value.
		if (source == SuSaParserAssignmentTableContextSource.USER_IMPORT) {
			sectionModel.set("splitImportOptions",
					parserConfig.getSplitImportOptions());
		}
		databaseConfigPanel.setConfig(parserConfig.getDatabaseConfig());
		dimensionPanel.initModel(panelModel);
		valueTransformationPanel.initModel(panelModel);
		otherConfigPanel.initModel(panelModel);
		generalPanel.setConfig(parserConfig.getDimensionConfig());
		generalPanel.setBookingPeriods(parserConfig.getBookingPeriodsPerYear());
		generalPanel.setAdjustmentLevelSuffixList(parserConfig.getAdjustmentLevelSuffixList());
		firePropertyChange(PARSER_CONFIG_KEY, oldConfig, parserConfig);
	}

	/**
	 * Checks the parts in a fixed order and stops at the first failure: database settings, then
	 * the dimension, value transformation and general panels, then the reporting entities, then
	 * the ETL processes. The three middle panels share one error title and all focus the dimension
	 * panel. Each failure focuses the relevant part and returns false, and a dialog is shown here
	 * for every check but the reporting entities one.
	 */
	public boolean validateProperties() {
		try {
			JDBCDatabaseConfig config = databaseConfigPanel.getConfig();
			config.validate();
		} catch (ValidationException e) {
			requestFocus(databaseConfigPanel);
			LNOptionPane.showErrorMessage(this, UIText.DE("Datenbank"), LNException.getMessageDataFrom(e));
			return false;
		}
		try {
			dimensionPanel.validateProperties();
			valueTransformationPanel.validateProperties();
			generalPanel.validateProperties();
		} catch (ValidationException e) {
			requestFocus(dimensionPanel);
			LNOptionPane.showErrorMessage(this, UIText.DE("Allgemein"), LNException.getMessageDataFrom(e));
			return false;
		}
		if (!reportingEntitiesPanel.validateProperties(true)) {
			requestFocus(reportingEntitiesPanel);
			return false;
		}
		@SuppressWarnings("unchecked")
		List<IdentifiableView> etlProcessList = (List<IdentifiableView>) sectionModel.getValue("etlProcessNodes");
		// All selected ETL process nodes must share the delegate class of the first node: nodes
		// with delegate classes A, A and B fail at the third node. An empty selection passes.
		String delegateClassForETLProcess = null;
		for (IdentifiableView etlProcessNode : etlProcessList) {
			if (delegateClassForETLProcess == null) {
				delegateClassForETLProcess = etlProcessNode.getDelegateClass();
			} else {
				if (!Util.equals(delegateClassForETLProcess, etlProcessNode.getDelegateClass())) {
					requestFocus(generalTabForm);
					LNOptionPane.showErrorMessage(this, UIName.DE("Allgemein"),
							UIText.DE("Bitte wählen Sie nur Datenquellen für das CalnoLio.Financial Warehouse, die den gleichen Typ (Skript oder Programm) haben!"));
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void activate() {
		databaseConfigPanel.activate();
		reportingEntitiesPanel.activate();
		// The listener is registered by key here and removed with the same key and instance in
		// deactivate.
		addPropertyChangeListener(PARSER_CONFIG_KEY, parserConfigListener);
	}

	@Override
	public void deactivate() {
		databaseConfigPanel.deactivate();
		reportingEntitiesPanel.deactivate();
		removePropertyChangeListener(PARSER_CONFIG_KEY, parserConfigListener);
	}

	private void buildTabs() {
		generalPanel = new LNFWHParserGeneralPanel(sectionModel);
		dimensionPanel = new LNFWHDimensionPanel();
		valueTransformationPanel = new LNFWHValueTransformationPanel();
		otherConfigPanel = new CurrencyConfigPanel();
		generalPanel.refreshUI();
		final InnerFormPanel innerPanel = new InnerFormPanel();
		FormLayout layout = FormLayout.createEmbeddedDefault(innerPanel);
		// Rows 0 to 4 of the inner form hold the panels from top to bottom; only row 0, the ETL
		// process panel, and column 0 take up extra space.
		layout.add(0, 0, new LNFWHETLProcessPanel(sectionModel), FormPanel.BOTH_FILL);
		layout.add(0, 1, generalPanel, FormPanel.BOTH_FILL);
		layout.add(0, 2, dimensionPanel, FormPanel.BOTH_FILL);
		layout.add(0, 3, valueTransformationPanel);
		layout.add(0, 4, otherConfigPanel, FormPanel.BOTH_FILL);
		layout.setVerticalGapBefore(dimensionPanel, FormGap.GAP_BETWEEN_ROWS);
		layout.setVerticalGapBefore(valueTransformationPanel, FormGap.GAP_BETWEEN_ROWS);
		layout.setVerticalGapBefore(otherConfigPanel, FormGap.GAP_BETWEEN_ROWS);
		layout.addColumnToFillIfSpaceAvailable(0);
		layout.addRowToFillIfSpaceAvailable(0);
		// The stacked panels sit in a borderless scroll pane that fills the general tab.
		LNScrollPane innerPanelScroller = LNScrollPane.createForInnerFormPanel(innerPanel);
		innerPanelScroller.setViewportView(innerPanel);
		innerPanelScroller.setViewportBorder(null);
		innerPanelScroller.setBorder(null);
		generalTabForm.add(0, 0, innerPanelScroller, FormLayout.BOTH_FILL);
		generalTabForm.addColToFillIfSpaceAvailable(innerPanelScroller);
		addTab(generalTabForm, UIText.DE("Allgemein"));

		// The reporting entities panel works on the same section model as the general panel and
		// the ETL process panel.
		reportingEntitiesPanel = ReportingEntitiesAssignmentPanel.createDataSourceIDFirstMonthOfFinancialYearAllowingNegativeDeviation(
				this, false);
		reportingEntitiesPanel.initModel(sectionModel);
		addTab(reportingEntitiesPanel, UIText.DE("Buchungskreise"));

		// Connection node lookup for the JDBC panel comes from ExternalAccessManager and is tied
		// to this panel's UI context; the panel is set up for import connections.
		Supplier connectionNodeSearchSupplier = ExternalAccessManager.getInstance()
				.getConnectionNodeModelAccess().getConnectionNodeSearchSupplier(getUIContext());
		Function connectionNodeFunction = ExternalAccessManager.getInstance()
				.getConnectionNodeModelAccess().readConnectionNodeNavigationPointFunction(getUIContext());
		databaseConfigPanel = new JDBCConfigPanel(getUIContext(), ConnectionType.IMPORT, connectionNodeSearchSupplier,
				connectionNodeFunction);
		databaseTabForm.add(0, 0, databaseConfigPanel, FormPanel.NORTHWEST);
		databaseTabForm.addColToFillIfSpaceAvailable(0);
		databaseTabForm.addRowToFillIfSpaceAvailable(0);
		addTab(databaseTabForm, UIText.DE("CalnoLio.Financial Warehouse"));
	}

	private SuSaParserAssignmentTableContext createDefaultContext() {
		return new LNFWHJDBCParserConfig().toPersistent();
	}

}
