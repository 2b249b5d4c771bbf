package com.calnolio.summa.database.model.financial.accounttype;

import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.util.LinkedHashSet;

import ln.base_data.text.NameData;
import ln.imdb.Persistent;

import org.jetbrains.annotations.Nullable;

/**
 * An object that holds and changes an AccountType.
 */
@Persistent
public interface AccountTypeOwner {


	/**
	 * Schedules a model edit event for this object.
	 */
	void scheduleModelEditEvent();


	/**
	 * Returns the AccountType of this object.
	 *
	 * @return the account type, or null if none is set.
	 */
	@Nullable
	AccountType getAccountType();


	/**
	 * Changes the AccountType of this object.
	 *
	 * @param newType  the AccountType that will be given to this object
	 * @param ignoreDifferingAccountTypes passed on to
	 *                 {@link #changeAccountType(AccountType, boolean, boolean)}
	 */
	default void changeAccountType(AccountType newType, boolean ignoreDifferingAccountTypes) {
		// resetStructureDestroyingEnhancer defaults to false.
		changeAccountType(newType, ignoreDifferingAccountTypes, false);
	}


	/**
	 * Changes the AccountType of this object.
	 *
	 * @param newType  the AccountType that will be given to this object
	 */
	void changeAccountType(AccountType newType, boolean ignoreDifferingAccountTypes, boolean resetStructureDestroyingEnhancer);


	/**
	 * Changes the AccountType of this object.
	 *
	 * @param newType        the AccountType that will be given to this object
	 * @param accountTypeChanger the changer that collects the affected data structures, may be null
	 */
	void changeAccountType(AccountType newType, boolean ignoreDifferingAccountTypes, @Nullable AccountTypeChanger accountTypeChanger, boolean resetStructureDestroyingEnhancer);


	/**
	 * Uses the given changer and passes false for resetStructureDestroyingEnhancer.
	 */
	default void changeAccountType(AccountType newType, boolean ignoreDifferingAccountTypes, @Nullable AccountTypeChanger accountTypeChanger) {
		changeAccountType(newType, ignoreDifferingAccountTypes, accountTypeChanger, false);
	}

    /**
     * The LinkedHashSet return type keeps the order of the dependent owners.
     */
    LinkedHashSet<AccountTypeOwner> getAllDependentAccountTypeOwners();

	/**
	 * Still used by the validator as the name shown in error messages.
	 */
	@Deprecated
	String getNameAsString();


	NameData getNameData();


}
