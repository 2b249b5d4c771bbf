package com.calnolio.sarah.servlet.communication.imdb.servlet.workspace;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.workspace.DescriptionEditable;
import com.calnolio.sarah.database.model.workspace.SymbolEditable;

import java.util.Map;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.Nullable;

public class WorkspaceManagerServletImpl {

	/**
	 * The update every workspace shares: name, description (desktop) and symbol (template), where the
	 * workspace holds them. Visibility and view providers have no place in the model of a plain workspace,
	 * so subclass servlets handle them where their workspace keeps them.
	 */
	public static void doUpdateWorkspace(long oid, @Nullable NameData nameData, boolean visible, @Nullable MediaDocument desktop,
			@Nullable Symbol selectedTemplate, @Nullable Map<String, Object> viewProviderMap) throws IdentifiableNotFoundException {
		Identifiable workspace = IdentifiableManager.current().getIdentifiable(oid);
		if (nameData != null && workspace instanceof DefaultIdentifiable) {
			((DefaultIdentifiable) workspace).setName(nameData);
		}
		if (desktop != null && workspace instanceof DescriptionEditable) {
			((DescriptionEditable) workspace).setDescription(desktop);
		}
		if (selectedTemplate != null && workspace instanceof SymbolEditable) {
			((SymbolEditable) workspace).setSymbol(selectedTemplate);
		}
	}
}
