package com.calnolio.summa.database.model.financial.rql.financialpositionmodel._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.AccountHierarchyType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelGroupRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIName;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
import ln.base_data.other.Bool;
import ln.base_data.other.Symbol;
import ln.base_data.text.ID;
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
 * <p>
 * RequestResponseSOM document read message
 * </p>
 */
public abstract class _FinancialPositionModelRQLCapable {

	/**
	 * <p>
	 * RequestResponseSOM document update or create message.
	 * </p>
	 */
	public static class Update implements Request {

		/**
		 * Name in UI locale.
		 */
		private static final DataField<UIName> uiNameField = DataField.valueOf("uiName", UIName.TYPE, false);
		/**
		 * URI of parent or null if no parent.
		 */
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
		/**
		 * Symbol of the icon.
		 */
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
		/**
		 * Simple text description.
		 */
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);
		/**
		 * ID of this hierarchy element.
		 */
		private static final DataField<ID> idField = DataField.valueOf("id", ID.TYPE, false);
		private final RequestReader reader;
		/**
		 * All Update fields pass false where the Read fields pass true, so the same column names
		 * are declared differently for requests and responses.
		 */
		private static final DataField<Bool> isImportTargetField = DataField.valueOf("isImportTarget", Bool.TYPE, false);
		private static final DataField<ID> accountHierarchyGroupIdField = DataField.valueOf("accountHierarchyGroupID", ID.TYPE, false);

		public Update(final RequestReader reader) throws ResourceException {
			this.reader = reader;
			final List<Field> cols = new LinkedList<Field>();
			addColumns(cols);
			// The column check runs before the single-row check, so a column failure is raised
			// first. Any failing check throws from the constructor, and no Update instance is
			// created.
			this.reader.checkColumns(cols.toArray(new Field[cols.size()]));
			this.reader.checkSingleRow();
		}

		/**
		 * Getter method for Name in UI locale.
		 */
		public UIName getUiName(final UIName defaultValue) throws ResourceException {
			return reader.getData(uiNameField, defaultValue);
		}

		/**
		 * Getter method for URI of parent or null if no parent.
		 */
		public RQLHierarchyElement getParent(final RQLHierarchyElement defaultValue) throws ResourceException {
			// Reads with a null default so that an absent parent can be detected and answered with
			// the caller's default without loading anything.
			final URIPath uri = reader.getData(parentField, null);
			try {
				if (uri == null) return defaultValue;
			}
			catch (final ResourceException e) {
				throw toResourceException(e);
			}

			// Only a present URI is resolved. The element is loaded as an RQLHierarchyElement from
			// that path.
			return ResourceUtil.loadResource(RQLHierarchyElement.class, uri);
		}

		/**
		 * Getter method for the icon symbol.
		 */
		public Symbol getIcon(final Symbol defaultValue) throws ResourceException {
			return reader.getData(iconField, defaultValue);
		}

		/**
		 * Getter method for Simple text description.
		 */
		public Binary getDescription(final Binary defaultValue) throws ResourceException {
			return reader.getData(descriptionField, defaultValue);
		}

		/**
		 * Getter method for ID of this hierarchy element.
		 */
		public ID getId(final ID defaultValue) throws ResourceException {
			return reader.getData(idField, defaultValue);
		}

		/**
		 * Indicated this hierarchy should be used as target for import.
		 */
		public Bool getIsImportTarget(final Bool defaultValue) throws ResourceException {
			return reader.getData(isImportTargetField, defaultValue);
		}

		/**
		 * Indicated this hierarchy should be used as target for import.
		 */
		public boolean isisImportTarget(final boolean defaultValue) throws ResourceException {
			// Wraps the primitive default into a Bool so the reader's default handling applies,
			// then unboxes the result.
			return reader.getData(isImportTargetField, Bool.valueOf(defaultValue)).booleanValue();
		}

		/**
		 * The ID of the assigned accountHierarchyGroup (optional).
		 */
		public ID getAccountHierarchyGroupID(final ID defaultValue) throws ResourceException {
			return reader.getData(accountHierarchyGroupIdField, defaultValue);
		}

		/**
		 * <p>
		 * Returns whether the reader has no content.
		 * </p>
		 */
		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}

		/**
		 * <p>
		 * Adds columns to list.
		 * </p>
		 */
		private static void addColumns(final List<Field> cols) {
			// This is the full set of columns an update request may carry. Keep it in step with
			// the field declarations and their getters.
			cols.add(uiNameField);
			cols.add(parentField);
			cols.add(iconField);
			cols.add(descriptionField);
			cols.add(idField);
			cols.add(isImportTargetField);
			cols.add(accountHierarchyGroupIdField);
		}

		/**
		 * <p>
		 * Returns the given exception unchanged.
		 * </p>
		 */
		private static ResourceException toResourceException(final ResourceException e) {
			return e;
		}
	}

	/**
	 * <p>
	 * RequestResponseSOM document read message.
	 * </p>
	 */
	public static class Read implements Response {

		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
		private static final DataField<UIName> uiNameField = DataField.valueOf("uiName", UIName.TYPE, true);
		private final ResponseWriter writer;
		private final ResponseWriter tableWriter;
		private final ParentContainer parentContainer;
		/**
		 * Level of account hierarchy element.
		 */
		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
		/**
		 * Simple text description.
		 */
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);
		/**
		 * Key of this hierarchy element.
		 */
		private static final DataField<ID> idField = DataField.valueOf("id", ID.TYPE, true);
		/**
		 * Type of the account hierarchy.
		 */
		private final TypeContainer typeContainer;
		private final AccountHierarchyGroupContainer accountHierarchyGroupContainer;
		private final TransactionTypeCategoryContainer transactionTypeCategoryContainer;
		/**
		 * Indicated this hierarchy should be used as target for import.
		 */
		private static final DataField<Bool> isImportTargetField = DataField.valueOf("isImportTarget", Bool.TYPE, true);
		/**
		 * The ID of the assigned accountHierarchyGroup (optional).
		 */
		private static final DataField<ID> accountHierarchyGroupIdField = DataField.valueOf("accountHierarchyGroupID", ID.TYPE, true);
		private final GeneralLedgerContainer generalLedgerContainer;
		/**
		 * Stays null until setChildrenIterator is called, and fillRowData rejects a null iterator.
		 */
		private Iterator<? extends RQLHierarchyElement> childrenIterator;
		private final ChildrenContainer childrenContainer;
		private final RootContainer rootContainer;

		/**
		 * All containers share this writer. The single-value containers write on it directly,
		 * while ChildrenContainer takes its own table writer from it.
		 */
		public Read(final ResponseWriter writer) {
			this.writer = writer;
			this.tableWriter = writer.getTableWriter();
			this.parentContainer = new ParentContainer(this.writer);
			this.typeContainer = new TypeContainer(this.writer);
			this.accountHierarchyGroupContainer = new AccountHierarchyGroupContainer(this.writer);
			this.transactionTypeCategoryContainer = new TransactionTypeCategoryContainer(this.writer);
			this.generalLedgerContainer = new GeneralLedgerContainer(this.writer);
			this.childrenContainer = new ChildrenContainer(this.writer);
			this.rootContainer = new RootContainer(this.writer);
			final List<Field> cols = new LinkedList<Field>();
			addColumns(cols);
			// setColumns receives the columns in the order addColumns builds. The setters may then
			// be called in any order, since each one targets its own field.
			this.writer.setColumns(cols.toArray(new Field[cols.size()]));
		}

		/**
		 * Set method for the name.
		 */
		public void setName(final Name name) {
			writer.setData(nameField, name);
		}

		/**
		 * Set method for the any name.
		 */
		public void setAnyName(final AnyName anyName) {
			writer.setData(anyNameField, anyName);
		}

		/**
		 * Set method for the UI name.
		 */
		public void setUiName(final UIName uiName) {
			writer.setData(uiNameField, uiName);
		}

		/**
		 * Sets the parent element.
		 */
		public final void setParent(final RQLHierarchyElement value) {
			parentContainer.setRQLHierarchyElement(value);
		}

		/**
		 * Set method for Level of account hierarchy element.
		 */
		public void setLevel(final Int32 value) {
			writer.setData(levelField, value);
		}

		/**
		 * Set method for Level of account hierarchy element.
		 */
		public void setLevel(final int value) {
			// Convenience overload. The int is boxed to Int32 and written to the same level column
			// as the Int32 setter.
			writer.setData(levelField, Int32.valueOf(value));
		}

		/**
		 * Set method for the icon.
		 */
		public void setIcon(final Symbol symbol) {
			writer.setData(iconField, symbol);
		}

		/**
		 * Set method for Simple text description.
		 */
		public void setDescription(final Binary description) {
			writer.setData(descriptionField, description);
		}

		/**
		 * Set method for Key of this hierarchy element.
		 */
		public void setId(final ID id) {
			writer.setData(idField, id);
		}

		/**
		 * Sets the account hierarchy type.
		 */
		public final void setType(final AccountHierarchyType value) {
			typeContainer.setAccountHierarchyType(value);
		}

		/**
		 * Sets the account hierarchy group.
		 */
		public final void setAccountHierarchyGroup(final FinancialPositionModelGroupRQLCapable value) {
			accountHierarchyGroupContainer.setFinancialPositionModelGroupRQLCapable(value);
		}

		/**
		 * Sets the transaction type category.
		 */
		public final void setTransactionTypeCategory(final TransactionCategoryRQLCapable value) {
			transactionTypeCategoryContainer.setTransactionCategoryRQLCapable(value);
		}

		/**
		 * Set method for Indicated this hierarchy should be used as target for import.
		 */
		public void setIsImportTarget(final Bool isImportTarget) {
			writer.setData(isImportTargetField, isImportTarget);
		}

		/**
		 * Set method for Indicated this hierarchy should be used as target for import.
		 */
		public void setIsImportTarget(final boolean isImportTarget) {
			// Convenience overload. The primitive is wrapped with Bool.valueOf and written to the
			// same column as the Bool setter.
			writer.setData(isImportTargetField, Bool.valueOf(isImportTarget));
		}

		/**
		 * Set method for The ID of the assigned accountHierarchyGroup (optional).
		 */
		public void setAccountHierarchyGroupID(final ID accountHierarchyGroupID) {
			writer.setData(accountHierarchyGroupIdField, accountHierarchyGroupID);
		}

		/**
		 * Sets the general ledger.
		 */
		public final void setGeneralLedger(final FinancialPositionModelRQLCapable value) {
			generalLedgerContainer.setFinancialPositionModelRQLCapable(value);
		}

		/**
		 * <p>
		 * Sets the iterator over the children of this hierarchy element.
		 * </p>
		 */
		public void setChildrenIterator(final Iterator<? extends RQLHierarchyElement> iterator) {
			this.childrenIterator = iterator;
		}

		/**
		 * <p>
		 * Sets the root of this hierarchy.
		 * </p>
		 */
		public final void setRoot(final RQLHierarchyElement value) {
			rootContainer.setRQLHierarchyElement(value);
		}

		/**
		 * <p>
		 * Writes individual rows to the table.
		 * </p>
		 */
		@Override
		public void fillRowData() throws ResourceException {
			try {
				// Without a children iterator no table rows can be produced, so the missing data
				// is reported against the children column.
				if (childrenIterator == null) {
					throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
				}
			}
			catch (final ResourceException e) { throw toResourceException(e); }
			// Writes one child row per element and passes true while another child follows. With
			// two children the calls are write(true) and write(false), with indexes 0 and 1. An
			// element without children still produces one write(false) with no child reference
			// set.
			boolean more;
			do {
				more = false;
				if (childrenIterator.hasNext()) {
					final RQLHierarchyElement current = childrenIterator.next();
					childrenContainer.setRQLHierarchyElement(current);
					if (childrenIterator.hasNext()) {
						more = true;
					}
				}
				tableWriter.write(more);
			}
			while (more);
		}

		/**
		 * <p>
		 * Adds columns to list.
		 * </p>
		 */
		private static void addColumns(final List<Field> cols) {
			// Response column order: the three name fields, parent, level, icon, description, id,
			// then the type, group and category references, the import flag and group ID, general
			// ledger, children index and reference, and finally root.
			cols.add(nameField);
			cols.add(anyNameField);
			cols.add(uiNameField);
			ParentContainer.addColumns(cols);
			cols.add(levelField);
			cols.add(iconField);
			cols.add(descriptionField);
			cols.add(idField);
			TypeContainer.addColumns(cols);
			AccountHierarchyGroupContainer.addColumns(cols);
			TransactionTypeCategoryContainer.addColumns(cols);
			cols.add(isImportTargetField);
			cols.add(accountHierarchyGroupIdField);
			GeneralLedgerContainer.addColumns(cols);
			ChildrenContainer.addColumns(cols);
			RootContainer.addColumns(cols);

		}

		/**
		 * <p>
		 * Returns the given exception unchanged.
		 * </p>
		 */
		private static ResourceException toResourceException(final ResourceException e) {
			return e;
		}

		/**
		 * <p>
		 * Embedded type for the column parent of the document account hierarchy element, reading response writer interface.
		 * </p>
		 */
		public static class ParentContainer implements Response {

			/**
			 * Field definition for the column parent.
			 */
			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
			private final ResponseWriter writer;

			private ParentContainer(final ResponseWriter writer) {
				this.writer = writer;
			}

			/**
			 * <p>
			 * Set method for references.
			 * </p>
			 */
			public void setRQLHierarchyElement(@Nullable final RQLHierarchyElement value) {
				// A null parent is written as URIPath.NIL, which is also what a root element
				// without a parent would carry.
				writer.setData(parentField, value == null ? URIPath.NIL : value.getPath());
			}

			/**
			 * <p>
			 * ResponseWriter interface, presently we have no field to write.
			 * </p>
			 */
			@Override
			public void fillRowData() {
				// no field to write
			}

			/**
			 * <p>
			 * Adds columns to list.
			 * </p>
			 */
			private static void addColumns(final List<Field> cols) {
				cols.add(parentField);

			}

		}

		/**
		 * <p>
		 * Embedded type for the column type of the document account hierarchy element, reading response writer interface.
		 * </p>
		 */
		public static class TypeContainer implements Response {

			/**
			 * Field definition for the column type.
			 */
			private static final DataField<URIPath> typeField = DataField.valueOf("type", URIPath.TYPE, true);
			private final ResponseWriter writer;

			private TypeContainer(final ResponseWriter writer) {
				this.writer = writer;
			}

			/**
			 * <p>
			 * Set method for references.
			 * </p>
			 */
			public void setAccountHierarchyType(@Nullable final AccountHierarchyType value) {
				// A null type is written as URIPath.NIL.
				writer.setData(typeField, value == null ? URIPath.NIL : value.getPath());
			}

			/**
			 * <p>
			 * ResponseWriter interface, presently we have no field to write.
			 * </p>
			 */
			@Override
			public void fillRowData() {
				// no field to write
			}

			/**
			 * <p>
			 * Adds columns to list.
			 * </p>
			 */
			private static void addColumns(final List<Field> cols) {
				cols.add(typeField);

			}

		}

		/**
		 * <p>
		 * Embedded type for the column account hierarchy group of the document account hierarchy element, reading response writer interface.
		 * </p>
		 */
		public static class AccountHierarchyGroupContainer implements Response {

			/**
			 * Field definition for the column account hierarchy group.
			 */
			private static final DataField<URIPath> accountHierarchyGroupField = DataField.valueOf("accountHierarchyGroup", URIPath.TYPE, true);
			private final ResponseWriter writer;

			private AccountHierarchyGroupContainer(final ResponseWriter writer) {
				this.writer = writer;
			}

			/**
			 * <p>
			 * Set method for references.
			 * </p>
			 */
			public void setFinancialPositionModelGroupRQLCapable(@Nullable final FinancialPositionModelGroupRQLCapable value) {
				// A null group is written as URIPath.NIL, independent of the separate
				// accountHierarchyGroupID column.
				writer.setData(accountHierarchyGroupField, value == null ? URIPath.NIL : value.getPath());
			}

			/**
			 * <p>
			 * ResponseWriter interface, presently we have no field to write.
			 * </p>
			 */
			@Override
			public void fillRowData() {
				// no field to write
			}

			/**
			 * <p>
			 * Adds columns to list.
			 * </p>
			 */
			private static void addColumns(final List<Field> cols) {
				cols.add(accountHierarchyGroupField);

			}

		}

		/**
		 * <p>
		 * Embedded type for the column transaction type category of the document account hierarchy element, reading response writer interface.
		 * </p>
		 */
		public static class TransactionTypeCategoryContainer implements Response {

			/**
			 * Field definition for the column transaction type category.
			 */
			private static final DataField<URIPath> transactionTypeCategoryField = DataField.valueOf("transactionTypeCategory", URIPath.TYPE, true);
			private final ResponseWriter writer;

			private TransactionTypeCategoryContainer(final ResponseWriter writer) {
				this.writer = writer;
			}

			/**
			 * <p>
			 * Set method for references.
			 * </p>
			 */
			public void setTransactionCategoryRQLCapable(@Nullable final TransactionCategoryRQLCapable value) {
				// A null category is written as URIPath.NIL.
				writer.setData(transactionTypeCategoryField, value == null ? URIPath.NIL : value.getPath());
			}

			/**
			 * <p>
			 * ResponseWriter interface, presently we have no field to write.
			 * </p>
			 */
			@Override
			public void fillRowData() {
				// no field to write
			}

			/**
			 * <p>
			 * Adds columns to list.
			 * </p>
			 */
			private static void addColumns(final List<Field> cols) {
				cols.add(transactionTypeCategoryField);

			}

		}

		/**
		 * <p>
		 * Embedded type for the column general ledger of the document account hierarchy element, reading response writer interface.
		 * </p>
		 */
		public static class GeneralLedgerContainer implements Response {

			/**
			 * Field definition for the column general ledger.
			 */
			private static final DataField<URIPath> generalLedgerField = DataField.valueOf("generalLedger", URIPath.TYPE, true);
			private final ResponseWriter writer;

			private GeneralLedgerContainer(final ResponseWriter writer) {
				this.writer = writer;
			}

			/**
			 * <p>
			 * Set method for references.
			 * </p>
			 */
			public void setFinancialPositionModelRQLCapable(@Nullable final FinancialPositionModelRQLCapable value) {
				// A null general ledger is written as URIPath.NIL.
				writer.setData(generalLedgerField, value == null ? URIPath.NIL : value.getPath());
			}

			/**
			 * <p>
			 * ResponseWriter interface, presently we have no field to write.
			 * </p>
			 */
			@Override
			public void fillRowData() {
				// no field to write
			}

			/**
			 * <p>
			 * Adds columns to list.
			 * </p>
			 */
			private static void addColumns(final List<Field> cols) {
				cols.add(generalLedgerField);

			}

		}

		/**
		 * <p>
		 * Embedded type for the column children of the document account hierarchy element, reading response writer interface.
		 * </p>
		 */
		public static class ChildrenContainer implements Response {

			/**
			 * Field definition for the column children.
			 */
			private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);
			private static final IndexField childrenIndexField = new IndexField("childrenIndex");
			private static final TableField childrenTableField = new TableField("childrenContainer", childrenIndexField,
					new Field[] { childrenField });
			private final ResponseWriter tableWriter;
			/**
			 * Counts child rows set through this container. It starts at 0 and is never reset, so
			 * refilling the same instance continues the numbering.
			 */
			private int rowCount = 0;

			private ChildrenContainer(final ResponseWriter writer) {
				this.tableWriter = writer.getTableWriter();
			}

			/**
			 * <p>
			 * Set method for references.
			 * </p>
			 */
			public void setRQLHierarchyElement(@Nullable final RQLHierarchyElement value) {
				// Index and reference are set together, so each child row carries its position in
				// iteration order, starting at 0.
				tableWriter.setData(childrenIndexField, Int32.valueOf(rowCount++));
				tableWriter.setData(childrenField, value == null ? URIPath.NIL : value.getPath());
			}

			/**
			 * <p>
			 * ResponseWriter interface, presently we have no field to write.
			 * </p>
			 */
			@Override
			public void fillRowData() {
				// no field to write
			}

			/**
			 * <p>
			 * Adds columns to list.
			 * </p>
			 */
			private static void addColumns(final List<Field> cols) {
				cols.add(childrenIndexField);
				cols.add(childrenField);

			}

		}

		/**
		 * <p>
		 * Embedded type for the column root of the document account hierarchy element, reading response writer interface.
		 * </p>
		 */
		public static class RootContainer implements Response {

			/**
			 * Field definition for the column root.
			 */
			private static final DataField<URIPath> rootField = DataField.valueOf("root", URIPath.TYPE, true);
			private final ResponseWriter writer;

			private RootContainer(final ResponseWriter writer) {
				this.writer = writer;
			}

			/**
			 * <p>
			 * Set method for references.
			 * </p>
			 */
			public void setRQLHierarchyElement(@Nullable final RQLHierarchyElement value) {
				// A null root is written as URIPath.NIL.
				writer.setData(rootField, value == null ? URIPath.NIL : value.getPath());
			}

			/**
			 * <p>
			 * ResponseWriter interface, presently we have no field to write.
			 * </p>
			 */
			@Override
			public void fillRowData() {
				// no field to write
			}

			/**
			 * <p>
			 * Adds columns to list.
			 * </p>
			 */
			private static void addColumns(final List<Field> cols) {
				cols.add(rootField);

			}

		}
	}
}
