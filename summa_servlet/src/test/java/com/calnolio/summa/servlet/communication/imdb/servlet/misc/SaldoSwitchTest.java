package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.base.collection.tree.RTree;
import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.server.start.TestServer.BookingModel;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.GetValuesResult;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LedgerPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuationLevelPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.PositionSaldoSwitchContainer;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.accountupdate.AccountSaldoSwitchContainer;
import com.calnolio.summa.shared.container.accountupdate.DataTypeContainer;
import com.calnolio.summa.shared.container.accountupdate.GeneralAccountInformationContainer;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.container.positionupdate.GeneralPositionInformationContainer;
import com.calnolio.summa.shared.container.saldoswitch.SaldoSwitchBookingInformationContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;
import com.calnolio.summa.shared.notification.AccountValueClientNotificationEvent;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * Saldo switches through the servlets the client calls: a position's, set as the Saldowechsel tab sends it, is refused with
 * the model's messages where it would close a cycle or stand outside the Hauptbuch, and taken between two positions of the
 * Hauptbuch; so is an account's outside the Hauptbuch. Saldi booked before a position's or an account's switch are switched
 * at once, and again when the account's switch is changed. A valuation level group's switched values follow a change of its levels.
 */
class SaldoSwitchTest {

	@Test
	void aSaldoSwitchInACycleOrOutsideTheHauptbuchIsRefused(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			long root = ledger("Hauptbuch").getRoot().getObjectID();
			PositionTreeDataNode assets = position(root, "Aktiva");
			PositionTreeDataNode cash = position(assets.getObjectID(), "Kasse");
			ServerAccessException cycle = assertThrows(ServerAccessException.class, () -> switchSaldo(cash, assets));
			assertTrue(cycle.getMessage().contains("Es wurde ein Zirkelbezug beim Saldowechsel in den folgenden Positionen erkannt"), cycle.getMessage());
			PositionTreeDataNode liabilities = position(root, "Passiva");
			switchSaldo(assets, liabilities);
			assertEquals(true, saldoSwitch(liabilities).isSaldoSwitchActivated());
			// the client's Löschen of Kasse and a position of the switch is refused with the switch's message for its position
			// account, and rolled back whole: Kasse stays
			ServerAccessException used = assertThrows(ServerAccessException.class,
					() -> ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(cash.getObjectID(), liabilities.getObjectID())));
			assertTrue(used.getMessage().matches("Für das Objekt '.*Positionskonto - Passiva.*' ist ein Saldowechsel aktiviert\\. "
					+ "Bitte deaktivieren Sie den Saldowechsel, bevor Sie das Objekt löschen\\."), used.getMessage());
			assertEquals(false, saldoSwitch(cash).isSaldoSwitchActivated());

			// a sub ledger, made by the servlet the client's action calls (offered only with FI-Basis)
			ServletAccess.get(LedgerPanelServlet.class).createNewLedger(new LedgerCreationInfo.Builder()
					.newSubLedger(TestServer.find(workspace(), "Hauptbuch")).setName("Nebenbuch").setMnemonic("NB").setDebitEqualsCredit(true).build(),
					TestServer.find(workspace(), "Berichten und Analysieren").getObjectID());
			long subRoot = ledger("Nebenbuch").getRoot().getObjectID();
			PositionTreeDataNode receivables = position(subRoot, "Forderungen");
			PositionTreeDataNode payables = position(subRoot, "Verbindlichkeiten");
			ServerAccessException outside = assertThrows(ServerAccessException.class, () -> switchSaldo(receivables, payables));
			assertTrue(outside.getMessage().contains("Der Saldowechsel kann nur innerhalb eines Hauptbuchs aktiviert werden!"), outside.getMessage());
			// so is an account's there, as the account's Saldowechsel tab sends it (with the default transaction types)
			long supplier = ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2),
					receivables.getObjectID(), ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf("7000 Lieferant"), null, Map.of(), false,
					DebitCreditType.CREDIT, null).getObjectID();
			AccountSaldoSwitchContainer accountSwitch = new AccountSaldoSwitchContainer(payables, null,
					saldoSwitch(receivables).getSaldoSwitchBookingInformationContainer(), true, false);
			outside = assertThrows(ServerAccessException.class, () -> ServletAccess.get(AccountServlet.class).updateAccount(supplier, null, null, null,
					null, false, accountSwitch, null, null, ParentPositionChangeProperties.getDefault()));
			assertTrue(outside.getMessage().contains("Der Saldowechsel kann nur innerhalb eines Hauptbuchs aktiviert werden!"), outside.getMessage());
		});
	}

	@Test
	void aValuationLevelGroupsValuesAreRecalculatedWhenItsLevelsChange(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			// a bank account below Aktiva, whose saldo switches against Passiva
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			long root = ledger("Hauptbuch").getRoot().getObjectID();
			PositionTreeDataNode assets = position(root, "Aktiva");
			PositionTreeDataNode liabilities = position(root, "Passiva");
			switchSaldo(assets, liabilities);
			AccountTreeDataNode bank = ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2),
					assets.getObjectID(), ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf("1200 Bank"), null, Map.of(), true,
					DebitCreditType.DEBIT, null);
			// a second valuation level and a group of both, as the Bewertungsebenen section makes them (its actions need FI-Basis)
			ValuationLevelPanelServlet levelServlet = ServletAccess.get(ValuationLevelPanelServlet.class);
			levelServlet.createValuationLevelDelta((NameData) UIName.DE("Anpassung"), false, ValuationLevelDeltaType.DEFAULT_DELTA, Map.of(),
					SummaKeys.Constants.ObjectIDs.ROOT_VALUATION_LEVEL_FOLDER_OID);
			levelServlet.createValuationLevelGroup((NameData) UIName.DE("Gesamt"), false, Map.of(),
					SummaKeys.Constants.ObjectIDs.ROOT_VALUATION_LEVEL_GROUP_FOLDER_OID);
			TreeDataModel levels = DataModelAccess.get(ValuationLevelDataModelGenerator.class);
			ValuationLevelTreeDataNode adjustment = TestServer.find(levels, "Anpassung", ValuationLevelTreeDataNode.class);
			long group = TestServer.find(levels, "Gesamt").getObjectID();
			// the session's adjustment level tree takes the group in its actor after the access that made it; the group's next change
			// looks its node up there
			assertTrue(adjustmentLevelTreeHolds(group));
			// its panel names its type
			assertEquals(UIText.DE("Bewertungsebenengruppe"), ServletAccess.get(PanelDataServlet.class).readPanelData(group).get("key_type"));
			assignLevels(group, model.valuationLevel(), adjustment);
			// 100 on the bank, and 150 off it in the second level: the group's saldo of -50 switches to Passiva
			FinancialAreaTreeDataNode areaNode = TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "",
					FinancialAreaTreeDataNode.class, area);
			BusinessEventPanelServlet events = ServletAccess.get(BusinessEventPanelServlet.class);
			events.createBE(null, TestServer.journalEntry("B1", areaNode, model.actual(), model.valuationLevel(), model.euro(), 1, bank, model.revenue(),
					10000, -10000), Name.valueOf("B1"), null);
			events.createBE(null, TestServer.journalEntry("B2", areaNode, model.actual(), adjustment, model.euro(), 1, bank, model.revenue(), -15000,
					15000), Name.valueOf("B2"), null);
			assertEquals(List.of(-5000L, 0L, -5000L), values(model, area, group, bank, assets, liabilities));
			// the section opened anew (the group in its tree): the group without the second level keeps the bank's 100 on Aktiva
			DataModelAccess.clear();
			DataModelAccess.get(ValuationLevelDataModelGenerator.class);
			// an open client hears that the area's values changed, so its grids read them again
			List<AccountValueClientNotificationEvent> heard = new ArrayList<>();
			SarahAccessBridge.getInstance().addClientNotificationListener(AccountValueClientNotificationEvent.class,
					event -> heard.add((AccountValueClientNotificationEvent) event));
			assignLevels(group, model.valuationLevel());
			assertEquals(List.of(10000L, 10000L, 0L), values(model, area, group, bank, assets, liabilities));
			SwingUtilities.invokeAndWait(() -> { });
			assertTrue(heard.stream().anyMatch(event -> event.isClearAll() || event.getConsolidatableOIDs().contains(area)), heard.toString());
			assignLevels(group, model.valuationLevel(), adjustment);
			assertEquals(List.of(-5000L, 0L, -5000L), values(model, area, group, bank, assets, liabilities));
		});
	}

	@Test
	void aSaldoSwitchOverSaldiAlreadyBookedSwitchesThemAtOnce(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			long root = ledger("Hauptbuch").getRoot().getObjectID();
			PositionTreeDataNode assets = position(root, "Bankguthaben");
			PositionTreeDataNode liabilities = position(root, "Bankschulden");
			AccountTreeDataNode bank = account(assets, "1200 Bank");
			AccountTreeDataNode bank2 = account(assets, "1210 Bank");
			book(model, area, 1, bank, 50000);
			book(model, area, 3, bank2, -80000);
			book(model, area, 5, bank, 45000);
			// Bankguthaben's saldi 500 | 500 | -300 | -300 | 150 switch at once: the negative ones to Bankschulden
			switchSaldo(assets, liabilities);
			assertEquals(List.of(List.of(50000L, 50000L, 0L, 0L, 15000L, 15000L), List.of(0L, 0L, -30000L, -30000L, 0L, 0L)),
					saldi(model, area, assets, liabilities));
			book(model, area, 6, bank, -60000);
			List<List<Long>> switched = List.of(List.of(50000L, 50000L, 0L, 0L, 15000L, 0L), List.of(0L, 0L, -30000L, -30000L, 0L, -45000L));
			assertEquals(switched, saldi(model, area, assets, liabilities));
			// switched off, the positions show their plain saldi; switched on again, the same switched ones
			PositionSaldoSwitchContainer off = saldoSwitch(assets).createClone();
			off.setSaldoSwitchActivated(false);
			ServletAccess.get(FinancialPositionServlet.class).updatePosition(assets.getObjectID(), null, null, null, off, null, null,
					ParentPositionChangeProperties.getDefault());
			assertEquals(List.of(List.of(50000L, 50000L, -30000L, -30000L, 15000L, -45000L), List.of(0L, 0L, 0L, 0L, 0L, 0L)),
					saldi(model, area, assets, liabilities));
			switchSaldo(assets, liabilities);
			assertEquals(switched, saldi(model, area, assets, liabilities));
		});
	}

	@Test
	void anAccountsSaldoSwitchOverSaldiAlreadyBookedSwitchesThemAtOnce(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			long root = ledger("Hauptbuch").getRoot().getObjectID();
			PositionTreeDataNode clearing = position(root, "Verrechnung");
			PositionTreeDataNode debts = position(root, "Verrechnungsschulden");
			PositionTreeDataNode others = position(root, "Sonstige Schulden");
			AccountTreeDataNode account = account(clearing, "1300 Verrechnung A");
			book(model, area, 1, account, 12000);
			book(model, area, 2, account, -20000);
			book(model, area, 1, account(clearing, "1310 Verrechnung B"), 5000);
			// January to March of 1300, Verrechnung, Verrechnungsschulden and Sonstige Schulden
			Callable<List<List<Long>>> saldi = () -> saldi(model, area, account, clearing, debts, others).stream().map(months -> months.subList(0, 3)).toList();
			List<Long> none = List.of(0L, 0L, 0L);
			// 1300's saldi 120 | -80 switch at once: -80 to its opposite account below Verrechnungsschulden
			switchAccount(account, debts, DebitCreditType.DEBIT, true);
			assertEquals(List.of(List.of(12000L, 0L, 0L), List.of(17000L, 5000L, 5000L), List.of(0L, -8000L, -8000L), none), saldi.call());
			book(model, area, 3, account, -5000);
			assertEquals(List.of(List.of(12000L, 0L, 0L), List.of(17000L, 5000L, 5000L), List.of(0L, -8000L, -13000L), none), saldi.call());
			// Bearbeiten to the Haben-Wert against Sonstige Schulden: 1300 keeps the negative saldi, its opposite account moves there with the positive one
			switchAccount(account, others, DebitCreditType.CREDIT, true);
			assertEquals(List.of(List.of(0L, -8000L, -13000L), List.of(5000L, -3000L, -8000L), none, List.of(12000L, 0L, 0L)), saldi.call());
			// Bearbeiten renaming it, with a Transaktionskategorie deleted meanwhile (no category has the id), answers that message and is
			// rolled back whole, though the undo of its opposite account's name reads the model
			PositionTreeDataNode gone = position(root, "Kasse");
			ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(gone.getObjectID()));
			ServerAccessException refused = assertThrows(ServerAccessException.class, () -> ServletAccess.get(AccountServlet.class).updateAccount(
					account.getObjectID(), new GeneralAccountInformationContainer((NameData) NameAndAttributes.valueOf(Name.valueOf("1301 Verrechnung")),
							(byte) 1, true), null, null, gone, false, null, null, null, ParentPositionChangeProperties.getDefault()));
			assertEquals("Das Element " + gone.getObjectID() + " wurde nicht gefunden.", refused.getMessage());
			assertEquals("1300 Verrechnung A", ServletAccess.get(PropertiesPanelServlet.class).readPanelData(account.getObjectID()).get("name").toString());
			// switched off, the plain saldi show
			switchAccount(account, others, DebitCreditType.CREDIT, false);
			assertEquals(List.of(List.of(12000L, -8000L, -13000L), List.of(17000L, -3000L, -8000L), none, none), saldi.call());
		});
	}

	/** The account's Saldowechsel tab saved on or off against the position, with its Anzeige des Kontos and the default transaction types. */
	private static void switchAccount(AccountTreeDataNode account, PositionTreeDataNode opposite, DebitCreditType shown, boolean on) throws Exception {
		SaldoSwitchBookingInformationContainer information = saldoSwitch(opposite).getSaldoSwitchBookingInformationContainer();
		information.setActivationAccountValueType(shown);
		ServletAccess.get(AccountServlet.class).updateAccount(account.getObjectID(), null, null, null, null, false, new AccountSaldoSwitchContainer(
				opposite, null, information, on, false), null, null, ParentPositionChangeProperties.getDefault());
	}

	private static AccountTreeDataNode account(PositionTreeDataNode position, String name) throws Exception {
		return ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2),
				position.getObjectID(), ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf(name), null, Map.of(), true,
				DebitCreditType.DEBIT, null);
	}

	private static void book(BookingModel model, long area, int month, AccountTreeDataNode account, long value) throws Exception {
		FinancialAreaTreeDataNode areaNode = TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "",
				FinancialAreaTreeDataNode.class, area);
		ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, TestServer.journalEntry("B" + month, areaNode, model.actual(),
				model.valuationLevel(), model.euro(), month, account, model.revenue(), value, -value), Name.valueOf("B" + month), null);
	}

	/** The positions' end values of January to June, in euro over all transaction types. */
	private static List<List<Long>> saldi(BookingModel model, long area, IdentifiableView... positions) throws Exception {
		List<List<Long>> result = new ArrayList<>();
		for (IdentifiableView position : positions) {
			ValueArray values = ServletAccess.get(ValuesServlet.class).readValues(List.of(AccountValueKey.create(new AccountValueKey.ParameterHolder()
					.setValueHolderOID(position.getObjectID()).setConsolidatableOID(area).setTimeLevelOID(1201L)
					.setValuationLevelOID(model.valuationLevel().getObjectID()).setTransactionCurrencyOID(1355L)
					.setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID()).setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L)
					.setTransactionTypeOIDs(-9999L)))).getValue(0);
			List<Long> saldi = new ArrayList<>();
			for (int month = 1; month <= 6; month++) {
				saldi.add(values.getValue(Month.create(TestServer.YEAR, month), ValueArray.GET_END));
			}
			result.add(saldi);
		}
		return result;
	}

	/** The group's panel saved with the levels in its list, as the client's Bewertungsebenengruppe panel saves it. */
	private static void assignLevels(long group, IdentifiableView... levels) throws Exception {
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		Map<String, Object> panel = new HashMap<>(panels.readPanelData(group));
		panel.put(SummaKeys.DPSectionParams.ValuationLevelGroupDPSection.VALUATION_LEVEL_LIST, List.of(levels));
		panels.updateByPanelDataIncludingIdentifiableName(group, panel, false);
	}

	/** Whether the session's adjustment level tree holds the element, read by the client's actor call once the changes handed to it before are in. */
	private static boolean adjustmentLevelTreeHolds(long oid) throws Exception {
		RTree<NamedRef> tree = FiBasisActorApi.of(FiBasisActorApi.ADDRESS.withRemoteStageAlias("LNFOS")).adjustmentLevelElementApi()
				.adjustmentLevelElementTree().value();
		return tree.nodes().stream().anyMatch(node -> node.payload().oid() == oid && node.payload().icon() != null);
	}

	/** The January end values of the holders in the valuation level, in euro over all transaction types. */
	private static List<Long> values(BookingModel model, long area, long level, IdentifiableView... holders) throws Exception {
		List<AccountValueKey> keys = new ArrayList<>();
		for (IdentifiableView holder : holders) {
			keys.add(AccountValueKey.create(new AccountValueKey.ParameterHolder().setValueHolderOID(holder.getObjectID()).setConsolidatableOID(area)
					.setTimeLevelOID(1201L).setValuationLevelOID(level).setTransactionCurrencyOID(1355L)
					.setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID()).setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L)
					.setTransactionTypeOIDs(-9999L)));
		}
		GetValuesResult result = ServletAccess.get(ValuesServlet.class).readValues(keys);
		List<Long> values = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			values.add(result.getValue(i).getValue(Month.create(TestServer.YEAR, 1), ValueArray.GET_END));
		}
		return values;
	}

	/** Neue Position below the parent, of the type the dialog's data gives, else (below a ledger's root) the currency saldo with carry-over. */
	private static PositionTreeDataNode position(long parent, String name) throws Exception {
		Map<String, Object> panel = ServletAccess.get(PropertiesPanelServlet.class).readNewPositionData(parent);
		AccountType type = panel.get("accountType") != null ? (AccountType) panel.get("accountType") : DefaultAccountType.createCurrencyAccountType((byte) 2);
		return (PositionTreeDataNode) ServletAccess.get(FinancialPositionServlet.class).createLedgerPosition(parent,
				new GeneralPositionInformationContainer((NameData) NameAndAttributes.valueOf(Name.valueOf(name)), Symbol.BULLET_BLUE_16, null),
				new DataTypeContainer(type, DebitCreditType.DEBIT), Map.of(), ParentPositionChangeProperties.getDefault());
	}

	/** The position's Saldowechsel tab switched on against the opposite position, on the debit side, and saved. */
	private static void switchSaldo(PositionTreeDataNode position, PositionTreeDataNode opposite) throws Exception {
		PositionSaldoSwitchContainer saldoSwitch = saldoSwitch(position).createClone();
		saldoSwitch.setDebitPosition(position);
		saldoSwitch.setCreditPosition(opposite);
		saldoSwitch.setSaldoSwitchActivated(true);
		ServletAccess.get(FinancialPositionServlet.class).updatePosition(position.getObjectID(), null, null, null, saldoSwitch, null, null,
				ParentPositionChangeProperties.getDefault());
	}

	/** The saldo switch the position's panel shows. */
	private static PositionSaldoSwitchContainer saldoSwitch(PositionTreeDataNode position) throws Exception {
		return (PositionSaldoSwitchContainer) ServletAccess.get(PropertiesPanelServlet.class).readPanelData(position.getObjectID())
				.get("positionSaldoSwitchContainer");
	}

	private static TreeDataModel ledger(String name) throws Exception {
		return DataModelAccess.get(StatisticsDataModelGenerator.class,
				new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, TestServer.find(workspace(), name).getObjectID()));
	}

	private static TreeDataModel workspace() {
		return DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
	}
}
