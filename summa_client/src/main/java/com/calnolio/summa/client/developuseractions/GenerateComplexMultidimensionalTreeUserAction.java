/*
 * Shows an OK/Cancel form where the user enters a name, a tree depth and a count of assistants per
 * level, and picks one of the database scripts. On OK, the server is asked to create the complex
 * consolidated-statement scenario from those values. The nested dialog class owns every widget:
 * show builds it, the constructor fills and lays out the widgets, and submit reads them after the
 * dialog has closed. The server call runs behind a please-wait indicator, and server errors appear
 * in a message dialog.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.selectionsearch.DefaultSearchResult;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.misc.dialogs.AssistantDialogHelper;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.event.ActionEvent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;

public class GenerateComplexMultidimensionalTreeUserAction extends ClientUserAction
{
	/**
	 * The same German text serves as the action's name and as the dialog title, wrapped in Text
	 * each time it is used.
	 */
	private static final String title = "Erzeuge eine komplexe mehrdimensionale Verzeichnisstruktur";

	/**
	 * Holds the widgets for one showing of the form. Because show creates a new instance each
	 * time, fields never carry values over from an earlier run.
	 */
	private static final class ComplexTreeDialog
	{
		private final FormPanel panel;

		private final UIContext context;

		private final MultiLineLabel descriptionLabel;

		private final LNLabel nameLabel;
		private final StringField nameField;

		private final LNLabel depthLabel;
		private final FormattedNumberField depthField;

		private final LNLabel assistantsLabel;
		private final FormattedNumberField assistantsField;

		private final LNLabel scriptLabel;
		private final ListSelectionField scriptField;


		/**
		 * The commit handler is submit, so the OK button triggers all of the work, while Cancel
		 * closes the dialog without touching the server.
		 */
		static void show(UIContext uiContext, @NotNull Data title)
		{
			final ComplexTreeDialog dialog = new ComplexTreeDialog(uiContext);
			DialogBuilder.forOKCancel(uiContext)
					.owner(uiContext)
					.content(dialog.panel)
					.onCommit(dialog::submit)
					.title(title)
					.create()
					.show();
		}

		private ComplexTreeDialog(UIContext uiContext)
		{
			panel = new FormPanel(true);
			descriptionLabel = new MultiLineLabel(UIText.DE("Es wird eine mehrdimensionale Verzeichnisstruktur erzeugt. Für die Datenebene IST und einen neu erzeugten Konzern namens 'Testkonzern'. In diesem Arbeitsbereich wird ein Konzernabschluss erzeugt. Dieser Konzernabschluss beinhaltet verschachtelte ausführbare Ordner. Hier kannst du den Namen der mehrdimensionalen Verzeichnisstruktur angeben, wie tief diese Verschachtelung sein soll und wie viele Assistenten in den ausführbaren Ordnern auf Basis des angegebenen Skripts erzeugt werden sollen."));

			nameLabel = LNLabel.createText(Text.valueOf("Name der zu erzeugenden mehrdimensionalen Verzeichnisstruktur: "));
			nameField = new StringField();

			depthLabel = LNLabel.createText(Text.valueOf("Baumtiefe: "));
			depthField = new FormattedNumberField();

			assistantsLabel = LNLabel.createText(Text.valueOf("Anzahl von Assistenten pro Ebene: "));
			assistantsField = new FormattedNumberField();

			scriptLabel = LNLabel.createText(Text.valueOf("Skript für die Assistenten: "));
			// The script list is loaded once, when the dialog is built, from the scripts
			// AssistantDialogHelper reports for this context.
			scriptField = new ListSelectionField(new DefaultLNComboBoxModel(AssistantDialogHelper.getDatabaseScripts(uiContext)));

			// The context is kept because submit needs it later for the please-wait indicator and
			// the error dialog.
			this.context = uiContext;
			buildLayout();
		}

		private void buildLayout()
		{
			// Column 0 holds labels and column 1 holds inputs. The description spans both columns
			// (width 2, height 1) in row 0, and each later row pairs one label with one field.
			panel.add(0, 0, 2, 1, descriptionLabel, FormAlignment.HORIZONTAL_FILL);

			panel.add(0, 1, nameLabel);
			panel.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);

			panel.add(0, 2, depthLabel);
			panel.add(1, 2, depthField, FormAlignment.HORIZONTAL_FILL);

			panel.add(0, 3, assistantsLabel);
			panel.add(1, 3, assistantsField, FormAlignment.HORIZONTAL_FILL);

			panel.add(0, 4, scriptLabel);
			panel.add(1, 4, scriptField, FormAlignment.HORIZONTAL_FILL);
		}

		@SuppressWarnings("unused") // Required for lambda
		private void submit(Runnable close)
		{
			LNOptionPane.showInformationMessage(panel, //
					Text.valueOf("Erzeuge eine komplexe mehrdimensionale Verzeichnisstruktur"), //
					Text.valueOf("SKA: Es werden keine Assistenten erzeugt, da nach der Umstellung auf IDE-Programme nur Dateien als Programmquellen wählbar sind."));
			// Closing happens before the field values are read, but the widgets stay usable
			// because this object still holds them. Both the script ID and the lambda below read
			// from them.
			close.run();

			// The selected item must be a DefaultSearchResult whose ID parses as a long: an ID of
			// "42" gives 42L, while a non-numeric ID throws NumberFormatException before any
			// server call.
			final DefaultSearchResult selectedScript = (DefaultSearchResult) scriptField.getSelectedItem();
			assert selectedScript != null;
			final long scriptID = Long.parseLong(selectedScript.getID());

			// The server request runs as the please-wait task. The script ID is computed
			// beforehand, outside the task.
			PleaseWaitFactory.showIfNecessary(context, UIText.DE("Mehrdimensionale Verzeichnisstruktur wird erzeugt..."), () ->
			{
				try
				{
					final DevelopActionsServlet developActionsServlet = ServletAccess.get(DevelopActionsServlet.class);
					// intValue drops any fraction, so a depth entered as 2.9 reaches the server as
					// 2. The name text goes through Name.safeValueOf rather than Name.valueOf.
					developActionsServlet.createComplexConsolidatedStatementScenario(//
							Name.safeValueOf(nameField.getStringValue()),//
							depthField.getFormattedNumber().intValue(), //
							assistantsField.getFormattedNumber().intValue(), //
							scriptID);
				} catch (ServerAccessException e)
				{
					// Only ServerAccessException is caught and shown here. Any other exception
					// leaves the task uncaught.
					ServerAccessUIUtil.showErrorMessage(context, e);
				}
			}, null);
		}

		/**
		 * Walks up from the panel to its enclosing dialog and returns that dialog's owner, so it
		 * only works while the panel sits inside a dialog.
		 */
		public XWindow getOwner()
		{
			return LNSwingUtilities.getXDialogAncestor(panel).getOwner();
		}
	}

	GenerateComplexMultidimensionalTreeUserAction(UIContext uiContext)
	{
		// The package-private constructor fixes the action name to the title text; the private one
		// takes any Data name.
		this(uiContext, Text.valueOf(title));
	}

	private GenerateComplexMultidimensionalTreeUserAction(UIContext uiContext, @NotNull Data name)
	{
		super(uiContext, name);
	}

	@Override
	protected void doExecute(ActionEvent actionEvent)
	{
		// Only opens the form; all server work happens in submit once the user confirms.
		ComplexTreeDialog.show(getUIContext(), Text.valueOf(title));
	}
}
