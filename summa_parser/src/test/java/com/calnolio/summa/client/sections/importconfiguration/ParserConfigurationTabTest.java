package com.calnolio.summa.client.sections.importconfiguration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.shared.SuSaParserMetaInfo;

/**
 * A SQL data source's Konfiguration tab, logged in at a server on a free port: Bearbeiten makes the tab usable, and the
 * tab passes that on to the parser's settings (JDBC settings, query list, new and test query).
 */
class ParserConfigurationTabTest {

	@Test
	void bearbeitenMakesTheSqlSourcesSettingsUsable(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			ParserConfigurationTab tab = new ParserConfigurationTab();
			tab.initUI();
			DPSection section = new DPSection() {
			};
			section.setDPSectionModelAndContext(new DefaultDPSectionModel(), null);
			tab.initDPSection(section);
			tab.setUsable(false);
			SuSaParserMetaInfo sql = SuSaParserMetaInfo.SUMMA_JDBC_PARSER_META_INFO;
			tab.showParser(sql, ParserService.get().createParserBuilder(sql.getJavaClassName()));
			assertFalse(tab.getParserPanel().isUsable());

			tab.setUsable(true);
			assertTrue(tab.getParserPanel().isUsable());
		}
	}
}
