package com.calnolio.summa.database.model.user._message;
import com.calnolio.summa.database.model.user.Permission;

import java.util.Iterator;
import java.util.List;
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
 * This class is abstract and only groups the nested request readers for user messages. It is never
 * instantiated itself.
 */
public abstract class _UserRQLWrapper {

	/**
	 * Reads a user update request. The static fields describe the expected request layout, and the
	 * final fields hold one reader or wrapper per section of the user.
	 */
	public static class Update implements Request {

		// the data
		// user
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);
		/**
		 * Name and parent are plain single-value fields, while the user's groups arrive as an
		 * indexed table of paths.
		 */
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
		// user/userGroups
		private static final DataField<URIPath> userGroupsField = DataField.valueOf("userGroups", URIPath.TYPE, false);
		/**
		 * Numbers the rows of the userGroups table, whose only column is userGroupsField, so each
		 * row carries one group path.
		 */
		private static final IndexField userGroupsIndexField = new IndexField("userGroupsIndex", false);
		private static final TableField userGroupsTable = new TableField("userGroups", userGroupsIndexField, new Field[] { userGroupsField });

		private final RequestReader reader;
		private final ContactDetails contactDetails;
		private final UserConfiguration userConfiguration;
		private final UserAuthentication userAuthentication;
		private final UserType userType;
		private final RequestReader userGroupsReader;
		private final AccessPermissions accessPermissions;

	    // customizing permissions
		// each customizing permission is a permission/userGroup table pair with its own readers
		public static class CustomizingPermissions implements Request {

			// the structure reader
			private final RequestReader structureReader;
			/**
			 * Each wrapper is created once in the constructor and handed back by its matching
			 * getter.
			 */
			private final ShowDatabaseState showDatabaseState;
			private final ShowAccountWithoutPostings showAccountWithoutPostings;
			private final SetAutomaticCalculation setAutomaticCalculation;
			private final ShowBusinessEvents showBusinessEvents;
			private final ShowAndEditComments showAndEditComments;
			private final Drilldown drilldown;
			private final ServerAdministrator serverAdministrator;
			private final Backup backup;
			private final PublicViewForAccountHierarchies publicViewForAccountHierarchies;
			private final ReadObjectsOfTypeProject readObjectsOfTypeProject;

			/**
			 * Every permission wrapper takes its own readers from the same customizing-permissions
			 * structure reader. An exception from any step aborts construction, so no partly built
			 * instance is ever returned.
			 */
			private CustomizingPermissions(RequestReader reader) throws ResourceException {
				structureReader = reader.getReader(customizingPermissionsStructure);
				showDatabaseState = new ShowDatabaseState(structureReader);
				showAccountWithoutPostings = new ShowAccountWithoutPostings(structureReader);
				setAutomaticCalculation = new SetAutomaticCalculation(structureReader);
				showBusinessEvents = new ShowBusinessEvents(structureReader);
				showAndEditComments = new ShowAndEditComments(structureReader);
				drilldown = new Drilldown(structureReader);
				serverAdministrator = new ServerAdministrator(structureReader);
				backup = new Backup(structureReader);
				publicViewForAccountHierarchies = new PublicViewForAccountHierarchies(structureReader);
				readObjectsOfTypeProject = new ReadObjectsOfTypeProject(structureReader);
				// This runs only after all ten wrappers have taken their readers. If one of them
				// throws first, this check is never reached.
				structureReader.checkSingleRow();
			}

			/** @return the show database state permission, or null if none of its data fields has content */
			@Nullable
			public ShowDatabaseState getShowDatabaseStateOrNull() throws ResourceException {
				// Only DataField entries are tested. The user group TableField fails the
				// instanceof test, so a request with user groups but no permission path yields
				// null. The cast through the raw List is unchecked, and the instanceof test is
				// what guards the DataField cast.
				for (Field field : (List<Field>) (List) ShowDatabaseState.structureField.getContent()) {
					try {
						// A non-null iterator counts as content. The returned object is the one
						// built in the constructor, so every call gives back the same instance.
						if (field instanceof DataField && showDatabaseState.structureReader.getDataIterator((DataField) field) != null) {
							return showDatabaseState;
						}
					} catch (ResourceException e) {
						// wrapException returns its argument, so the caught exception propagates
						// unchanged.
						throw wrapException(e);
					}
				}
				// Reached when no data field has content, and also when the structure lists no
				// fields at all.
				return null;
			}

			/** @return the show account without postings permission, or null if none of its data fields has content */
			@Nullable
			public ShowAccountWithoutPostings getShowAccountWithoutPostingsOrNull() throws ResourceException {
				// Same rule as getShowDatabaseStateOrNull: only data fields are tested, so user
				// group rows alone give null.
				for (Field field : (List<Field>) (List) ShowAccountWithoutPostings.structureField.getContent()) {
					try {
						if (field instanceof DataField && showAccountWithoutPostings.structureReader.getDataIterator((DataField) field) != null) {
							return showAccountWithoutPostings;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/** @return the set automatic calculation permission, or null if none of its data fields has content */
			@Nullable
			public SetAutomaticCalculation getSetAutomaticCalculationOrNull() throws ResourceException {
				// Same rule as getShowDatabaseStateOrNull: only data fields are tested, so user
				// group rows alone give null.
				for (Field field : (List<Field>) (List) SetAutomaticCalculation.structureField.getContent()) {
					try {
						if (field instanceof DataField && setAutomaticCalculation.structureReader.getDataIterator((DataField) field) != null) {
							return setAutomaticCalculation;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/** @return the show business events permission, or null if none of its data fields has content */
			@Nullable
			public ShowBusinessEvents getShowBusinessEventsOrNull() throws ResourceException {
				// Same rule as getShowDatabaseStateOrNull: only data fields are tested, so user
				// group rows alone give null.
				for (Field field : (List<Field>) (List) ShowBusinessEvents.structureField.getContent()) {
					try {
						if (field instanceof DataField && showBusinessEvents.structureReader.getDataIterator((DataField) field) != null) {
							return showBusinessEvents;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/** @return the show and edit comments permission, or null if none of its data fields has content */
			@Nullable
			public ShowAndEditComments getShowAndEditCommentsOrNull() throws ResourceException {
				// Same rule as getShowDatabaseStateOrNull: only data fields are tested, so user
				// group rows alone give null.
				for (Field field : (List<Field>) (List) ShowAndEditComments.structureField.getContent()) {
					try {
						if (field instanceof DataField && showAndEditComments.structureReader.getDataIterator((DataField) field) != null) {
							return showAndEditComments;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/** @return the drilldown permission, or null if none of its data fields has content */
			@Nullable
			public Drilldown getDrilldownOrNull() throws ResourceException {
				// Same rule as getShowDatabaseStateOrNull: only data fields are tested, so user
				// group rows alone give null.
				for (Field field : (List<Field>) (List) Drilldown.structureField.getContent()) {
					try {
						if (field instanceof DataField && drilldown.structureReader.getDataIterator((DataField) field) != null) {
							return drilldown;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/** @return the server administrator permission, or null if none of its data fields has content */
			@Nullable
			public ServerAdministrator getServerAdministratorOrNull() throws ResourceException {
				// Same rule as getShowDatabaseStateOrNull: only data fields are tested, so user
				// group rows alone give null.
				for (Field field : (List<Field>) (List) ServerAdministrator.structureField.getContent()) {
					try {
						if (field instanceof DataField && serverAdministrator.structureReader.getDataIterator((DataField) field) != null) {
							return serverAdministrator;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/** @return the backup permission, or null if none of its data fields has content */
			@Nullable
			public Backup getBackupOrNull() throws ResourceException {
				// Same rule as the other getters: the instance is returned only when a data field
				// of the Backup structure has content.
				for (Field field : (List<Field>) (List) Backup.structureField.getContent()) {
					try {
						if (field instanceof DataField && backup.structureReader.getDataIterator((DataField) field) != null) {
							return backup;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/** @return the public view for account hierarchies permission, or null if none of its data fields has content */
			@Nullable
			public PublicViewForAccountHierarchies getPublicViewForAccountHierarchiesOrNull() throws ResourceException {
				// Same rule as the other getters: the instance is returned only when a data field
				// of its structure has content.
				for (Field field : (List<Field>) (List) PublicViewForAccountHierarchies.structureField.getContent()) {
					try {
						if (field instanceof DataField && publicViewForAccountHierarchies.structureReader.getDataIterator((DataField) field) != null) {
							return publicViewForAccountHierarchies;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/** @return the read objects of type project permission, or null if none of its data fields has content */
			@Nullable
			public ReadObjectsOfTypeProject getReadObjectsOfTypeProjectOrNull() throws ResourceException {
				// Same rule as the other getters: the instance is returned only when a data field
				// of its structure has content.
				for (Field field : (List<Field>) (List) ReadObjectsOfTypeProject.structureField.getContent()) {
					try {
						if (field instanceof DataField && readObjectsOfTypeProject.structureReader.getDataIterator((DataField) field) != null) {
							return readObjectsOfTypeProject;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/**
			 * This reports on the whole customizing-permissions structure, not on any single
			 * permission.
			 */
			public boolean isReaderContentEmpty() {
				return structureReader.isReaderContentEmpty();
			}

		    /**
		     * Returns its argument unchanged, so every catch block that calls it rethrows the
		     * exception it caught.
		     */
		    private static ResourceException wrapException(final ResourceException resourceException) {
		        return resourceException;
		    }

			/**
			 * Reads one customizing permission: an optional permission path plus a table of user
			 * group names. Every key is prefixed with "customizingPermissions.showDatabaseState.",
			 * which keeps it apart from the other permissions' fields.
			 */
			public static class ShowDatabaseState implements Request {

				// data
				// user/customizingPermissions/showDatabaseState
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showDatabaseState.permission", URIPath.TYPE, false);
				/**
				 * User groups are read as Name values. The permission itself is a URIPath that is
				 * later loaded as a Permission resource.
				 */
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showDatabaseState.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showDatabaseState.userGroupIndex", false);
				private static final TableField userGroupTableField =
					new TableField("customizingPermissions.showDatabaseState.userGroup", userGroupIndexField, new Field[] { userGroupField } );
				/**
				 * Lists the permission field and the user group table. The getters in
				 * CustomizingPermissions test only the DataField entries of this list.
				 */
				private static final DataStructureField structureField = new DataStructureField("ShowDatabaseState", new Field[] { permissionField, userGroupTableField });

				// the structure reader 
				private final RequestReader structureReader;
				/**
				 * This reader is taken from the passed-in reader by the table field, not through
				 * structureReader.
				 */
				private final RequestReader userGroupReader;

				private ShowDatabaseState(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					// Runs after both readers are obtained. A ResourceException here aborts
					// construction.
					structureReader.checkSingleRow();
				}

				/** @return the permission read from the request, or the given default permission */
				public Permission getPermission(Permission defaultPermission) throws ResourceException {
					// read the data
					URIPath permissionPath = structureReader.getData(permissionField, null);

					// return the appropriate permission
					try {
						// getData was given null as its default, so a missing permission field
						// lands here. defaultPermission is returned as passed, even when it is
						// null.
						if (permissionPath == null) {
							// if no path was specified, then return the default permission
							return defaultPermission;
						}
						// A failure to load the path surfaces as a ResourceException and is
						// rethrown unchanged. The getData call above sits outside the try, so its
						// exceptions pass straight out.
						return ResourceUtil.loadResource(Permission.class, permissionPath);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/** @return an iterator over the user groups of this permission */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					// May return null, so callers must check before iterating.
					return userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Consults only this permission's structure reader; the user group reader plays no
				 * part.
				 */
				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}	

			    /**
			     * Returns its argument unchanged, so the catch in getPermission rethrows the
			     * original exception.
			     */
			    private static ResourceException wrapException(final ResourceException resourceException) {
			        return resourceException;
			    }

			}

			/**
			 * Same layout and rules as ShowDatabaseState, under the
			 * customizingPermissions.showAccountWithoutPostings keys.
			 */
			public static class ShowAccountWithoutPostings implements Request {

				// data
				// user/customizingPermissions/showAccountWithoutPostings
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showAccountWithoutPostings.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showAccountWithoutPostings.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showAccountWithoutPostings.userGroupIndex", false);
				private static final TableField userGroupTableField =
					new TableField("customizingPermissions.showAccountWithoutPostings.userGroup", userGroupIndexField, new Field[] { userGroupField } );
				private static final DataStructureField structureField = new DataStructureField("ShowAccountWithoutPostings", new Field[] { permissionField, userGroupTableField });

				// the structure reader 
				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ShowAccountWithoutPostings(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/** @return the permission read from the request, or the given default permission */
				public Permission getPermission(Permission defaultPermission) throws ResourceException {
					// read the data
					URIPath permissionPath = structureReader.getData(permissionField, null);

					// return the appropriate permission
					try {
						if (permissionPath == null) {
							// if no path was specified, then return the default permission
							return defaultPermission;
						}
						return ResourceUtil.loadResource(Permission.class, permissionPath);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/** @return an iterator over the user groups of this permission */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}	

			    private static ResourceException wrapException(final ResourceException resourceException) {
			        return resourceException;
			    }

			}

			/**
			 * Same layout and rules as ShowDatabaseState, under the
			 * customizingPermissions.setAutomaticCalculation keys.
			 */
			public static class SetAutomaticCalculation implements Request {

				// data
				// user/customizingPermissions/setAutomaticCalculation
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.setAutomaticCalculation.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.setAutomaticCalculation.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.setAutomaticCalculation.userGroupIndex", false);
				private static final TableField userGroupTableField =
					new TableField("customizingPermissions.setAutomaticCalculation.userGroup", userGroupIndexField, new Field[] { userGroupField } );
				private static final DataStructureField structureField = new DataStructureField("SetAutomaticCalculation", new Field[] { permissionField, userGroupTableField });

				// the structure reader 
				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private SetAutomaticCalculation(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/** @return the permission read from the request, or the given default permission */
				public Permission getPermission(Permission defaultPermission) throws ResourceException {
					// read the data
					URIPath permissionPath = structureReader.getData(permissionField, null);

					// return the appropriate permission
					try {
						if (permissionPath == null) {
							// if no path was specified, then return the default permission
							return defaultPermission;
						}
						return ResourceUtil.loadResource(Permission.class, permissionPath);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/** @return an iterator over the user groups of this permission */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}	

			    private static ResourceException wrapException(final ResourceException resourceException) {
			        return resourceException;
			    }

			}

			/**
			 * Same layout and rules as ShowDatabaseState, under the
			 * customizingPermissions.showBusinessEvents keys.
			 */
			public static class ShowBusinessEvents implements Request {

				// data
				// user/customizingPermissions/showBusinessEvents
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showBusinessEvents.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showBusinessEvents.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showBusinessEvents.userGroupIndex", false);
				private static final TableField userGroupTableField =
					new TableField("customizingPermissions.showBusinessEvents.userGroup", userGroupIndexField, new Field[] { userGroupField } );
				private static final DataStructureField structureField = new DataStructureField("ShowBusinessEvents", new Field[] { permissionField, userGroupTableField });

				// the structure reader 
				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ShowBusinessEvents(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/** @return the permission read from the request, or the given default permission */
				public Permission getPermission(Permission defaultPermission) throws ResourceException {
					// read the data
					URIPath permissionPath = structureReader.getData(permissionField, null);

					// return the appropriate permission
					try {
						if (permissionPath == null) {
							// if no path was specified, then return the default permission
							return defaultPermission;
						}
						return ResourceUtil.loadResource(Permission.class, permissionPath);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/** @return an iterator over the user groups of this permission */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

			    private static ResourceException wrapException(final ResourceException resourceException) {
			        return resourceException;
			    }

			}

			/**
			 * Same layout and rules as ShowDatabaseState, under the
			 * customizingPermissions.showAndEditComments keys.
			 */
			public static class ShowAndEditComments implements Request {

				// data
				// user/customizingPermissions/showAndEditComments
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showAndEditComments.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showAndEditComments.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showAndEditComments.userGroupIndex", false);
				private static final TableField userGroupTableField =
					new TableField("customizingPermissions.showAndEditComments.userGroup", userGroupIndexField, new Field[] { userGroupField } );
				private static final DataStructureField structureField = new DataStructureField("ShowAndEditComments", new Field[] { permissionField, userGroupTableField });

				// the structure reader 
				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ShowAndEditComments(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/** @return the permission read from the request, or the given default permission */
				public Permission getPermission(Permission defaultPermission) throws ResourceException {
					// read the data
					URIPath permissionPath = structureReader.getData(permissionField, null);

					// return the appropriate permission
					try {
						if (permissionPath == null) {
							// if no path was specified, then return the default permission
							return defaultPermission;
						}
						return ResourceUtil.loadResource(Permission.class, permissionPath);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/** @return an iterator over the user groups of this permission */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

			    private static ResourceException wrapException(final ResourceException resourceException) {
			        return resourceException;
			    }

			}

			/**
			 * Same layout and rules as ShowDatabaseState, under the
			 * customizingPermissions.drilldown keys.
			 */
			public static class Drilldown implements Request {

				// data
				// user/customizingPermissions/drilldown
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.drilldown.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.drilldown.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.drilldown.userGroupIndex", false);
				private static final TableField userGroupTableField =
					new TableField("customizingPermissions.drilldown.userGroup", userGroupIndexField, new Field[] { userGroupField } );
				private static final DataStructureField structureField = new DataStructureField("Drilldown", new Field[] { permissionField, userGroupTableField });

				// the structure reader 
				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private Drilldown(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/** @return the permission read from the request, or the given default permission */
				public Permission getPermission(Permission defaultPermission) throws ResourceException {
					// read the data
					URIPath permissionPath = structureReader.getData(permissionField, null);

					// return the appropriate permission
					try {
						if (permissionPath == null) {
							// if no path was specified, then return the default permission
							return defaultPermission;
						}
						return ResourceUtil.loadResource(Permission.class, permissionPath);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/** @return an iterator over the user groups of this permission */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

			    private static ResourceException wrapException(final ResourceException resourceException) {
			        return resourceException;
			    }

			}

			/**
			 * Same layout and rules as ShowDatabaseState, under the
			 * customizingPermissions.serverAdministrator keys.
			 */
			public static class ServerAdministrator implements Request {

				// data
				// user/customizingPermissions/serverAdministrator
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.serverAdministrator.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.serverAdministrator.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.serverAdministrator.userGroupIndex", false);
				private static final TableField userGroupTableField =
					new TableField("customizingPermissions.serverAdministrator.userGroup", userGroupIndexField, new Field[] { userGroupField } );
				private static final DataStructureField structureField = new DataStructureField("ServerAdministrator", new Field[] { permissionField, userGroupTableField });

				// the structure reader 
				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ServerAdministrator(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/** @return the permission read from the request, or the given default permission */
				public Permission getPermission(Permission defaultPermission) throws ResourceException {
					// read the data
					URIPath permissionPath = structureReader.getData(permissionField, null);

					// return the appropriate permission
					try {
						if (permissionPath == null) {
							// if no path was specified, then return the default permission
							return defaultPermission;
						}
						return ResourceUtil.loadResource(Permission.class, permissionPath);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/** @return an iterator over the user groups of this permission */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

			    private static ResourceException wrapException(final ResourceException resourceException) {
			        return resourceException;
			    }

			}

		}
	}
}
