package com.calnolio.adam.client.sections.translation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.adam.shared.ReleaseAssociation;
import com.calnolio.adam.shared.communication.servlet.imdb.SourceCodeStringServlet;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.translation.ProjectBuild;
import com.calnolio.translation.SourceCodeOccurrence;

/**
 * Internationalisierung behind the CRM check, on a model holding the adam sub models as the model makes them under
 * CRM: "Releases verwalten" names a release, and "Originaltexte einlesen" reads source texts in under it.
 */
class ReleasesBehindCrmTest {

	@Test
	void aReleaseIsNamedAndSourceTextsAreReadInUnderIt(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.createAdamModels("tester");
			// the dialog's editor offers the feature releases of the simple categories
			List<ReleaseAssociation> releases = new ArrayList<>(TranslationManager.getInstance().readReleaseAssociations());
			new ReleasesListEditorModel(releases).insertRow(0, "CalnoLio 12");
			SourceCodeStringServlet servlet = ServletAccess.get(SourceCodeStringServlet.class);
			servlet.updateReleaseKeys(releases);
			assertEquals(List.of("CalnoLio 12"), TranslationManager.getInstance().readReleaseKeys());

			// the strings a source folder holds, sent as the import dialog sends them, with the release as branch
			servlet.updateSourceCodeStrings("CalnoLio 12", ProjectBuild.ofToday("12.0.1"),
					Set.of(new SourceCodeOccurrence("Guten Morgen", "com.example.Greeting:3")));
			assertEquals(Set.of("CalnoLio 12"), servlet.readSupportedReleasesAndModulesMap().get("Guten Morgen"));
		}
	}
}
