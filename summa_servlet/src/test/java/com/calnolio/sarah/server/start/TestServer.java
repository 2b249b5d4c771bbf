package com.calnolio.sarah.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Year;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.function.Executable;

import com.calnolio.adam.database.model.AdamModelManager;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.servlet.imdb.ViewObjectEnhancerHelper;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.session.DatabaseUserSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandler;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.LegalEntityPartnerManager;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.LegalEntityPartnerModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerItem;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.CounterBookingPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.SimpleCounterBookingRulesDataContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.ProfitCenterFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.SimpleProfitCenterFormBlockData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.string.ModelKey;
import ln.modeling.node.NodeID;

/**
 * The settings of a server on a free port with the given data folder and first user, and the login to it
 * as the client logs in.
 */
public final class TestServer {

	/** The year the actual time level of a new model covers: the current one. */
	public static final int YEAR = Year.now().getValue();

	private TestServer() {
	}

	/** Sets a free port, the data folder and the first user for the next server start; returns the server's base URL. */
	public static String configure(Path data, String user, String password) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("summa.server.port", String.valueOf(port));
		System.setProperty("summa.server.data", data.toString());
		System.setProperty("summa.server.user", user);
		System.setProperty("summa.server.password", password);
		return "http://" + ServerSettings.HOST + ":" + port + "/";
	}

	/**
	 * Starts the server with the settings configured, runs the steps with the user logged in as the client logs in and
	 * stops the server, which writes the model.
	 */
	public static void runLoggedIn(String base, String user, String password, Executable steps) throws Throwable {
		run(() -> {
			open(base, user, password);
			steps.execute();
		});
	}

	/**
	 * Starts the server with the settings configured, runs the steps, closes the client's connection they left open and
	 * stops the server, which writes the model.
	 */
	public static void run(Executable steps) throws Throwable {
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			steps.execute();
		} finally {
			close();
			server.stop();
			DataModelAccess.clear();
		}
	}

	/**
	 * Closes the client's connection, after which no request of the client starts, and waits until the event thread has
	 * done what it was doing, a request to the server included; a server stopped after this leaves it waiting on no answer.
	 */
	public static void close() throws Exception {
		ServerConnection.close();
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Logs the user in and opens the client's connection with the session. */
	public static void open(String base, String user, String password) throws Exception {
		HttpURLConnection login = login(base, user, password);
		assertEquals(200, login.getResponseCode());
		String sessionID;
		try (InputStream in = login.getInputStream()) {
			sessionID = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
		assertFalse(sessionID.isEmpty());
		ServerConnection.open(URI.create(base), sessionID);
	}

	/** The server's answer to the login of the user, whose body is the session or the reason of a refusal. */
	public static HttpURLConnection login(String base, String user, String password) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(base + "login").openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		String form = "user=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
		try (OutputStream out = http.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return http;
	}

	/**
	 * Makes an accounting area on the ledger with the currency under the accounting area root 1401, as its creation does
	 * behind the licence check ({@code AccountingAreaManager.checkLicensed}, which refuses it on this installation), in a
	 * write access of the user; returns its object id.
	 */
	public static long createAccountingArea(String user, NameData name, long currencyOID, long ledgerOID) throws Exception {
		return write(user, "accounting area behind the licence check", () -> {
			IdentifiableManager identifiables = IdentifiableManager.current();
			PersistentAccountingArea area = new PersistentAccountingArea(name, 1, identifiables.getIdentifiable(currencyOID),
					identifiables.getIdentifiable(ledgerOID), false);
			area.getChildParentSupport().setParent(identifiables.getIdentifiable(1401L));
			area.updateRelevantAuditTrail();
			return area.getObjectID();
		});
	}

	/**
	 * Makes a consolidation area in the area folder with its default unit on the dimension element, as its creation does
	 * ({@code GroupModuleFactory.createConsolidationArea}) but with the unit made as {@code createConsolidationUnit} makes
	 * it behind the licence check ({@code checkUnitLimit}, which refuses every unit on this installation), in a write
	 * access of the user; returns its object id.
	 */
	public static long createConsolidationArea(String user, NameData name, long folderOID, long currencyOID, long dimensionElementOID) throws Exception {
		return createConsolidationArea(user, name, folderOID, currencyOID, dimensionElementOID, 1);
	}

	/** The same, with the month (1 to 12) its creation passes for the financial year chosen in its dialog. */
	public static long createConsolidationArea(String user, NameData name, long folderOID, long currencyOID, long dimensionElementOID,
			int firstMonth) throws Exception {
		return write(user, "consolidation area behind the licence check", () -> {
			IdentifiableManager identifiables = IdentifiableManager.current();
			PersistentConsolidationArea area = new PersistentConsolidationArea(name, false, firstMonth, identifiables.getIdentifiable(currencyOID),
					identifiables.getIdentifiable(1700L));
			area.getChildParentSupport().setParent(identifiables.getIdentifiable(folderOID));
			PersistentConsolidationDimensionElement element = identifiables.getIdentifiable(dimensionElementOID);
			PersistentConsolidationUnit unit = new PersistentConsolidationUnit(element.getNameData(), true, element);
			unit.getChildParentSupport().setParent(area);
			area.getFinancialUnitSupport().setFinancialUnit(unit, false);
			area.updateRelevantAuditTrail();
			return area.getObjectID();
		});
	}

	/**
	 * Makes a user-defined partner under the partner root and assigns the holder (an organisation element) to it, as its
	 * creation and its panel do behind the licence check: the partner's constructor refuses user-defined partners without
	 * FI-Basis ({@code checkPartnerDimensionEnabled}) once the partner is made and registered, so the partner is taken
	 * from there; in a write access of the user; returns its object id.
	 */
	public static long createPartner(String user, NameData name, long holderOID) throws Exception {
		return write(user, "partner behind the licence check", () -> {
			try {
				LegalEntityPartnerModuleFactory.createLegalEntityPartnerItem(name, false, null);
				throw new AssertionError("user-defined partners are licensed here");
			} catch (IllegalUserActionException refused) {
				// the check comes after the partner is made
			}
			IdentifiableManager identifiables = IdentifiableManager.current();
			PersistentLegalEntityPartnerItem partner = (PersistentLegalEntityPartnerItem) identifiables.getAllIdentifiables().stream()
					.filter(made -> made instanceof PersistentLegalEntityPartnerItem && made.getNameData().equals(name)).findFirst().orElseThrow();
			partner.setParent(LegalEntityPartnerManager.getCurrent().getRoot());
			partner.setAssignedLegalEntityPartnerHolderList(List.of(identifiables.getIdentifiable(holderOID)));
			return partner.getObjectID();
		});
	}

	/**
	 * Makes a planning time level of the months under the time level root 1202, as its creation does behind the licence
	 * check ({@code TimeLevelModel.checkPlanningLicense}, which refuses planning time levels on this installation), in the
	 * logged-in session of the user; returns its object id.
	 */
	public static long createPlanningTimeLevel(String user, String name, MonthRange months) throws Exception {
		return write(user, "planning time level behind the licence check", () -> {
			PlanningTimeLevel level = new PlanningTimeLevel(months, true);
			level.setName((NameData) NameAndAttributes.valueOf(Name.valueOf(name)), false);
			level.setParent(IdentifiableManager.current().getIdentifiable(1202L));
			PlanningTimeLevel.initPlanningTimeLevel(level, -1, Map.of(), user);
			return level.getObjectID();
		});
	}

	/**
	 * Sets the counter booking rule of the owner in the journal of the rule handler, as the rule servlet does behind the
	 * licence check ({@code CounterBooking.isLicensed}, which refuses a rule without the planning module): the client's
	 * rule containers become their server data; in the logged-in session of the user.
	 */
	public static void setCounterBooking(String user, long handlerOID, long ownerOID, Map<?, ?> containers) throws Exception {
		write(user, "counter booking rule behind the licence check", () -> {
			IdentifiableManager identifiables = IdentifiableManager.current();
			JournalCounterBookingHandler handler = identifiables.getIdentifiable(handlerOID);
			return handler.applyCounterBooking(identifiables.getIdentifiable(ownerOID), ViewObjectEnhancerHelper.enhanceMap(containers)).getOwner()
					.getObjectID();
		});
	}

	/**
	 * Makes the adam sub models (translations, expense categories, flags, simple categories, numbered elements) as the
	 * model makes them under the CRM licence ({@code SummaRoot} makes them only where the licence enables CRM, which it
	 * doesn't on this installation), in the logged-in session of the user; the model's own translations and flags step
	 * aside for those of the adam models, under the same object ids.
	 */
	public static void createAdamModels(String user) throws Exception {
		write(user, "adam sub models behind the CRM check", () -> {
			SummaRoot root = SummaRoot.current();
			IdentifiableManager.current().unregister(root.getSourceCodeStringManager());
			IdentifiableManager.current().unregister(root.getFlagModel());
			AdamModelManager adam = new AdamModelManager(0);
			for (Map.Entry<String, Object> field : Map.<String, Object>of("adamModelManager", adam, "sourceCodeStringManager",
					adam.getSourceCodeStringManager(), "flagModel", adam.getFlagModel()).entrySet()) {
				Field declared = SummaRoot.class.getDeclaredField(field.getKey());
				declared.setAccessible(true);
				declared.set(root, field.getValue());
			}
			return 0L;
		});
	}

	/**
	 * Makes a node of the kind below the parent, as the server's node creation ({@code NodeServletImpl.createNode})
	 * does behind its licence check, which refuses kinds of modules this installation has no licence for, in the
	 * logged-in session of the user; returns its object id.
	 */
	public static long createNode(String user, long parentOID, NodeID kind, String name) throws Exception {
		return write(user, "node behind the licence check", () -> {
			Node node = NodeMetaInfo.getNodeMetaInfo(kind).createNode();
			node.setName((NameData) NameAndAttributes.valueOf(Name.valueOf(name)));
			((Node) IdentifiableManager.current().getIdentifiable(parentOID)).addChild(node);
			return node.getObjectID();
		});
	}

	/** Runs the access in the logged-in session of the user, as the servlets run theirs. */
	public static long write(String user, String activity, Callable<Long> access) throws Exception {
		DatabaseUserSession session = SessionManager.instance().getDatabaseUserSessions(new ModelKey(ServerSettings.load().getModelName())).stream()
				.filter(open -> open.getSessionUser().getLoginName().equals(user)).findFirst().orElseThrow();
		return (Long) session.execute(SarahWriteAccess.createSarahWriteAccess(user, activity, access));
	}

	/** The node of that name in the client's model, once the changes the server sent are applied; null if there is none. */
	public static TreeDataNode find(TreeDataModel model, String name) throws Exception {
		SwingUtilities.invokeAndWait(() -> { });
		List<TreeDataNode> nodes = new ArrayList<>(List.of(model.getRoot()));
		while (!nodes.isEmpty()) {
			TreeDataNode node = nodes.remove(0);
			if (node.getName().toString().contains(name)) {
				return node;
			}
			nodes.addAll(node.getChildren());
		}
		return null;
	}

	/** The first node of the type whose name holds the text (and of the object id, if one is given), once the changes the server sent are applied; fails if there is none. */
	public static <T extends TreeDataNode> T find(TreeDataModel model, String name, Class<T> type, long... objectID) throws Exception {
		ServletAccess.get(AccountingAreaServlet.class).readConsolidatableCategoryReport();
		SwingUtilities.invokeAndWait(() -> { });
		List<TreeDataNode> nodes = new ArrayList<>(List.of(model.getRoot()));
		for (int i = 0; i < nodes.size(); i++) {
			TreeDataNode node = nodes.get(i);
			if (type.isInstance(node) && node.getName().toString().contains(name) && (objectID.length == 0 || node.getObjectID() == objectID[0])) {
				return type.cast(node);
			}
			nodes.addAll(node.getChildren());
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + name);
	}

	/** A journal entry as the client's booking dialog makes it: one block, the month's day, a debit and a credit row. */
	public static DefaultBEContainer journalEntry(String name, FinancialAreaTreeDataNode area, TimeLevelTreeDataNode timeLevel, IdentifiableView valuationLevel,
			TransactionCurrencyTreeDataNode currency, int month, AccountTreeDataNode debit, AccountTreeDataNode credit, long debitValue, long creditValue) {
		DefaultBEContainer container = new DefaultBEContainer(Name.valueOf(name), area, timeLevel, valuationLevel, null, DefaultBEType.MANUAL, currency);
		BlockContainer block = new BlockContainer(Name.NIL, area);
		block.addBookingMonthContainer(new BookingMonthContainer(Month.create(YEAR, month)));
		Row debitRow = new Row(debit);
		debitRow.putBookingValueContainer(0, new BookingValueContainer(debitValue));
		block.addRowForPositionModelOID(1717L, debitRow);
		Row creditRow = new Row(credit);
		creditRow.putBookingValueContainer(0, new BookingValueContainer(creditValue));
		block.addRowForPositionModelOID(1818L, creditRow);
		container.addBlockContainer(block);
		return container;
	}

	/**
	 * A model set up to book as the client sets it up, through the servlets of the open connection: the transaction
	 * currency EUR, the actual time level, the valuation level opened for manual bookings and the accounts 4711 (debit)
	 * and 8400 (credit) in the Hauptbuch.
	 */
	public record BookingModel(TransactionCurrencyTreeDataNode euro, TimeLevelTreeDataNode actual, ValuationLevelTreeDataNode valuationLevel,
			AccountTreeDataNode expense, AccountTreeDataNode revenue) {

		public static BookingModel create() throws Exception {
			ServletAccess.get(Currency2PanelServlet.class).createTransactionCurrencies(1351L, new String[] {"EUR"}, 2, false);
			TransactionCurrencyTreeDataNode euro = find(DataModelAccess.get(Currency2TreeDataModelGenerator.class), "EUR", TransactionCurrencyTreeDataNode.class);
			ValuationLevelTreeDataNode valuationLevel = find(DataModelAccess.get(ValuationLevelDataModelGenerator.class), "", ValuationLevelTreeDataNode.class);
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			Map<String, Object> valuationPanel = new HashMap<>(panels.readPanelData(valuationLevel.getObjectID()));
			valuationPanel.put("isLockedForManualBookings", false);
			panels.updateByPanelData(valuationLevel.getObjectID(), valuationPanel);
			return new BookingModel(euro, find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "", TimeLevelTreeDataNode.class), valuationLevel,
					account("4711 Aufwand", DebitCreditType.DEBIT), account("8400 Erlöse", DebitCreditType.CREDIT));
		}

		/** An account in the Hauptbuch, its debit or credit side editable, as the client's dialog makes it. */
		public static AccountTreeDataNode account(String name, DebitCreditType type) throws Exception {
			TreeDataModel ledger = DataModelAccess.get(StatisticsDataModelGenerator.class,
					new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, 1700L));
			return ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2),
					ledger.getRoot().getObjectID(), ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf(name), null, Map.of(), true,
					type, null);
		}

		/**
		 * Books the profit center form "Mietplanung" in the area as the client's form does: its block "Miete" books 100.00 on
		 * 4711 in January, countered on 8400 by the rule set behind its licence check ({@link #setCounterBooking}) in the
		 * session of the user.
		 */
		public void bookRentForm(String user, long area) throws Exception {
			CounterBookingContainerValueType saldo = CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE;
			setCounterBooking(user, ServletAccess.get(CounterBookingPanelServlet.class).readCounterBookingLockContainer(area, actual.getObjectID())
					.getJournalCounterBookingHandlerOID(), expense.getObjectID(), Map.of(saldo,
							new SimpleCounterBookingRulesDataContainer(new ExtendedBookingDataDetailContainer(revenue, null, null), false, saldo)));
			Month january = Month.create(YEAR, 1);
			ProfitCenterFormData form = ProfitCenterFormData.getDefault(euro, valuationLevel, valuationLevel, area, new MonthRange(january, january),
					false, false);
			SimpleProfitCenterFormBlockData block = SimpleProfitCenterFormBlockData.createDefault("Miete", null);
			block.getRow(0).setValueHolder(expense);
			block.getRow(0).setValue(area, 10000);
			block.getSumRowData().setValueHolder(revenue);
			form.addBlock(block);
			form.setFormViewContextData(new HashMap<>());
			FormBEDataContainer container = new FormBEDataContainer();
			container.setFormData(form);
			container.setBasicData(actual, find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "", FinancialAreaTreeDataNode.class, area),
					Name.valueOf("Mietplanung"));
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, container, container.getName(), null);
		}

		/** Books the value in January from the debit to the credit account in the area, as the client's journal entry does. */
		public void book(long area, AccountTreeDataNode debit, AccountTreeDataNode credit, long value) throws Exception {
			FinancialAreaTreeDataNode areaNode = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "",
					FinancialAreaTreeDataNode.class, area);
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null,
					journalEntry("Beleg", areaNode, actual, valuationLevel, euro, 1, debit, credit, value, -value), Name.valueOf("Beleg"), null);
		}
	}
}
