/*
 * Deletes facts of one category inside a write access on a model. The static entry point creates a
 * lock owner and wraps the work in a write access. Inside that access it builds the executor and
 * calls the inherited applyFacts. Category-specific behaviour comes from an additional executor
 * looked up through FactsExecutorManager. The constructor uses it to compute the field group
 * scope, and the column handler list is delegated to it with that scope.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.SummaKeys;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.imdb.locking.LockOwner;
import ln.imdb.string.ModelKey;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.Nullable;

public class DeleteFactsExecutor extends ChangeFactsExecutor {

	/**
	 * Computed once in the constructor from the request properties and passed along each time the
	 * column handlers are requested.
	 */
	private final String fieldGroupScope;

	public static void executeDeleteFacts(
			final ModelKey modelKey,
			final String categoryName,
			@Nullable final InputStream csvInputCube,
			@Nullable final InputStream csvInputTable,
			final String userName,
			final String accessName,
			final Map<String, List<String>> properties,
			final boolean deactivatePermissionCheck)
			throws LNActionException
	{
		// The identifier joins the import-data lock type and a random UUID, so each call gets its
		// own lock owner; a null user name falls back to a fixed name.
		final LockOwner exclusiveChangeFactsExecutorLockOwner =
				LockOwner.createIdentifierLockOwner(
						userName == null ? "deleteFactsUser" : userName,
						SummaKeys.Constants.LockType.IMPORT_DATA.toString() + ";" + UUID.randomUUID()
						);
		// Only the first value of the category property is read, and only for the access
		// description text; a missing property shows as null there.
		final String category = properties.get("category") != null ? properties.get("category").get(0) : null;

		executeWriteAccess(modelKey, new SarahWriteAccess(accessName,
				"ChangeFactsExecutor.changeFacts (cat=" + category + ")", //$NON-NLS-1$//$NON-NLS-2$
				WriteTransaction.ExecutionPriority.NORMAL,
				exclusiveChangeFactsExecutorLockOwner)
		{
			@Override
			protected void execute()
					throws Exception
			{
				// The executor is built inside execute, so reading the streams and applying the
				// facts happen within the write access and under the same lock owner.
				new DeleteFactsExecutor(categoryName, csvInputCube, csvInputTable, userName, properties)
						.applyFacts(deactivatePermissionCheck, exclusiveChangeFactsExecutorLockOwner);
			}
		});
	}

	DeleteFactsExecutor(
			final String nameOfCategory,
			final InputStream csvInputCube,
			final InputStream csvInputTable,
			final String userName,
			final Map<String, List<String>> properties)
	{
		super(nameOfCategory, csvInputCube, csvInputTable, userName, properties);
		final FactsExecutorManager.AdditionalDeleteFactsExecutor additionalExecutor
				= FactsExecutorManager.findAdditionalExecutor(getCategory());
		// An unknown category fails construction at once, before any fact is read, with a
		// display-formatted German message naming the category.
		if (additionalExecutor != null) {
			fieldGroupScope = additionalExecutor.calculateFieldGroupScope(properties);
		} else {
			throw new IllegalArgumentException(DisplayDataFormatContextManager.toDisplayString(
					UIText.textDE("Die Kategorie '%1' wird nicht unterstützt! " +
							"Bitte geben Sie eine gültige Kategorie an.").param("%1", Text.safeValueOf(getCategory())).build()));
		}
	}

	@Override
	public List<AbstractColumnHandler<? extends FactsHandler<?>>> getFactsColumnHandlerList(List<String> headerNames) throws LNActionException {
		final String category = getCategory();
		// The additional executor is looked up again by category rather than kept from the
		// constructor; a failed lookup here raises an LNActionException instead of an
		// IllegalArgumentException.
		final FactsExecutorManager.AdditionalDeleteFactsExecutor additionalExecutor
				= FactsExecutorManager.findAdditionalExecutor(category);
		if (additionalExecutor != null) {
			return additionalExecutor.getFactsColumnHandlerList(category,
					headerNames, fieldGroupScope);
		} else {
			throw LNActionException.createInternalError(
					UIText.textDE("Die Kategorie '%1' wird nicht unterstützt! " +
							"Bitte geben Sie eine gültige Kategorie an.")
							.param("%1", Text.safeValueOf(getCategory()))
							.build());
		}
	}

}
