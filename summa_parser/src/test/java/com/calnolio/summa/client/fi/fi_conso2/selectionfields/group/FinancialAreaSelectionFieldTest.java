/*
 * Two tests start a TestSession in a temporary directory, build the field on the Swing event
 * thread through invokeAndWait and copy what they read into a list that is asserted only after
 * that call returns. The first test activates the model of a field made for several data model
 * roots and writes each of its rows as its path length and last node. The second test puts the
 * consolidation area root into a view config's journal path. It then initialises a field with that
 * config and reads the path of its selection and the path length of the root in its own model.
 */
package com.calnolio.summa.client.fi.fi_conso2.selectionfields.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionFieldConfig.ConsolidationAreaSelectionFieldType;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionFieldConfig.NullableType;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;

/**
 * Neu › Referenz auf Konsolidierungskreis chooses from a field over several data models: it lists their roots, not the
 * fake root it hangs them under; a field over the consolidation areas bound to the view settings reads back the path of
 * its own tree.
 */
class FinancialAreaSelectionFieldTest {

	@Test
	void aFieldOverSeveralDataModelsListsTheirRootsWithoutItsOwn(@TempDir Path data) throws Exception {
		// try-with-resources closes the session even when an assertion below fails.
		try (TestSession session = TestSession.start(data)) {
			List<String> rows = new ArrayList<>();
			// invokeAndWait blocks until the lambda has run, so rows is complete before the
			// assertions read it.
			SwingUtilities.invokeAndWait(() -> {
				FinancialAreaSelectionField field = FinancialAreaSelectionField.createForMultipleDataModelRoots();
				field.init(FinancialAreaSelectionFieldConfig.createForAccountingAndConsolidationAreas(ConsolidationAreaSelectionFieldType.CONSOLIDATION_AREA));
				DefaultTreeSelectionFieldModel model = field.getTreeSelectionFieldModel();
				model.activate();
				for (int i = 0; i < model.getSize(); i++) {
					// Each row is written as "<path count> <last node>". A data model root hung
					// under the field's own root gives "2 ...", and the field's own root would
					// give "1 ...".
					rows.add(model.getElementAt(i).getTreePath().getPathCount() + " " + model.getElementAt(i).getTreePath().getLastPathComponent());
				}
			});
			assertTrue(rows.size() >= 2, rows.toString());
			// Exactly two rows at depth two means two roots hang directly under the field's own
			// root.
			assertEquals(2L, rows.stream().filter(row -> row.startsWith("2 ")).count(), rows.toString());
			// No row at depth one, so the field's own root is never offered as a choice.
			assertTrue(rows.stream().noneMatch(row -> row.startsWith("1 ")), rows.toString());
		}
	}

	@Test
	void aConsolidationAreaFieldBoundToTheViewSettingsReadsThePathOfItsOwnTree(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			List<Object> path = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				TreeDataNode root = DimensionAccess.getInstance().getConsolidationAreaDataModel().getRoot();
				ClarkAppFrameViewConfigImpl viewConfig = new ClarkAppFrameViewConfigImpl();
				// The journal path is one element long and holds only the consolidation area root,
				// so the field should select that root.
				viewConfig.setJournalConsolidatablePath(new TreeDataNode[] {root});
				FinancialAreaSelectionField field = FinancialAreaSelectionField.createForConsolidationArea();
				field.init(FinancialAreaSelectionFieldConfig.createWithGroupRoot(ConsolidationAreaSelectionFieldType.CONSOLIDATION_AREA,
						NullableType.IS_ALLOWED), viewConfig);
				// The selection's path goes into the list node by node, so a root above the real
				// one would show up as an extra element.
				path.addAll(Arrays.asList(field.getSelection().getTreePath().getPath()));
				// The path length of the root in the field's own model follows the path, and is
				// expected to be 1: the root has nothing above it.
				path.add(field.getTreeSelectionFieldModel().toTreePath(root).getTreePath().getPathCount());
			});
			// The expected list [root, 1] checks both reads at once. The selection's path is the
			// root alone, and the root's path in the model has length one.
			assertEquals(List.of(DimensionAccess.getInstance().getConsolidationAreaDataModel().getRoot(), 1), path);
		}
	}
}
