/*
 * Describes the two message shapes for a statement workspace element: Read writes one response row
 * and Update reads one request row. Read's constructor declares the column order on the
 * ResponseWriter before any setter runs, and each setter then writes one cell through the same
 * writer. The nested ParentContainer shares that writer and owns the parent column. Update's
 * constructor checks the request's columns and requires a single row, so its getters can read
 * values afterwards, each falling back to the caller's default when the field is absent.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.workspace._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.LinkedList;
import java.util.List;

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

public abstract class _SmartAccountingStatementWorkspaceRQLCapable {
    
    public static class Read implements Response {

      private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);

      private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);

      private static final DataField<UIName> uiNameField = DataField.valueOf("uiName", UIName.TYPE, true);

      private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);

      private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);

      private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);

      private final ResponseWriter writer;

      private final ParentContainer parentContainer;

      /**
       * The columns must be set here, before any setData call, because the setters address cells
       * by these fields; the resulting order is name, anyName, uiName, parent, level, icon,
       * description.
       */
      public Read(ResponseWriter writer) {
        this.writer= writer;
        parentContainer= new ParentContainer(this.writer);

        final List<Field> fields= new LinkedList<>();
        addFields(fields);
        this.writer.setColumns(fields.toArray(new Field[fields.size()]));
      }

      public void setName(final Name value) {
        writer.setData(nameField, value);
      }

      public void setAnyName(final AnyName value) {
        writer.setData(anyNameField, value);
      }

      public void setUiName(final UIName value) {
        writer.setData(uiNameField, value);
      }

      /**
       * Delegates to ParentContainer, which writes the element's path rather than the element
       * itself.
       */
      public final void setParent(final RQLHierarchyElement value) {
        parentContainer.setRQLHierarchyElement(value);
      }

      public void setLevel(final Int32 value) {
        writer.setData(levelField, value);
      }

      /**
       * Convenience overload that boxes the primitive through Int32.valueOf before writing the
       * same level column.
       */
      public void setLevel(final int i) {
        writer.setData(levelField, Int32.valueOf(i));
      }

      public void setIcon(final Symbol value) {
        writer.setData(iconField, value);
      }

      public void setDescription(final Binary value) {
        writer.setData(descriptionField, value);
      }

      /**
       * Empty because every value is pushed to the writer as soon as its setter is called.
       */
      public void fillRowData() throws ResourceException {}

      private static void addFields(final List<Field> fields) {
        fields.add(nameField);

        fields.add(anyNameField);

        fields.add(uiNameField);

        // Placed between uiName and level so the parent column keeps the fourth position; moving
        // this call reorders the response columns.
        ParentContainer.addFields(fields);

        fields.add(levelField);

        fields.add(iconField);

        fields.add(descriptionField);
      }

      public static class ParentContainer implements Response {

        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

        private final ResponseWriter writer;

        private ParentContainer(ResponseWriter writer) {
          this.writer= writer;
        }

        /**
         * A null element is written as URIPath.NIL, so the parent cell always holds a path value.
         */
        public void setRQLHierarchyElement(final @Nullable RQLHierarchyElement value) {
          writer.setData(parentField, value == null ? URIPath.NIL : value.getPath());
        }

        public void fillRowData() {}

        private static void addFields(final List<Field> fields) {
          fields.add(parentField);
        }
      }
    }

    public static class Update implements Request {

      private static final DataField<UIName> uiNameField = DataField.valueOf("uiName", UIName.TYPE, false);

      private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);

      private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);

      private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);

      private final RequestReader reader;

      /**
       * Throws ResourceException if the incoming columns fail the check against uiName, parent,
       * icon and description, or if the request does not carry a single row, so no Update object
       * exists for such input.
       */
      public Update(final RequestReader reader) throws ResourceException {
        this.reader= reader;
        final List<Field> fields= new LinkedList<>();
        addFields(fields);
        this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
        this.reader.checkSingleRow();
      }

      public UIName getUiName(final UIName defaultValue) throws ResourceException {
        return reader.getData(uiNameField, defaultValue);
      }

      /**
       * Reads the path with a null default so that absence can be told apart, and then returns
       * defaultValue; a present path is resolved to the element by loading it through
       * ResourceUtil, which can throw ResourceException.
       */
      public RQLHierarchyElement getParent(final RQLHierarchyElement defaultValue) throws ResourceException {
        final URIPath value= reader.getData(parentField, null);
        if(value == null) {
          return defaultValue;
        }
        return ResourceUtil.<RQLHierarchyElement>loadResource(RQLHierarchyElement.class, value);
      }

      public Symbol getIcon(final Symbol defaultValue) throws ResourceException {
        return reader.getData(iconField, defaultValue);
      }

      public Binary getDescription(final Binary defaultValue) throws ResourceException {
        return reader.getData(descriptionField, defaultValue);
      }

      /**
       * Lets the caller detect a request with no content before reading any field.
       */
      public boolean isReaderContentEmpty() {
        return reader.isReaderContentEmpty();
      }

      private static void addFields(final List<Field> fields) {
        fields.add(uiNameField);

        fields.add(parentField);

        fields.add(iconField);

        fields.add(descriptionField);
      }
    }
}
