/*
 * Response message for reading a journal folder. Read declares all its columns once in its
 * constructor. Scalar setters write single values through the main writer, while parent, posting
 * directory and children are written as URI paths through small container classes. Children go
 * through the table writer: setChildrenIterator stores the iterator, and fillRowData then writes
 * one indexed row per child, so the iterator must be set first.
 */
package com.calnolio.summa.database.model.businessevent.report.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.businessevent.rql.PostingDirectoryRQLWrapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

public abstract class _JournalFolderRQLCapable {

	public static class Read implements Response {

		private final ResponseWriter writer;

		private final ResponseWriter tableWriter;

		public Read(ResponseWriter writer) {
			this.writer = writer;
			// Fetched once. fillRowData closes each child row through it.
			this.tableWriter = writer.getTableWriter();
			this.parentContainer = new ParentContainer(this.writer);
			this.postingDirectoryContainer = new PostingDirectoryContainer(this.writer);
			this.childrenContainer = new ChildrenContainer(this.writer);
			List<Field> dataFields = new LinkedList<Field>();
			// The column order comes from addFields: name, anyName, parent, level, icon,
			// rowFormat, description, postingDirectory, childrenIndex, children.
			addFields(dataFields);
			this.writer.setColumns(dataFields.toArray(new Field[dataFields.size()]));
		}

		/**
		 * @param name mandatory
		 */
		public void setName(Name name) {
			writer.setData(nameField, name);
		}

		/**
		 * @param anyName mandatory
		 */
		public void setAnyName(AnyName anyName) {
			writer.setData(anyNameField, anyName);
		}

		public final void setParent(RQLHierarchyElement parent) {
			parentContainer.setRQLHierarchyElement(parent);
		}

		/**
		 * @param level mandatory
		 */
		public void setLevel(Int32 level) {
			writer.setData(levelField, level);
		}

		/**
		 * @param level mandatory
		 */
		public void setLevel(int level) {
			// Convenience overload that wraps the int in Int32 before writing the same level
			// field.
			writer.setData(levelField, Int32.valueOf(level));
		}

		/**
		 * @param icon mandatory
		 */
		public void setIcon(Symbol icon) {
			writer.setData(iconField, icon);
		}

		/**
		 * @param rowFormat mandatory
		 */
		public void setRowFormat(RowFormat rowFormat) {
			writer.setData(rowFormatField, rowFormat);
		}

		/**
		 * @param description mandatory
		 */
		public void setDescription(Binary description) {
			writer.setData(descriptionField, description);
		}

		public final void setPostingDirectory(PostingDirectoryRQLWrapper postingDirectory) {
			postingDirectoryContainer.setPostingDirectoryRQLWrapper(postingDirectory);
		}

		public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> childrenIterator) {
			this.childrenIterator = childrenIterator;
		}

		public void fillRowData() throws ResourceException {
			// A null iterator means setChildrenIterator was never called, and the failure comes
			// before any row is written.
			if (childrenIterator == null) {
				throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
			}
			boolean hasMoreChildren;
			// Trace with children A and B: the first pass writes A at index 0, sees B pending and
			// calls write(true); the second writes B at index 1 and calls write(false), ending the
			// loop. With no children, exactly one write(false) is made and no child data is set.
			do {
				hasMoreChildren = false;
				if (childrenIterator.hasNext()) {
					RQLHierarchyElement children = childrenIterator.next();
					childrenContainer.setRQLHierarchyElement(children);
					hasMoreChildren = childrenIterator.hasNext();
				}
				// The flag tells the table writer whether another row follows.
				tableWriter.write(hasMoreChildren);
			}
			while (hasMoreChildren);
		}

		private final ParentContainer parentContainer;

		public static class ParentContainer implements Response {

			private final ResponseWriter writer;

			private ParentContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
				// A null parent is written as URIPath.NIL, so the field always carries a value
				// even for a folder without a parent.
				writer.setData(parentField, rqlHierarchyElement == null ? URIPath.NIL : rqlHierarchyElement.getPath());
			}

			@Override
			public void fillRowData() {
			}

			private static void addFields(List<Field> dataFields) {
				dataFields.add(parentField);
			}

			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

		}

		private final PostingDirectoryContainer postingDirectoryContainer;

		public static class PostingDirectoryContainer implements Response {

			private final ResponseWriter writer;

			private PostingDirectoryContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			public void setPostingDirectoryRQLWrapper(@Nullable PostingDirectoryRQLWrapper postingDirectoryRQLWrapper) {
				// As with the parent, a null wrapper is written as URIPath.NIL.
				writer.setData(postingDirectoryField, postingDirectoryRQLWrapper == null ? URIPath.NIL : postingDirectoryRQLWrapper.getPath());
			}

			@Override
			public void fillRowData() {
			}

			private static void addFields(List<Field> dataFields) {
				dataFields.add(postingDirectoryField);
			}

			private static final DataField<URIPath> postingDirectoryField = DataField.valueOf("postingDirectory", URIPath.TYPE, true);

		}

		private Iterator<? extends RQLHierarchyElement> childrenIterator;

		private final ChildrenContainer childrenContainer;

		public static class ChildrenContainer implements Response {

			private final ResponseWriter tableWriter;

			/**
			 * Counts the children written so far, starting at 0. It is never reset, so each
			 * container serves a single response.
			 */
			private int rowIndex = 0;

			private ChildrenContainer(ResponseWriter writer) {
				this.tableWriter = writer.getTableWriter();
			}

			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
				// Each call writes the row's index first and then the child's path, both into the
				// current table row.
				tableWriter.setData(childrenIndexField, Int32.valueOf(rowIndex++));
				tableWriter.setData(childrenField, rqlHierarchyElement == null ? URIPath.NIL : rqlHierarchyElement.getPath());
			}

			@Override
			public void fillRowData() {
			}

			private static void addFields(List<Field> dataFields) {
				dataFields.add(childrenIndexField);
				dataFields.add(childrenField);
			}

			private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);

			private static final IndexField childrenIndexField = new IndexField("childrenIndex");

			private static final TableField childrenTableField = new TableField("childrenContainer", childrenIndexField, new Field[]{childrenField});

		}

		/**
		 * Nested containers add their own fields in place, so the parent column sits between
		 * anyName and level, and the children columns come last.
		 */
		private static void addFields(List<Field> dataFields) {
			dataFields.add(nameField);
			dataFields.add(anyNameField);
			ParentContainer.addFields(dataFields);
			dataFields.add(levelField);
			dataFields.add(iconField);
			dataFields.add(rowFormatField);
			dataFields.add(descriptionField);
			PostingDirectoryContainer.addFields(dataFields);
			ChildrenContainer.addFields(dataFields);
		}

		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);

		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);

		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);

		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);

		private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);

		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);

	}
}
