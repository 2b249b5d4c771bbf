package com.calnolio.summa.database.model.financial;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.DebitCreditType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The debit/credit sides of the value holders of position trees, by object ID, taken when a
 * tree is built or read so that they need not be derived through the parents again.
 */
public final class FinancialPositionDebitCreditCache {

	private final Map<Long, DebitCreditType> sides = new ConcurrentHashMap<>();

	/** Takes the side of every position and account below (and including) the root. */
	public void updateDebitCreditCache(@NotNull FinancialPosition root, @NotNull Function<? super ValueHolder, DebitCreditType> sideOf) {
		put(root, sideOf);
		for (Account account : root.getAccounts()) {
			put(account, sideOf);
		}
		for (Position child : root.getChildren()) {
			if (child instanceof FinancialPosition) {
				updateDebitCreditCache((FinancialPosition) child, sideOf);
			} else if (child instanceof ValueHolder) {
				put((ValueHolder) child, sideOf);
			}
		}
	}

	private void put(ValueHolder valueHolder, Function<? super ValueHolder, DebitCreditType> sideOf) {
		DebitCreditType side = sideOf.apply(valueHolder);
		long oid = ((Identifiable) valueHolder).getObjectID();
		if (side != null) {
			sides.put(oid, side);
		} else {
			sides.remove(oid);
		}
	}

	/** The cached side of the value holder, or null if its tree was not taken. */
	@Nullable
	public DebitCreditType getDebitCreditType(@NotNull ValueHolder valueHolder) {
		return sides.get(((Identifiable) valueHolder).getObjectID());
	}
}
