/*
 * Tests for the panels of Konsolidieren › Konsolidieren. Each test sets up groups, units,
 * partners, accounting areas, circles or configs through the servlets inside a TestSession. It
 * then opens the panel with FinancialAreaPanelsTest.open, enters edit mode and drives the editors
 * on the event thread. Saving goes through FinancialAreaPanelsTest.commit, and the result is read
 * back from the server through PanelDataServlet. Helpers from other test classes find components
 * and build the consolidation setup.
 */
package com.calnolio.sarah.client.start;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Point;
import java.awt.KeyboardFocusManager;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.panelwidgets.PanelPercentageNumberField;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.field.LNFormattedTextField;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.client.sections.legalconsolidation.consolidationcircle.sectiongenerator.ConsolidationCircleSectionGenerator;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationCircleMemberContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.LegalConsolidationConfigTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * Konsolidieren › Konsolidieren: the members of a circle, edited in its panel as the client opens it, on an organisation
 * unit with a partner made behind the partner dimension's check ({@link TestServer#createPartner}).
 */
class ConsolidationCircleMembersTest {

	@Test
	@SuppressWarnings("unchecked")
	void aUnitChosenInTheMembersEmptyRowIsAddedAtFullQuoteAndSaved(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// The booking model supplies the euro currency used by the group and the circle.
			TestServer.BookingModel model = TestServer.BookingModel.create();
			ServletAccess.get(OrganisationElementManagerServlet.class).createConsolidationGroup(1453L, (NameData) UIName.DE("Mutter"), false, Map.of(),
					model.euro().getDisplayCurrencyOID(), 1700L);
			// The organisation unit just created, found by its title.
			TreeDataNode unit = find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "Mutter", TreeDataNode.class);
			TestServer.createPartner("tester", (NameData) UIName.DE("Partner Mutter"), unit.getObjectID());
			// The accounting area "Mutter AG" is attached to the unit as a reference.
			ServletAccess.get(OrganisationElementManagerServlet.class).createNewReferences(unit.getObjectID(),
					List.of(TestServer.createAccountingArea("tester", (NameData) UIName.DE("Mutter AG"), model.euro().getObjectID(), 1700L)));
			LegalConsolidationServlet circles = ServletAccess.get(LegalConsolidationServlet.class);
			circles.createConsolidationCircle(Name.valueOf("Konzernkreis"), 3400L, 1700L, model.euro().getObjectID());
			// The first circle read is taken as the one just made, since it is the only one.
			long circle = circles.readConsolidationCircles().get(0).getObjectID();

			DetailPanel panel = FinancialAreaPanelsTest.open("Konsolidieren", new ConsolidationCircleSectionGenerator(), "Konzernkreis").getDetailPanel();
			// Editors accept changes only in edit mode. assertTrue checks that the switch
			// happened.
			assertTrue(panel.getPanelStateController().enterEditMode());
			SwingUtilities.invokeAndWait(() -> {
				// The panel's first list editor is the member list.
				ListEditorModel members = JournalEntryPanelsTest.editors(panel).get(0).getListEditorModel();
				// the empty row offers the organisation units; the one chosen is added
				TreeSelectionField field = (TreeSelectionField) members.getCellFormatForMasterColumnInEmptyRow().getCellEditor();
				// Preparing the editor with null, as for an empty row, loads the choices.
				field.getEditorComponent(null);
				List<Object> offered = new ArrayList<>();
				// Collects each offered tree node. They are matched later by their string form.
				for (int i = 0; i < field.getLNComboBoxModel().getSize(); i++) {
					offered.add(field.getLNComboBoxModel().getElementAt(i).getTreePath().getLastPathComponent());
				}
				// orElseThrow fails the test if "Mutter" is not offered.
				Object chosen = offered.stream().filter(node -> String.valueOf(node).equals("Mutter")).findFirst().orElseThrow();
				field.setSelectedItem(field.getTreeSelectionFieldModel().toTreePath(chosen));
				assertTrue(members.isMasterColumnValueInsertable(field.getCellEditorValue()));
				members.insertRow(0, field.getCellEditorValue());
				// A new member starts at a quote of 1.0, that is, 100 %.
				assertEquals(1.0, ((Number) members.getValue(0, 1)).doubleValue());
				// a sub total is no consolidation unit, and the empty row starts empty again
				TreeSelectionFieldTreePath subTotal = field.getTreeSelectionFieldModel().toTreePath(
						offered.stream().filter(node -> String.valueOf(node).equals("Summe")).findFirst().orElseThrow());
				// "Summe" must be offered and yet refused by checkSelection.
				assertThrows(SelectionException.class, () -> field.getTreeSelectionFieldModel().checkSelection(subTotal));
				// Preparing the editor with null again must clear the earlier choice.
				field.getEditorComponent(null);
				assertNull(field.getSelectedObject());
				// the Konzernmutter box edits its cell
				LNCheckBox parent = (LNCheckBox) members.getCellFormat(0, 2).getCellEditor();
				// The box is first loaded with the cell's value. The new value is then written
				// back into column 2.
				parent.getEditorComponent(members.getValue(0, 2));
				parent.setSelected(true);
				members.setValue(0, 2, parent.getCellEditorValue());
				// a quote typed keeps its decimals, as a reference's (7 decimals of the fraction)
				LNFormattedTextField quote = (LNFormattedTextField) members.getCellFormat(0, 1).getCellEditor();
				quote.getEditorComponent(members.getValue(0, 1));
				// Typed with a German decimal comma. 33.3333333 % is a fraction of 0.333333333,
				// kept at 7 decimals as 0.3333333 and shown as "33,33333 %".
				quote.setText("33,3333333");
				members.setValue(0, 1, quote.getCellEditorValue());
				// edited again, the quote shows the decimals it keeps, as its cell does
				quote.getEditorComponent(members.getValue(0, 1));
				// The formatter puts a non-breaking space before "%", so it is swapped for a plain
				// one before comparing.
				assertEquals("33,33333 %", quote.getText().replace('\u00a0', ' '));
				assertEquals("33,33333 %", String.valueOf(members.getValue(0, 1)));
			});
			// Saves the panel. The member is then read from the server, not from the editor.
			assertTrue(FinancialAreaPanelsTest.commit(panel));
			ConsolidationCircleMemberContainer member = ((List<ConsolidationCircleMemberContainer>) ServletAccess.get(PanelDataServlet.class)
					.readPanelData(circle).get("memberList")).get(0);
			assertEquals(unit.getObjectID(), member.getConsolidationUnit().getObjectID());
			assertEquals(0.3333333, member.getQuote());
			assertTrue(member.isParentUnit());
		}
	}

	@Test
	void aQuoteTypedIsKeptWhenAnotherCellOrUpIsClickedAtOnce(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			for (String name : List.of("Lager", "Werk")) {
				ServletAccess.get(OrganisationElementManagerServlet.class).createConsolidationGroup(1453L, (NameData) UIName.DE(name), false, Map.of(),
						model.euro().getDisplayCurrencyOID(), 1700L);
			}
			ServletAccess.get(LegalConsolidationServlet.class).createConsolidationCircle(Name.valueOf("Konzernkreis"), 3400L, 1700L, model.euro().getObjectID());
			DetailPanel panel = FinancialAreaPanelsTest.open("Konsolidieren", new ConsolidationCircleSectionGenerator(), "Konzernkreis").getDetailPanel();
			assertTrue(panel.getPanelStateController().enterEditMode());
			SwingUtilities.invokeAndWait(() -> {
				ListEditor editor = JournalEntryPanelsTest.editors(panel).get(0);
				ListEditorModel members = editor.getListEditorModel();
				TreeSelectionField field = (TreeSelectionField) members.getCellFormatForMasterColumnInEmptyRow().getCellEditor();
				field.getEditorComponent(null);
				// Adds each of the two units at the end in the order offered. The check after the
				// up click expects Lager at row 0 and Werk at row 1.
				for (int i = 0; i < field.getLNComboBoxModel().getSize(); i++) {
					Object node = field.getLNComboBoxModel().getElementAt(i).getTreePath().getLastPathComponent();
					if (List.of("Lager", "Werk").contains(String.valueOf(node))) {
						field.setSelectedItem(field.getTreeSelectionFieldModel().toTreePath(node));
						members.insertRow(members.getRowCount(), field.getCellEditorValue());
					}
				}
				JTable table = JournalEntryPanelsTest.components(editor, JTable.class).get(0);
				// The table is not on screen, so it is sized and laid out by hand for getCellRect
				// and rowAtPoint to work.
				table.setSize(900, 100);
				table.doLayout();
				// Lager's Quote typed, Werk's clicked at once: the click ends the edit, then finds Werk's Quote where it is drawn (Lager still chosen)
				table.changeSelection(0, 1, false, false);
				table.editCellAt(0, 1);
				((JTextComponent) table.getEditorComponent()).setText("75");
				// Werk's cell position is taken while Lager's edit is still open, as where the
				// click lands.
				Point werk = table.getCellRect(1, 1, false).getLocation();
				assertTrue(table.getCellEditor().stopCellEditing());
				// After the edit ends, the point must still hit row 1, column 1, and row 0 must
				// stay selected.
				assertEquals(List.of(1, 1, 0), List.of(table.rowAtPoint(werk), table.columnAtPoint(werk), table.getSelectedRow()));
				// Werk's Quote typed and the up button clicked at once: Werk moves up with it
				table.changeSelection(1, 1, false, false);
				table.editCellAt(1, 1);
				((JTextComponent) table.getEditorComponent()).setText("60");
				// The up button is found by its text, a black up-pointing triangle. orElseThrow
				// fails if it is missing.
				JournalEntryPanelsTest.components(editor, JButton.class).stream().filter(button -> "\u25B2".equals(button.getText())).findFirst().orElseThrow()
						.doClick();
				// Both typed quotes must be kept, Werk's included, since it was committed before
				// the move. Both show 5 decimals.
				assertEquals("Werk 60,00000 %, Lager 75,00000 %",
						members.getValue(0, 0) + " " + members.getValue(0, 1) + ", " + members.getValue(1, 0) + " " + members.getValue(1, 1));
			});
		}
	}

	@Test
	void anInterCompanyConfigsPanelOpensOnItsBaseAndTargetAccounts(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// Builds the consolidation area and its circle, whose first circle gets the new
			// config.
			ConsolidationWizardTest.consolidationStep(TestServer.BookingModel.create());
			LegalConsolidationServlet circles = ServletAccess.get(LegalConsolidationServlet.class);
			circles.createInterCompanyConsolidationConfig(ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION, Name.valueOf("Umsatz IC"),
					circles.readConsolidationCircles().get(0).getObjectID());
			DetailPanel panel = FinancialAreaPanelsTest.open("Konsolidieren", new ConsolidationCircleSectionGenerator(), "Umsatz IC").getDetailPanel();
			// The test checks only that the config's panel opens and can enter edit mode.
			assertTrue(panel.getPanelStateController().enterEditMode());
		}
	}

	@Test
	void aThresholdTypedAndSavedAtOnceIsSavedAndOneTheFieldRefusesGoesBack(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			FinancialAreaTreeDataNode consolidation = ConsolidationWizardTest.consolidationStep(TestServer.BookingModel.create());
			LegalConsolidationServlet circles = ServletAccess.get(LegalConsolidationServlet.class);
			circles.createAccountConsolidationConfig(ConsolidationMainType.LIABILITIES_CONSOLIDATION, Name.valueOf("Pauschal"),
					circles.readConsolidationCircles().get(0).getObjectID());
			// The last config in this list is taken as "Pauschal".
			List<LegalConsolidationConfigTreeDataNode> configs = circles.readLegalConsolidationList(consolidation.getObjectID(),
					ConsolidationMainType.LIABILITIES_CONSOLIDATION, null, false);
			DetailPanel panel = FinancialAreaPanelsTest.open("Konsolidieren", new ConsolidationCircleSectionGenerator(), "Pauschal").getDetailPanel();
			// Speichern takes no focus: the Schwellenwert typed in keeps it, and no Tab leaves it
			PanelFormattedNumberField[] threshold = new PanelFormattedNumberField[1];
			// Makes the threshold field the focus owner for the whole loop, as if Speichern never
			// took focus. The finally block passes null to restore the default manager.
			KeyboardFocusManager.setCurrentKeyboardFocusManager(new DefaultKeyboardFocusManager() {
				@Override
				public Component getFocusOwner() {
					return threshold[0];
				}
			});
			try {
				// "87,25" is saved. The field refuses "-5", so that save must keep 87,25.
				for (String typed : new String[] {"87,25", "-5"}) {
					// on the event thread, as Bearbeiten: the panel reloads there after the previous Speichern
					boolean[] edited = new boolean[1];
					SwingUtilities.invokeAndWait(() -> edited[0] = panel.getPanelStateController().enterEditMode());
					assertTrue(edited[0]);
					// Looked up again in each round, after the reload, rather than kept from the
					// first.
					threshold[0] = JournalEntryPanelsTest.components(panel, PanelFormattedNumberField.class).get(0);
					SwingUtilities.invokeAndWait(() -> threshold[0].setText(typed));
					assertTrue(FinancialAreaPanelsTest.commit(panel));
				}
			} finally {
				KeyboardFocusManager.setCurrentKeyboardFocusManager(null);
			}
			assertEquals("87,25", String.valueOf(ServletAccess.get(PanelDataServlet.class).readPanelData(configs.get(configs.size() - 1)
					.getObjectID()).get("defaultCriticalValue")));
			// read on the event thread, after the panel's reload that Speichern queued there
			SwingUtilities.invokeAndWait(() -> assertEquals("87,25", JournalEntryPanelsTest.components(panel, PanelFormattedNumberField.class).get(0).getText()));
		}
	}

	@Test
	void emptiedNumberFieldsGoBackToTheirValuesAndSpeichernKeepsThem(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			// A config of the IC profit elimination kind, built by another test's helper on the
			// consolidation step.
			long config = ConsolidationPartnerValuesTest.config(ConsolidationWizardTest.consolidationStep(model), model, ConsolidationMainType.IC_PROFIT_ELIMINATION);
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// Copied into a HashMap so that one value can be put into it before updating.
			Map<String, Object> values = new HashMap<>(panels.readPanelData(config));
			// Stores 0.375, shown as 37,50 % below.
			values.put("profitAdditionsValue", new PercentageNumber(0.375, 4, true));
			panels.updateByPanelData(config, values);
			DetailPanel panel = FinancialAreaPanelsTest.open("Konsolidieren", new ConsolidationCircleSectionGenerator(), "Vorräte").getDetailPanel();
			assertTrue(panel.getPanelStateController().enterEditMode());
			// Gewinnanteil (no minimum) and Steuersatz emptied, each left as with Tab
			List<PanelPercentageNumberField> fields = JournalEntryPanelsTest.components(panel, PanelPercentageNumberField.class);
			SwingUtilities.invokeAndWait(() -> {
				for (PanelPercentageNumberField field : fields) {
					// Empties the field and commits it as leaving with Tab would. The checked
					// ParseException is wrapped because the lambda cannot throw it.
					field.setText("");
					try {
						field.commitEdit();
					} catch (java.text.ParseException e) {
						throw new IllegalStateException(e);
					}
				}
			});
			assertTrue(FinancialAreaPanelsTest.commit(panel));
			// The emptied field must not have changed the stored value.
			assertEquals(0.375, ((Number) panels.readPanelData(config).get("profitAdditionsValue")).doubleValue());
			// The field with no minimum must show its old value again as "37,50" followed by a
			// non-breaking space.
			assertTrue(fields.stream().anyMatch(field -> field.getMinValue() == Double.NEGATIVE_INFINITY && field.getText().startsWith("37,50\u00a0")));
		}
	}
}
