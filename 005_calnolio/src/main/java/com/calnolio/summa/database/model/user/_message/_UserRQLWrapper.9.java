package com.calnolio.summa.database.model.user._message;
import com.calnolio.summa.database.model.user.Permission;

import java.util.Iterator;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.DataStructureField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

/**
 * A set of classes each of which are wrappers for RQL Request objects.
 */
@SuppressWarnings( "unused" )
public abstract class _UserRQLWrapper {

   public static class Update implements Request {

      private static final TableField userGroupsTable = new TableField( "userGroups", userGroupsIndexField, new Field[] { userGroupsField } );

      /**
       * Wraps the "TranslationPermissions" structure, with one nested wrapper per translation
       * permission plus ManageTranslations. The constructor is private, so instances are created
       * only by code inside _UserRQLWrapper.
       */
      public static class TranslationPermissions implements Request {

         /**
          * Each child's structure is listed here. A child added to this list also needs a field, a
          * constructor call and a getter, because the getters probe these same child structures.
          */
         private static final DataStructureField translationPermissionsStructure =
            new DataStructureField(
               "TranslationPermissions",
               new Field[] {
                  TranslateEN.structure,
                  TranslateEN_US.structure,
                  TranslateFR.structure,
                  TranslateNL.structure,
                  TranslateRU.structure,
                  TranslateZH.structure,
                  TranslateES.structure,
                  ManageTranslations.structure });
         /**
          * Scoped to translationPermissionsStructure and shared as the parent reader of every
          * child wrapper.
          */
         private final RequestReader reader;

         private TranslationPermissions(RequestReader reader)
            throws ResourceException {
            // Every child is given this scoped reader rather than the one passed in, so each
            // child's structure lookup resolves inside the TranslationPermissions structure.
            this.reader = reader.getReader(translationPermissionsStructure);
            translateEN = new TranslateEN(this.reader);
            translateEN_US = new TranslateEN_US(this.reader);
            translateFR = new TranslateFR(this.reader);
            translateNL = new TranslateNL(this.reader);
            translateRU = new TranslateRU(this.reader);
            translateZH = new TranslateZH(this.reader);
            translateES = new TranslateES(this.reader);
            manageTranslations = new ManageTranslations(this.reader);
            // The single-row check runs only after all eight children are constructed. A
            // ResourceException from any child constructor is thrown first, and this check is then
            // not reached.
            this.reader.checkSingleRow();
         }

         private final TranslateEN translateEN;

         /**
          * Return the "translateEN" object or null if it isn't represented in the reader
          *
          * @return the "translateEN" object or null
          */
         @Nullable
         public TranslateEN getTranslateENOrNull()
            throws ResourceException {
            // Presence is decided only by the DataField entries of the child structure, and any
            // entry that is not a DataField never makes this return the child. The probe goes
            // through the child's own scoped reader. The first field with a non-null iterator
            // returns the child, and null comes back when no field has one.
            for (Field field : TranslateEN.structure.getContent()) {
               try {
                  if (field instanceof DataField<?>) {
                     if (translateEN.reader.getDataIterator((DataField<?>) field) != null) {
                        return translateEN;
                     }
                  }
               }
               catch (ResourceException error) {
                  // The exception is rethrown unchanged, so callers see exactly what
                  // getDataIterator raised.
                  throw passThrough(error);
               }
            }
            return null;
         }

         private final TranslateEN_US translateEN_US;

         /**
          * Return the "translateEN_US" object or null if it isn't represented in the reader
          *
          * @return the "translateEN_US" object or null
          */
         @Nullable
         public TranslateEN_US getTranslateEN_USOrNull()
            throws ResourceException {
            // This is the same presence probe as getTranslateENOrNull, run over the TranslateEN_US
            // structure and its reader.
            for (Field field : TranslateEN_US.structure.getContent()) {
               try {
                  if (field instanceof DataField<?>) {
                     if (translateEN_US.reader.getDataIterator((DataField<?>) field) != null) {
                        return translateEN_US;
                     }
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
            }
            return null;
         }

         private final TranslateFR translateFR;

         /**
          * Return the "translateFR" object or null if it isn't represented in the reader
          *
          * @return the "translateFR" object or null
          */
         @Nullable
         public TranslateFR getTranslateFROrNull()
            throws ResourceException {
            // This is the same presence probe as getTranslateENOrNull, run over the TranslateFR
            // structure and its reader.
            for (Field field : TranslateFR.structure.getContent()) {
               try {
                  if (field instanceof DataField<?>) {
                     if (this.translateFR.reader.getDataIterator((DataField<?>) field) != null) {
                        return this.translateFR;
                     }
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
            }
            return null;
         }

         private final TranslateNL translateNL;

         /**
          * Return the "translateNL" object or null if it isn't represented in the reader
          *
          * @return the "translateNL" object or null
          */
         @Nullable
         public TranslateNL getTranslateNLOrNull()
            throws ResourceException {
            // This is the same presence probe as getTranslateENOrNull, run over the TranslateNL
            // structure and its reader.
            for (Field field : TranslateNL.structure.getContent()) {
               try {
                  if (field instanceof DataField<?>) {
                     if (translateNL.reader.getDataIterator((DataField<?>) field) != null) {
                        return translateNL;
                     }
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
            }
            return null;
         }

         private final TranslateRU translateRU;

         /**
          * Return the "translateRU" object or null if it isn't represented in the reader
          *
          * @return the "translateRU" object or null
          */
         @Nullable
         public TranslateRU getTranslateRUOrNull()
            throws ResourceException {
            // This is the same presence probe as getTranslateENOrNull, run over the TranslateRU
            // structure and its reader.
            for (Field field : TranslateRU.structure.getContent()) {
               try {
                  if (field instanceof DataField<?>) {
                     if (translateRU.reader.getDataIterator((DataField<?>) field) != null) {
                        return translateRU;
                     }
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
            }
            return null;
         }

         private final TranslateZH translateZH;

         /**
          * Return the "translateZH" object or null if it isn't represented in the reader
          *
          * @return the "translateZH" object or null
          */
         @Nullable
         public TranslateZH getTranslateZHOrNull()
            throws ResourceException {
            // This is the same presence probe as getTranslateENOrNull, run over the TranslateZH
            // structure and its reader.
            for (Field field : TranslateZH.structure.getContent()) {
               try {
                  if (field instanceof DataField<?>) {
                     if (translateZH.reader.getDataIterator((DataField<?>) field) != null) {
                        return translateZH;
                     }
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
            }
            return null;
         }

         private final TranslateES translateES;

         /**
          * Return the "translateES" object or null if it isn't represented in the reader
          *
          * @return the "translateES" object or null
          */
         @Nullable
         public TranslateES getTranslateESOrNull()
            throws ResourceException {
            // This is the same presence probe as getTranslateENOrNull, run over the TranslateES
            // structure and its reader.
            for (Field field : TranslateES.structure.getContent()) {
               try {
                  if (field instanceof DataField<?>) {
                     if (translateES.reader.getDataIterator((DataField<?>) field) != null) {
                        return translateES;
                     }
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
            }
            return null;
         }

         private final ManageTranslations manageTranslations;

         /**
          * Return the "ManageTranslations" object or null if it isn't represented in the reader
          *
          * @return the "ManageTranslations" object or null
          */
         @Nullable
         public ManageTranslations getManageTranslationsOrNull()
            throws ResourceException {
            // This is the same presence probe as getTranslateENOrNull, run over the
            // ManageTranslations structure and its reader.
            for (Field field : ManageTranslations.structure.getContent()) {
               try {
                  if (field instanceof DataField<?>) {
                     if (manageTranslations.reader.getDataIterator((DataField<?>) field) != null) {
                        return manageTranslations;
                     }
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
            }
            return null;
         }

         /**
          * This reflects only the TranslationPermissions reader; the child wrappers are not
          * consulted.
          */
         @Override
         public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
         }

         // Returns the exception unchanged so that it can be rethrown
         private static ResourceException passThrough(ResourceException error) {
            return error;
         }

         /**
          * Holds one permission path plus a table of user group names under the
          * "translationPermissions.translateEN" prefix. The classes below repeat this shape, each
          * with its own prefix.
          */
         public static class TranslateEN implements Request {

            /**
             * The field names carry the full dotted path from translationPermissions, while the
             * structure name below is the bare class name.
             */
            private static final DataField<URIPath> permissionField = DataField.valueOf( "translationPermissions.translateEN.permission", URIPath.TYPE, false );
            private static final DataField<Name> userGroupField = DataField.valueOf( "translationPermissions.translateEN.userGroup", Name.TYPE, false );
            private static final IndexField userGroupIndexField = new IndexField( "translationPermissions.translateEN.userGroupIndex", false );
            private static final TableField userGroupTable = new TableField( "translationPermissions.translateEN.userGroup", userGroupIndexField, new Field[] { userGroupField } );

            private static final DataStructureField structure =
               new DataStructureField(
                  "TranslateEN",
                  new Field[] {
                     permissionField,
                     userGroupTable });
            private final RequestReader reader;
            private final RequestReader userGroupReader;

            private TranslateEN(RequestReader reader)
               throws ResourceException {
               this.reader = reader.getReader(structure);
               // This uses the constructor parameter, which shadows the field. The user group
               // table is therefore resolved against the enclosing TranslationPermissions reader,
               // not against this.reader, which is scoped to the TranslateEN structure.
               this.userGroupReader = reader.getReader(userGroupTable);
               // The row check applies only to the structure reader; userGroupReader is not
               // checked here.
               this.reader.checkSingleRow();
            }

            /**
             * Returns defaultValue when no permission path is present; otherwise loads the
             * Permission that the path points to.
             */
            public Permission getPermission(Permission defaultValue)
               throws ResourceException {
               // Passing a null default turns an absent permission into null, which selects
               // defaultValue. The default is returned as given, so it may itself be null.
               URIPath uriPath = reader.getData(permissionField, null);
               // Only the null check sits inside the try. A ResourceException from getData above
               // or from loadResource below reaches the caller directly.
               try {
                  if (uriPath == null) {
                     return defaultValue;
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
               // The path is resolved each time this is called, and this class keeps no loaded
               // Permission.
               return ResourceUtil.loadResource(Permission.class, uriPath);
            }

            /**
             * Return the iterator for the {@link DataField} "userGroup" or null if that field is not represented in this wrapped request
             */
            @Nullable
            public Iterator<Name> getUserGroupIteratorOrNull()
               throws ResourceException {
               // This reads through userGroupReader, so the result follows the enclosing reader
               // that the table was resolved against, not this.reader.
               return  userGroupReader.getDataIterator(userGroupField);
            }

            @Override
            public boolean isReaderContentEmpty() {
               return reader.isReaderContentEmpty();
            }

            // Returns the exception unchanged so that it can be rethrown
            private static ResourceException passThrough(ResourceException error) {
               return error;
            }
         }

         /**
          * This has the same layout and behaviour as TranslateEN, keyed under
          * "translationPermissions.translateEN_US".
          */
         public static class TranslateEN_US implements Request {

            private static final DataField<URIPath> permissionField = DataField.valueOf( "translationPermissions.translateEN_US.permission", URIPath.TYPE, false );
            private static final DataField<Name> userGroupField = DataField.valueOf( "translationPermissions.translateEN_US.userGroup", Name.TYPE, false );
            private static final IndexField userGroupIndexField = new IndexField( "translationPermissions.translateEN_US.userGroupIndex", false );
            private static final TableField userGroupTable = new TableField( "translationPermissions.translateEN_US.userGroup", userGroupIndexField, new Field[] { userGroupField } );

            private static final DataStructureField structure =
               new DataStructureField(
                  "TranslateEN_US",
                  new Field[] {
                     permissionField,
                     userGroupTable });
            private final RequestReader reader;
            private final RequestReader userGroupReader;

            private TranslateEN_US(RequestReader reader)
               throws ResourceException {
               this.reader = reader.getReader(structure);
               // As in TranslateEN, the parameter shadows the field here, so the table reader
               // comes from the enclosing reader and not from this.reader.
               this.userGroupReader = reader.getReader(userGroupTable);
               this.reader.checkSingleRow();
            }

            /**
             * Returns defaultValue, which may be null, when no path is present. Exceptions from
             * getData and loadResource propagate unchanged.
             */
            public Permission getPermission(Permission defaultValue)
               throws ResourceException {
               URIPath uriPath = reader.getData(permissionField, null);
               try {
                  if (uriPath == null) {
                     return defaultValue;
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
               return ResourceUtil.loadResource(Permission.class, uriPath);
            }

            /**
             * Return the iterator for the {@link DataField} "userGroup" or null if that field is not represented in this wrapped request
             */
            @Nullable
            public Iterator<Name> getUserGroupIteratorOrNull()
               throws ResourceException {
               return  userGroupReader.getDataIterator(userGroupField);
            }

            @Override
            public boolean isReaderContentEmpty() {
               return reader.isReaderContentEmpty();
            }

            // Returns the exception unchanged so that it can be rethrown
            private static ResourceException passThrough(ResourceException error) {
               return error;
            }
         }

         /**
          * This has the same layout and behaviour as TranslateEN, keyed under
          * "translationPermissions.translateFR".
          */
         public static class TranslateFR implements Request {

            private static final DataField<URIPath> permissionField = DataField.valueOf( "translationPermissions.translateFR.permission", URIPath.TYPE, false );
            private static final DataField<Name> userGroupField = DataField.valueOf( "translationPermissions.translateFR.userGroup", Name.TYPE, false );
            private static final IndexField userGroupIndexField = new IndexField( "translationPermissions.translateFR.userGroupIndex", false );
            private static final TableField userGroupTable = new TableField( "translationPermissions.translateFR.userGroup", userGroupIndexField, new Field[] { userGroupField } );

            private static final DataStructureField structure =
               new DataStructureField(
                  "TranslateFR",
                  new Field[] {
                     permissionField,
                     userGroupTable });
            private final RequestReader reader;
            private final RequestReader userGroupReader;

            private TranslateFR(RequestReader reader)
               throws ResourceException {
               this.reader = reader.getReader(structure);
               // As in TranslateEN, the parameter shadows the field here, so the table reader
               // comes from the enclosing reader and not from this.reader.
               this.userGroupReader = reader.getReader(userGroupTable);
               this.reader.checkSingleRow();
            }

            /**
             * Returns defaultValue, which may be null, when no path is present. Exceptions from
             * getData and loadResource propagate unchanged.
             */
            public Permission getPermission(Permission defaultValue)
               throws ResourceException {
               URIPath uriPath = reader.getData(permissionField, null);
               try {
                  if (uriPath == null) {
                     return defaultValue;
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
               return ResourceUtil.loadResource(Permission.class, uriPath);
            }

            /**
             * Return the iterator for the {@link DataField} "userGroup" or null if that field is not represented in this wrapped request
             */
            @Nullable
            public Iterator<Name> getUserGroupIteratorOrNull()
               throws ResourceException {
               return  userGroupReader.getDataIterator(userGroupField);
            }

            @Override
            public boolean isReaderContentEmpty() {
               return reader.isReaderContentEmpty();
            }

            // Returns the exception unchanged so that it can be rethrown
            private static ResourceException passThrough(ResourceException error) {
               return error;
            }
         }

         /**
          * This has the same layout and behaviour as TranslateEN, keyed under
          * "translationPermissions.translateNL".
          */
         public static class TranslateNL implements Request {

            private static final DataField<URIPath> permissionField = DataField.valueOf( "translationPermissions.translateNL.permission", URIPath.TYPE, false );
            private static final DataField<Name> userGroupField = DataField.valueOf( "translationPermissions.translateNL.userGroup", Name.TYPE, false );
            private static final IndexField userGroupIndexField = new IndexField( "translationPermissions.translateNL.userGroupIndex", false );
            private static final TableField userGroupTable = new TableField( "translationPermissions.translateNL.userGroup", userGroupIndexField, new Field[] { userGroupField } );

            private static final DataStructureField structure =
               new DataStructureField(
                  "TranslateNL",
                  new Field[] {
                     permissionField,
                     userGroupTable });
            private final RequestReader reader;
            private final RequestReader userGroupReader;

            private TranslateNL(RequestReader reader)
               throws ResourceException {
               this.reader = reader.getReader(structure);
               // As in TranslateEN, the parameter shadows the field here, so the table reader
               // comes from the enclosing reader and not from this.reader.
               this.userGroupReader = reader.getReader(userGroupTable);
               this.reader.checkSingleRow();
            }

            /**
             * Returns defaultValue, which may be null, when no path is present. Exceptions from
             * getData and loadResource propagate unchanged.
             */
            public Permission getPermission(Permission defaultValue)
               throws ResourceException {
               URIPath uriPath = reader.getData(permissionField, null);
               try {
                  if (uriPath == null) {
                     return defaultValue;
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
               return ResourceUtil.loadResource(Permission.class, uriPath);
            }

            /**
             * Return the iterator for the {@link DataField} "userGroup" or null if that field is not represented in this wrapped request
             */
            @Nullable
            public Iterator<Name> getUserGroupIteratorOrNull()
               throws ResourceException {
               return  userGroupReader.getDataIterator(userGroupField);
            }

            @Override
            public boolean isReaderContentEmpty() {
               return reader.isReaderContentEmpty();
            }

            // Returns the exception unchanged so that it can be rethrown
            private static ResourceException passThrough(ResourceException error) {
               return error;
            }
         }

         /**
          * This has the same layout and behaviour as TranslateEN, keyed under
          * "translationPermissions.translateRU".
          */
         public static class TranslateRU implements Request {

            private static final DataField<URIPath> permissionField = DataField.valueOf( "translationPermissions.translateRU.permission", URIPath.TYPE, false );
            private static final DataField<Name> userGroupField = DataField.valueOf( "translationPermissions.translateRU.userGroup", Name.TYPE, false );
            private static final IndexField userGroupIndexField = new IndexField( "translationPermissions.translateRU.userGroupIndex", false );
            private static final TableField userGroupTable = new TableField( "translationPermissions.translateRU.userGroup", userGroupIndexField, new Field[] { userGroupField } );

            private static final DataStructureField structure =
               new DataStructureField(
                  "TranslateRU",
                  new Field[] {
                     permissionField,
                     userGroupTable });
            private final RequestReader reader;
            private final RequestReader userGroupReader;

            private TranslateRU(RequestReader reader)
               throws ResourceException {
               this.reader = reader.getReader(structure);
               // As in TranslateEN, the parameter shadows the field here, so the table reader
               // comes from the enclosing reader and not from this.reader.
               this.userGroupReader = reader.getReader(userGroupTable);
               this.reader.checkSingleRow();
            }

            /**
             * Returns defaultValue, which may be null, when no path is present. Exceptions from
             * getData and loadResource propagate unchanged.
             */
            public Permission getPermission(Permission defaultValue)
               throws ResourceException {
               URIPath uriPath = reader.getData(permissionField, null);
               try {
                  if (uriPath == null) {
                     return defaultValue;
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
               return ResourceUtil.loadResource(Permission.class, uriPath);
            }

            /**
             * Return the iterator for the {@link DataField} "userGroup" or null if that field is not represented in this wrapped request
             */
            @Nullable
            public Iterator<Name> getUserGroupIteratorOrNull()
               throws ResourceException {
               return  userGroupReader.getDataIterator(userGroupField);
            }

            @Override
            public boolean isReaderContentEmpty() {
               return reader.isReaderContentEmpty();
            }

            // Returns the exception unchanged so that it can be rethrown
            private static ResourceException passThrough(ResourceException error) {
               return error;
            }
         }

         /**
          * This has the same layout and behaviour as TranslateEN, keyed under
          * "translationPermissions.translateZH".
          */
         public static class TranslateZH implements Request {

            private static final DataField<URIPath> permissionField = DataField.valueOf( "translationPermissions.translateZH.permission", URIPath.TYPE, false );
            private static final DataField<Name> userGroupField = DataField.valueOf( "translationPermissions.translateZH.userGroup", Name.TYPE, false );
            private static final IndexField userGroupIndexField = new IndexField( "translationPermissions.translateZH.userGroupIndex", false );
            private static final TableField userGroupTable = new TableField( "translationPermissions.translateZH.userGroup", userGroupIndexField, new Field[] { userGroupField } );

            private static final DataStructureField structure =
               new DataStructureField(
                  "TranslateZH",
                  new Field[] {
                     permissionField,
                     userGroupTable });
            private final RequestReader reader;
            private final RequestReader userGroupReader;

            private TranslateZH(RequestReader reader)
               throws ResourceException {
               this.reader = reader.getReader(structure);
               // As in TranslateEN, the parameter shadows the field here, so the table reader
               // comes from the enclosing reader and not from this.reader.
               this.userGroupReader = reader.getReader(userGroupTable);
               this.reader.checkSingleRow();
            }

            /**
             * Returns defaultValue, which may be null, when no path is present. Exceptions from
             * getData and loadResource propagate unchanged.
             */
            public Permission getPermission(Permission defaultValue)
               throws ResourceException {
               URIPath uriPath = reader.getData(permissionField, null);
               try {
                  if (uriPath == null) {
                     return defaultValue;
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
               return ResourceUtil.loadResource(Permission.class, uriPath);
            }

            /**
             * Return the iterator for the {@link DataField} "userGroup" or null if that field is not represented in this wrapped request
             */
            @Nullable
            public Iterator<Name> getUserGroupIteratorOrNull()
               throws ResourceException {
               return  userGroupReader.getDataIterator(userGroupField);
            }

            @Override
            public boolean isReaderContentEmpty() {
               return reader.isReaderContentEmpty();
            }

            // Returns the exception unchanged so that it can be rethrown
            private static ResourceException passThrough(ResourceException error) {
               return error;
            }
         }

         /**
          * This has the same layout and behaviour as TranslateEN, keyed under
          * "translationPermissions.translateES".
          */
         public static class TranslateES implements Request {

            private static final DataField<URIPath> permissionField = DataField.valueOf( "translationPermissions.translateES.permission", URIPath.TYPE, false );
            private static final DataField<Name> userGroupField = DataField.valueOf( "translationPermissions.translateES.userGroup", Name.TYPE, false );
            private static final IndexField userGroupIndexField = new IndexField( "translationPermissions.translateES.userGroupIndex", false );
            private static final TableField userGroupTable = new TableField( "translationPermissions.translateES.userGroup", userGroupIndexField, new Field[] { userGroupField } );

            private static final DataStructureField structure =
               new DataStructureField(
                  "TranslateES",
                  new Field[] {
                     permissionField,
                     userGroupTable });
            private final RequestReader reader;
            private final RequestReader userGroupReader;

            private TranslateES(RequestReader reader)
               throws ResourceException {
               this.reader = reader.getReader(structure);
               // As in TranslateEN, the parameter shadows the field here, so the table reader
               // comes from the enclosing reader and not from this.reader.
               this.userGroupReader = reader.getReader(userGroupTable);
               this.reader.checkSingleRow();
            }

            /**
             * Returns defaultValue, which may be null, when no path is present. Exceptions from
             * getData and loadResource propagate unchanged.
             */
            public Permission getPermission(Permission defaultValue)
               throws ResourceException {
               URIPath uriPath = reader.getData(permissionField, null);
               try {
                  if (uriPath == null) {
                     return defaultValue;
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
               return ResourceUtil.loadResource(Permission.class, uriPath);
            }

            /**
             * Return the iterator for the {@link DataField} "userGroup" or null if that field is not represented in this wrapped request
             */
            @Nullable
            public Iterator<Name> getUserGroupIteratorOrNull()
               throws ResourceException {
               return  userGroupReader.getDataIterator(userGroupField);
            }

            @Override
            public boolean isReaderContentEmpty() {
               return reader.isReaderContentEmpty();
            }

            // Returns the exception unchanged so that it can be rethrown
            private static ResourceException passThrough(ResourceException error) {
               return error;
            }
         }

         /**
          * This has the same layout and behaviour as TranslateEN, keyed under
          * "translationPermissions.manageTranslations".
          */
         public static class ManageTranslations implements Request {

            private static final DataField<URIPath> permissionField = DataField.valueOf( "translationPermissions.manageTranslations.permission", URIPath.TYPE, false );
            private static final DataField<Name> userGroupField = DataField.valueOf( "translationPermissions.manageTranslations.userGroup", Name.TYPE, false );
            private static final IndexField userGroupIndexField = new IndexField( "translationPermissions.manageTranslations.userGroupIndex", false );
            private static final TableField userGroupTable = new TableField( "translationPermissions.manageTranslations.userGroup", userGroupIndexField, new Field[] { userGroupField } );

            private static final DataStructureField structure =
               new DataStructureField(
                  "ManageTranslations",
                  new Field[] {
                     permissionField,
                     userGroupTable });
            private final RequestReader reader;
            private final RequestReader userGroupReader;

            private ManageTranslations(RequestReader reader)
               throws ResourceException {
               this.reader = reader.getReader(structure);
               // As in TranslateEN, the parameter shadows the field here, so the table reader
               // comes from the enclosing reader and not from this.reader.
               this.userGroupReader = reader.getReader(userGroupTable);
               this.reader.checkSingleRow();
            }

            /**
             * Returns defaultValue, which may be null, when no path is present. Exceptions from
             * getData and loadResource propagate unchanged.
             */
            public Permission getPermission(Permission defaultValue)
               throws ResourceException {
               URIPath uriPath = reader.getData(permissionField, null);
               try {
                  if (uriPath == null) {
                     return defaultValue;
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
               return ResourceUtil.loadResource(Permission.class, uriPath);
            }

            /**
             * Return the iterator for the {@link DataField} "userGroup" or null if that field is not represented in this wrapped request
             */
            @Nullable
            public Iterator<Name> getUserGroupIteratorOrNull()
               throws ResourceException {
               return  userGroupReader.getDataIterator(userGroupField);
            }

            @Override
            public boolean isReaderContentEmpty() {
               return reader.isReaderContentEmpty();
            }

            // Returns the exception unchanged so that it can be rethrown
            private static ResourceException passThrough(ResourceException error) {
               return error;
            }
         }
      }
   }
}
