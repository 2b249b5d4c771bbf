package com.calnolio.sarah.database.model.workspace.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Applies the values of an RQL update. A name or symbol that was not sent (null) leaves the
 * element as it is, a NIL one is refused; a parent must be given. Otherwise the update runs.
 */
public final class RQLParameterUpdateHelper {

	private RQLParameterUpdateHelper() {
	}

	public static void updateName(@Nullable Name name, @NotNull Runnable update) {
		checkNotNilAndRun(name, update, "Name");
	}

	public static void updateGlobalName(@Nullable Name name, @NotNull Runnable update) {
		checkNotNilAndRun(name, update, "Elementname im uiName");
	}

	public static void updateSymbol(@Nullable Symbol symbol, @NotNull Runnable update) {
		checkNotNilAndRun(symbol, update, "Symbol");
	}

	/**
	 * @throws IllegalUserActionException if no parent is given (an element can't lose its parent)
	 */
	public static <T> void updateParent(@Nullable T parent, @NotNull Runnable update, @NotNull String elementName) {
		if (parent == null) {
			throw new IllegalUserActionException((Data) UIText.textDE("Das Elternelement von Element '%1' kann nicht gelöscht werden!")
					.param("%1", Text.safeValueOf(elementName)).build());
		}
		update.run();
	}

	private static void checkNotNilAndRun(@Nullable Data<?> value, Runnable update, String elementName) {
		if (value == null) {
			return;
		}
		if (value.isNIL()) {
			RQLUtil.throwNilInvalidUpdateException(elementName);
		}
		update.run();
	}
}
