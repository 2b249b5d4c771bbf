/*
 * Holds the typed response that ConnectionRQLCapable.read fills. It declares a fixed set of ten
 * columns: name, display name, icon and seven connection settings. The constructor hands them to
 * the ResponseWriter before anything else happens. Each setter then writes one value into its
 * column through the same writer. fillRowData adds nothing, so a field that no setter touches gets
 * no value from this class.
 */
package com.calnolio.summa.database.model.connection.rql._message;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

public abstract class _ConnectionRQLCapable {

    /**
     * An instance is only usable with the writer given to its constructor, because every setter
     * writes through that writer.
     */
    public static class Read implements Response {

        /**
         * The string passed to each DataField is the column name the client sees. For example,
         * sessionIdField is published as "sessionID", not "sessionId".
         */
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);

        // connection node specific properties
        private static final DataField<Text> driverJavaClassNameField = DataField.valueOf("driverJavaClassName", Text.TYPE, true);
        private static final DataField<Text> urlField = DataField.valueOf("url", Text.TYPE, true);
        private static final DataField<Text> userNameField = DataField.valueOf("userName", Text.TYPE, true);
        private static final DataField<Text> passwordField = DataField.valueOf("password", Text.TYPE, true);
        private static final DataField<Text> catalogNameField = DataField.valueOf("catalogName", Text.TYPE, true);
        private static final DataField<Text> schemaNameField = DataField.valueOf("schemaName", Text.TYPE, true);
        private static final DataField<Text> sessionIdField = DataField.valueOf("sessionID", Text.TYPE, true);

        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            // addFields fills the list in a fixed order, and toArray keeps that order, so the
            // writer receives the columns exactly as listed there.
            List<Field> fields = new LinkedList<>();
            addFields(fields);
            // Columns are registered in the constructor so they exist before any setter calls
            // writer.setData.
            writer.setColumns(fields.toArray(new Field[fields.size()]));
        }

        /**
         * Setters can be called in any order. Each one targets its own column through its static
         * DataField.
         */
        public void setName(Name value) {
            writer.setData(nameField, value);
        }

        public void setAnyName(AnyName value) {
            writer.setData(anyNameField, value);
        }

        public void setIcon(Symbol value) {
            writer.setData(iconField, value);
        }

        public void setDriverJavaClassName(Text value) {
            writer.setData(driverJavaClassNameField, value);
        }

        public void setUrl(Text value) {
            writer.setData(urlField, value);
        }

        public void setUserName(Text value) {
            writer.setData(userNameField, value);
        }

        public void setPassword(Text value) {
            writer.setData(passwordField, value);
        }

        public void setCatalogName(Text value) {
            writer.setData(catalogNameField, value);
        }

        public void setSchemaName(Text value) {
            writer.setData(schemaNameField, value);
        }

        public void setSessionID(Text value) {
            writer.setData(sessionIdField, value);
        }

        /**
         * Does nothing. Row values reach the writer only when callers invoke the setters.
         */
        @Override
        public void fillRowData() throws ResourceException {
        }

        /**
         * Reordering these adds reorders the response columns, because this list becomes the
         * column array.
         */
        private static void addFields(List<Field> fields) {
            fields.add(nameField);
            fields.add(anyNameField);
            fields.add(iconField);
            fields.add(driverJavaClassNameField);
            fields.add(urlField);
            fields.add(userNameField);
            fields.add(passwordField);
            fields.add(catalogNameField);
            fields.add(schemaNameField);
            fields.add(sessionIdField);
        }
    }
}
