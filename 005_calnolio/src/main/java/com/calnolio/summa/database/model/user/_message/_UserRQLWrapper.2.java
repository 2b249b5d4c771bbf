package com.calnolio.summa.database.model.user._message;

import java.util.Iterator;
import java.util.List;

import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

/**
 * Abstract with no members of its own; it only groups the nested response types.
 */
public abstract class _UserRQLWrapper {

    public static class Read implements Response {

        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);

        private final ResponseWriter responseWriter;
        private final ResponseWriter tableWriter;

        private final UserConfiguration userConfiguration;

        private Iterator<? extends DataLevelPermissions> dataLevelPermissionsIterator;

        /* Class for "AccessPermissions" */
        public static class AccessPermissions implements Response {

            /**
             * All three sub-blocks share this writer, so their permission values go to the same
             * response. Each sub-block takes its own table writer from it in its constructor.
             */
            private AccessPermissions(ResponseWriter responseWriter) {
                this.responseWriter = responseWriter;
                this.accessableByClientAndExcel = new AccessableByClientAndExcel(this.responseWriter);
                this.accessableByXMLAandHTTP = new AccessableByXMLAandHTTP(this.responseWriter);
                this.accessableByRQL = new AccessableByRQL(this.responseWriter);
            }

            private final ResponseWriter responseWriter;
            private final AccessableByClientAndExcel accessableByClientAndExcel;
            private final AccessableByXMLAandHTTP accessableByXMLAandHTTP;
            private final AccessableByRQL accessableByRQL;

            /* Interface for "AccessableByClientAndExcel" */
            public AccessableByClientAndExcel getAccessableByClientAndExcel() {
                return this.accessableByClientAndExcel;
            }

            /* Interface for "AccessableByXMLAandHTTP" */
            public AccessableByXMLAandHTTP getAccessableByXMLAandHTTP() {
                return this.accessableByXMLAandHTTP;
            }

            /* Interface for "AccessableByRQL" */
            public AccessableByRQL getAccessableByRQL() {
                return this.accessableByRQL;
            }

            /* Sub-class for "AccessableByClientAndExcel" */
            public static class AccessableByClientAndExcel implements Response {

                /**
                 * The "accessPermissions.accessableByClientAndExcel." prefix keeps these names
                 * apart from the matching fields of the other two blocks.
                 */
                private static final DataField<Bool> permissionField = DataField.valueOf("accessPermissions.accessableByClientAndExcel.permission", Bool.TYPE, true);
                private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByClientAndExcel.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByClientAndExcel.userGroup", Name.TYPE, true);

                private AccessableByClientAndExcel(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                }

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                /* Utility methods for permissionField */
                public void setPermission(Bool permission) {
                    this.responseWriter.setData(permissionField, permission);
                }
                /**
                 * Wraps the primitive with Bool.valueOf; the Bool overload above passes its value
                 * on as given.
                 */
                public void setPermission(boolean permission) {
                    this.responseWriter.setData(permissionField, Bool.valueOf(permission));
                }

                private Iterator<? extends Name> userGroupIterator;

                /* Utility methods for userGroupField */
                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Consumes the iterator given to setUserGroupIterator without resetting it, so a
                 * second call finds it exhausted and writes one empty row. A null iterator throws
                 * mandatoryDataMissing for the user group field before anything is written.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if (this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroupField);
                        }
                    } catch (ResourceException cve) {
                        throw asResourceException(cve);
                    }
                    // Indices start at zero and rise by one per element, in iterator order.
                    int index = 0;
                    boolean next;
                    // The body runs at least once, so an empty iterator still gives exactly one
                    // write(false), with no user group or index set. For groups A, B, C it writes
                    // rows 0, 1, 2 with write(true), write(true), write(false): the flag is true
                    // only while more elements remain.
                    do {
                        next = false;
                        if (this.userGroupIterator.hasNext()) {
                            Name userGroupElem = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroupField, userGroupElem);
                            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (this.userGroupIterator.hasNext()) {
                                next = true;
                            }
                        }
                        this.tableWriter.write(next);
                    } while (next);
                }

                /* IMPLEMENTATION UTILITY FUNCTIONS FOR WRITING */

                private static void addFields(List<Field> fields) {
                    fields.add(permissionField);
                    fields.add(userGroupIndexField);
                    fields.add(userGroupField);
                }

                private static ResourceException asResourceException(ResourceException cve) {
                    return cve;
                }

            }

            /* Sub-class for "AccessableByXMLAandHTTP" */
            public static class AccessableByXMLAandHTTP implements Response {

                /**
                 * The "accessPermissions.accessableByXMLAandHTTP." prefix keeps these names apart
                 * from the matching fields of the other two blocks.
                 */
                private static final DataField<Bool> permissionField = DataField.valueOf("accessPermissions.accessableByXMLAandHTTP.permission", Bool.TYPE, true);
                private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByXMLAandHTTP.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByXMLAandHTTP.userGroup", Name.TYPE, true);

                private AccessableByXMLAandHTTP(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                }

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                /* Utility methods for permissionField */
                public void setPermission(Bool permission) {
                    this.responseWriter.setData(permissionField, permission);
                }
                /**
                 * Wraps the primitive with Bool.valueOf; the Bool overload above passes its value
                 * on as given.
                 */
                public void setPermission(boolean permission) {
                    this.responseWriter.setData(permissionField, Bool.valueOf(permission));
                }

                private Iterator<? extends Name> userGroupIterator;

                /* Utility methods for userGroupField */
                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Same row rules as AccessableByClientAndExcel.fillRowData: a null iterator
                 * throws, an empty one writes one write(false) row, and the last row is written
                 * with false.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if (this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroupField);
                        }
                    } catch (ResourceException cve) {
                        throw asResourceException(cve);
                    }
                    int index = 0;
                    boolean next;
                    do {
                        next = false;
                        if (this.userGroupIterator.hasNext()) {
                            Name userGroupElem = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroupField, userGroupElem);
                            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (this.userGroupIterator.hasNext()) {
                                next = true;
                            }
                        }
                        this.tableWriter.write(next);
                    } while (next);
                }

                /* IMPLEMENTATION UTILITY FUNCTIONS FOR WRITING */

                private static void addFields(List<Field> fields) {
                    fields.add(permissionField);
                    fields.add(userGroupIndexField);
                    fields.add(userGroupField);
                }

                private static ResourceException asResourceException(ResourceException cve) {
                    return cve;
                }

            }

            /* Sub-class for "AccessableByRQL" */
            public static class AccessableByRQL implements Response {

                /**
                 * The "accessPermissions.accessableByRQL." prefix keeps these names apart from the
                 * matching fields of the other two blocks.
                 */
                private static final DataField<Bool> permissionField = DataField.valueOf("accessPermissions.accessableByRQL.permission", Bool.TYPE, true);
                private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByRQL.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByRQL.userGroup", Name.TYPE, true);

                private AccessableByRQL(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                }

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                /* Utility methods for permissionField */
                public void setPermission(Bool permission) {
                    this.responseWriter.setData(permissionField, permission);
                }
                /**
                 * Wraps the primitive with Bool.valueOf; the Bool overload above passes its value
                 * on as given.
                 */
                public void setPermission(boolean permission) {
                    this.responseWriter.setData(permissionField, Bool.valueOf(permission));
                }

                private Iterator<? extends Name> userGroupIterator;

                /* Utility methods for userGroupField */
                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Same row rules as AccessableByClientAndExcel.fillRowData: a null iterator
                 * throws, an empty one writes one write(false) row, and the last row is written
                 * with false.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if (this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroupField);
                        }
                    } catch (ResourceException cve) {
                        throw asResourceException(cve);
                    }
                    int index = 0;
                    boolean next;
                    do {
                        next = false;
                        if (this.userGroupIterator.hasNext()) {
                            Name userGroupElem = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroupField, userGroupElem);
                            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (this.userGroupIterator.hasNext()) {
                                next = true;
                            }
                        }
                        this.tableWriter.write(next);
                    } while (next);
                }

                /* IMPLEMENTATION UTILITY FUNCTIONS FOR WRITING */

                private static void addFields(List<Field> fields) {
                    fields.add(permissionField);
                    fields.add(userGroupIndexField);
                    fields.add(userGroupField);
                }

                private static ResourceException asResourceException(ResourceException cve) {
                    return cve;
                }

            }

            /**
             * Writes nothing and does not call the sub-blocks' fillRowData, so each of those must
             * be called on its own.
             */
            public void fillRowData() throws ResourceException {
                /* no table data */
            }

            /**
             * Adds nine fields: the three blocks in this order, each as permission, index, user
             * group.
             */
            private static void addFields(List<Field> fields) {
                AccessableByClientAndExcel.addFields(fields);
                AccessableByXMLAandHTTP.addFields(fields);
                AccessableByRQL.addFields(fields);
            }

        }

    }

}
