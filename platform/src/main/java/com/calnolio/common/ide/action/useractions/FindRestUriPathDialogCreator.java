/*
 * Builds and shows a Swing dialog in which the user enters URI paths and a format for path
 * parameters. Pressing the search button splits the text into trimmed, non-empty lines, asks the
 * ExternalAccessManager instance for a report on them, and shows the report in the viewer.
 */
package com.calnolio.common.ide.action.useractions;

import calnolio.api.dashboard.fidataaccess.ExternalAccessManager;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog that looks up the RQL URI paths of REST resources: the paths entered (one a line) are
 * sent with the format for path parameters, and the report of matches is shown below.
 */
public final class FindRestUriPathDialogCreator {

	/** How path parameters are written when the format field is left as it is. */
	private static final String DEFAULT_REPLACE_FORMAT = "{%s}";

	private FindRestUriPathDialogCreator() {
	}

	/**
	 * @param modal whether the call waits until the dialog is closed
	 */
	public static void showDialog(@NotNull UIContext context, @Nullable Data<?> title, boolean modal) {
		// If the context has no window, the dialog has no owner, and setLocationRelativeTo(null)
		// then centers it on the screen.
		Window parent = context.getXWindow() == null ? null : context.getXWindow().getWindow();
		JDialog dialog = new JDialog(parent, DisplayDataFormatContextManager.toDisplayString(title),
				modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
		// Closing the window frees the dialog the same way the close button does.
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JTextArea pathsArea = new JTextArea(6, 50);
		JTextField formatField = new JTextField(DEFAULT_REPLACE_FORMAT, 20);
		SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();
		reportViewer.setPreferredSize(new Dimension(700, 300));

		JButton searchButton = new JButton("Suchen");
		searchButton.addActionListener(e -> {
			// \R matches any line break (\n, \r\n or \r); blank lines and surrounding spaces are
			// dropped, so " /a \n\n/b" gives [/a, /b].
			List<String> paths = Arrays.stream(pathsArea.getText().split("\\R")).map(String::trim).filter(p -> !p.isEmpty())
					.toList();
			// The listener runs on the event dispatch thread, so the dialog stays unresponsive
			// until the report comes back.
			SimpleTableReport report = ExternalAccessManager.getInstance().getURIPathes(paths, formatField.getText());
			// A null report leaves the previous result in the viewer.
			if (report != null) {
				reportViewer.setSimpleTable(report);
			}
		});
		// The label comes from the look and feel's OK text, so it matches the language of option
		// panes.
		JButton closeButton = new JButton(UIManager.getString("OptionPane.okButtonText"));
		closeButton.addActionListener(e -> dialog.dispose());

		JPanel input = new JPanel(new BorderLayout(4, 4));
		input.add(new JLabel("URI-Pfade (einer je Zeile):"), BorderLayout.NORTH);
		input.add(new JScrollPane(pathsArea), BorderLayout.CENTER);
		// One row of three equal cells: the label, the format field and the search button.
		JPanel formatRow = new JPanel(new GridLayout(1, 3, 4, 4));
		formatRow.add(new JLabel("Format der Pfadparameter:"));
		formatRow.add(formatField);
		formatRow.add(searchButton);
		input.add(formatRow, BorderLayout.SOUTH);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(closeButton);

		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(input, BorderLayout.NORTH);
		content.add(reportViewer, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		// Packing first gives the dialog its final size, so the centering in the next line uses
		// that size.
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		// For a modal dialog this call does not return until the dialog is disposed, so showDialog
		// returns only then.
		dialog.setVisible(true);
	}
}
