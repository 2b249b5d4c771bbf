/*
 * Describes entries of a legal-consolidation object folder: folder elements that also own change
 * events, report their kind as a Type and can build a tree node. Type maps each kind to a
 * persistent string identifier and back.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Entspricht einem Eintrag innerhalb eines Konsolidationsobjektordners.
 * 
 *
 */
public interface LegalConsolidationElement extends FolderElement, ChangeEventOwner {

	public enum Type {
		LEGAL_CONSOLIDATION_CONFIG("LegalConsolidationConfig"),
		LEGAL_CONSOLIDATION_CONFIG_FOLDER("LegalConsolidationConfigFolder"),
		CONSOLIDATION_CIRCLE("ConsolidationCircle"),
		LEGAL_CONSOLIDATION_FOLDER("LegalConsolidationFolder");

		/**
		 * Statische Mapping Tabelle von Identifiern auf Typen für die Methode {@link #getType(String)}.
		 */
		private static final Map<String, Type> typesByIdentifier = new HashMap<>();

		static {
			// The table is filled once when the enum loads. getType returns null for any
			// identifier it does not contain.
			for (Type type : Type.values()) {
				typesByIdentifier.put(type.persistentIdentifier, type);
			}
		}

		private String persistentIdentifier;

		Type(String persistentIdentifier) {
			this.persistentIdentifier = persistentIdentifier;
		}

		public static Type getType(String identifier) {
			return typesByIdentifier.get(identifier);
		}

		public String getPersistentIdentifier() {
			return persistentIdentifier;
		}
	}

	@NotNull
	Type getLegalConsolidationType();

	@NotNull
	TreeDataNode createTreeDataNode();
	
}
