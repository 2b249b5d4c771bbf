package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.folder._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.other.Bool;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;

/**
 * Generated request class for creating an executable consolidated-statement folder.
 */
public abstract class _ExecutableConsolidatedStatementFolderRQLManager {

	/**
	 * In Konsolidierungsbuchungs-Ordnern (ordnet Konsolidierungsbuchungen in Registern)
	 */
	public static class Create implements Request {

		/** 
		 * Name.
		 */
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);

		/** 
		 * Eltern.
		 */
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

		/** 
		 * Weiter, wenn zuvor ein Fehler auftrat.
		 */
		private static final DataField<Bool> continueIfFailureField = DataField.valueOf("continueIfFailure", Bool.TYPE, false);

		private final RequestReader reader;

		/**
		 * Name and parent are flagged mandatory and continueIfFailure is optional. The columns and
		 * the single row are checked here before any getter runs.
		 */
		public Create(RequestReader reader) throws ResourceException{
			this.reader = reader;
			final List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
			this.reader.checkSingleRow();
		}

		/**
		 * Liest das Attribut Name.
		 * Name.
		 * @return Wert für das Attribut
		 */
		public Name getName() throws ResourceException {
			// The null default lets a missing name surface as a contract violation naming
			// nameField instead of returning null.
			Name name = reader.getData(nameField, null);
			try {
				if(name == null) throw ContractViolationException.mandatoryDataMissing(nameField);
			} catch(ResourceException e1) {
				throw passThrough(e1);
			}
			return name;
		}

		/**
		 * Liest das direktverbundene Element.
		 * @return das direktverbundene Element
		 */
		public RQLHierarchyElement getParent() throws ResourceException {
			// Unlike Update.getParent, there is no default here. An absent path surfaces
			// as a contract violation naming parentField.
			URIPath path = reader.getData(parentField, null);
			if(path == null) throw ContractViolationException.mandatoryDataMissing(parentField);
			return ResourceUtil.loadResource(RQLHierarchyElement.class, path);
		}

		/**
		 * Liest das Attribut Weiter, wenn zuvor ein Fehler auftrat.
		 * Weiter, wenn zuvor ein Fehler auftrat.
		 * @param defaultValue Standardwert, der zurückgegeben wird, wenn das Attribut nicht in der Anfrage vorhanden ist
		 * @return Wert für das Attribut
		 */
		public Bool getContinueIfFailure(final Bool defaultValue) throws ResourceException {
			return reader.getData(continueIfFailureField, defaultValue);
		}

		/**
		 * Liest das Attribut Weiter, wenn zuvor ein Fehler auftrat.
		 * Weiter, wenn zuvor ein Fehler auftrat.
		 * @param defaultValue Standardwert, der zurückgegeben wird, wenn das Attribut nicht in der Anfrage vorhanden ist
		 * @return Wert für das Attribut
		 */
		public boolean isContinueIfFailure(final boolean defaultValue) throws ResourceException {
			return reader.getData(continueIfFailureField, Bool.valueOf(defaultValue)).booleanValue();
		}


		/**
		 * Liefert Aufschluss darüber, ob das Nutzdaten-Objekt der Anfrage keinen Inhalt enthält.
		 * @return {@code true}, wenn keine Inhalte enthalten sind
		 */
		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}

		private static void addColumns(final List<Field> columns) {
			columns.add(nameField);
			columns.add(parentField);
			columns.add(continueIfFailureField);
		}
		
		/**
		 * Returns the exception unchanged and serves only as the rethrow point in getName.
		 */
		private static ResourceException passThrough(ResourceException e) {
			return e;
		}

	}
}
