/*
 * Builds the read and update messages for a consolidation valuation level resource. Read declares
 * nine columns up front and writes the level's own values and its parent path into the row through
 * the shared writer. It also holds an iterator of valuation level groups, which fillRowData later
 * streams as indexed rows through a table writer, so setAdjustmentLevelGroupsIterator has to be
 * called before fillRowData. Update checks a single-row request against four columns and returns
 * each value or a default given by the caller, loading the parent element from its path.
 */
package com.calnolio.summa.database.model.datalevel.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.datalevel.rql.ValuationLevelGroupRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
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

public abstract class _ConsolidationValuationLevelRQLCapable {

    public static class Read implements Response {

        /**
         * Writes the parent column into the same row as Read's own columns, using the writer that
         * Read passes in.
         */
        public static class ParentContainer implements Response {

            private static final DataField<URIPath> parentField = DataField.valueOf(
            	"parent", 
            	URIPath.TYPE, 
            	true);

            private final ResponseWriter writer;

            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            /**
             * Null becomes URIPath.NIL, so the parent column always gets a path.
             */
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement value) {
                this.writer.setData(parentField, value == null ? URIPath.NIL : value.getPath());
            }

            public void fillRowData() {
            }

            private static void addColumns(List<Field> result) {
                result.add(parentField);
            }
        }

        /**
         * Holds the group columns: each group is one table row with its position and its path,
         * written through the table writer taken from Read's writer.
         */
        public static class AdjustmentLevelGroupsContainer implements Response {
            
            private static final DataField<URIPath> groupField = DataField.valueOf(
            	"adjustmentLevelGroups", 
            	URIPath.TYPE, 
            	true);

            private static final IndexField indexField = new IndexField("adjustmentLevelGroupsIndex");

            private static final TableField tableField = new TableField("adjustmentLevelGroupsContainer", indexField, new Field[]{groupField});

            private final ResponseWriter writer;

            /**
             * The position given to the next group. It starts at 0 and rises by one for each group
             * set, so three groups get 0, 1 and 2.
             */
            private int index = 0;

            private AdjustmentLevelGroupsContainer(ResponseWriter writer) {
                this.writer = writer.getTableWriter();
            }

            /**
             * Writes the position first and then the path; the post-increment gives the first
             * group 0. The index field is cast to a raw DataField so that setData accepts the
             * Int32, and a null group is written as URIPath.NIL.
             */
            public void setValuationLevelGroupRQLCapable(@Nullable ValuationLevelGroupRQLCapable value) {
                this.writer.setData((DataField) indexField, Int32.valueOf(index++));
                this.writer.setData(groupField, value == null ? URIPath.NIL : value.getPath());
            }

            public void fillRowData() {
            }

            /**
             * The index column comes before the group column, and both land between icon and
             * description in Read's column list.
             */
            private static void addColumns(List<Field> result) {
                result.add(indexField);
                result.add(groupField);
            }
        }

        private final ResponseWriter writer;

        private final ResponseWriter tableWriter;

        /**
         * Both containers need the writer before any setter or fillRowData runs. The resulting
         * column order is name, anyName, nameAndAttributes, parent, level, icon,
         * adjustmentLevelGroupsIndex, adjustmentLevelGroups, description.
         */
        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.tableWriter = writer.getTableWriter();
            parentContainer = new Read.ParentContainer(this.writer);
            
            groupsContainer = new Read.AdjustmentLevelGroupsContainer(this.writer);
            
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

        public final void setParent(RQLHierarchyElement parent) {
            parentContainer.setRQLHierarchyElement(parent);
        }

        public void setLevel(Int32 value) {
            this.writer.setData(levelField, value);
        }

        public void setLevel(int value) {
            this.writer.setData(levelField, Int32.valueOf(value));
        }

        public void setIcon(Symbol value) {
            this.writer.setData(iconField, value);
        }

        
        
        public void setDescription(Binary value) {
            this.writer.setData(descriptionField, value);
        }
        

        /**
         * Stays null until setAdjustmentLevelGroupsIterator is called, and fillRowData treats that
         * as missing mandatory data.
         */
        private Iterator<? extends com.calnolio.summa.database.model.datalevel.rql.ValuationLevelGroupRQLCapable> groupIterator;
        
        private final AdjustmentLevelGroupsContainer groupsContainer;

        public void setAdjustmentLevelGroupsIterator(Iterator<? extends com.calnolio.summa.database.model.datalevel.rql.ValuationLevelGroupRQLCapable> iterator) {
            this.groupIterator = iterator;
        }
        

        /**
         * A null iterator is reported as missing mandatory data for the groups column. Otherwise
         * each pass writes at most one group and then calls write with whether another group
         * follows, so the loop ends after the last group. With groups A and B, A gets index 0 and
         * write(true), then B gets index 1 and write(false). With an empty iterator, write(false)
         * is still called once with no group set.
         */
        public void fillRowData() throws ResourceException {
            
            if (groupIterator == null) {
                try {
					throw ContractViolationException.mandatoryDataMissing(AdjustmentLevelGroupsContainer.groupField);
				} catch (ResourceException e) {
					throw wrapException(e);
				}
            }
            
            boolean hasMoreFilled;
            do {
                hasMoreFilled = false;
                
                if (groupIterator.hasNext()) {
                    com.calnolio.summa.database.model.datalevel.rql.ValuationLevelGroupRQLCapable cur = groupIterator.next();
                    this.groupsContainer.setValuationLevelGroupRQLCapable(cur);
                    
                    hasMoreFilled = groupIterator.hasNext();
                }

                tableWriter.write(hasMoreFilled);
            } while (hasMoreFilled);
        }
        

        private final ParentContainer parentContainer;

        /**
         * The order of additions is the column order, and both containers insert their columns at
         * their place in it.
         */
        private static void addColumns(List<Field> result) {
            result.add(nameField);
            
            result.add(anyNameField);
            
            result.add(nameAndAttributesField);
            
            ParentContainer.addColumns(result);
            
            result.add(levelField);
            
            result.add(iconField);
            
            
            
            AdjustmentLevelGroupsContainer.addColumns(result);
            
            result.add(descriptionField);
            
        }

        private static ResourceException wrapException(ResourceException e) {
            return e;
        }

        private static final DataField<Name> nameField = DataField.valueOf(
        	"name", 
        	Name.TYPE, 
        	true);

        private static final DataField<AnyName> anyNameField = DataField.valueOf(
        	"anyName", 
        	AnyName.TYPE, 
        	true);

        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf(
        	"nameAndAttributes", 
        	NameAndAttributes.TYPE, 
        	true);

        private static final DataField<Int32> levelField = DataField.valueOf(
        	"level", 
        	Int32.TYPE, 
        	true);

        private static final DataField<Symbol> iconField = DataField.valueOf(
        	"icon", 
        	Symbol.TYPE, 
        	true);

        
        
        private static final DataField<Binary> descriptionField = DataField.valueOf(
        	"description", 
        	Binary.TYPE, 
        	true);
    }

    public static class Update implements Request {
        private final RequestReader reader;

        /**
         * Checks the request against the four columns from addColumns and requires a single row
         * before any getter can be called.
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
         * The path is read with a null default because defaultValue is an element and not a path.
         * An absent path returns defaultValue, and a present one is loaded through ResourceUtil.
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

        public Symbol getIcon(Symbol defaultValue) throws ResourceException {
            return reader.getData(iconField, defaultValue);
        }

        public Binary getDescription(Binary defaultValue) throws ResourceException {
            return reader.getData(descriptionField, defaultValue);
        }

        public boolean isReaderContentEmpty() {
            return this.reader.isReaderContentEmpty();
        }


        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf(
        	"nameAndAttributes", 
        	NameAndAttributes.TYPE, 
        	false);

        private static final DataField<URIPath> parentField = DataField.valueOf(
        	"parent", 
        	URIPath.TYPE, 
        	false);

        private static final DataField<Symbol> iconField = DataField.valueOf(
        	"icon", 
        	Symbol.TYPE, 
        	false);

        private static final DataField<Binary> descriptionField = DataField.valueOf(
        	"description", 
        	Binary.TYPE, 
        	false);

        /**
         * Only nameAndAttributes, parent, icon and description are accepted; Read's name, anyName,
         * level and group columns are not among them.
         */
        private static void addColumns(List<Field> result) {
            result.add(nameAndAttributesField);
            
            result.add(parentField);
            
            result.add(iconField);
            
            result.add(descriptionField);
            
        }

        private static ResourceException wrapException(ResourceException e) {
            return e;
        }

    }
}
