package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LedgerPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.PositionSaldoSwitchContainer;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.accountupdate.AccountSaldoSwitchContainer;
import com.calnolio.summa.shared.container.accountupdate.DataTypeContainer;
import com.calnolio.summa.shared.container.positionupdate.GeneralPositionInformationContainer;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * A position's saldo switch, set as the client's Saldowechsel tab sends it, is refused with the model's messages where it
 * would close a cycle or stand outside the Hauptbuch, and taken between two positions of the Hauptbuch; so is an account's
 * outside the Hauptbuch.
 */
class SaldoSwitchChecksTest {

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
