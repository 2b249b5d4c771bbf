package com.calnolio.sarah.client.tree;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.jdbc.JDBCConnectionContainer;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.panelwidgets.PanelJDBCConfigPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.selectionsearch.SearchAndSingleSelectDialogCreator;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.search.FullTextSearchEngine;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.ConnectionNodeServlet;

import java.awt.BorderLayout;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The detail panel of a connection node (Verbindung): its JDBC connection, as the ConnectionNodeServlet reads it and
 * edited in the node's panel data ("jdbc_connection_node"), and its description.
 */
public class ConnectionNodeDPSection extends DPSection {

	/** The key under which the model keeps the connection's configuration while it is edited. */
	static final String JDBC_CONFIG = "jdbcConfig";

	private DPSectionTabManager tabManager;

	@Override
	public Class<? extends DPSectionModel> getDPSectionModelClass() {
		return ConnectionNodeDPSectionModel.class;
	}

	@Override
	public void initDPSection() {
		tabManager = new DPSectionTabManager(new ConnectionTab(), new DescriptionDPSectionTab("descriptionMediaDocument", "name"));
		tabManager.initDPSection(this);
		add(tabManager.getUIComponent(), BorderLayout.CENTER);
	}

	@Override
	public void activate() {
		tabManager.activate();
	}

	@Override
	public void deactivate() {
		tabManager.deactivate();
	}

	@Override
	public Data getTitle() {
		Object node = getDetailPanelContext() == null ? null : getDetailPanelContext().getCurrentExplorerNode();
		return node instanceof IdentifiableView ? UIText.textDE("Verbindung %1").param("%1", ((IdentifiableView) node).getName()).build() : Text.NIL;
	}

	/**
	 * The panel data of the node, with the configuration of its connection read through the ConnectionNodeServlet; a
	 * changed configuration goes back in the node's connection, under the connection's name.
	 */
	public static class ConnectionNodeDPSectionModel extends DefaultDPSectionModel {

		@Override
		protected void setPropertiesFirst(@NotNull Map<String, Object> values) {
			try {
				values.put(JDBC_CONFIG, ServletAccess.get(ConnectionNodeServlet.class).readConnectionNodeJDBCCDatabaseConfig(getCurrentExplorerNode().getObjectID()));
			} catch (ServerAccessException e) {
				throw new LoadDataException(e);
			}
		}

		@Nullable
		@Override
		protected Object toServerValue(@NotNull String key, @Nullable Object value) {
			if ("jdbc_connection_node".equals(key) && get(JDBC_CONFIG) instanceof JDBCDatabaseConfig) {
				return new JDBCConnectionContainer(value instanceof JDBCConnectionContainer ? ((JDBCConnectionContainer) value).getName() : null,
						(JDBCDatabaseConfig) get(JDBC_CONFIG));
			}
			return value;
		}
	}

	/** The driver, URL, user, password, schema and catalog of the connection. */
	private static class ConnectionTab extends DPSectionTab {

		private PanelJDBCConfigPanel configPanel;

		ConnectionTab() {
			super(UIText.DE("Verbindung"));
		}

		@Override
		protected void initDPSection(DPSection dpSection) {
			DPSectionModel model = dpSection.getDPSectionModel();
			configPanel = new PanelJDBCConfigPanel(model.getContext(),
					() -> SearchAndSingleSelectDialogCreator.showDialog(model.getContext(), new FullTextSearchEngine(model.getContext()), UIText.DE("Verbindung"), true).getResult(),
					ConnectionTab::readNavigationPoint);
			configPanel.setModelAndKeyAndContext(model, JDBC_CONFIG, model.getContext());
			getContentPanelLayout().add(0, 0, configPanel, FormAlignment.NORTH_FILL);
			getContentPanelLayout().addColumnToFillIfSpaceAvailable(0);
			getContentPanelLayout().addRowToFillIfSpaceAvailable(0);
		}

		@Override
		protected void activate() {
			configPanel.activate();
		}

		@Override
		protected void deactivate() {
			configPanel.deactivate();
		}

		/** The point of the connection node the URL refers to; null where the server knows none. */
		@Nullable
		private static NavigationPoint readNavigationPoint(@NotNull String url) {
			try {
				return ServletAccess.get(ConnectionNodeServlet.class).readJDBCNavigationPoint(url);
			} catch (ServerAccessException e) {
				return null;
			}
		}
	}
}
