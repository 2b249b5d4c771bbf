/*
 * Defines the request and response messages for a workspace hierarchy element that is updated and
 * read through the RQL resource layer. Update wraps a RequestReader. Its constructor checks that
 * the request carries only its four columns and exactly one row, and each getter then takes a
 * value with a fallback default. Read wraps a ResponseWriter and registers ten columns in a fixed
 * order when it is built. It takes scalar values through setters and hands the parent, children
 * and root paths to three nested containers that share its writer. fillRowData must run last,
 * after setChildrenIterator, because it writes the table rows and throws if no iterator was given.
 */
package com.calnolio.summa.database.model.workspace._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.Iterator;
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

public abstract class _ValuationLevelWorkspaceElementRQLCapable {

    
    /**
     * Request message for an update. Each getter hands the reader a default from the caller, so a
     * handler can pass the element's current value as the fallback.
     */
    public static class Update implements Request {
        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;

            // The column list is built on each construction and checked against the reader, so the
            // request's columns are checked against uiName, parent, icon and description before
            // any getter runs.
            final List<Field> columns = new LinkedList<Field>();
            addColumns(columns);
            reader.checkColumns(columns.toArray(new Field[columns.size()]));
            
            // An update applies to one element, so the reader must also hold exactly one row.
            reader.checkSingleRow();
        }
        
        public UIName getUiName(UIName defaultValue)
        throws ResourceException
        {
            return reader.getData(uiNameField, defaultValue);
        }
        
        public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue)
        throws ResourceException
        {
            // The parent arrives as a URI path rather than an element, and a null default is
            // passed so a missing path can be told apart from a supplied one.
            final URIPath path = reader.getData(parentField, (URIPath) null);
            
            try {
                // Only a supplied path leads to a resource lookup. A missing path falls through to
                // the caller's default.
                if (path != null) {
                    return ResourceUtil.loadResource(RQLHierarchyElement.class, path);
                }
            } catch (ResourceException e) {
                throw e;
            }
    
            return defaultValue;
        }
        
        public Symbol getIcon(Symbol defaultValue)
        throws ResourceException
        {
            return reader.getData(iconField, defaultValue);
        }
        
        public Binary getDescription(Binary defaultValue)
        throws ResourceException
        {
            return reader.getData(descriptionField, defaultValue);
        }
        
        /**
         * Lets a caller detect an update request with no content before reading any field.
         */
        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }
        
        
        private final RequestReader reader;
        
        
        /**
         * The Update fields pass false as the third DataField argument, where the matching Read
         * fields pass true.
         */
        private final static DataField<UIName> uiNameField = DataField.valueOf("uiName", UIName.TYPE, false);
        private final static DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
        private final static DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
        private final static DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);
        
        
        /**
         * This order is the order handed to checkColumns in the constructor.
         */
        private final static void addColumns(List<Field> columns) {
            columns.add(uiNameField);
            columns.add(parentField);
            columns.add(iconField);
            columns.add(descriptionField);
        }
    }
    
    
    /**
     * Response message for a read. Construction connects the three containers to the same writer
     * and registers all columns. Callers then use the setters and finish with fillRowData.
     */
    public static class Read implements Response {
        public Read(ResponseWriter writer) {
            this.writer = writer;
            // The table writer is fetched once here and reused for every children row that
            // fillRowData writes.
            this.tableWriter = this.writer.getTableWriter();

            this.parentContainer = new ParentContainer(this.writer);
            this.childrenContainer = new ChildrenContainer(this.writer);
            this.rootContainer = new RootContainer(this.writer);

            // Columns are set in the order produced by addColumns: name, uiName, anyName, parent,
            // level, icon, description, childrenIndex, children, root.
            final List<Field> columns = new LinkedList<Field>();
            addColumns(columns);
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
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
        
        
        /**
         * The parent is written through ParentContainer as the element's path, or URIPath.NIL when
         * the element is null.
         */
        public final void setParent(RQLHierarchyElement element) {
            this.parentContainer.setRQLHierarchyElement(element);
        }
        
        
        public void setLevel(Int32 num) {
            this.writer.setData(levelField, num);
        }
        
        
        /**
         * Convenience overload that wraps a plain int, so 2 becomes Int32.valueOf(2).
         */
        public void setLevel(int i) {
            this.writer.setData(levelField, Int32.valueOf(i));
        }
        
        
        public void setIcon(Symbol symbol) {
            this.writer.setData(iconField, symbol);
        }
        
        
        public void setDescription(Binary binary) {
            this.writer.setData(descriptionField, binary);
        }
        
        
        /**
         * The iterator is only stored here. fillRowData consumes it, so it must be set before that
         * call and is used up afterwards.
         */
        public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> iterator) {
            this.childrenIterator = iterator;
        }
        
        
        public final void setRoot(RQLHierarchyElement element) {
            this.rootContainer.setRQLHierarchyElement(element);
        }
        
        
        @Override
        public void fillRowData() throws ResourceException {
            
            try {
                // A missing iterator is reported as a contract violation against the children
                // field, not treated as an empty list of children.
                if (this.childrenIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
                }
                
                boolean hasNext = false;
                // Each pass puts at most one child into the children container and writes a row,
                // passing whether another child follows. With two children, pass one sets index 0
                // and writes true, then pass two sets index 1 and writes false, and the loop ends.
                // With an empty iterator nothing is set and a single row is written with false.
                do {
                    if (this.childrenIterator.hasNext()) {
                        final RQLHierarchyElement element = this.childrenIterator.next();
                        
                        // Setting the child also advances the container's row counter, so the
                        // index and the written row stay in step.
                        this.childrenContainer.setRQLHierarchyElement(element);
                        hasNext = this.childrenIterator.hasNext();
                    }

                    this.tableWriter.write(hasNext);
                } while (hasNext);
 
            } catch (ResourceException e) {
                throw e;
            }
        }
        
        
        /**
         * Writes only the parent path. Its fillRowData does nothing because the value goes
         * straight to the shared writer.
         */
        public static class ParentContainer implements Response {
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement element) {
                this.writer.setData(parentField, (element == null) ? URIPath.NIL : element.getPath());
            }
            
            
            @Override
            public void fillRowData() { }
            
            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }
            
            private final ResponseWriter writer;
            
            /**
             * Read-side parent column. It has the same name as the Update field but is registered
             * through this container's addColumns.
             */
            private final static DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
            
            private static void addColumns(List<Field> columns) {
                columns.add(parentField);
            }
        }
        
        public static class ChildrenContainer implements Response {
            /**
             * Each call numbers the child with the next counter value, starting at 0, before
             * writing its path, so the index column follows call order.
             */
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement element) {
                this.writer.setData(indexField, Int32.valueOf(this.rowCounter++));
                this.writer.setData(childrenField, (element == null) ? URIPath.NIL : element.getPath());
            }
            
            
            @Override
            public void fillRowData() { }
            
            private ChildrenContainer(ResponseWriter writer) {
                // Child rows go to the table writer taken from the response writer, not to the row
                // writer itself.
                this.writer = writer.getTableWriter();
            }
            
            private final ResponseWriter writer;
            
            /**
             * The counter is never reset, so indices keep rising across all calls on one Read
             * instance.
             */
            private int rowCounter = 0;
            
            
            private final static DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);
            private final static IndexField indexField = new IndexField("childrenIndex");
            private final static TableField tableField = new TableField("childrenContainer", indexField, new Field[]{childrenField});
            
            private static void addColumns(List<Field> columns) {
                columns.add(indexField);
                columns.add(childrenField);
            }
        }
        
        public static class RootContainer implements Response {
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement element) {
                this.writer.setData(rootField, (element == null) ? URIPath.NIL : element.getPath());
            }
            
            
            @Override
            public void fillRowData() { }
            
            private RootContainer(ResponseWriter writer) {
                this.writer = writer;
            }
            
            private final ResponseWriter writer;
            
            
            private final static DataField<URIPath> rootField = DataField.valueOf("root", URIPath.TYPE, true);
            
            private static void addColumns(List<Field> columns) {
                columns.add(rootField);
            }
        }
        
        
        private final ResponseWriter writer;
        private final ResponseWriter tableWriter;
        
        private final ParentContainer parentContainer;
        /**
         * Not final because it is supplied after construction. It stays null until
         * setChildrenIterator is called.
         */
        private Iterator<? extends RQLHierarchyElement> childrenIterator;
        private final ChildrenContainer childrenContainer;
        private final RootContainer rootContainer;
        
        
        private final static DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        private final static DataField<UIName> uiNameField = DataField.valueOf("uiName", UIName.TYPE, true);
        private final static DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
        private final static DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
        private final static DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
        private final static DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);
        // ParentContainer columns: parent
        // ChildrenContainer columns: childrenIndex, children
        // RootContainer columns: root
        
        private final static void addColumns(List<Field> columns) {
            // Parent columns sit between anyName and level, and the children and root columns come
            // last. This fixes the column order passed to setColumns.
            columns.add(nameField);
            columns.add(uiNameField);
            columns.add(anyNameField);
            ParentContainer.addColumns(columns);
            columns.add(levelField);
            columns.add(iconField);
            columns.add(descriptionField);
            ChildrenContainer.addColumns(columns);
            RootContainer.addColumns(columns);
        }
    }
}
