/*
 * Gives typed access to a folder's request and response data on top of a generic reader and
 * writer. Update checks the incoming columns when it is built, then returns each field value or a
 * caller-supplied default, loading the parent as a resource from its path. Read declares its
 * response columns when it is built. Callers set the scalar values and the parent, supply a
 * children iterator, then call fillRowData, which writes one table row per child. The nested
 * containers share Read's writer, so the parent value goes into the main row and the children go
 * through the table writer.
 */
package com.calnolio.summa.database.model.user._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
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

public abstract class _UserFolderRQLWrapper {
   /**
    * Request view of a folder update; every accessor reads from the row that the constructor
    * checked.
    */
   public static class Update implements Request {
      private static final DataField<Name> nameField;
      private static final DataField<URIPath> parentField;
      private static final DataField<Symbol> iconField;
      private final RequestReader reader;

      /**
       * Checks the reader's columns against name, parent and icon, then runs the single-row check;
       * a failure in either propagates as ResourceException from the constructor.
       */
      public Update(RequestReader reader) throws ResourceException {
         this.reader = reader;
         List fields = new LinkedList();
         addFields(fields);
         this.reader.checkColumns((Field[])fields.toArray(new Field[fields.size()]));
         this.reader.checkSingleRow();
      }

      public Name getName(Name defaultName) throws ResourceException {
         return (Name)this.reader.getData(nameField, defaultName);
      }

      /**
       * Reads the parent path with no default. If the request leaves it out, the caller's
       * defaultParent is returned as given; otherwise the path is loaded through ResourceUtil as
       * an RQLHierarchyElement.
       */
      public RQLHierarchyElement getParent(RQLHierarchyElement defaultParent) throws ResourceException {
         URIPath parentPath = (URIPath)this.reader.getData(parentField, (Data)null);

         try {
            if (parentPath == null) {
               return defaultParent;
            }
         } catch (ResourceException e) {
            throw toResourceException(e);
         }

         return (RQLHierarchyElement)ResourceUtil.loadResource(RQLHierarchyElement.class, parentPath);
      }

      public Symbol getIcon(Symbol defaultIcon) throws ResourceException {
         return (Symbol)this.reader.getData(iconField, defaultIcon);
      }

      public boolean isReaderContentEmpty() {
         return this.reader.isReaderContentEmpty();
      }

      private static void addFields(List<Field> fields) {
         fields.add(nameField);
         fields.add(parentField);
         fields.add(iconField);
      }

      /**
       * Returns its argument unchanged, so the catch blocks that call it rethrow the original
       * exception.
       */
      private static ResourceException toResourceException(ResourceException e) {
         return e;
      }

      static {
         // These request fields pass false as the third argument, while the matching fields in
         // Read pass true.
         nameField = DataField.valueOf("name", (DataType)Name.TYPE, false);
         parentField = DataField.valueOf("parent", (DataType)URIPath.TYPE, false);
         iconField = DataField.valueOf("icon", (DataType)Symbol.TYPE, false);
      }
   }

   /**
    * Response for reading a folder: the scalar setters write into the main row, setParent goes
    * through ParentContainer, and fillRowData emits the children as table rows.
    */
   public static class Read implements Response {
      private static final DataField<Name> nameField;
      private static final DataField<AnyName> anyNameField;
      private static final DataField<Int32> levelField;
      private static final DataField<Symbol> iconField;
      private final ResponseWriter writer;
      private final ResponseWriter tableWriter;
      private final ParentContainer parentContainer;
      private final ChildrenContainer childrenContainer;
      /**
       * Must be set before fillRowData; otherwise fillRowData throws a mandatory-data violation
       * that names the children field.
       */
      private Iterator<? extends RQLHierarchyElement> childrenIterator;

      /**
       * The columns are fixed here in the order name, anyName, parent, level, icon, childrenIndex,
       * children, as built by addFields.
       */
      public Read(ResponseWriter writer) {
         this.writer = writer;
         this.tableWriter = this.writer.getTableWriter();
         this.parentContainer = new ParentContainer(this.writer);
         this.childrenContainer = new ChildrenContainer(this.writer);
         List fields = new LinkedList();
         addFields(fields);
         this.writer.setColumns((Field[])fields.toArray(new Field[fields.size()]));
      }

      public void setName(Name name) {
         this.writer.setData(nameField, name);
      }

      public void setAnyName(AnyName name) {
         this.writer.setData(anyNameField, name);
      }

      public final void setParent(RQLHierarchyElement element) {
         this.parentContainer.setRQLHierarchyElement(element);
      }

      public void setLevel(Int32 level) {
         this.writer.setData(levelField, level);
      }

      public void setLevel(int level) {
         this.writer.setData(levelField, Int32.valueOf(level));
      }

      public void setIcon(Symbol icon) {
         this.writer.setData(iconField, icon);
      }

      public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> childrenIterator) {
         this.childrenIterator = childrenIterator;
      }

      /**
       * Each pass writes one child into the table and calls write with whether another child
       * follows. With children A and B, A gets index 0 and write(true), then B gets index 1 and
       * write(false), which ends the loop. An empty iterator still makes exactly one write(false)
       * call, with no child data set.
       */
      public void fillRowData() throws ResourceException {
         try {
            if (this.childrenIterator == null) {
               throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
            }
         } catch (ResourceException e) {
            throw toResourceException(e);
         }

         boolean hasMore;
         do {
            hasMore = false;
            if (this.childrenIterator.hasNext()) {
               RQLHierarchyElement child = this.childrenIterator.next();
               this.childrenContainer.setRQLHierarchyElement(child);
               if (this.childrenIterator.hasNext()) {
                  hasMore = true;
               }
            }

            this.tableWriter.write(hasMore);
         } while(hasMore);

      }

      /**
       * The order here sets the column order; the parent and children columns come from the nested
       * containers' own addFields.
       */
      private static void addFields(List<Field> fields) {
         fields.add(nameField);
         fields.add(anyNameField);
         ParentContainer.addFields(fields);
         fields.add(levelField);
         fields.add(iconField);
         ChildrenContainer.addFields(fields);
      }

      private static ResourceException toResourceException(ResourceException e) {
         return e;
      }

      static {
         nameField = DataField.valueOf("name", (DataType)Name.TYPE, true);
         anyNameField = DataField.valueOf("anyName", (DataType)AnyName.TYPE, true);
         levelField = DataField.valueOf("level", (DataType)Int32.TYPE, true);
         iconField = DataField.valueOf("icon", (DataType)Symbol.TYPE, true);
      }

      /**
       * Writes the parent path through the same writer as Read, so it fills one column of the main
       * row.
       */
      public static class ParentContainer implements Response {
         private static final DataField<URIPath> parentField;
         private final ResponseWriter writer;

         private ParentContainer(ResponseWriter writer) {
            this.writer = writer;
         }

         /**
          * A null element writes URIPath.NIL instead of a path, so a folder with no parent still
          * gets a value in the column.
          */
         public void setRQLHierarchyElement(@Nullable RQLHierarchyElement element) {
            this.writer.setData(parentField, element == null ? URIPath.NIL : element.getPath());
         }

         public void fillRowData() {
         }

         private static void addFields(List<Field> fields) {
            fields.add(parentField);
         }

         static {
            parentField = DataField.valueOf("parent", (DataType)URIPath.TYPE, true);
         }
      }

      /**
       * Writes each child as an index and path pair through the table writer taken from the writer
       * it is given.
       */
      public static class ChildrenContainer implements Response {
         private static final DataField<URIPath> childrenField;
         private static final IndexField indexField;
         private static final TableField tableField;
         private final ResponseWriter tableWriter;
         /**
          * Counts calls to setRQLHierarchyElement and is never reset, so indexes keep rising
          * across fillRowData calls on the same Read.
          */
         private int rowIndex = 0;

         private ChildrenContainer(ResponseWriter writer) {
            this.tableWriter = writer.getTableWriter();
         }

         /**
          * Post-increment means the first child gets index 0 and the second gets 1. A null element
          * writes URIPath.NIL as the path but still uses up an index.
          */
         public void setRQLHierarchyElement(@Nullable RQLHierarchyElement element) {
            this.tableWriter.setData((DataField)indexField, Int32.valueOf(this.rowIndex++));
            this.tableWriter.setData(childrenField, element == null ? URIPath.NIL : element.getPath());
         }

         public void fillRowData() {
         }

         private static void addFields(List<Field> fields) {
            fields.add(indexField);
            fields.add(childrenField);
         }

         static {
            childrenField = DataField.valueOf("children", (DataType)URIPath.TYPE, true);
            // The table uses childrenIndex as its index and has children as its only data column.
            indexField = new IndexField("childrenIndex");
            tableField = new TableField("childrenContainer", indexField, new Field[]{childrenField});
         }
      }
   }
}
