/*
 * Creates a group through the group servlet and adds a consolidated financial statement to that
 * group's tree on the actual time level. Through the apps servlet it then registers an assistant
 * program from a written header file, creates an assistant node under the statement and attaches
 * one warning to it. An RQL update that sends only a new name is applied to the assistant. The
 * test checks that the name changed and that the single warning remains. Object IDs pass from one
 * write block to the next through a one-element array and through return values.
 */
package com.calnolio.summa.servlet.communication.rql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.common.ide.nodes.mainclasses.LicenseType;
import com.calnolio.common.ide.nodes.mainclasses.ProgramType;
import com.calnolio.document.locale.TranslatableString;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.database.apps.Apps;
import com.calnolio.sarah.database.apps.PersistentIDEFileHeader;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.multidimension.DimensionKey;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.apps.YouniversalAppAssistantNode;
import com.calnolio.summa.database.model.fi.MessageType;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.ConsolidatedFinancialStatementNode;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.ConsolidatedStatementRQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes._message._ConsolidationAssistantRQLCapable;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;

import calnolio.plaf.jre.service.res.messaging.RequestReader;
import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;

/**
 * The RQL update of a consolidation assistant (behind its licence check) changes what the request sends and keeps
 * the rest.
 */
class ConsolidationAssistantUpdateTest {

	@Test
	void renamingAnAssistantKeepsItsWarnings(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			ServletAccess.get(GroupServlet.class).createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern Nord"))), false);
			// The created group's ID is not taken from the call above; it is found in the
			// consolidation area data model by the name given there.
			long group = TestServer.find(DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class), "Konzern Nord").getObjectID();
			// A one-element array lets the write lambda hand out the statement's ID, since a
			// lambda may only read effectively final locals.
			long[] statement = new long[1];
			TestServer.write("tester", "the statement behind the licence check", () -> {
				// The tree is keyed by time level and group: the actual time level and the new
				// group select the statement's tree, which is created if missing, and the
				// statement goes into its root.
				Node root = ConsolidatedStatementRQLUtil.findConsolidatedStatementWorkspace().getOrCreateTree(new DimensionKey(Map.of(TreeDimension.TIME_LEVEL,
						SummaKeys.Constants.TimeLevelStatus.ACTUAL_TIME_LEVEL_OID, TreeDimension.GROUP, group))).getRoot();
				Month january = Month.create(TestServer.YEAR, 1);
				// The range starts at January and ends at january.createPeriod(11), so the
				// statement spans the months of the test year.
				Node made = new ConsolidatedFinancialStatementNode(Name.valueOf("KA 2026"), new MonthRange(january, january.createPeriod(11)), false);
				root.addChild(made);
				statement[0] = made.getObjectID();
				return 0L;
			});
			// an assistant of a standard app, made in the statement as "Neu > Programm" makes it, with a warning of its run
			Path program = data.resolve("assistant.xml");
			// The header is serialised as an XML element and written to a file in the temporary
			// folder, so that createBlueprint can load it by URI into the standard blueprint
			// folder.
			Files.writeString(program, new PersistentIDEFileHeader(new PersistentIDEFileHeader.ProgramID("assistant.test"), UIName.DE("Testassistent"),
					ProgramType.ASSISTANT, LicenseType.INCLUDED, Set.of(), Map.of()).getLNXMLElement("IDEFileHeader").toString());
			AppsServlet apps = ServletAccess.get(AppsServlet.class);
			apps.createBlueprint(Apps.STANDARD_BLUEPRINT_ROOT_FOLDER_OID, program.toUri().toString());
			// The assistant is created under the statement from the program ID in the header; the
			// next line takes its ID as the statement's first child, which holds while the
			// statement has no other children.
			apps.createPlatformAssistantNode(statement[0], Name.valueOf("Abschluss"), "assistant.test");
			long assistant = TestServer.write("tester", "the assistant", () -> IdentifiableManager.current().<Node>getIdentifiable(statement[0]).getChildren().get(0).getObjectID());
			// No hints and one warning are attached, so the update below must leave exactly one
			// warning.
			apps.createHintsAndWarnings(assistant, List.of(), List.of(TranslatableString.of("de-DE", "Kurs USD fehlt")));
			TestServer.write("tester", "RQL update behind the licence check", () -> {
				YouniversalAppAssistantNode node = IdentifiableManager.current().getIdentifiable(assistant);
				// The request has a single row whose only key is name, so no messages are sent
				// with the update.
				node.updateConsolidationAssistantRQLCapable(new _ConsolidationAssistantRQLCapable.Update(
						new RequestReader(List.of(Map.of("name", Name.valueOf("Abschluss Q1"))))));
				assertEquals("Abschluss Q1", node.getNameAsString());
				// getOrDefault turns a missing WARNING entry into an empty list, so lost warnings
				// show up as a size of 0 rather than as a NullPointerException.
				assertEquals(1, node.getTranslatableMessages().getOrDefault(MessageType.WARNING, List.of()).size());
				return 0L;
			});
		});
	}
}
