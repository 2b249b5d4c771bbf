/*
 * Offers a user action that reads the app container of one object from the apps servlet and shows
 * the container's blueprint and module databases as text in a dialog. The object ID is fixed when
 * the action is built. Each run reads the container anew, and a failed read ends the run with the
 * ServerAccessException before any dialog opens.
 */
package com.calnolio.sarah.client.apps.action;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.MediaDocumentDialogCreator;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet;
import com.calnolio.sarah.shared.container.AppContainer;

import java.awt.event.ActionEvent;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the details of the app of a node: its blueprint and its module databases.
 */
public class ShowAppDetailsUserAction extends ClientUserAction {

	/**
	 * Object ID passed to the servlet to read the container; it stays the same for every run of
	 * the action.
	 */
	private final long appProviderObjectID;

	public ShowAppDetailsUserAction(@NotNull UIContext uiContext, long appProviderObjectID) {
		super(uiContext, UIText.DE("App-Details anzeigen"), Symbol.NIL);
		this.appProviderObjectID = appProviderObjectID;
	}

	@Override
	protected void doExecute(ActionEvent event) throws ServerAccessException {
		AppContainer container = ServletAccess.get(AppsServlet.class).readAppContainer(appProviderObjectID);
		StringBuilder text = new StringBuilder();
		IdentifiableView blueprint = container.getBlueprint();
		// With no blueprint the line reads "Vorlage: -".
		text.append("Vorlage: ").append(blueprint == null ? "-" : blueprint.getName()).append('\n');
		text.append("Moduldatenbanken:\n");
		// An empty module map still gets a line of its own, a single "-", so the heading never
		// stands alone.
		if (container.getModuleMap().isEmpty()) {
			text.append("-\n");
		}
		// Adds one line per module, its name and then its number. For example, a container with no
		// blueprint and one module A mapped to 3 gives "Vorlage: -", "Moduldatenbanken:", "A: 3",
		// in the map's iteration order.
		for (Map.Entry<Name, Int32> module : container.getModuleMap().entrySet()) {
			text.append(module.getKey().stringValue()).append(": ").append(module.getValue().intValue()).append('\n');
		}
		// The text goes into a dialog of 500 by 300, titled with the action's name.
		MediaDocumentDialogCreator.showDialog(getUIContext().getXWindow(), getUIContext(), getName(),
				MediaDocument.fromString(text.toString(), true), 500, 300, false);
	}
}
