package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.folder._message;

import com.calnolio.sarah.database.model.tree.rql.ExecutionStatus;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
import ln.base_data.other.Bool;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

/**
 * Generated message classes for an executable consolidated-statement folder. Read fills a
 * response, and Update parses a request.
 */
public abstract class _ExecutableConsolidatedStatementFolderRQLCapable {

	/**
	 * In Konsolidierungsbuchungs-Ordnern (ordnet Konsolidierungsbuchungen in Registern)
	 */
	public static class Read implements Response {

		/** 
		 * Name.
		 */
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);

		/** 
		 * Name.
		 */
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);

		/** 
		 * Ebene.
		 */
		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);

		/** 
		 * Icon.
		 */
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);

		/** 
		 * Zeilenformat.
		 */
		private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);

		/** 
		 * Beschreibung.
		 */
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);

		/** 
		 * Weiter, wenn zuvor ein Fehler auftrat.
		 */
		private static final DataField<Bool> continueIfFailureField = DataField.valueOf("continueIfFailure", Bool.TYPE, true);

		private final ResponseWriter writer;

		private final ResponseWriter tableWriter;

		/**
		 * Enthält die direktverbundene(n) Entität(en) als Relationen.
		 */
		private final ParentContainer parentContainer;

		/**
		 * Iterator über die Kinder.
		 */
		private Iterator<? extends RQLHierarchyElement> childrenIterator;

		/**
		 * Enthält die direktverbundene(n) Entität(en) als Relationen.
		 */
		private final ChildrenContainer childrenContainer;

		/**
		 * Enthält die direktverbundene(n) Entität(en) als Relationen.
		 */
		private final ExecutionStatusContainer executionStatusContainer;

		/**
		 * Containers are built before setColumns, and each keeps the writer it needs. The column
		 * order is fixed by addColumns, so reordering calls there changes the layout the client
		 * receives.
		 */
		public Read(ResponseWriter writer){
			this.writer = writer;
			// The main writer carries the single row of scalar fields. The table writer carries
			// one row per child.
			this.tableWriter = writer.getTableWriter();
			parentContainer = new ParentContainer(this.writer);
			childrenContainer = new ChildrenContainer(this.writer);
			executionStatusContainer = new ExecutionStatusContainer(this.writer);
			final List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}

		/**
		 * Setzt das Attribut Name.
		 * Name.
		 * @param data Daten
		 */
		public void setName(final Name data){
			writer.setData(nameField, data);
		}

		/**
		 * Setzt das Attribut Name.
		 * Name.
		 * @param data Daten
		 */
		public void setAnyName(final AnyName data){
			writer.setData(anyNameField, data);
		}

		/**
		 * Setzt die Elternelement(e) des Elements.
		 * @param data Daten
		 */
		public final void setParent(final RQLHierarchyElement data){
			parentContainer.setRQLHierarchyElement(data);
		}

		/**
		 * Setzt das Attribut Ebene.
		 * Ebene.
		 * @param data Daten
		 */
		public void setLevel(final Int32 data){
			writer.setData(levelField, data);
		}

		/**
		 * Setzt das Attribut Ebene.
		 * Ebene.
		 * @param data Daten
		 */
		public void setLevel(final int data){
			// Convenience overload that wraps the primitive into Int32 before writing it.
			writer.setData(levelField, Int32.valueOf(data));
		}

		/**
		 * Setzt das Attribut Icon.
		 * Icon.
		 * @param data Daten
		 */
		public void setIcon(final Symbol data){
			writer.setData(iconField, data);
		}

		/**
		 * Setzt das Attribut Zeilenformat.
		 * Zeilenformat.
		 * @param data Daten
		 */
		public void setRowFormat(final RowFormat data){
			writer.setData(rowFormatField, data);
		}

		/**
		 * Setzt das Attribut Beschreibung.
		 * Beschreibung.
		 * @param data Daten
		 */
		public void setDescription(final Binary data){
			writer.setData(descriptionField, data);
		}

		/**
		 * Nimmt den Iterator über die Kinder entgegen.
		 * Erhält alle direkten Unterknoten des Elements.
		 * @param childrenIterator Iterator, der eines oder mehrere Kinder liefert. 
		 *  Zusammenhang von Parameter und Objekt: Kollektion von Knoten, die sich beim Abrufen des Objekts innerhalb des Baums unterhalb des Objekts befinden. 
		 */
		public void setChildrenIterator(final Iterator<? extends RQLHierarchyElement> childrenIterator){
			// The iterator is only stored here and is consumed later by fillRowData. It must be
			// set before that call, and it is walked only once.
			this.childrenIterator = childrenIterator;
		}

		/**
		 * Setzt den Ausführungsstatus des Elements.
		 * @param data Daten
		 */
		public final void setExecutionStatus(final ExecutionStatus data){
			executionStatusContainer.setExecutionStatus(data);
		}

		/**
		 * Setzt das Attribut Weiter, wenn zuvor ein Fehler auftrat.
		 * Weiter, wenn zuvor ein Fehler auftrat.
		 * @param data Daten
		 */
		public void setContinueIfFailure(final Bool data){
			writer.setData(continueIfFailureField, data);
		}

		/**
		 * Setzt das Attribut Weiter, wenn zuvor ein Fehler auftrat.
		 * Weiter, wenn zuvor ein Fehler auftrat.
		 * @param data Daten
		 */
		public void setContinueIfFailure(final boolean data){
			writer.setData(continueIfFailureField, Bool.valueOf(data));
		}

		/**
		 * Writes the children table. With no iterator set, it throws a contract violation that
		 * names the children field.
		 */
		public void fillRowData() throws ResourceException {

			try {
				// The catch only rethrows the same exception through passThrough.
				if(childrenIterator == null) throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
			} catch(ResourceException e1) {
				throw passThrough(e1);
			}

			// hasMoreRows looks ahead: it is true only when another child follows, so the last
			// write passes false. Example: with children A, B and C, the writes pass true, true,
			// false.
			boolean hasMoreRows = false;
			do {
				hasMoreRows = false;
				if (childrenIterator.hasNext()) {
					RQLHierarchyElement child = childrenIterator.next();
					childrenContainer.setRQLHierarchyElement(child);
					if (childrenIterator.hasNext()) hasMoreRows = true;
				}
				// This runs even when the iterator is empty, so exactly one write with false
				// happens and no child data is set.
				tableWriter.write(hasMoreRows);
			}
			while (hasMoreRows);

		}

		/**
		 * The order here defines the column order. The parent column follows anyName, the children
		 * index and path follow description, and the execution status comes before
		 * continueIfFailure.
		 */
		private static void addColumns(final List<Field> columns) {
			columns.add(nameField);
			columns.add(anyNameField);

			ParentContainer.addColumns(columns);

			columns.add(levelField);
			columns.add(iconField);
			columns.add(rowFormatField);
			columns.add(descriptionField);

			ChildrenContainer.addColumns(columns);

			ExecutionStatusContainer.addColumns(columns);

			columns.add(continueIfFailureField);
		}

		/**
		 * Returns the exception unchanged and serves only as the rethrow point.
		 */
		private static ResourceException passThrough(ResourceException e) {
			return e;
		}

		/**
		 * Enthält die Id der direktverbundenen Entität(en).
		 */
		public static class ParentContainer implements Response {

			/** 
			 * Eltern.
			 */
			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private ParentContainer(final ResponseWriter writer){
				this.writer = writer;
			}

			/**
			 * Setzt das direktverbundene Element.
			 * @param toSet Element, das gesetzt werden soll
			 */
			public void setRQLHierarchyElement(final @Nullable RQLHierarchyElement toSet){
				// A null parent is written as URIPath.NIL instead of leaving the field unset.
				writer.setData(parentField, toSet == null ? URIPath.NIL : toSet.getPath());
			}

			public void fillRowData(){
				//Nichts hinzuzufügen
			}

			private static void addColumns(final List<Field> columns) {
				columns.add(parentField);
			}
		}

		/**
		 * Enthält die Id der direktverbundenen Entität(en).
		 */
		public static class ChildrenContainer implements Response {

			/** 
			 * Kinder.
			 */
			private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);

			private static final IndexField childrenIndexField = new IndexField("childrenIndex");

			private static final TableField childrenTableField = new TableField("childrenContainer", childrenIndexField, childrenField);

			private final ResponseWriter writer;

			/**
			 * Numbers the children from 0 in the order they are set. The counter is never reset,
			 * so each container serves a single response. Example: three children get indexes 0, 1
			 * and 2.
			 */
			private int rowCounter = 0;

			private ChildrenContainer(final ResponseWriter writer){
				// Writes into the table writer of the given writer, not into the main row.
				this.writer = writer.getTableWriter();
			}

			/**
			 * Setzt das direktverbundene Element.
			 * @param toSet Element, das gesetzt werden soll
			 */
			public void setRQLHierarchyElement(final @Nullable RQLHierarchyElement toSet){
				// The index advances even for a null element, which is then written as NIL.
				writer.setData(childrenIndexField, Int32.valueOf(rowCounter++));
				writer.setData(childrenField, toSet == null ? URIPath.NIL : toSet.getPath());
			}

			public void fillRowData(){
				//Nichts hinzuzufügen
			}

			private static void addColumns(final List<Field> columns) {
				columns.add(childrenIndexField);
				columns.add(childrenField);
			}
		}

		/**
		 * Enthält die Id der direktverbundenen Entität(en).
		 */
		public static class ExecutionStatusContainer implements Response {

			/** 
			 * Ausführungsstatus.
			 */
			private static final DataField<URIPath> executionStatusField = DataField.valueOf("executionStatus", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private ExecutionStatusContainer(final ResponseWriter writer) {
				this.writer = writer;
			}

			/**
			 * Setzt das direktverbundene Element.
			 * @param toSet Element, das gesetzt werden soll
			 */
			public void setExecutionStatus(final @Nullable ExecutionStatus toSet){
				// The status is sent as its path, and as NIL when it is null.
				writer.setData(executionStatusField, toSet == null ? URIPath.NIL : toSet.getPath());
			}

			public void fillRowData(){
				//Nichts hinzuzufügen
			}

			private static void addColumns(final List<Field> columns) {
				columns.add(executionStatusField);
			}
		}

	}

	/**
	 * In Konsolidierungsbuchungs-Ordnern (ordnet Konsolidierungsbuchungen in Registern)
	 */
	public static class Update implements Request {

		/** 
		 * Name.
		 */
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);

		/** 
		 * Eltern.
		 */
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);

		/** 
		 * Icon.
		 */
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);

		/** 
		 * Beschreibung.
		 */
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);

		/** 
		 * Weiter, wenn zuvor ein Fehler auftrat.
		 */
		private static final DataField<Bool> continueIfFailureField = DataField.valueOf("continueIfFailure", Bool.TYPE, false);

		private final RequestReader reader;

		/**
		 * Every Update field is optional. Before any getter runs, the request is checked against
		 * these five columns and checkSingleRow is called; either check may throw.
		 */
		public Update(RequestReader reader) throws ResourceException{
			this.reader = reader;
			final List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
			this.reader.checkSingleRow();
		}

		/**
		 * Liest das Attribut Name.
		 * Name.
		 * @param defaultValue Standardwert, der zurückgegeben wird, wenn das Attribut nicht in der Anfrage vorhanden ist
		 * @return Wert für das Attribut
		 */
		public Name getName(final Name defaultValue) throws ResourceException {
			return reader.getData(nameField, defaultValue);
		}

		/**
		 * Liest das direktverbundene Element.
		 * @param defaultValue Standardwert, der zurückgegeben wird, wenn das Attribut nicht in der Anfrage vorhanden ist
		 * @return das direktverbundene Element
		 */
		public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
			// Reading with a null default separates an absent parent from a present one. An absent
			// parent returns the caller's default without loading, and a present path is loaded as
			// an RQLHierarchyElement.
			URIPath path = reader.getData(parentField, null);
			if(path == null) return defaultValue;
			return ResourceUtil.loadResource(RQLHierarchyElement.class, path);
		}

		/**
		 * Liest das Attribut Icon.
		 * Icon.
		 * @param defaultValue Standardwert, der zurückgegeben wird, wenn das Attribut nicht in der Anfrage vorhanden ist
		 * @return Wert für das Attribut
		 */
		public Symbol getIcon(final Symbol defaultValue) throws ResourceException {
			return reader.getData(iconField, defaultValue);
		}

		/**
		 * Liest das Attribut Beschreibung.
		 * Beschreibung.
		 * @param defaultValue Standardwert, der zurückgegeben wird, wenn das Attribut nicht in der Anfrage vorhanden ist
		 * @return Wert für das Attribut
		 */
		public Binary getDescription(final Binary defaultValue) throws ResourceException {
			return reader.getData(descriptionField, defaultValue);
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
		public boolean iscontinueIfFailure(final boolean defaultValue) throws ResourceException {
			// When the attribute is absent, the primitive default is wrapped into a Bool and then
			// unwrapped again.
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
			columns.add(iconField);
			columns.add(descriptionField);
			columns.add(continueIfFailureField);
		}
		
		private static ResourceException passThrough(ResourceException e) {
			return e;
		}

	}
}
