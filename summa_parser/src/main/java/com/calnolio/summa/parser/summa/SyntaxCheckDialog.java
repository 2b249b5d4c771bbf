/*
 * Shows an SQL text beside the result of passing it through SummaJDBCParser.Transformer, or beside
 * the transform error if that fails. show creates the instance, whose constructor lays out the
 * panels and then fills them. It then wraps the content panel in a dialog and makes the close
 * button close it. The transformer always receives the same static sample values.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.LNTextArea;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.splitpane.TopDownSplitPane;

import java.awt.Dimension;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.interval.MonthInterval;
import ln.base_data.time.point.Month;
import ln.ui_x.XComponent;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;

final class SyntaxCheckDialog {

	/**
	 * Sample values for the transform: test names for company, data level and valuation level,
	 * plus the current month and the months of the current year. The field is static, so the month
	 * and range are computed once when the class is initialised, not once per dialog.
	 */
	private static SummaJDBCParser.TransformerValueHolder defaultValueHolder = new SummaJDBCParser.DefaultTransformerValueHolder(
			DisplayDataFormatContextManager.toDisplayString(UIText.DE("Testbuchungskreis")),
			DisplayDataFormatContextManager.toDisplayString(UIText.DE("Testdatenebene")),
			DisplayDataFormatContextManager.toDisplayString(UIText.DE("Testbewertungsebene")),
			LisaTimeLegacyUtil.dataMonthToLisaMonth(Month.current()),
			LisaTimeLegacyUtil.dataMonthIntervalToLisaMonthRange(MonthInterval.valueOf(TimeUtil.getFirstMonthOfCurrentYear(), TimeUtil.getLastMonthOfCurrentYear())));

	private FormPanel sqlPanel			= new FormPanel(UIText.DE("SQL-Abfrage"), true);
	private FormPanel transformedPanel	= new FormPanel(UIText.DE("Transformierte SQL-Abfrage"), true);
	private FormPanel errorPanel		= new FormPanel(UIText.DE("Fehler"), true);

	private LNTextArea sqlArea			= new LNTextArea();
	private LNTextArea transformedArea	= new LNTextArea();
	private LNTextArea errorArea		= new LNTextArea();

	private LNButton closeButton		= new LNButton(UIText.DE("Beenden (DE:Schließen)"));

	private LNPanel contentPanel		= new LNPanel();

	private SyntaxCheckDialog(String sql) {
		this.buildLayout();
		this.display(sql);
	}

	/**
	 * Afterwards exactly one result panel is visible: the transformed text on success, otherwise
	 * the exception message in red. A new Transformer is built on every call.
	 */
	private void display(String sql) {
		this.sqlArea.setText(sql);

		SummaJDBCParser.Transformer t = new SummaJDBCParser.Transformer(defaultValueHolder);

		try {
			
			this.transformedArea.setText(t.transform(sql));
			this.transformedPanel.setVisible(true);
			this.errorPanel.setVisible(false);
			
		} catch (SummaJDBCParser.TransformException e) {
			
			this.errorArea.setText(e.getMessage());
			this.errorPanel.setVisible(true);
			this.transformedPanel.setVisible(false);
		}
	}

	private void buildLayout() {

		// All three text areas are read-only, so the dialog only displays text.
		this.sqlArea.setEditable(false);
		this.transformedArea.setEditable(false);
		this.errorArea.setEditable(false);

		this.sqlArea.setBackground(LookAndFeel.COLOR_BACKGROUND_WHITE);
		this.transformedArea.setBackground(LookAndFeel.COLOR_BACKGROUND_WHITE);
		this.errorArea.setBackground(LookAndFeel.COLOR_BACKGROUND_WHITE);

		this.sqlPanel.setUsable(false);
		this.transformedPanel.setUsable(false);
		this.errorPanel.setUsable(false);

		this.sqlPanel.setBackground(LookAndFeel.COLOR_BACKGROUND_WHITE);
		this.transformedPanel.setBackground(LookAndFeel.COLOR_BACKGROUND_WHITE);
		this.errorPanel.setBackground(LookAndFeel.COLOR_BACKGROUND_WHITE);

		this.errorArea.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);

		LNScrollPane sqlScrollPane = LNScrollPane.create(sqlArea);
		// Zero minimum sizes let the split pane and layouts shrink these panels below their
		// preferred size instead of blocking the divider.
		sqlScrollPane.setMinimumSize(new Dimension(0, 0));
		sqlScrollPane.setViewportBorder(null);
		this.sqlPanel.add(0, 0, sqlScrollPane, FormAlignment.BOTH_FILL);
		this.sqlPanel.addColToFillIfSpaceAvailable(sqlScrollPane);
		this.sqlPanel.addRowToFillIfSpaceAvailable(sqlScrollPane);
		this.sqlPanel.setMinimumSize(new Dimension(0, 0));

		LNScrollPane transformedScrollPane = LNScrollPane.create(transformedArea);
		transformedScrollPane.setViewportBorder(null);
		transformedScrollPane.setMinimumSize(new Dimension(0, 0));
		this.transformedPanel.add(0, 0, transformedScrollPane, FormAlignment.BOTH_FILL);
		this.transformedPanel.addColToFillIfSpaceAvailable(transformedScrollPane);
		this.transformedPanel.addRowToFillIfSpaceAvailable(transformedScrollPane);

		LNScrollPane errorScrollPane = LNScrollPane.create(this.errorArea);
		errorScrollPane.setMinimumSize(new Dimension(0, 0));
		errorScrollPane.setViewportBorder(null);
		this.errorPanel.add(0, 0, errorScrollPane, FormAlignment.BOTH_FILL);
		this.errorPanel.addColToFillIfSpaceAvailable(errorScrollPane);
		this.errorPanel.addRowToFillIfSpaceAvailable(errorScrollPane);

		LNPanel buttonPanel = new LNPanel();
		HorizontalFormFlowLayout.createEmbeddedDefault(buttonPanel).addFillableColumn(this.closeButton, HorizontalFormFlowLayout.EAST);

		LNPanel resultPanel = new LNPanel();
		VerticalFormFlowLayout rpl = VerticalFormFlowLayout.createEmbeddedDefault(resultPanel);
		// Both result panels share one column; display hides one of them, leaving the space to the
		// other.
		rpl.addFillableRow(this.transformedPanel);
		rpl.addFillableRow(this.errorPanel);
		resultPanel.setMinimumSize(new Dimension(0, 0));

		TopDownSplitPane splitPane = new TopDownSplitPane();

		splitPane.setTopComponent(this.sqlPanel);
		splitPane.setBottomComponent(resultPanel);

		// Gives the original SQL a fixed starting height of 120, and the result panel takes the
		// rest.
		splitPane.setVerticalDividerLocation(120);

		VerticalFormFlowLayout cpl = VerticalFormFlowLayout.createDefault(this.contentPanel);

		// The split pane takes the spare height, while the button row keeps its own height below
		// it.
		cpl.addCrunchableAndFillableRow(splitPane, 0);
		cpl.addRow(buttonPanel);
	}

	/**
	 * Entry point. The dialog gets a minimum size of 400 by 300, and the close button is set as
	 * its default button.
	 */
	static void show(XComponent parentComponent, UIContext context, String sql) {
		SyntaxCheckDialog dialog = new SyntaxCheckDialog(sql);

		XDialog xDialog = DialogBuilder.forSimple(context)
				.owner(parentComponent.getXWindowOrNull()).title(UIText.DE("Syntax überprüfen"))
				.minimumSize(400, 300).content(dialog.contentPanel).defaultButton(dialog.closeButton).create();

		// The listener is added after create because it needs the XDialog that create returns.
		dialog.closeButton.addActionListener( actionEvent -> {
			closeDialog(xDialog);
		});
		
		xDialog.show();
	}
	
	private static void closeDialog(XDialog xDialog) {
		xDialog.close();
	}
}
