/*
 * Runs a full server on a fresh data folder for each test, with a separate Jetty server beside it
 * that mounts the three REST providers under /rest/<name>/v<version>/ and the unique-ID servlet
 * under /uid/. The tests then call those endpoints over HTTP. Server-side setup (users, bookings,
 * organisation elements, blueprints) goes through TestServer.open and servlet access. Each such
 * block closes the ServerConnection in finally before any HTTP call is made. login turns the login
 * response body into a SESSIONID cookie, and send and sendJson attach it to requests. Both servers
 * are stopped after every test, the harness first.
 */
package com.calnolio.summa.servlet.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.common.ide.nodes.mainclasses.LicenseType;
import com.calnolio.common.ide.nodes.mainclasses.ProgramType;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.uilangueandformatting.ApplicationConfigUILanguageAndFormattingHolder;
import com.calnolio.lisa.security.PasswordCoder;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.database.apps.Apps;
import com.calnolio.sarah.database.apps.PersistentIDEFileHeader;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.servlet.rest.RestApiProviderService;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.sarah.shared.datamodel.app.AvailableAppInfo;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.summa.servlet.rest.dimension.DimensionRestApi;
import com.calnolio.summa.servlet.rest.webclient.WebClientRestApi;
import com.calnolio.summa.servlet.web.uniqueid.UniqueIDServlet;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Base64;

/**
 * The REST APIs and /uid begin behind their licence checks: a harness serves them as the server's start would if
 * the check passed, beside a running server, and they are called as a caller would, with a logged-in session.
 */
class RestApisBehindLicenceTest {

	/**
	 * One client and one mapper are shared by all tests; neither holds anything that belongs to a
	 * single test.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * JUnit gives every test a new folder, so users, models, sessions and the unique-ID counter
	 * start fresh each time.
	 */
	@TempDir
	Path data;
	/**
	 * The server's own base URL; login and TestServer.open use it, while REST and /uid calls go to
	 * the harness through uri.
	 */
	private String base;
	private SummaServer server;
	/**
	 * The harness server; it runs on its own port and outlives restart, which only replaces the
	 * server.
	 */
	private Server rest;

	/** A server on a new data folder, and beside it the REST APIs and /uid as its start would serve them if the checks passed. */
	@BeforeEach
	void start() throws Exception {
		// Settings are loaded only after configure has prepared the data folder with the user
		// tester.
		base = TestServer.configure(data, "tester", "secret");
		server = SummaServer.start(ServerSettings.load());
		// The harness creates no HTTP sessions of its own; requests name their user only through
		// the cookie or headers the tests send.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		// The tests call /rest/dimension/v1/, /rest/webclient/v1/ and /rest/appinfo/v1/, so these
		// are the mount paths the three providers yield.
		for (RestApiProviderService api : List.of(new DimensionRestApi(), new WebClientRestApi(), new AppInfoRestApi())) {
			context.addServlet(new ServletHolder(new ServletContainer(api.getResourceConfig())), "/rest/" + api.getName() + "/v" + api.getVersion() + "/*");
		}
		context.addServlet(new ServletHolder(new UniqueIDServlet()), "/uid/*");
		// Port 0 lets the system pick a free port; uri reads the real one back from getURI once
		// the server has started.
		rest = new Server(new InetSocketAddress(ServerSettings.HOST, 0));
		rest.setHandler(context);
		rest.start();
	}

	@AfterEach
	void stop() throws Exception {
		// The harness stops before the server, the reverse of the start order.
		rest.stop();
		server.stop();
	}

	@Test
	void dimensionTreesAnswerForTheSession() throws Exception {
		String cookie = login("tester", "secret");
		String api = uri("/rest/dimension/v1/");
		// Each tree path maps to the id its root must have. Map.of has no fixed order, so every
		// entry is checked on its own.
		Map<String, String> roots = Map.of("partner/tree/report", "4202", "datalevel/tree/report", "1202",
			"displaycurrency/tree/report", "1350", "transactioncurrency/tree/report", "1351",
			"adjustmentlevel/tree/report", "1100", "reportingunit/tree/report", "1453");
		for (Map.Entry<String, String> tree : roots.entrySet()) {
			HttpResponse<String> answer = send("GET", api + tree.getKey(), cookie);
			// The tree path is the failure message, so a failed assertion names the tree that
			// failed.
			assertEquals(200, answer.statusCode(), tree.getKey());
			assertEquals(tree.getValue(), JSON.readTree(answer.body()).get("id").asText());
		}
		// the user's permissions hold: the actual time level shows
		assertEquals("1201", JSON.readTree(send("GET", api + "datalevel/tree/report", cookie).body()).at("/children/0/id").asText());
		// The fiscal year list is only checked to be a JSON array, not for its contents.
		assertTrue(JSON.readTree(send("GET", api + "fiscalyear/list/report", cookie).body()).isArray());
		// A cookie naming no known session must be refused with 401 and get no tree.
		assertEquals(401, send("GET", api + "partner/tree/report", "SESSIONID=none").statusCode());
	}

	@Test
	void freshSessionHasTheUsersLanguageAndFormats() throws Exception {
		// a user who speaks English, made as the client makes one
		TestServer.open(base, "tester", "secret");
		// The connection opened above is closed in finally even if creating the user fails, so
		// later logins start without it.
		try {
			UserServlet.UserCreationInfo.Builder erika = new UserServlet.UserCreationInfo.Builder();
			erika.setUserName(Name.valueOf("erika"));
			erika.setPassword(PasswordCoder.encode("Lange-Reihe-7"));
			// The new user gets English_US. The assertions below expect the language code en and
			// the DD_MM_YYYY_DOTTED date format in the session's configuration.
			erika.setUiLanguageAndFormattingContainer(new ApplicationConfigUILanguageAndFormattingHolder(UILocale.English_US));
			ServletAccess.get(UserServlet.class).createUser(erika.build(), UserTreeDataModel.USER_FOLDER_OID);
		} finally {
			ServerConnection.close();
		}
		// The configuration comes from the new user's very first session, so it shows only what
		// the user was created with.
		HttpResponse<String> configuration = send("GET", uri("/rest/webclient/v1/user/configuration"), login("erika", "Lange-Reihe-7"));
		assertEquals(200, configuration.statusCode());
		assertEquals("en", JSON.readTree(configuration.body()).at("/localization/languageCode").asText());
		assertEquals("DD_MM_YYYY_DOTTED", JSON.readTree(configuration.body()).at("/localization/dateFormat").asText());
	}

	@Test
	void webReportIsListedShownExpandedAndDrilledDown() throws Exception {
		// 100.00 booked in January in an accounting area made behind its licence check, which a group's unit references
		TestServer.open(base, "tester", "secret");
		// Declared outside the try because the euro's display currency is needed again in the HTTP
		// part.
		TestServer.BookingModel model;
		try {
			model = TestServer.BookingModel.create();
			// The area is made with 1700, the same value passed to both groups and sent as
			// workspaceOid in every report query below.
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Tochter GmbH"), model.euro().getObjectID(), 1700L);
			// The amount is given as 10000 and later appears as "100.00", so bookings are counted
			// in hundredths.
			model.book(area, model.expense(), model.revenue(), 10000);
			TreeDataModel organisation = DataModelAccess.get(OrganisationElementDataModelGenerator.class);
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			long display = model.euro().getDisplayCurrencyOID();
			// The top group hangs under 1453, the id the first test expects at the root of the
			// reportingunit tree.
			elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Konzern"), false, Map.of(), display, 1700L);
			// The subgroup is placed under the group found by its name in the organisation data
			// model.
			elements.createConsolidationGroup(TestServer.find(organisation, "Konzern").getObjectID(), (NameData) UIName.DE("Tochter"),
				false, Map.of(), display, 1700L);
			elements.createNewReferences(TestServer.find(organisation, "Tochter").getObjectID(), List.of(area));
		} finally {
			ServerConnection.close();
			// Both the connection and the client's data models are released before the HTTP part
			// begins.
			DataModelAccess.clear();
		}

		String cookie = login("tester", "secret");
		String api = uri("/rest/webclient/v1/webreport/");
		// the new model's public view config available as web report
		JsonNode reports = JSON.readTree(send("GET", api + "list", cookie).body());
		assertEquals("WebClient View", reports.at("/0/name").asText());
		// The first listed report's id is used for every later call.
		String reportOid = reports.at("/0/id").asText();
		// This query is shared by every content, expand and drill-down call; only the extra
		// parameters differ.
		String report = "workspaceOid=1700&webReportOid=" + reportOid + "&displayMode=period&viewMode=endvalues";

		// shown in the default display currency, then in the euro's, chosen for its first row
		JsonNode content = JSON.readTree(send("GET", api + "content?expandMode=expand_stored_view&" + report, cookie).body());
		assertEquals("Konzern", content.at("/firstRowDimensionValues/reportingunit/name").asText());
		assertEquals("Standardwährung", content.at("/firstRowDimensionValues/displayCurrency/name").asText());
		assertEquals("100.00", row(content, "4711 Aufwand").at("/column_values/0/value").asText());
		// The first row's dimension values become the PUT body. putObject replaces displayCurrency
		// with an object holding only the euro's display currency id.
		ObjectNode dimensions = (ObjectNode) content.get("firstRowDimensionValues");
		dimensions.putObject("displayCurrency").put("id", model.euro().getDisplayCurrencyOID());
		// The master context is the first row's choice; the compare context is used further below
		// for the second row.
		assertEquals(200, sendJson("PUT", api + "dimensions?context=master&webReportOid=" + reportOid, cookie, JSON.writeValueAsString(dimensions)).statusCode());
		content = JSON.readTree(send("GET", api + "content?expandMode=expand_stored_view&" + report, cookie).body());
		assertEquals("Hauptbuch", content.get("name").asText());
		JsonNode account = row(content, "4711 Aufwand");
		assertEquals("100.00", account.at("/column_values/0/value").asText());
		// The account row's id selects the node for the expand and drill-down calls that follow.
		String node = "&treeNodeId=" + account.get("id").asText();

		// expanded, the account drills down to the group's unit; then to the partners
		JsonNode expanded = JSON.readTree(send("PUT", api + "expand?level=1&" + report + node, cookie).body());
		assertEquals("Tochter", expanded.at("/children/0/name").asText());
		assertEquals("100.00", expanded.at("/children/0/column_values/0/value").asText());
		// The drill-down response echoes the dimension it was asked for (1) and lists the partner
		// as the first child.
		JsonNode partners = JSON.readTree(send("PUT", api + "drilldown?dimension=1&" + report + node, cookie).body());
		assertEquals(1, partners.at("/drillDown_details/currentDrillDownDimension").asInt());
		assertEquals("Standard-Partner", partners.at("/children/0/name").asText());
		// A workspace and report id that name nothing give 404 rather than an empty report.
		assertEquals(404, send("GET", api + "content?expandMode=expand_stored_view&workspaceOid=1&webReportOid=1"
			+ "&displayMode=period&viewMode=endvalues", cookie).statusCode());

		// the session's choices are kept for the user when the session ends
		SessionManager.instance().removeSession(cookie.substring("SESSIONID=".length()));
		// The session is ended on the server; a fresh login still shows the partner row under the
		// account, so the drill-down state was kept for the user.
		content = JSON.readTree(send("GET", api + "content?expandMode=expand_stored_view&" + report, login("tester", "secret")).body());
		assertEquals("100.00", row(content, "4711 Aufwand").at("/children/0/column_values/0/value").asText());
		assertEquals("Standard-Partner", row(content, "4711 Aufwand").at("/children/0/name").asText());

		// a later session whose first call chooses the second row keeps the first row's choice when it ends
		String later = login("tester", "secret");
		// The change goes to the compare context and is the later session's first call.
		assertEquals(200, sendJson("PUT", api + "dimensions?context=compare&webReportOid=" + reportOid, later, JSON.writeValueAsString(dimensions)).statusCode());
		// The session is ended without any other call.
		SessionManager.instance().removeSession(later.substring("SESSIONID=".length()));
		content = JSON.readTree(send("GET", api + "content?expandMode=expand_stored_view&" + report, login("tester", "secret")).body());
		// The next session still has the euro's display currency in its first row, so the compare
		// change did not overwrite the master choice.
		assertEquals(model.euro().getDisplayCurrencyOID(), content.at("/firstRowDimensionValues/displayCurrency/id").asLong());
	}

	@Test
	void uniqueIdsGoOnAfterARestart() throws Exception {
		// No cookie is sent; the query alone carries the token and the model key.
		String uid = uri("/uid/?token=%3CACCESS_TOKEN%3E&modelkey=summa");
		// On a fresh data folder the counter starts at 1 and goes up by one per call.
		assertEquals("1", send("GET", uid, "").body());
		assertEquals("2", send("GET", uid, "").body());
		// Only the server restarts and the harness keeps running, so the 3 after it shows the
		// counter carried on from the stored state.
		restart();
		assertEquals("3", send("GET", uid, "").body());
	}

	@Test
	void appInfoListsTheSingleLicensedStandardBlueprints() throws Exception {
		String apps = uri("/rest/appinfo/v1/licensable_standard_apps");
		// the user and model as the client's licence section sends them
		String[] client = {"Authorization", Base64.encode("tester:secret"), "X-CalnoLio-Model-Key", "summa"};
		// a new model's standard apps folder holds no blueprint
		assertEquals("[]", send("GET", apps, "", client).body());
		TestServer.open(base, "tester", "secret");
		try {
			// One blueprint is made per LicenseType value. Each is written as an IDE file header
			// XML in the data folder, with program ID ln:app/ followed by the type.
			for (LicenseType type : LicenseType.values()) {
				Path program = data.resolve(type + ".xml");
				Files.writeString(program, new PersistentIDEFileHeader(new PersistentIDEFileHeader.ProgramID("ln:app/" + type),
					UIName.DE("App " + type), ProgramType.APP, type, Set.of(), Map.of()).getLNXMLElement("IDEFileHeader").toString());
				// Each blueprint is created in the standard blueprint root folder from the file's
				// URI.
				ServletAccess.get(AppsServlet.class).createBlueprint(Apps.STANDARD_BLUEPRINT_ROOT_FOLDER_OID, program.toUri().toString());
			}
		} finally {
			ServerConnection.close();
		}
		// only the standard blueprint of its own licence is listed, in the form the client reads
		JsonNode listed = JSON.readTree(send("GET", apps, "", client).body());
		// Of all the blueprints made above, exactly one is listed.
		assertEquals(1, listed.size());
		// Reading the entry as AvailableAppInfo checks that the JSON matches the class the client
		// reads.
		assertEquals("ln:app/SINGLE", JSON.convertValue(listed.get(0), AvailableAppInfo.class).getProgramID());
		// Without an Authorization header the request is refused even though the model key is
		// given.
		assertEquals(401, send("GET", apps, "", "X-CalnoLio-Model-Key", "summa").statusCode());
	}

	/**
	 * The data folder stays the same, so everything stored survives; settings are loaded again
	 * before the new start.
	 */
	private void restart() throws Exception {
		server.stop();
		server = SummaServer.start(ServerSettings.load());
	}

	/** The cookie of a new session of the user. */
	private String login(String user, String password) throws Exception {
		// The login response body is the session id. trim drops surrounding whitespace such as a
		// trailing line break before the id goes into the cookie.
		try (InputStream in = TestServer.login(base, user, password).getInputStream()) {
			return "SESSIONID=" + new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	private String uri(String path) {
		return rest.getURI().toString().replaceAll("/$", "") + path;
	}

	/** The row of that name below the report's root. */
	private static JsonNode row(JsonNode content, String name) {
		// Only the direct children of the first tree node are searched. If no row matches, a
		// missing node is returned, so chained at calls give empty text instead of failing.
		for (JsonNode row : content.at("/treedata/0/children")) {
			if (name.equals(row.get("name").asText())) {
				return row;
			}
		}
		return JSON.missingNode();
	}

	private static HttpResponse<String> send(String method, String uri, String cookie, String... headers) throws Exception {
		// Every request made here has an empty body, including the PUT calls for expand and
		// drill-down.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri)).method(method, HttpRequest.BodyPublishers.noBody());
		// An empty cookie means none is sent, as for the /uid and app info calls.
		if (!cookie.isEmpty()) {
			request.header("Cookie", cookie);
		}
		if (headers.length > 0) {
			// Extra headers come as name and value pairs; HttpRequest.Builder.headers rejects an
			// odd count.
			request.headers(headers);
		}
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> sendJson(String method, String uri, String cookie, String json) throws Exception {
		// Unlike send, this always sends the cookie header, together with a JSON content type for
		// the body.
		return HTTP.send(HttpRequest.newBuilder(URI.create(uri)).method(method, HttpRequest.BodyPublishers.ofString(json))
			.header("Cookie", cookie).header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
	}
}
