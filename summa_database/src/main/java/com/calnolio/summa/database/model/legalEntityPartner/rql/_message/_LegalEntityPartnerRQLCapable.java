/*
 * Maps a legal entity partner to and from the resource messaging layer. Read writes one response
 * row of scalar columns plus a nested table of assigned value holder paths, and Update reads and
 * validates an incoming single-row request. Read registers its column list in the constructor, the
 * setters then fill single columns, and fillRowData drains an iterator supplied beforehand into
 * table rows, failing if none was set. Referenced objects travel as URI paths, with NIL written
 * for null on output, and Update turns paths back into objects through ResourceUtil.loadResource.
 */
package com.calnolio.summa.database.model.legalEntityPartner.rql._message;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.rql.RQLConsolidatableElement;
import com.calnolio.summa.database.model.legalEntityPartner.rql.FolderOrPartnerGroup;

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

/**
 * Only a holder for the nested Read and Update message types; it has no members of its own.
 */
public abstract class _LegalEntityPartnerRQLCapable {

    /**
     * Response side: build it with a writer, call the setters for the row's columns, hand over the
     * assigned value holders iterator, then call fillRowData.
     */
    public static class Read implements Response {

        private final ResponseWriter writer;
        private final ResponseWriter tableWriter;

        private final ParentContainer parentContainer;

        /**
         * Stays null until setAssignedValueHoldersIterator is called, and a null value makes
         * fillRowData throw.
         */
        private Iterator<? extends RQLConsolidatableElement> assignedValueHoldersIterator;
        private final AssignedValueHoldersContainer assignedValueHoldersContainer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.tableWriter = this.writer.getTableWriter();

            this.parentContainer = new ParentContainer(this.writer);

            this.assignedValueHoldersContainer = new AssignedValueHoldersContainer(this.writer);

            // Column order follows addFields; the writer gets the full list once, including the
            // parent column and the nested table columns contributed by the two containers.
            List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            this.writer.setColumns(fields.toArray(new Field[fields.size()]));
        }

        public void setName(Name data) {
            writer.setData(nameField, data);
        }
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);

        public void setAnyName(AnyName data) {
            writer.setData(anyNameField, data);
        }
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);

        public void setNameAndAttributes(NameAndAttributes data) {
            writer.setData(nameAndAttributesField, data);
        }
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);

        /**
         * Goes through ParentContainer, so the parent is written as its path rather than as the
         * object.
         */
        public final void setParent(FolderOrPartnerGroup data) {
            parentContainer.setFolderOrPartnerGroup(data);
        }

        public void setLevel(Int32 data) {
            writer.setData(levelField, data);
        }
        /**
         * Convenience overload that wraps a primitive, so 3 is written as Int32.valueOf(3).
         */
        public void setLevel(int value) {
            writer.setData(levelField, Int32.valueOf(value));
        }

        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);

        public void setIcon(Symbol data) {
            writer.setData(iconField, data);
        }
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);

        public void setDescription(Binary data) {
            writer.setData(descriptionField, data);
        }
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);

        public void setAssignedValueHoldersIterator(Iterator<? extends RQLConsolidatableElement> iterator) {
            assignedValueHoldersIterator = iterator;
        }

        /**
         * Each pass of the loop takes at most one element, writes its index and path through the
         * container, then writes a table row.
         */
        public void fillRowData() throws ResourceException {

            // A missing iterator is reported as missing mandatory data for the
            // assignedValueHolders column instead of being written as an empty table.
            if (assignedValueHoldersIterator == null) {
                throw passThrough(ContractViolationException.mandatoryDataMissing(AssignedValueHoldersContainer.assignedValueHoldersField));
            }

            boolean hasRows;
            do {
                hasRows = false;

                // The flag is true only when another element remains after the one just taken:
                // with elements A and B, A gets index 0 and write(true), B gets index 1 and
                // write(false), which ends the loop.
                if (assignedValueHoldersIterator.hasNext()) {
                    RQLConsolidatableElement rqlConsolidatableElement = assignedValueHoldersIterator.next();
                    assignedValueHoldersContainer.setRQLConsolidatableElement(rqlConsolidatableElement);
                    hasRows = assignedValueHoldersIterator.hasNext();
                }

                // With an empty iterator the loop still runs once and calls write(false) without
                // setting any table data.
                tableWriter.write(hasRows);
            } while (hasRows);

        }

        /**
         * The container calls place the parent column right after nameAndAttributes and the
         * table's index and value columns last.
         */
        private static void addFields(List<Field> fields) {
            fields.add(nameField);
            fields.add(anyNameField);
            fields.add(nameAndAttributesField);

            ParentContainer.addFields(fields);

            fields.add(levelField);
            fields.add(iconField);
            fields.add(descriptionField);

            AssignedValueHoldersContainer.addFields(fields);
        }


        /**
         * Returns its argument unchanged, so a ResourceException can be built inline and thrown in
         * one throw statement.
         */
        private static ResourceException passThrough(ResourceException exception) {
            return exception;
        }

        /**
         * Writes the parent reference as a single path column on the main writer; it has no rows
         * of its own, so fillRowData is empty.
         */
        public static class ParentContainer implements Response {

            private final ResponseWriter writer;

            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setFolderOrPartnerGroup(@Nullable FolderOrPartnerGroup data) {
                // A null parent is written as URIPath.NIL, so the column gets a value either way.
                writer.setData(parentField, (data == null) ? URIPath.NIL : data.getPath());
            }

            private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);


            public void fillRowData() {}

            private static void addFields(List<Field> fields) {
                fields.add(parentField);
            }

        }

        /**
         * Writes the data for one table row per element: a running index and the element's path.
         */
        public static class AssignedValueHoldersContainer implements Response {

            private final ResponseWriter tableWriter;

            /**
             * Starts at 0 and is never reset, so it is one counter per container instance, shared
             * by every call on it.
             */
            private int rowIndex = 0;

            private AssignedValueHoldersContainer(ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
            }

            public void setRQLConsolidatableElement(@Nullable RQLConsolidatableElement data) {
                // Post-increment: the first element written gets index 0, the second 1, and so on.
                tableWriter.setData(indexField, Int32.valueOf(rowIndex++));
                tableWriter.setData(assignedValueHoldersField, (data == null) ? URIPath.NIL : data.getPath());
            }

            private static final DataField<URIPath> assignedValueHoldersField = DataField.valueOf("assignedValueHolders", URIPath.TYPE, true);

            private static final IndexField indexField = new IndexField("assignedValueHoldersIndex");
            private static final TableField tableField = new TableField("assignedValueHoldersContainer", indexField, assignedValueHoldersField);

            public void fillRowData() {}

            private static void addFields(List<Field> fields) {
                fields.add(indexField);
                fields.add(assignedValueHoldersField);
            }

        }

    }

    /**
     * Request wrapper for updating objects of type LegalEntityPartnerRQLCapable
     */
    public static class Update implements Request {

        private final RequestReader reader;

        /**
         * Reader for the nested assignedValueHolders table, taken from the main reader once the
         * columns have been checked.
         */
        private final RequestReader assignedValueHoldersReader;

        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;

            List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            // Columns are checked against the declared list before the nested table reader is
            // taken, and checkSingleRow is then applied to the top-level reader.
            this.reader.checkColumns(fields.toArray(new Field[fields.size()]));

            this.assignedValueHoldersReader = reader.getReader(tableField);

            this.reader.checkSingleRow();
        }

        public NameAndAttributes getNameAndAttributes(NameAndAttributes defaultValue) throws ResourceException {
            return reader.getData(nameAndAttributesField, defaultValue);
        }
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);

        public FolderOrPartnerGroup getParent(FolderOrPartnerGroup defaultValue) throws ResourceException {
            // Reads with a null default so that an absent parent can be detected; only then is the
            // caller's default returned, otherwise the path is loaded as a FolderOrPartnerGroup.
            URIPath path = reader.getData(parentField, null);
            return (path == null) ? defaultValue : ResourceUtil.loadResource(FolderOrPartnerGroup.class, path);
        }
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);


        public Symbol getIcon(Symbol defaultValue) throws ResourceException {
            return reader.getData(iconField, defaultValue);
        }
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);

        public Binary getDescription(Binary defaultValue) throws ResourceException {
            return reader.getData(descriptionField, defaultValue);
        }
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);

        /**
         * A null iterator from the nested reader is returned as null; otherwise the paths are
         * wrapped so that each element is loaded only when next is called.
         */
        public @Nullable Iterator<RQLConsolidatableElement> getAssignedValueHoldersIteratorOrNull() throws ResourceException {
            final Iterator<URIPath> urlIterator = assignedValueHoldersReader.getDataIterator(assignedValueHoldersField);

            if (urlIterator == null) {
                return null;
            }

            return new Iterator<RQLConsolidatableElement>() {
                @Override
                public boolean hasNext() {
                    return urlIterator.hasNext();
                }

                @Override
                public RQLConsolidatableElement next() {
                    URIPath path = urlIterator.next();

                    try {
                        return ResourceUtil.loadResource(RQLConsolidatableElement.class, path);
                    } catch (ResourceException e) {
                        // Iterator.next cannot throw the checked ResourceException, so a failed
                        // load surfaces as an unchecked IllegalStateException with the original as
                        // its cause.
                        throw new IllegalStateException(e);
                    }
                }
            };
        }

        private static final DataField<URIPath> assignedValueHoldersField = DataField.valueOf("assignedValueHolders", URIPath.TYPE, false);
        private static final IndexField indexField = new IndexField("assignedValueHoldersIndex", false);
        /**
         * This table layout is used both for checkColumns, through addFields, and to obtain
         * assignedValueHoldersReader.
         */
        private static final TableField tableField = new TableField("assignedValueHolders", indexField, assignedValueHoldersField);

        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        /**
         * The table goes into the list as one TableField rather than as its separate index and
         * value columns.
         */
        private static void addFields(List<Field> fields) {
            fields.add(nameAndAttributesField);
            fields.add(parentField);
            fields.add(iconField);
            fields.add(descriptionField);
            fields.add(tableField);
        }

        private static ResourceException passThrough(ResourceException exception) {
            return exception;
        }
    }

}
