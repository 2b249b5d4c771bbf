/*
 * Builds the response and request messages for an actual time level resource, one nested class for
 * each direction. Read declares its ten columns in a fixed order when it is constructed, then each
 * setter puts one value into the shared ResponseWriter, and the parent is written as a path
 * through ParentContainer. Update checks the incoming request against its five columns and a
 * single row before any getter can run, and each getter falls back to a default given by the
 * caller. Read can write name, anyName, level, icon and rowFormat, which Update has no getters
 * for.
 */
package com.calnolio.summa.database.model.datalevel.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.time.financial.PostingPeriod;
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

/**
 * Messages for reading and updating an actual time level resource.
 */
public abstract class _ActualTimeLevelRQLCapable {

    /**
     * Writes the data of an actual time level.
     */
    public static class Read implements Response {
        // columns

        
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
        
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
        
        /**
         * Writes the parent column into the same row as Read's own columns, using the writer that
         * Read passes in, not a separate table writer.
         */
        public static class ParentContainer implements Response {

            private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            /**
             * A null element is written as URIPath.NIL, so the parent column gets a value even for
             * a level without a parent; otherwise the element's path is written, not the element.
             */
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement value) {
                this.writer.setData(parentField, value == null ? URIPath.NIL : value.getPath());
            }

            public void fillRowData() {
            }

            /**
             * Called from Read.addColumns, which places the parent column between
             * nameAndAttributes and level.
             */
            private static void addColumns(List<Field> result) {
                result.add(parentField);
            }
        }

        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
        
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
        
        
        private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
        
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);
        
        private static final DataField<PostingPeriod> periodFromField = DataField.valueOf("periodFrom", PostingPeriod.TYPE, true);
        
        private static final DataField<PostingPeriod> periodToField = DataField.valueOf("periodTo", PostingPeriod.TYPE, true);
        

        // containers for columns of indirectly included resources
        
        private final ParentContainer parentContainer;
        

        private final ResponseWriter writer;

        /**
         * The container must receive the writer before any setter runs, because setParent forwards
         * to it. Columns are gathered in a list and handed to setColumns once, in addColumns
         * order: name, anyName, nameAndAttributes, parent, level, icon, rowFormat, description,
         * periodFrom, periodTo.
         */
        public Read(ResponseWriter writer) {
            this.writer = writer;
            parentContainer = new ParentContainer(this.writer);
            
            List<Field> fields = new LinkedList<Field>();
            addColumns(fields);
            this.writer.setColumns(fields.toArray(new Field[fields.size()]));
        }

        public void setName(Name value) {
            this.writer.setData(nameField, value);
        }

        public void setAnyName(AnyName value) {
            this.writer.setData(anyNameField, value);
        }

        public void setNameAndAttributes(NameAndAttributes value) {
            this.writer.setData(nameAndAttributesField, value);
        }
        
        
        /**
         * Final, so a subclass cannot bypass the container's path encoding; null is accepted and
         * becomes URIPath.NIL.
         */
        public final void setParent(RQLHierarchyElement parent) {
            parentContainer.setRQLHierarchyElement(parent);
        }
        
        public void setLevel(Int32 value) {
            this.writer.setData(levelField, value);
        }

        /**
         * Wraps the primitive with Int32.valueOf and writes the same level column as the Int32
         * overload.
         */
        public void setLevel(int value) {
            this.writer.setData(levelField, Int32.valueOf(value));
        }

        public void setIcon(Symbol value) {
            this.writer.setData(iconField, value);
        }

        
        
        public void setRowFormat(RowFormat value) {
            this.writer.setData(rowFormatField, value);
        }
        
        public void setDescription(Binary value) {
            this.writer.setData(descriptionField, value);
        }
        
        public void setPeriodFrom(PostingPeriod value) {
            this.writer.setData(periodFromField, value);
        }
        
        public void setPeriodTo(PostingPeriod value) {
            this.writer.setData(periodToField, value);
        }
        
        

        /**
         * Empty because every column here is a plain value of the single row; the consolidation
         * level Read uses this hook to stream its group rows.
         */
        public void fillRowData() throws ResourceException {
        }

        /**
         * The order of additions is the column order sent to setColumns, and ParentContainer adds
         * its column at its place in that order.
         */
        private static void addColumns(List<Field> result) {
            result.add(nameField);
            
            result.add(anyNameField);
            
            result.add(nameAndAttributesField);
            
            ParentContainer.addColumns(result);
            
            result.add(levelField);
            
            result.add(iconField);
            
            
            result.add(rowFormatField);
            
            result.add(descriptionField);
            
            result.add(periodFromField);
            
            result.add(periodToField);
            
        }
    }

    /**
     * Reads the data for updating an actual time level.
     */
    public static class Update implements Request {
        // columns
        
        
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
        
        
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
        
        
        
        
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);
        
        private static final DataField<PostingPeriod> periodFromField = DataField.valueOf("periodFrom", PostingPeriod.TYPE, false);
        
        private static final DataField<PostingPeriod> periodToField = DataField.valueOf("periodTo", PostingPeriod.TYPE, false);
        

        private final RequestReader reader;

        /**
         * Columns are checked against the five fields from addColumns, and the request is held to
         * a single row. Both checks run before the constructor returns, so an Update exists only
         * for a reader that has gone through them.
         */
        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;

            List<Field> fields = new LinkedList<Field>();
            addColumns(fields);
            this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
            this.reader.checkSingleRow();
        }

        public NameAndAttributes getNameAndAttributes(NameAndAttributes defaultValue) throws ResourceException {
            return reader.getData(nameAndAttributesField, defaultValue);
        }

        
        
        /**
         * The path is read with a null default instead of the caller's default, because
         * defaultValue is an element and not a path. When no path was sent, defaultValue is
         * returned; otherwise the element is loaded from its path through ResourceUtil.
         */
        public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
            URIPath parentUri = reader.getData(parentField, null);
            try {
            	if (parentUri == null) {
            		return defaultValue;
                } else {
                    return ResourceUtil.loadResource(RQLHierarchyElement.class, parentUri);
                }
			} catch (ResourceException e) {
				throw wrapException(e);
			}
        }
        
        
        
        public Binary getDescription(Binary defaultValue) throws ResourceException {
            return reader.getData(descriptionField, defaultValue);
        }
        
        public PostingPeriod getPeriodFrom(PostingPeriod defaultValue) throws ResourceException {
            return reader.getData(periodFromField, defaultValue);
        }
        
        public PostingPeriod getPeriodTo(PostingPeriod defaultValue) throws ResourceException {
            return reader.getData(periodToField, defaultValue);
        }
        

        /**
         * Tells whether the request carried no content.
         */
        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        /**
         * These five fields are the only ones checkColumns accepts; Read's name, anyName, level,
         * icon and rowFormat columns are not among them.
         */
        private static void addColumns(List<Field> result) {
            
            result.add(nameAndAttributesField);
            
            
            result.add(parentField);
            
            
            
            result.add(descriptionField);
            
            result.add(periodFromField);
            
            result.add(periodToField);
            
        }

        private static ResourceException wrapException(ResourceException e) {
            return e;
        }
    }
}
