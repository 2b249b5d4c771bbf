package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.summa.client.sections.position.FinancialSection;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;

import ln.base_data.text.Name;

/** Accounts made in the Hauptbuch are listed in its grid, below the ledger's root position, with its rounding accounts. */
class LedgerAccountsTest {

	@Test
	void accountsMadeInTheLedgerAreListedInItsGrid(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			GeneralLedgerSectionTest.createUnit();
			long root = StatisticsUtil.getPositionModel(1700L).getRoot().getObjectID();
			for (String account : new String[] {"3100 Kasse Chur", "3200 Postkonto"}) {
				ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2), root,
						ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf(account), null, Map.of(), false, DebitCreditType.DEBIT, null);
			}
			FinancialSection ledger = GeneralLedgerSectionTest.openLedger();
			List<String> rows = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				ExplorerViewModel grid = ledger.getExplorer().getViewModel();
				for (int i = 0; i < grid.getChildCount(grid.getRoot()); i++) {
					rows.add(String.valueOf(grid.getDataItem(grid.getChild(grid.getRoot(), i), 0)));
				}
			});
			assertEquals(4, rows.size(), rows.toString());
			assertEquals(2, rows.stream().filter(row -> row.startsWith("3100 Kasse Chur") || row.startsWith("3200 Postkonto")).count(), rows.toString());
		}
	}
}
