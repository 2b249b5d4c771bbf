/*
 * Builds a group with one consolidation dimension holding two elements, plus two consolidation
 * areas. On the Swing thread it then checks that a profit center cell's unit editor follows the
 * view context's financial area. The formatter is attached to a context set to the first area and
 * yields the cell's editor. The context is then switched to the second area, and the already built
 * field's tree model must show that area as its root. UnitRow and UnitCell are minimal Row and
 * CellMetaData implementations that supply the default formats and the unit editor.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionField;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.CellMetaData;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.Row;
import com.calnolio.summa.client.sections.journal.formbe.editors.ConsolidationEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.format.CellFormat;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormParameterColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

/**
 * A form's profit center cell in a consolidation area offers the units of the area the form is
 * in, also after the form's area has changed.
 */
class FormCellFormatterTest {

	@Test
	void theUnitFieldOfAConsolidationAreaFollowsTheFormsArea(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			TreeDataModel tree = DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
			GroupServlet groups = ServletAccess.get(GroupServlet.class);
			// The group's first child is used below as the parent of the consolidation dimension,
			// and its second child as the parent of the areas.
			groups.createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern West"))), false);
			TreeDataNode group = TestServer.find(tree, "Konzern West");
			groups.createConsolidationDimension(group.getChildren().get(0).getObjectID(), new HashMap<>(Map.of("name", List.of("Dimension West"))), false);
			List<ConsolidationAreaTreeDataNode> areas = new ArrayList<>();
			// Each pass adds a dimension element Holding K or Holding L and an area KK K or KK L
			// bound to it in the model's euro currency. The list areas therefore holds the two
			// area nodes in that order.
			for (String name : List.of("K", "L")) {
				groups.createConsolidationDimensionElement(TestServer.find(tree, "Dimension West").getObjectID(), new HashMap<>(
						Map.of("shouldAssignLegalEntityPartner", false, "name", List.of(new IdentifiableView((NameData) UIName.DE("Holding " + name), null)))), false);
				long area = TestServer.createConsolidationArea("tester", (NameData) UIName.DE("KK " + name), group.getChildren().get(1).getObjectID(),
						model.euro().getObjectID(), TestServer.find(tree, "Holding " + name).getObjectID());
				areas.add(TestServer.find(DimensionAccess.getInstance().getConsolidationAreaDataModel(), "KK " + name, ConsolidationAreaTreeDataNode.class, area));
			}
			List<Object> roots = new ArrayList<>();
			// The context, formatter and field are Swing objects, so they are built and read on
			// the event dispatch thread. Because invokeAndWait waits for the lambda, roots is
			// filled before the assertion.
			SwingUtilities.invokeAndWait(() -> {
				PeriodFormViewContext context = new PeriodFormViewContext(null);
				context.setFinancialArea(areas.get(0));
				context.setEditMode(true);
				// The formatter is attached to the context before any cell format is requested, so
				// the editor it builds is tied to that context.
				FormCellFormatter formatter = new FormCellFormatter(null);
				formatter.attach(context, null);
				// The column's own area stays the first one; only the context changes below, so
				// the result shows which of the two the field follows.
				Column column = new PeriodFormParameterColumn("profitCenter", true, areas.get(0));
				FinancialAreaSelectionField field = (FinancialAreaSelectionField) formatter.getCellFormat(new Cell(column, new UnitRow(), new UnitCell()))
						.getCellEditor();

				// Switching after the editor exists is the case under test: the field must pick up
				// the new area rather than keep the one it was built with.
				context.setFinancialArea(areas.get(1));
				DefaultTreeSelectionFieldModel shown = field.getTreeSelectionFieldModel();
				// The model is activated before it is read so that its elements are present; the
				// first element's path ends in the root it shows.
				shown.activate();
				roots.add(shown.getElementAt(0).getTreePath().getLastPathComponent());
			});
			// Only area KK L, the one set last, may show.
			assertEquals(List.of(areas.get(1)), roots);
		}
	}

	/** A row of the default format. */
	private static final class UnitRow implements Row {
		@Override
		public int getIndex() {
			return 0;
		}

		@Override
		public RowFormat getRowFormat() {
			return RowFormat.DEFAULT;
		}

		@Override
		public Cell getCell(Column column) {
			return null;
		}

		@Override
		public boolean isChartRow() {
			return false;
		}
	}

	/** A cell edited with the unit editor, as a profit center parameter is. */
	private static final class UnitCell implements CellMetaData {
		@Override
		public Editor getEditor(Cell cell) {
			// The test casts the formatter's cell editor to FinancialAreaSelectionField, so this
			// must return the unit editor.
			return ConsolidationEditor.UNIT_EDITOR;
		}

		@Override
		public LNTableCellType getCellType(Cell cell) {
			return null;
		}

		@Override
		public CellFormat getFormat(Cell cell, FormValueContext formValueContext) {
			return CellFormat.DEFAULT;
		}

		@Override
		public Object getValue(Cell cell, FormValueContext formValueContext) {
			return null;
		}

		@Override
		public boolean setValue(Cell cell, FormValueContext formValueContext, Object newValue) {
			return false;
		}
	}
}
