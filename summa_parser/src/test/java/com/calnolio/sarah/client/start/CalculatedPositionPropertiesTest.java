/*
 * Tests for calculated positions, that is formulas and time series, at two levels. Some tests
 * drive Swing widgets on the event thread with no server. Others run server round trips inside a
 * TestSession started on a temporary directory. Positions are made through create() and read back
 * through delegate(), which takes the panel data's "KEY_calculationDelegate" entry, so each check
 * sees the server's copy and not the one sent. handler() resolves operands the way the formula tab
 * does: a number becomes a constant, a known name becomes its variable, and any other name becomes
 * a new unbound variable.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.panelwidgets.DefaultPanelModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.field.FormulaStringField;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil.LedgerFinancialPositionModelType;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.client.widgets.valuelisteditor.UserDefinedTimeSeriesValueListEditorModel;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.CalculatedPositionPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LedgerPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer.MyVariable;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.UserDefinedCalculationType;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.expression.formula.DecimalDigitFormulaContext;
import ln.expression.formula.Formula;
import ln.expression.formula.FormulaBuilder;
import ln.expression.formula.FormulaParser;
import ln.expression.formula.FunctionParseException;
import ln.expression.formula.OperandHandler;
import ln.expression.formula.builder.DefaultFormulaBuilder;

/**
 * Formulas and time series of the Hauptbuch as their Eigenschaften edit them: a formula typed key by key, the panel data
 * of a formula and of a time series read and written through the servlets the panel calls.
 */
class CalculatedPositionPropertiesTest {

	@Test
	void aFormulaTypedKeyByKeyIsTakenWhenTheFieldIsLeft() throws Exception {
		List<String> reported = new ArrayList<>();
		// A one-element array, so the lambda can store the field it builds on the event thread.
		FormulaStringField[] field = new FormulaStringField[1];
		// invokeAndWait builds and types into the field on the event thread and returns only when
		// done, so the assertion below sees the finished list.
		SwingUtilities.invokeAndWait(() -> {
			// With an empty variable list, every name becomes a new unbound variable, so "a + 2 *
			// b" parses without any position existing.
			field[0] = new FormulaStringField(handler(List.of()));
			// as FormulaEditorTab: a reported formula is taken into the container and shown again
			field[0].addPropertyChangeListener("value", e -> {
				reported.add(field[0].getText());
				field[0].setValue(field[0].getFormula());
			});
			// Inserts the nine characters of "a + 2 * b" one at a time, as keystrokes would
			// arrive.
			for (char key : "a + 2 * b".toCharArray()) {
				field[0].replaceSelection(String.valueOf(key));
			}
			// The action event commits the text. The assertion expects exactly one report holding
			// the whole text, so no single keystroke may fire a "value" change on its own.
			field[0].postActionEvent();
		});
		assertEquals(List.of("a + 2 * b"), reported);
	}

	@Test
	void aFormulasAndATimeSeriesPropertiesShowWhatTheyHoldAndKeepAChange(@TempDir Path data) throws Exception {
		// try-with-resources closes the session even when an assertion fails.
		try (TestSession session = TestSession.start(data)) {
			// The root of the statistics model for object 1700. Both new positions are created
			// under it.
			long root = ((TreeDataModel) DataModelAccess.get(StatisticsDataModelGenerator.class,
					new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, 1700L))).getRoot().getObjectID();
			// A debit currency account whose value the two formula variables below read.
			AccountTreeDataNode expense = ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2),
					root, ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf("4711 Aufwand"), null, Map.of(), true, DebitCreditType.DEBIT, null);
			IdentifiableView ytd = (IdentifiableView) DimensionAccess.getInstance().getYearToDateListDataModel().getItemForObjectID(4001L);
			// Two variables named a and b, bound to the same account and period view with no
			// transaction type restriction.
			List<MyVariable> variables = List.of(new MyVariable("a", expense, ytd, TransactionTypeTreeDataNode.NO_TRANSACTION_TYPE_RESTRICTION, MyVariable.GET_END),
					new MyVariable("b", expense, ytd, TransactionTypeTreeDataNode.NO_TRANSACTION_TYPE_RESTRICTION, MyVariable.GET_END));
			// Parsing with the bound variables makes a and b resolve to them, not to new unbound
			// ones.
			Formula formula = new FormulaParser<>(handler(variables).getOperandHandler(), new DefaultFormulaBuilder()).parse("a + 2 * b");
			long marge = create(root, "Marge", new FormulaCalculationDelegateContainer(-1, (byte) 1, formula, variables));
			// the formula shown is made of the variables in the rows: a variable renamed there renames it in the formula
			FormulaCalculationDelegateContainer read = (FormulaCalculationDelegateContainer) delegate(marge);
			// Renames only the copy read from the server. The expected string swaps every "a" for
			// "x", which matches only while no other part of the edit string contains that letter.
			read.getVariableList().get(0).setVariableName("x");
			assertEquals(formula.toEditString(context()).replace("a", "x"), read.getFormula().toEditString(context()));

			Month january = Month.create(TestServer.YEAR, 1);
			long series = create(root, "Reihe", new TimeSeriesCalculationDelegateContainer(
					new UserDefinedCalculationType(new MonthRange(january, Month.create(TestServer.YEAR, 12)))));
			// The panel model holds the delegate under the same key readPanelData delivers it, so
			// the list editor model edits it in place there.
			DefaultPanelModel panel = new DefaultPanelModel();
			panel.set("KEY_calculationDelegate", delegate(series));
			MonthRange months = new MonthRange(january, Month.create(TestServer.YEAR, 12));
			// Writes the first month's cell, row 0 and column 0. The check below pins the long
			// stored for FormattedNumber(125, 1, true) at 1250000, so the stored form is not the
			// typed number as is.
			new UserDefinedTimeSeriesValueListEditorModel(panel, months, UserDefinedCalculationType.DECIMALS_DEFAULT, "KEY_calculationDelegate",
					new UIName[] {UIName.DE("Periode"), UIName.DE("Wert")}).setValue(0, 0, new FormattedNumber(125, 1, true));
			// Sends the edited delegate back as the panel's save does. The position is then read
			// afresh through delegate().
			ServletAccess.get(CalculatedPositionPanelServlet.class).updateCalculatedPosition(series, (CalculationDelegateContainer) panel.get("KEY_calculationDelegate"),
					(NameData) UIName.DE("Reihe"), false, 0, Symbol.ACCOUNT_ACCRUAL_16, Map.of(), null);
			// Index 0 is January, the first month of the range.
			assertEquals(1250000L, ((UserDefinedCalculationType) ((TimeSeriesCalculationDelegateContainer) delegate(series))
					.getTimeSeriesCalculationType()).getMonthlyValues()[0]);
		}
	}

	@Test
	void aFormulaWithAVariableBoundToNothingIsRefused(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			long root = ((TreeDataModel) DataModelAccess.get(StatisticsDataModelGenerator.class,
					new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, 1700L))).getRoot().getObjectID();
			IdentifiableView ytd = (IdentifiableView) DimensionAccess.getInstance().getYearToDateListDataModel().getItemForObjectID(4001L);
			// This variable has a name and a period view but no account or position behind it.
			List<MyVariable> unbound = List.of(new MyVariable("a", ytd));
			// Parsing still succeeds, so the refusal asserted below can only come from the servlet
			// call that creates the position.
			Formula formula = new FormulaParser<>(handler(unbound).getOperandHandler(), new DefaultFormulaBuilder()).parse("a + 2");
			// as OK of Neue Formelposition sends it with no Position/Konto chosen: else every value read fails on it
			assertThrows(ServerAccessException.class, () -> create(root, "Offen", new FormulaCalculationDelegateContainer(-1, (byte) 1, formula, unbound)));
		}
	}

	@Test
	void aTimeSeriesMonthlyValueStandsUnderItsMonth() throws Exception {
		Month january = Month.create(TestServer.YEAR, 1);
		MonthRange months = new MonthRange(january, Month.create(TestServer.YEAR, 12));
		// A fresh time series covering January to December, held under the key the editor model is
		// given.
		DefaultPanelModel panel = new DefaultPanelModel();
		panel.set("KEY_calculationDelegate", new TimeSeriesCalculationDelegateContainer(new UserDefinedCalculationType(months)));
		// Filled on the event thread and compared only after invokeAndWait returns.
		String[] header = new String[3];
		SwingUtilities.invokeAndWait(() -> {
			// as the Zeitreihe's Eigenschaften show the values: the row labels' column is the model's first
			ListEditor values = new ListEditor(new UserDefinedTimeSeriesValueListEditorModel(panel, months, UserDefinedCalculationType.DECIMALS_DEFAULT,
					"KEY_calculationDelegate", new UIName[] {UIName.DE("Periode"), UIName.DE("Wert")}), false);
			// The cast expects the ListEditor's first child to be its scroll pane and fails
			// otherwise.
			JScrollPane scroll = (JScrollPane) values.getComponent(0);
			JTable table = (JTable) scroll.getViewport().getView();
			// Months run across the columns: column 0 must be titled January and column 11
			// December, one column per month.
			header[0] = table.getColumnName(0);
			header[1] = table.getColumnName(11);
			// its label stands above the row labels, whose column is as wide as it, not only as "Wert"
			JLabel corner = (JLabel) scroll.getCorner(JScrollPane.UPPER_LEFT_CORNER);
			// Adds " clipped" when the row header is narrower than the corner label, so the plain
			// "Periode" expected below also checks the width.
			header[2] = corner.getText() + (scroll.getRowHeader().getView().getPreferredSize().width >= corner.getPreferredSize().width ? "" : " clipped");
		});
		assertEquals(List.of(january.toString(), Month.create(TestServer.YEAR, 12).toString(), "Periode"), List.of(header));
	}

	@Test
	void aStatisticBooksFormulaOffersItsOwnPositionsInItsTab(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// Neu › Statistikbuch, as its dialog's OK sends it
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			// Creates a sub ledger of the Hauptbuch named "Statistik" with mnemonic ST, debit not
			// equal to credit, filed under "Berichten und Analysieren".
			ServletAccess.get(LedgerPanelServlet.class).createNewLedger(new LedgerCreationInfo.Builder().newSubLedger(TestServer.find(workspace, "Hauptbuch"))
					.setName("Statistik").setMnemonic("ST").setDebitEqualsCredit(false).build(), TestServer.find(workspace, "Berichten und Analysieren").getObjectID());
			// A controller whose store callback does nothing, installed for the whole client, with
			// a section container taken from another test.
			UIController ui = new UIController(new ClarkUserViewConfig(), stored -> { });
			UIController.install(ui);
			ui.setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
			List<String> shown = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				// the Position/Konto chooser of a statistic book's formula, as FormulaEditorTab sets it up
				AccountSelectionField field = new AccountSelectionField();
				// The chooser offers the positions of all four ledger kinds and accepts accounts
				// and calculated positions.
				field.initSelectionField(new ClarkAppFrameViewConfigImpl(), AccountSelectionFieldConfig.create(StatisticsUtil.getAllPositionModelOIDs(
						LedgerFinancialPositionModelType.GENERAL_LEDGER, LedgerFinancialPositionModelType.SUB_LEDGER, LedgerFinancialPositionModelType.STATISTIC_BOOK,
						LedgerFinancialPositionModelType.SPIEGEL), true, true), AccountSelectionFieldValidatorFactory.createAccountsAndCalculatedPositionsValidator());
				field.activate();
				// Firing the popup event builds the popup. The cast expects the UI's first
				// accessible child to be a Container.
				field.firePopupMenuWillBecomeVisible();
				Container popup = (Container) field.getUI().getAccessibleChild(field, 0);
				// The popup is never shown on screen, so it is sized and laid out by hand before
				// its tabs are read.
				popup.setSize(popup.getPreferredSize());
				popup.doLayout();
				for (Component child : popup.getComponents()) {
					if (child instanceof JTabbedPane) {
						JTabbedPane tabs = (JTabbedPane) child;
						// The last tab is expected to be the new statistic book, so its title must
						// read "Statistik".
						tabs.setSelectedIndex(tabs.getTabCount() - 1);
						shown.add(tabs.getTitleAt(tabs.getTabCount() - 1));
						// the tabs take no room above their strip (below the list) but the content border's
						tabs.doLayout();
						Insets border = UIManager.getInsets("TabbedPane.contentBorderInsets");
						// The smallest y of any tab's bounds. If it is no greater than the content
						// border's top plus bottom inset, nothing but that border sits above the
						// strip.
						int strip = java.util.stream.IntStream.range(0, tabs.getTabCount()).map(i -> tabs.getUI().getTabBounds(tabs, i).y).min().getAsInt();
						shown.add(String.valueOf(strip <= border.top + border.bottom));
					}
				}
				// The list's first entry, mapped back to its model entry, must also be the
				// statistic book.
				TreeSelectionFieldTreePath first = field.getTreeSelectionFieldModel().getElementAt(0);
				shown.add(field.getTreeSelectionFieldModel().getEntries().get(first.getModelIndex()).getTitle().toString());
			});
			assertEquals(List.of("Statistik", "true", "Statistik"), shown);
		}
	}

	private static long create(long parent, String name, CalculationDelegateContainer delegate) throws Exception {
		// Creates the position under parent with all parent change properties true, a German name
		// and no extra properties, and returns its object ID. Formulas and time series both use
		// it.
		return ServletAccess.get(CalculatedPositionPanelServlet.class).createCalculatedPosition(parent, delegate, ParentPositionChangeProperties.getAllTrue(),
				(NameData) UIName.DE(name), false, 0, Symbol.ACCOUNT_ACCRUAL_16, Map.of(), null).getObjectID();
	}

	/** The delegate the Eigenschaften of the position read. */
	private static CalculationDelegateContainer delegate(long position) throws Exception {
		// The cast fails if the entry holds another type.
		return (CalculationDelegateContainer) ServletAccess.get(PropertiesPanelServlet.class).readPanelData(position).get("KEY_calculationDelegate");
	}

	private static DecimalDigitFormulaContext context() {
		// Two decimal digits, used for both sides of a comparison so that they format alike.
		return new DecimalDigitFormulaContext(2);
	}

	/** Operands as the formula tab reads them: numbers, else the variable of the name (a new one where there is none). */
	private static FormulaStringField.Handler handler(List<MyVariable> variables) {
		OperandHandler<Formula> operands = new OperandHandler<>() {
			@Override
			public Formula getOperand(String operand, FormulaBuilder<Formula> builder) {
				// "2" becomes a constant, "a" becomes the first listed variable named a, and "c"
				// becomes new MyVariable("c", null). orElse builds that new variable on every
				// non-constant lookup, but it is returned only when no name matches.
				return builder.tryToCreateConstantFromString(operand).orElseGet(() -> variables.stream()
						.filter(v -> v.getName().equals(operand)).findFirst().orElse(new MyVariable(operand, null)));
			}

			@Override
			public Formula getFunction(String name, String parameters) throws FunctionParseException {
				// Every function call is refused, so formulas here hold only operands and
				// operators.
				throw new FunctionParseException(Text.NIL);
			}
		};
		return new FormulaStringField.Handler() {
			@Override
			public OperandHandler<Formula> getOperandHandler() {
				return operands;
			}

			@Override
			public void startParsing() {
			}
		};
	}
}
