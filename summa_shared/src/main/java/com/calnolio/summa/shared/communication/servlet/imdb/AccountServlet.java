/*
 * Declares the remote account contract: creating bookable accounts singly or per assignment,
 * updating an account's settings, applying a batch of creation or rename containers keyed by name,
 * and checking URI path mappings through a public POST endpoint. The nested containers form a
 * small Serializable hierarchy whose common abstract base lets one map carry both account creation
 * requests and name updates.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.http.HttpMethod;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.PublicAPI;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.container.NewAccountInfo;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accountupdate.AccountSaldoSwitchContainer;
import com.calnolio.summa.shared.container.accountupdate.DataTypeContainer;
import com.calnolio.summa.shared.container.accountupdate.GeneralAccountInformationContainer;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;

import java.io.Serializable;
import java.util.Map;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <code>AccountServlet</code>
 * 
 */
@Servlet(AccountServlet.SERVLET_KEY)
public interface AccountServlet extends PackagedResponseServlet {

	public static final int SERVLET_KEY = 1531;

	/**
	 * Creates bookable accounts for the given assignments.
	 * 
	 * @throws ServerAccessException
	 */
	@Create
	@MethodKey(value = 1532)
	Map<AssignmentTableContainer.Assignment, IdentifiableView> createBookableAccounts(long parentOID, @NotNull Map<AssignmentTableContainer.Assignment, IdentifiableView> sourceTree, @NotNull NewAccountInfo accountInfo, boolean withDoubleReferenced) throws ServerAccessException;

	/**
	 * Creates a bookable account.
	 * 
	 * @return IdentifiableView of the created Account
	 * @throws ServerAccessException
	 */
	@Create
	@MethodKey(value = 1725)
	IdentifiableView createBookableAccount(@NotNull AccountType accountType, long parentOID, String name) throws ServerAccessException;

	/**
	 * Takes every part of an account update in one call; parentChanged travels with parent as a
	 * separate flag set by the caller.
	 */
	@Update
	@MethodKey(value = 2048)
	void updateAccount(
					   long accountOID,
					   GeneralAccountInformationContainer generalInformation,
					   DataTypeContainer dataType,
					   GeneralLedgerCarriedForwardAccountContainer carriedForwardAccount,
					   IdentifiableView parent,
					   boolean parentChanged,
					   AccountSaldoSwitchContainer saldoSwitch,
					   ValuePercentageConfigurationContainer valuePercentageConfiguration,
					   Map<String, Object> parameters,
					   ParentPositionChangeProperties parentPositionChangeProperties)
					   throws ServerAccessException;

	/**
	 * Empty base type used as the value type of updateAccountAssignmentContainer's map, so
	 * creation and rename containers can be mixed in one call.
	 */
	@SuppressWarnings("serial")
	public abstract class AccountAssignmentContainer implements Serializable {};

	/**
	 * Member types of an interface are implicitly public and static, so this class is public
	 * without the modifier; its fields are protected so the sub-ledger subclass can assign them
	 * directly.
	 */
	@SuppressWarnings("serial")
	static class BookableAccountCreatorContainer extends AccountAssignmentContainer {

		protected AccountType accountType;
		protected long parentOID;
		protected String name;

		/**
		 * The sub-ledger subclass constructor implicitly calls this no-argument constructor and
		 * then fills the inherited fields itself, so removing it would break that subclass.
		 */
		BookableAccountCreatorContainer() {
		}

		public BookableAccountCreatorContainer( AccountType accountType, long parentOID, String name ) {
			this.accountType = accountType;
			this.parentOID = parentOID;
			this.name = name;
		}

		public AccountType getAccountType() {
			return this.accountType;
		}

		public long getParentOID() {
			return this.parentOID;
		}

		public String getName() {
			return this.name;
		}
	}

	/**
	 * Adds sub-ledger settings to a bookable account request: the carried-forward account OID is a
	 * required primitive, while transactionTypeOID is a nullable Long.
	 */
	@SuppressWarnings("serial")
	public static class BookableAccountInSubLedgerCreatorContainer extends BookableAccountCreatorContainer {

		private long generalLedgerCarriedForwardAccountOID;
		private Long transactionTypeOID;
		private boolean usesOriginalTransactionType;

		/**
		 * Does not call the three-argument super constructor; super() runs first and the inherited
		 * fields are set here, so both constructors must be kept in step if the base class gains a
		 * field.
		 */
		public BookableAccountInSubLedgerCreatorContainer( @NotNull AccountType accountType, long parentOID, String name, long generalLedgerCarriedForwardAccountOID,
				@Nullable Long transactionTypeOID, boolean usesOriginalTransactionType ) {
			this.accountType = accountType;
			this.parentOID = parentOID;
			this.name = name;
			this.generalLedgerCarriedForwardAccountOID = generalLedgerCarriedForwardAccountOID;
			this.transactionTypeOID = transactionTypeOID;
			this.usesOriginalTransactionType = usesOriginalTransactionType;
		}

		public long getGeneralLedgerCarriedForwardAccountOID() {
			return this.generalLedgerCarriedForwardAccountOID;
		}

		public Long getTransactionTypeOID() {
			return this.transactionTypeOID;
		}

		public boolean getUsesOriginalTransactionType() {
			return this.usesOriginalTransactionType;
		}
	}

	/**
	 * Rename request for an existing object, pairing its ID with the NameData to apply.
	 */
	@SuppressWarnings("serial")
	public static class IdentifiableNameUpdaterContainer extends AccountAssignmentContainer {

		private long objectID;
		private NameData sourceName;

		public IdentifiableNameUpdaterContainer( long objectID, NameData sourceName ) {
			this.objectID = objectID;
			this.sourceName = sourceName;
		}

		public long getObjectID() {
			return this.objectID;
		}

		public NameData getSourceName() {
			return this.sourceName;
		}
	}

	/**
	 * Argument and result maps are both keyed by NameData; argument values may be any
	 * AccountAssignmentContainer subclass.
	 */
	@Update
	@MethodKey(value = 2049)
	@NotNull Map<NameData, IdentifiableView> updateAccountAssignmentContainer( @NotNull Map<NameData, AccountAssignmentContainer> creatorContainers )
																																																					throws ServerAccessException;

	/**
	 * Reused as the method key below, so the key of the public endpoint is defined once in this
	 * interface.
	 */
	static final int READ_INVALID_ACCOUNT_MAPPINGS = 3065;

	@Read
	@MethodKey(value = AccountServlet.READ_INVALID_ACCOUNT_MAPPINGS)
	@PublicAPI(method = HttpMethod.POST, minVersion = 1)
	@NotNull
	Map<URIPath, URIPath> readInvalidAccountMappings( @NotNull Map<URIPath, URIPath> accountMappings )
																																		throws ServerAccessException;

}
