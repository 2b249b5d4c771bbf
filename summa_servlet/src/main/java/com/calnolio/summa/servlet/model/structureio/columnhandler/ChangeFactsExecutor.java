/*
 * Deletes and then imports facts from up to four CSV streams (cube and table, each for delete and
 * import) inside one write access on the model's database. executeDeleteAndImportFacts builds a
 * lock owner for the call, sets a transaction context holding the collection ID from the id URL
 * property, then runs a DeleteFactsExecutor followed by a WriteFactsExecutor. Each executor's
 * applyFacts finds the additional change executor registered for the category and hands it the
 * streams and itself; subclasses supply the column handlers. Database failures become
 * LNActionException, and one thrown inside the access is rethrown unwrapped.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.summa.servlet.model.structureio.Constants;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.SummaKeys;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.locking.LockOwner;
import ln.imdb.string.ModelKey;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.Nullable;

/**
 *	executor, which executes a combination of {@link com.calnolio.summa.servlet.model.structureio.columnhandler.DeleteFactsExecutor} and {@link WriteFactsExecutor}
 *
 */
public abstract class ChangeFactsExecutor {

	private final InputStream cubeInputStream;
	private final InputStream tableInputStream;
	private final String encoding;
	private Map<String, List<String>> urlProperties;
	private final String userName;
	private final String category;

	/**
	 * Executes the change of facts.
	 */
	public static void executeDeleteAndImportFacts(ModelKey modelKey, final String encoding,
												   @Nullable final InputStream deleteCSVInputCubeStream,
												   @Nullable final InputStream importCSVInputCubeStream,
												   @Nullable final InputStream deleteCSVInputTableStream,
												   @Nullable final InputStream importCSVInputTableStream,
												   final String userName,
												   final String requestIdentifier,
												   final Map<String, List<String>> urlProperties,
												   final boolean deactivatePermissionCheck)
			throws LNActionException {
		// The random UUID suffix gives each call its own lock owner identifier; a null user name
		// falls back to "changeFactsUser".
		final LockOwner exclusiveChangeFactsExecutorLockOwner = LockOwner.createIdentifierLockOwner(
				userName == null ? "changeFactsUser" : userName, SummaKeys.Constants.LockType.IMPORT_DATA.toString() + ";" + UUID.randomUUID());
		// Only the first value of the category property is used; it is null when the property is
		// absent.
		final String category = urlProperties.get(Constants.URL_PROPERTY_CATEGORY) != null ? urlProperties.get(Constants.URL_PROPERTY_CATEGORY).get(0) : null;

		executeWriteAccess(modelKey, new SarahWriteAccess(requestIdentifier, "ChangeFactsExecutor.changeFacts (cat=" + category + ")",
					  WriteTransaction.ExecutionPriority.NORMAL,
					  exclusiveChangeFactsExecutorLockOwner) {
					@Override
					protected void execute() throws Exception {
						try {
							// The id URL property must be present with a numeric first value,
							// otherwise the access fails before any delete or import runs.
							Transaction.current().setContext(Transaction.current(), "instanceDocumentCollectionOid", Long.parseLong(urlProperties.get(Constants.URL_PROPERTY_ID).get(0)));
							boolean deleteCube = deleteCSVInputCubeStream != null || deleteCSVInputTableStream != null;
							boolean writeCube = importCSVInputCubeStream != null || importCSVInputTableStream != null;
							// True only when the delete cube and import table streams are given
							// and the other two are null; then the delete sees ignore_update_tasks
							// mapped to null, in every other case to an empty list.
							boolean ignoreUpdateTasksInDelete = deleteCSVInputCubeStream != null && deleteCSVInputTableStream == null
									&& importCSVInputCubeStream == null && importCSVInputTableStream != null;
							if (deleteCube) {
								if (ignoreUpdateTasksInDelete) {
									// These puts change the caller's urlProperties map, so it must
									// be mutable.
									urlProperties.put(Constants.URL_PROPERTY_IGNORE_UPDATE_TASKS, null);
								} else {
									urlProperties.put(Constants.URL_PROPERTY_IGNORE_UPDATE_TASKS, Collections.<String>emptyList());
								}
								// The delete runs before the import, in the same write access and
								// with the same lock owner.
								new DeleteFactsExecutor(encoding, deleteCSVInputCubeStream, deleteCSVInputTableStream, userName, urlProperties).applyFacts(deactivatePermissionCheck, exclusiveChangeFactsExecutorLockOwner);
							}
							if (writeCube) {
								if (importCSVInputCubeStream != null) {
									// For the import, ignore_update_tasks maps to null whenever a
									// cube import stream exists, otherwise to an empty list.
									urlProperties.put(Constants.URL_PROPERTY_IGNORE_UPDATE_TASKS, null);
								} else {
									urlProperties.put(Constants.URL_PROPERTY_IGNORE_UPDATE_TASKS, Collections.<String>emptyList());
								}
								new WriteFactsExecutor(encoding,importCSVInputCubeStream,importCSVInputTableStream,userName,urlProperties).applyFacts(deactivatePermissionCheck, exclusiveChangeFactsExecutorLockOwner);
							}

						} finally {
							Transaction.current().removeContext(Transaction.current(), "instanceDocumentCollectionOid");
						}
					}
				}
		);
	}

	/**
	 * Runs the access on the model's base IMDB; timeouts and database errors become internal
	 * errors, and a wrapped LNActionException is rethrown as it is so its specific message reaches
	 * the caller.
	 */
	static void executeWriteAccess(ModelKey modelKey, SarahWriteAccess sarahWriteAccess) throws LNActionException {
		try {
			IMDBManager.instance()
					  .getBaseIMDB(modelKey)
					  .getDatabaseAccessExecutor()
					  .execute(sarahWriteAccess);
		} catch (TimeoutException e) {
			throw LNActionException.createInternalError(e);
		} catch (DatabaseException e) {
			throw LNActionException.createInternalError(e);
		} catch (DatabaseAccessException e) {
			// exceptions shall be properly re-mapped
			if (e.getTargetException() instanceof LNActionException) {
				throw (LNActionException) e.getTargetException();
			} else {
				// Any other wrapped cause is reported with its own message as global text.
				throw LNActionException.createInternalError(UITextBlock.textGlobal(e.getTargetException().getMessage()).build(), e);
			}
		}
	}

	protected ChangeFactsExecutor(String encoding, InputStream cubeInputStream,
								  InputStream tableInputStream,
								  String userName,
								  Map<String,List<String>> urlProperties) {
		this.encoding = encoding;
		this.cubeInputStream = cubeInputStream;
		this.tableInputStream = tableInputStream;
		this.userName = userName;
		this.category = urlProperties.get(Constants.URL_PROPERTY_CATEGORY) != null ? urlProperties.get(Constants.URL_PROPERTY_CATEGORY).get(0) : null;
		// Shallow copy: the map is new, so later puts by the static method do not reach an
		// executor already built, but the value lists are shared with the caller.
		this.urlProperties = new HashMap<String, List<String>>();
		this.urlProperties.putAll(urlProperties);
	}

	/**
	 * Gets the list of columnhandlers for this Facts object
	 *
	 * @param headerLine		Headerline, which is needed to create the {@link AbstractColumnHandler}
	 */
	public abstract List<AbstractColumnHandler<? extends FactsHandler<?>>> getFactsColumnHandlerList(List<String> headerLine)
		throws LNActionException;

	String getCategory() {
		return category;
	}

	/**
	 * This is the main method of this class. By calling the method this object gets the facts from the given inputcsv
	 * files and updates them in the database
	 *
	 * @param passwordCheckDeactivated	boolean, if the permission check shall be deactivated
	 */
	void applyFacts(boolean passwordCheckDeactivated,LockOwner changeFactsLockOwner) throws LNActionException {
		// When no executor is registered for the category the call fails with an
		// unsupported-category error; otherwise the registered executor does all the work,
		// receiving the stored properties, both streams, the encoding, the lock owner and this
		// object.
		FactsExecutorManager.AdditionalChangeFactsExecutor executorService = FactsExecutorManager.getAdditionalChangeFactsExecutor(category);
		if (executorService != null) {
			executorService.changeFacts(urlProperties, passwordCheckDeactivated, cubeInputStream,
					tableInputStream, this, encoding, category, changeFactsLockOwner, userName);
		} else {
			throw LNActionException.createInternalError(UIText.textDE("Die Kategorie '%1' wird nicht unterstützt! Bitte geben Sie eine gültige Kategorie an.")
					.param("%1", Text.safeValueOf(category)).build());
        }
	}

}
