/*
 * Drives the XMLA endpoint end to end against a freshly configured test server. The first test
 * builds an organisation, a booking and a virtual database through the same servlets the client
 * uses, then closes the client connection. It then posts SOAP Discover and Execute requests over
 * HTTP and checks captions, cell values, tuple counts and the fault answer. The second test stays
 * inside the model and checks the ID a unit receives when a subset's element configuration is
 * revalidated. The helper xmla wraps a body in a SOAP envelope with Basic credentials and returns
 * the open connection; read drains and closes a response stream as UTF-8.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.server.start.TestServer.BookingModel;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.database.model.biintegration.financialdimensions.ConsolidatableDimensionSubset;
import com.calnolio.summa.shared.biintegration.CubeType;
import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.biintegration.ElementConfigurationContainer;
import com.calnolio.summa.shared.biintegration.ElementHierarchyType;
import com.calnolio.summa.shared.biintegration.FinancialCubeContainer;
import com.calnolio.summa.shared.biintegration.FinancialDimensionSubsetContainer;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BIIntegrationManagerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

class XMLAJettyServletTest {

	/** The folders of the dimension subsets, cubes and virtual databases, which every model has. */
	private static final long DIMENSION_ROOT = 4110L;
	private static final long CUBE_ROOT = 4120L;
	private static final long VIRTUAL_DATABASE_ROOT = 4130L;
	/**
	 * Parent folder of the Holding group; every other unit is created below Holding.
	 */
	private static final long ORGANISATION_ROOT = 1453L;
	/**
	 * Passed unchanged to every consolidation group and to the accounting area, so they all share
	 * it.
	 */
	private static final long GENERAL_LEDGER = 1700L;
	/**
	 * Appended to every Discover and Execute body so the server resolves the cube Ergebnis inside
	 * the virtual database created under the name Gruppe; renaming that database means changing
	 * the Catalog text here as well.
	 */
	private static final String CATALOG = "<Properties><PropertyList><Catalog>Gruppe</Catalog></PropertyList></Properties>";

	@Test
	void discoversTheMembersOfACubeOfAVirtualDatabaseAndExecutesMdxOnIt(@TempDir Path data) throws Throwable {
		// The returned base URL serves both the logged-in client calls and the raw HTTP requests
		// built by xmla.
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			// the units Holding and Werk Nord and Werk Süd below it, Werk Nord referencing an accounting area made behind its licence
			// check, in which 123.45 are booked from the account 4711 to 8400 in January
			BookingModel booking = BookingModel.create();
			TreeDataModel organisation = DataModelAccess.get(OrganisationElementDataModelGenerator.class);
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			// The euro's display currency becomes each group's display currency, which is the
			// slice the MDX cells are read in.
			long display = booking.euro().getDisplayCurrencyOID();
			elements.createConsolidationGroup(ORGANISATION_ROOT, (NameData) UIName.DE("Holding"), false, Map.of(), display, GENERAL_LEDGER);
			// find resolves a node by its caption, so each group must be created before it is
			// looked up as a parent.
			TreeDataNode holding = find(organisation, "Holding");
			elements.createConsolidationGroup(holding.getObjectID(), (NameData) UIName.DE("Werk Nord"), false, Map.of(), display, GENERAL_LEDGER);
			TreeDataNode nord = find(organisation, "Werk Nord");
			elements.createConsolidationGroup(holding.getObjectID(), (NameData) UIName.DE("Werk Süd"), false, Map.of(), display, GENERAL_LEDGER);
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Werk Nord GmbH"), booking.euro().getObjectID(), GENERAL_LEDGER);
			// Referencing the area from Werk Nord is what makes the area's bookings count for Werk
			// Nord and, through it, for Holding.
			elements.createNewReferences(nord.getObjectID(), List.of(area));
			// The amount is given in hundredths: 12345 is the 123.45 that the MDX answers assert.
			booking.book(area, booking.expense(), booking.revenue(), 12345);
			// This order (Werk Süd, Holding, Werk Nord) becomes the member order of the units'
			// subset, which the Subset(…, 1, 2) query below relies on.
			List<IdentifiableView> units = List.of(find(organisation, "Werk Süd"), holding, nord);
			List<IdentifiableView> accounts = List.of(booking.expense(), booking.revenue());

			// a virtual database with a cube of a dimension subset for each of its columns, made as the client does; the
			// subsets' panels take the accounts, the units, the actual time level and the valuation level
			BIIntegrationManagerServlet bi = ServletAccess.get(BIIntegrationManagerServlet.class);
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			TreeEditServlet tree = ServletAccess.get(TreeEditServlet.class);
			bi.createFinancialViewCube(CUBE_ROOT, Name.valueOf("Ergebnis"), CubeType.VIEW);
			// In a fresh model the cube just created is the only child of the cube folder, so
			// get(0) finds it.
			long cube = tree.readChildrenList(CUBE_ROOT).get(0).getObjectID();
			// The panel data is copied into a HashMap so that dimensionList can be replaced before
			// the map is written back.
			Map<String, Object> cubePanel = new HashMap<>(panels.readPanelData(cube));
			List<FinancialDimensionSubsetContainer> dimensions = new ArrayList<>();
			// The new cube proposes one column per dimension; each column gives the type for which
			// a subset is created.
			for (Object column : (List<?>) cubePanel.get("dimensionList")) {
				DimensionType type = ((FinancialDimensionSubsetContainer) column).getDimensionType();
				bi.createFinancialDimensionSubset(DIMENSION_ROOT, Name.valueOf(type.name()), type);
				// The subset just created is the only one of its type, so get(0) is that subset.
				FinancialDimensionSubsetContainer subset = bi.readFinancialDimensionSubsetContainers(type).get(0);
				// Types missing from this map give null; their subsets keep the configuration they
				// were created with.
				List<IdentifiableView> members = Map.<DimensionType, List<IdentifiableView>>of(DimensionType.ACCOUNT, accounts,
						DimensionType.CONSOLIDATIONUNIT, units, DimensionType.DATALEVEL, List.of(booking.actual()),
						DimensionType.ADJUSTMENTLEVEL, List.of(booking.valuationLevel())).get(type);
				if (members != null) {
					Map<String, Object> subsetPanel = new HashMap<>(panels.readPanelData(subset.getOID()));
					List<ElementConfigurationContainer> configuration = new ArrayList<>();
					// THIS takes each listed element on its own, without its children, which is
					// why Holding later has no children to drill into.
					members.forEach(member -> configuration.add(new ElementConfigurationContainer(member, ElementHierarchyType.THIS)));
					subsetPanel.put("elementConfiguration", configuration);
					panels.updateByPanelData(subset.getOID(), subsetPanel);
				}
				// Every subset is added, configured or not, so the cube keeps one subset per
				// proposed column.
				dimensions.add(subset);
			}
			cubePanel.put("dimensionList", dimensions);
			panels.updateByPanelData(cube, cubePanel);
			bi.createVirtualDatabase(VIRTUAL_DATABASE_ROOT, Name.valueOf("Gruppe"));
			long database = tree.readChildrenList(VIRTUAL_DATABASE_ROOT).get(0).getObjectID();
			Map<String, Object> databasePanel = new HashMap<>(panels.readPanelData(database));
			// The cube's name Ergebnis is what FROM [Ergebnis] and the CubeName assertion refer
			// to.
			databasePanel.put("cubeList", List.of(new FinancialCubeContainer(Name.valueOf("Ergebnis"), "", cube, CubeType.VIEW, null)));
			panels.updateByPanelData(database, databasePanel);
			// The client connection ends here; every request below goes over plain HTTP and
			// carries its own Basic credentials.
			ServerConnection.close();

			// MDSCHEMA_MEMBERS with empty restrictions lists the members of every dimension in the
			// catalog, so account and unit captions appear in the same answer.
			HttpURLConnection discover = xmla(base, "Discover", "<Discover xmlns=\"urn:schemas-microsoft-com:xml-analysis\">"
				+ "<RequestType>MDSCHEMA_MEMBERS</RequestType><Restrictions/>" + CATALOG + "</Discover>");
			assertEquals(200, discover.getResponseCode());
			String members = read(discover.getInputStream());
			for (String caption : new String[] {"4711 Aufwand", "8400 Erlöse", "Holding", "Werk Nord"}) {
				assertTrue(members.contains("<MEMBER_CAPTION>" + caption + "</MEMBER_CAPTION>"), caption);
			}

			// MDSCHEMA_MEASURES of the cube restricted to a measure's name, as its MEASURE_NAME column shows it
			String measures = read(xmla(base, "Discover", "<Discover xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><RequestType>MDSCHEMA_MEASURES"
				+ "</RequestType><Restrictions><RestrictionList><CUBE_NAME>Ergebnis</CUBE_NAME><MEASURE_NAME>Value</MEASURE_NAME></RestrictionList>"
				+ "</Restrictions>" + CATALOG + "</Discover>").getInputStream());
			assertTrue(measures.contains("<MEASURE_NAME>Value</MEASURE_NAME>"), measures);

			// Units on columns and accounts on rows give a 3 by 2 grid of cells.
			HttpURLConnection execute = xmla(base, "Execute", "<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><Command><Statement>"
				+ "SELECT [CONSOLIDATIONUNIT].Members ON COLUMNS, [ACCOUNT].Members ON ROWS FROM [Ergebnis]</Statement></Command>"
				+ CATALOG + "</Execute>");
			assertEquals(200, execute.getResponseCode());
			// split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
			// exact number of matches. Four matches here means Holding and Werk Nord each show
			// 123.45 for both accounts, while Werk Süd's two cells show none.
			String answer = read(execute.getInputStream());
			assertTrue(answer.contains("<CubeName>Ergebnis</CubeName>"), answer);
			for (String caption : new String[] {"4711 Aufwand", "8400 Erlöse", "Holding", "Werk Nord"}) {
				assertTrue(answer.contains("<Caption>" + caption + "</Caption>"), caption);
			}
			// the booked value in the cells of Holding and Werk Nord, in the cube's default slice (the organisation element's
			// display currency, all transaction types) for this year; Werk Süd has none
			assertEquals(4, answer.split("<Value xsi:type=\"xsd:double\">123.45</Value>", -1).length - 1, answer);

			// Subset takes a count: two units from the second on
			String subset = read(xmla(base, "Execute", "<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><Command><Statement>"
				+ "SELECT Subset([CONSOLIDATIONUNIT].Members, 1, 2) ON COLUMNS FROM [Ergebnis]</Statement></Command>" + CATALOG
				+ "</Execute>").getInputStream());
			// Subset counts from zero: start 1 and count 2 skip Werk Süd and give Holding and Werk
			// Nord, the second and third units in subset order.
			assertTrue(subset.contains("<Caption>Holding</Caption>") && subset.contains("<Caption>Werk Nord</Caption>"), subset);
			// toggling the year that its first quarter follows collapses it to the year alone
			String year = "[PERIOD].[Y_" + TestServer.YEAR + "]";
			// The set holds the year followed by its first quarter, so the year counts as drilled;
			// toggling it removes the quarter and leaves one tuple.
			String toggled = read(xmla(base, "Execute", "<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><Command><Statement>"
				+ "SELECT ToggleDrillState({" + year + ", [PERIOD].[Q_" + TestServer.YEAR + "1]}, {" + year + "}) ON COLUMNS FROM [Ergebnis]"
				+ "</Statement></Command>" + CATALOG + "</Execute>").getInputStream());
			assertEquals(1, toggled.split("<Tuple>", -1).length - 1, toggled);

			// Head of a set gives its first tuple alone
			String head = read(xmla(base, "Execute", "<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><Command><Statement>"
				+ "SELECT Head([ACCOUNT].Members) ON COLUMNS FROM [Ergebnis]</Statement></Command>" + CATALOG + "</Execute>").getInputStream());
			// Head without a count takes one tuple; 4711 comes first because the accounts were
			// configured in that order.
			assertTrue(head.contains("<Caption>4711 Aufwand</Caption>") && !head.contains("<Caption>8400 Erlöse</Caption>"), head);
			// and Tail its last tuple alone
			String tail = read(xmla(base, "Execute", "<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><Command><Statement>"
				+ "SELECT Tail([ACCOUNT].Members) ON COLUMNS FROM [Ergebnis]</Statement></Command>" + CATALOG + "</Execute>").getInputStream());
			assertTrue(tail.contains("<Caption>8400 Erlöse</Caption>") && !tail.contains("<Caption>4711 Aufwand</Caption>"), tail);

			// Avg keeps the fraction of the mean: Werk Süd's 0 and Holding's 123.45 give 61.725
			String avg = read(xmla(base, "Execute", "<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><Command><Statement>"
				+ "WITH MEMBER [Measures].[A] AS 'Avg({[CONSOLIDATIONUNIT].[Werk Süd], [CONSOLIDATIONUNIT].[Holding]})' SELECT {[Measures].[A]} "
				+ "ON COLUMNS FROM [Ergebnis]</Statement></Command>" + CATALOG + "</Execute>").getInputStream());
			// (0 + 123.45) / 2 = 61.725, so any integer rounding of the mean would fail this
			// check.
			assertTrue(avg.contains(">61.725</Value>"), avg);

			// Instr from the second character counts a match from the whole name's start: "nord" in "Werk Nord" at 6
			String instr = read(xmla(base, "Execute", "<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><Command><Statement>"
				+ "WITH MEMBER [Measures].[I] AS 'Instr(2, [CONSOLIDATIONUNIT].[Werk Nord], \"nord\")' SELECT {[Measures].[I]} ON COLUMNS FROM "
				+ "[Ergebnis]</Statement></Command>" + CATALOG + "</Execute>").getInputStream());
			// In "Werk Nord", N is the sixth character counting from 1, and the lower-case "nord"
			// still matches it, so the search ignores case.
			assertTrue(instr.contains(">6</Value>"), instr);

			// Cstr turns a member's value and a number into text: Holding's 123.45 and 0.5 + 2
			String cstr = read(xmla(base, "Execute", "<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><Command><Statement>"
				+ "WITH MEMBER [Measures].[C] AS 'Cstr([CONSOLIDATIONUNIT].[Holding]) + \" / \" + Cstr(0.5 + 2)' SELECT {[Measures].[C]} ON COLUMNS "
				+ "FROM [Ergebnis]</Statement></Command>" + CATALOG + "</Execute>").getInputStream());
			// 0.5 + 2 evaluates to 2.5 before Cstr turns it into text, and the two texts are
			// joined with " / ".
			assertTrue(cstr.contains(">123.45 / 2.5</Value>"), cstr);

			// the Median of an even count of values is the mean of the two middle ones: 0 and 123.45 give 61.725
			String median = read(xmla(base, "Execute", "<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><Command><Statement>"
				+ "WITH MEMBER [Measures].[M] AS 'Median({[CONSOLIDATIONUNIT].[Werk Süd], [CONSOLIDATIONUNIT].[Holding]})' SELECT {[Measures].[M]} "
				+ "ON COLUMNS FROM [Ergebnis]</Statement></Command>" + CATALOG + "</Execute>").getInputStream());
			assertTrue(median.contains(">61.725</Value>"), median);

			// a drill at a tuple's position keeps that tuple once, followed by its children (Holding has none in the subset)
			String drilled = read(xmla(base, "Execute", "<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><Command><Statement>"
				+ "SELECT DrillDownLevel({[CONSOLIDATIONUNIT].[Holding]}, 0) ON COLUMNS FROM [Ergebnis]</Statement></Command>" + CATALOG
				+ "</Execute>").getInputStream());
			// Holding's subset entry was configured as THIS, so drilling at position 0 adds
			// nothing and one tuple remains.
			assertEquals(1, drilled.split("<Tuple>", -1).length - 1, drilled);

			// a wrong statement is answered with the XMLA fault
			HttpURLConnection wrong = xmla(base, "Execute", "<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><Command>"
				+ "<Statement>SELEKT FROM [Ergebnis]</Statement></Command>" + CATALOG + "</Execute>");
			assertEquals(500, wrong.getResponseCode());
			// A 500 response is read through getErrorStream, because HttpURLConnection's
			// getInputStream throws on error status codes.
			assertTrue(read(wrong.getErrorStream()).contains("<faultstring>MDX syntax error"));
		});
	}

	/**
	 * Builds Holding with two child groups named Werk and Nord, configures the units' subset from
	 * Holding downward, then adds a second Werk below Nord and checks the ID that revalidation
	 * gives it.
	 */
	@Test
	void aUnitAddedBelowAConfiguredGroupUnderANameAlreadyTakenKeepsItsOwnIdOnceTheIdsAreRecomputed(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			// Holding with Werk and Nord below it, the units' subset taking Holding and all below it
			BookingModel booking = BookingModel.create();
			TreeDataModel organisation = DataModelAccess.get(OrganisationElementDataModelGenerator.class);
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			long display = booking.euro().getDisplayCurrencyOID();
			elements.createConsolidationGroup(ORGANISATION_ROOT, (NameData) UIName.DE("Holding"), false, Map.of(), display, GENERAL_LEDGER);
			TreeDataNode holding = find(organisation, "Holding");
			elements.createConsolidationGroup(holding.getObjectID(), (NameData) UIName.DE("Werk"), false, Map.of(), display, GENERAL_LEDGER);
			elements.createConsolidationGroup(holding.getObjectID(), (NameData) UIName.DE("Nord"), false, Map.of(), display, GENERAL_LEDGER);
			BIIntegrationManagerServlet bi = ServletAccess.get(BIIntegrationManagerServlet.class);
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			bi.createFinancialDimensionSubset(DIMENSION_ROOT, Name.valueOf("Einheiten"), DimensionType.CONSOLIDATIONUNIT);
			long subset = bi.readFinancialDimensionSubsetContainers(DimensionType.CONSOLIDATIONUNIT).get(0).getOID();
			Map<String, Object> subsetPanel = new HashMap<>(panels.readPanelData(subset));
			// THIS_AND_ALL_NEXT takes Holding and everything below it, so a unit added later below
			// Nord also falls inside the subset.
			subsetPanel.put("elementConfiguration", List.of(new ElementConfigurationContainer(holding, ElementHierarchyType.THIS_AND_ALL_NEXT)));
			panels.updateByPanelData(subset, subsetPanel);

			// a second Werk below Nord takes the next ID of its name when the subset's IDs are recomputed, as its hierarchy does
			TreeDataNode nord = find(organisation, "Nord");
			// This second Werk is added after the subset was configured, so its ID only exists
			// once the configuration is revalidated.
			elements.createConsolidationGroup(nord.getObjectID(), (NameData) UIName.DE("Werk"), false, Map.of(), display, GENERAL_LEDGER);
			// Nord has no other child, so its first child is the Werk just created.
			long second = find(organisation, "Nord").getChildren().get(0).getObjectID();
			// A one-element array lets the lambda hand its result out, since a captured local
			// variable must stay effectively final.
			String[] id = new String[1];
			TestServer.write("tester", "recomputing the IDs", () -> {
				ConsolidatableDimensionSubset units = IdentifiableManager.current().getIdentifiable(subset);
				// Revalidation must run before getChangedElementID, which reads the ID assigned
				// during that pass.
				units.getHierarchyCreator().revalidateElementConfiguration();
				id[0] = units.getChangedElementID(second);
				return subset;
			});
			// The name Werk is already taken by Holding's child, so the second unit receives the
			// next ID for that name.
			assertEquals("Werk_1", id[0]);
		});
	}

	/**
	 * Writes the request body and returns the connection without reading it; the request completes
	 * when the caller asks for the response code or a stream. The credentials match those given to
	 * TestServer.configure.
	 */
	private static HttpURLConnection xmla(String base, String action, String body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(base + "xmla/database=summa").openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		// The SOAPAction header names the XMLA method (Discover or Execute) that the body
		// contains.
		http.setRequestProperty("SOAPAction", "urn:schemas-microsoft-com:xml-analysis:" + action);
		http.setRequestProperty("Authorization",
			"Basic " + Base64.getEncoder().encodeToString("tester:secret".getBytes(StandardCharsets.UTF_8)));
		try (OutputStream out = http.getOutputStream()) {
			out.write(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
				+ "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		return http;
	}

	private static String read(InputStream in) throws Exception {
		// try (in) closes the stream even when reading fails; decoding as UTF-8 keeps captions
		// such as Werk Süd and 8400 Erlöse comparable.
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
