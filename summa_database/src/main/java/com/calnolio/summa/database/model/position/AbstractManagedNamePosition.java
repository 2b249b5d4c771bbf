/*
 * Base class for positions that use their own name as the name to manage and whose parent is a
 * financial position. Subclasses must define how they sort. The class gathers account type owners
 * from itself and from its subtree.
 */
package com.calnolio.summa.database.model.position;

import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.accounttype.AccountTypeOwner;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractManagedNamePosition extends Position implements ValueHolder, ManagedNameIdentifiable, DefaultObjectGraphMember {

	private static int defaultIndex = 0;

	protected AbstractManagedNamePosition() {
	}

	protected AbstractManagedNamePosition(LNElement xmlNode) {
		super(xmlNode);
	}

	protected AbstractManagedNamePosition(long pageNumber, NameData nameData) {
		super(pageNumber, nameData);
	}

	/**
	 * @return the name of this position as the name to manage
	 */
	@NotNull
	@Override
	public Optional<@NotNull String> getOptionalNameToManage() {
		// Optional.of throws a NullPointerException if the name string is null, so a position with
		// no name cannot produce an empty result here.
		return Optional.of(getNameAsString());
	}

	@Override
	public FinancialPosition getParentPosition() {
		// This cast throws a ClassCastException if the parent is not a FinancialPosition.
		return (FinancialPosition) getParent();
	}

	public abstract boolean sort(List<Position> orderedPositions, List<Account> orderedTypes);

	@Override
	public LinkedHashSet<AccountTypeOwner> getAllDependentAccountTypeOwners() {
		// A LinkedHashSet keeps owners in depth-first order: this node first, then each child's
		// subtree in child order. Any owner reached twice is kept only at its first place.
		LinkedHashSet<AccountTypeOwner> result = new LinkedHashSet<AccountTypeOwner>();
		result.add(this);
		for (Position position : getChildren()) {
			// Children that are not AccountTypeOwner are skipped together with their whole
			// subtree, even if deeper nodes are owners.
			if (position instanceof AccountTypeOwner) {
				result.addAll(((AccountTypeOwner) position).getAllDependentAccountTypeOwners());
			}
		}
		return result;
	}

	public AbstractManagedNamePosition(InstanceConstructorElement instanceConstructorElement) {
		super(instanceConstructorElement);
	}

	public AbstractManagedNamePosition(LogConstructorElement logConstructorElement) {
		super(logConstructorElement);
	}
}
