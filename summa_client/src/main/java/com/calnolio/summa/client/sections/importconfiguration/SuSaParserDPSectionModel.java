package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.SuSaParserMetaInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model of an import configuration (a parser configuration node). Which values it carries
 * depends on the parser; the transfer from and to the node's panel data is done by the handler of
 * {@link SuSaParserDPSectionModelDataFactory} for the parser.
 */
public class SuSaParserDPSectionModel extends AbstractLockDPSectionModel {

	/** Key of the parser's meta info. */
	static final String PARSER_ID = "parserID";

	@Nullable
	private IdentifiableView configNode;

	@Override
	public void loadData() throws LoadDataException {
		Object node = context.getCurrentExplorerNode();
		if (!(node instanceof IdentifiableView)) {
			return;
		}
		configNode = (IdentifiableView) node;
		Map<String, Object> data;
		try {
			data = ServletAccess.get(PanelDataServlet.class).readPanelData(configNode.getObjectID());
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			throw new LoadDataException(e);
		}
		SuSaParserMetaInfo metaInfo = toMetaInfo(data.get(PARSER_ID));
		set(PARSER_ID, metaInfo);
		set("drilldownID", data.get("drilldownID"));
		getHandler().importFromMap(this, data);
		// values set while loading are no user edits
		propHasChanged().set(false);
	}

	@Override
	protected boolean doCommitChanges() {
		if (configNode == null) {
			return true;
		}
		// the section's check of the parser panel (BEFORE_COMMIT) found a cell that isn't valid: the panel stays in Bearbeiten
		if (Boolean.FALSE.equals(get("parserContextValid"))) {
			return false;
		}
		Map<String, Object> modifications = new HashMap<>();
		modifications.put("name", get("name"));
		modifications.put("drilldownID", get("drilldownID"));
		getHandler().exportToMap(this, modifications);
		try {
			ServletAccess.get(PanelDataServlet.class, getLock(), true).updateByPanelData(configNode.getObjectID(), modifications);
			return true;
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			return false;
		}
	}

	@Override
	@NotNull
	protected Set<Long> getOIDsToLock() {
		return configNode == null ? Collections.emptySet() : Collections.singleton(configNode.getObjectID());
	}

	/** Whether the model holds a value for the key (possibly null). */
	boolean hasProperty(@NotNull String key) {
		return getMap().containsKey(key);
	}

	/** The meta info of the shown configuration's parser; null before loading or if unknown. */
	@Nullable
	SuSaParserMetaInfo getParserMetaInfo() {
		return get(PARSER_ID);
	}

	@NotNull
	private SuSaParserDPSectionModelDataFactory.DefaultSectionDataHandler getHandler() {
		SuSaParserMetaInfo metaInfo = getParserMetaInfo();
		return metaInfo == null ? new SuSaParserDPSectionModelDataFactory.DefaultSectionDataHandler()
				: SuSaParserDPSectionModelDataFactory.forMetaInfo(metaInfo);
	}

	@Nullable
	private static SuSaParserMetaInfo toMetaInfo(@Nullable Object value) {
		if (value instanceof SuSaParserMetaInfo) {
			return (SuSaParserMetaInfo) value;
		}
		if (value instanceof Number && SuSaParserMetaInfo.containsParserID(((Number) value).intValue())) {
			return SuSaParserMetaInfo.get(((Number) value).intValue());
		}
		return null;
	}
}
