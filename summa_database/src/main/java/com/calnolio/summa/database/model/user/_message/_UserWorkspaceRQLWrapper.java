/*
 * Gives typed access to a workspace's request and response data. Update checks the incoming
 * columns when it is built, then returns each field or a caller default, loading the parent as a
 * resource from its path. Read declares its columns when it is built and writes each value through
 * a setter, with the parent going through ParentContainer into the same row. Unlike the folder
 * variant there is no children table, so fillRowData writes nothing.
 */
package com.calnolio.summa.database.model.user._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIName;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _UserWorkspaceRQLWrapper {
   /**
    * Request view of a workspace update carrying uiName, parent, icon and description, all read
    * from the row that the constructor checked.
    */
   public static class Update implements Request {
      private static final DataField<UIName> uiNameField;
      private static final DataField<URIPath> parentField;
      private static final DataField<Symbol> iconField;
      private static final DataField<Binary> descriptionField;
      private final RequestReader reader;

      /**
       * Checks the reader's columns against the four declared fields, then runs the single-row
       * check; either failure propagates as ResourceException.
       */
      public Update(RequestReader reader) throws ResourceException {
         this.reader = reader;
         List fields = new LinkedList();
         addFields(fields);
         this.reader.checkColumns((Field[])fields.toArray(new Field[fields.size()]));
         this.reader.checkSingleRow();
      }

      public UIName getUiName(UIName defaultName) throws ResourceException {
         return (UIName)this.reader.getData(uiNameField, defaultName);
      }

      /**
       * The parent path is read with a null default. If it is absent, defaultParent comes back as
       * given; if it is present, it is loaded through ResourceUtil as an RQLHierarchyElement.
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

      /**
       * The description is carried as Binary rather than as a text type, and the caller's default
       * stands in when the reader supplies none.
       */
      public Binary getDescription(Binary defaultDescription) throws ResourceException {
         return (Binary)this.reader.getData(descriptionField, defaultDescription);
      }

      public boolean isReaderContentEmpty() {
         return this.reader.isReaderContentEmpty();
      }

      private static void addFields(List<Field> fields) {
         fields.add(uiNameField);
         fields.add(parentField);
         fields.add(iconField);
         fields.add(descriptionField);
      }

      /**
       * Returns its argument unchanged, so each catch block rethrows the original exception.
       */
      private static ResourceException toResourceException(ResourceException e) {
         return e;
      }

      static {
         uiNameField = DataField.valueOf("uiName", (DataType)UIName.TYPE, false);
         parentField = DataField.valueOf("parent", (DataType)URIPath.TYPE, false);
         iconField = DataField.valueOf("icon", (DataType)Symbol.TYPE, false);
         descriptionField = DataField.valueOf("description", (DataType)Binary.TYPE, false);
      }
   }

   /**
    * Response for reading a workspace; every value is set on the writer directly except the
    * parent, which goes through ParentContainer.
    */
   public static class Read implements Response {
      private static final DataField<Name> nameField;
      private static final DataField<UIName> uiNameField;
      private static final DataField<AnyName> anyNameField;
      private static final DataField<Int32> levelField;
      private static final DataField<Symbol> iconField;
      private static final DataField<Binary> descriptionField;
      private final ResponseWriter writer;
      private final ParentContainer parentContainer;

      /**
       * The columns are fixed here in the order name, uiName, anyName, parent, level, icon,
       * description.
       */
      public Read(ResponseWriter writer) {
         this.writer = writer;
         this.parentContainer = new ParentContainer(this.writer);
         List fields = new LinkedList();
         addFields(fields);
         this.writer.setColumns((Field[])fields.toArray(new Field[fields.size()]));
      }

      public void setName(Name name) {
         this.writer.setData(nameField, name);
      }

      public void setUiName(UIName name) {
         this.writer.setData(uiNameField, name);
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

      /**
       * Overload that boxes a primitive through Int32.valueOf and writes the same level column.
       */
      public void setLevel(int level) {
         this.writer.setData(levelField, Int32.valueOf(level));
      }

      public void setIcon(Symbol icon) {
         this.writer.setData(iconField, icon);
      }

      public void setDescription(Binary description) {
         this.writer.setData(descriptionField, description);
      }

      /**
       * The setters write all the data and there is no child table, so nothing is left to emit
       * here.
       */
      public void fillRowData() throws ResourceException {
      }

      private static void addFields(List<Field> fields) {
         fields.add(nameField);
         fields.add(uiNameField);
         fields.add(anyNameField);
         ParentContainer.addFields(fields);
         fields.add(levelField);
         fields.add(iconField);
         fields.add(descriptionField);
      }

      static {
         nameField = DataField.valueOf("name", (DataType)Name.TYPE, true);
         uiNameField = DataField.valueOf("uiName", (DataType)UIName.TYPE, true);
         anyNameField = DataField.valueOf("anyName", (DataType)AnyName.TYPE, true);
         levelField = DataField.valueOf("level", (DataType)Int32.TYPE, true);
         iconField = DataField.valueOf("icon", (DataType)Symbol.TYPE, true);
         descriptionField = DataField.valueOf("description", (DataType)Binary.TYPE, true);
      }

      /**
       * Writes the parent path through the shared writer into the main row.
       */
      public static class ParentContainer implements Response {
         private static final DataField<URIPath> parentField;
         private final ResponseWriter writer;

         private ParentContainer(ResponseWriter writer) {
            this.writer = writer;
         }

         /**
          * A null element writes URIPath.NIL, so a workspace with no parent still fills the
          * column.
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
   }
}
