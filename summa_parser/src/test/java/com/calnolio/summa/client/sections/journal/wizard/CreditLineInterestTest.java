/*
 * Builds an accounting area, a planning time level over the test year and a creation context. It
 * then creates the credit line interest dialog on the Swing thread through reflection. The
 * dialog's info table, read from a private field, must hold two valuation level selection fields,
 * and choosing the model's valuation level in the second one sets the dialog's base valuation
 * level. With a name set, onCommit must call its callback.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.client.sections.BEInfoTable;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.ui_x.XWindow;

/**
 * The dialog of a new Kontokorrentverzinsung in a planning time level and an accounting area, both made behind their
 * licence checks (the planning wizards of Neu are offered only under the planning licence), built as Neu shows it (its
 * window needs the client's screen, and was tried there).
 */
class CreditLineInterestTest {

	private static final int YEAR = TestServer.YEAR;

	@Test
	void theDialogLetsTheBaseValuationLevelBeChosen(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = area(model);
			// The UI context returns null for its container, window and view config, since no
			// application frame exists in the test.
			BusinessEventCreationContext context = new BusinessEventCreationContext.BusinessEventCreationContextBuilder(area, plan(), model.euro())
					.setTargetValuationLevel(model.valuationLevel()).setUIContext(new UIContext() {
						@Override
						public UIContainer getUiContainer() {
							return null;
						}

						@Override
						public XWindow getXWindow() {
							return null;
						}

						@Override
						public AppFrameViewConfig getAppFrameViewConfig() {
							return null;
						}
					}).build();
			// One-element arrays carry the dialog and the commit flag out of the lambdas that run
			// on the event dispatch thread.
			NewCreditLineInterestCalcBEDialogCreator[] dialog = new NewCreditLineInterestCalcBEDialogCreator[1];
			SwingUtilities.invokeAndWait(() -> {
				try {
					Constructor<NewCreditLineInterestCalcBEDialogCreator> creator = NewCreditLineInterestCalcBEDialogCreator.class
							.getDeclaredConstructor(BusinessEventCreationContext.class);
					// setAccessible lets the test call the constructor and read infoTable whatever
					// their access modifiers are.
					creator.setAccessible(true);
					dialog[0] = creator.newInstance(context);
					Field table = AbstractBEDialogCreator.class.getDeclaredField("infoTable");
					table.setAccessible(true);
					// the rows Bewertungsebene and Basis-Bewertungsebene, editable in the dialog's config, are chosen in fields
					List<ValuationLevelSelectionField> fields = components(((BEInfoTable) table.get(dialog[0])).getGUIComponent(),
							ValuationLevelSelectionField.class);
					assertEquals(2, fields.size());
					// The second field is the base valuation level, as the check after the lambda
					// relies on.
					fields.get(1).setValuationLevel(model.valuationLevel());
				} catch (ReflectiveOperationException e) {
					// A Runnable can't throw checked exceptions, so reflective failures are
					// rethrown unchecked and fail the test.
					throw new IllegalStateException(e);
				}
			});
			assertEquals(model.valuationLevel().getObjectID(), dialog[0].getBaseValuationLevel().getObjectID());
			SwingUtilities.invokeAndWait(() -> dialog[0].setNewElementName(Name.valueOf("KK")));
			boolean[] committed = new boolean[1];
			// The flag shows whether onCommit ran its callback before invokeAndWait returned.
			SwingUtilities.invokeAndWait(() -> dialog[0].onCommit(() -> committed[0] = true));
			assertTrue(committed[0]);
		}
	}

	private static FinancialAreaTreeDataNode area(TestServer.BookingModel model) throws Exception {
		// The area is named BK1 and uses the model's euro currency; the returned id then finds its
		// node in the accounting area data model.
		long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
		return find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1", FinancialAreaTreeDataNode.class, area);
	}

	private static TimeLevelTreeDataNode plan() throws Exception {
		// The planning time level spans January to December of the test year.
		long plan = TestServer.createPlanningTimeLevel("tester", "Plan", new MonthRange(Month.create(YEAR, 1), Month.create(YEAR, 12)));
		return find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan", TimeLevelTreeDataNode.class, plan);
	}

	/**
	 * Collects every descendant of container that is an instance of type, depth first. A matching
	 * container is both added and searched further.
	 */
	private static <T> List<T> components(java.awt.Container container, Class<T> type) {
		List<T> found = new java.util.ArrayList<>();
		for (java.awt.Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof java.awt.Container) {
				found.addAll(components((java.awt.Container) child, type));
			}
		}
		return found;
	}
}
