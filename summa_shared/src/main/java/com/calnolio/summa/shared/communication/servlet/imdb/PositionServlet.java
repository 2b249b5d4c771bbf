package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.util.List;
import java.util.Map;

import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Servlet(1525)
public interface PositionServlet extends PackagedResponseServlet {

	/**
	 * Creates an empty position beneath the specified parent position with the
	 * specified position type. The position has no name or anything, just a
	 * parent and the specified position type as cached property.
	 * 
	 * @param parentOid
	 *            The parent position.
	 * @param positionType
	 *            The position type needed for the cached property of the new
	 *            position. Must not be {@link PositionType#Account}.
	 * @return The empty newly created position.
	 * @throws ServerAccessException
	 */
	@Create
	@MethodKey(1526)
	IdentifiableView createEmptyPosition(long parentOid, byte positionType) throws ServerAccessException;

	/**
	 * Updates an existing empty, i.e. already pre-created but not fully
	 * specified position. Checks, that the position with the positionOID is an
	 * empty pre position and adjusts its position type accordingly. Currently
	 * this means, the current position is removed from its tree and a new one
	 * with the same position index is created within same tree with the
	 * positionType passed.
	 * 
	 * @param positionOid
	 *            The position to update.
	 * @param positionType
	 *            The new position type. Must not be {@link PositionType#Account}
	 *            . Hint: Account position should use for creation the method
	 *            {@link #createAccount(AccountType, long, ParentPositionChangeProperties, boolean, Name, Byte, Map, boolean, DebitCreditType, GeneralLedgerCarriedForwardAccountContainer)}
	 *            .
	 * @throws ServerAccessException
	 */
	@Update
	@MethodKey(1527)
	void updateEmptyPosition(long positionOid, byte positionType) throws ServerAccessException;

	/**
	 * Creates a new account with the passed properties.
	 * 
	 * @param accountType
	 *            Must not be null. The account Type to be created.
	 * @param parentPositionOid
	 *            The parent position to which the account is attached
	 * @param parentPositionChangeProperties
	 *            In case that the created account is no summary account, but
	 *            creates some summary parent account(s), the appropriate
	 *            properties are generated
	 * @param extendFolderPathIfNecessary
	 *            If this flag is true (and this is only the case if the parent
	 *            is of type folder or tree structure), the hierarchy of folders
	 *            (or tree structure elements) is extended until leaf account is
	 *            reached. If false, the standard summary account creation
	 *            takes place.
	 * @param name
	 *            The name of the account.
	 * @param sortPosition
	 *            Sorting position in parent tree. May be <code>null</code>.
	 * @param accountTypeProperties
	 *            The type specific properties of the account type to be created
	 * @param ignoreCashFlowRelevant
	 *            If set <code>true</code>, the cash flow relevant preference
	 *            attribute is NOT utilized
	 * @param debitCreditType
	 *            This attribute is only interpreted in case the parameter
	 *            {@code ignoreCashFlowRelevant} is set to {@code true}. The
	 *            created account type may be evaluated depending on that DebitCreditType
	 *            resp. reversePositive
	 * @param gLCarriedForwardAccountContainer
	 *            GL specific data container for carried forward account
	 * @return the account to be created
	 * @throws ServerAccessException
	 * @see com.calnolio.summa.server.actionspecification.ActionSpecification#executeCreating
	 */
	@Create
	@MethodKey(1757)
	AccountTreeDataNode createAccount(AccountType accountType, long parentPositionOid,
			ParentPositionChangeProperties parentPositionChangeProperties, boolean extendFolderPathIfNecessary,
			@NotNull Name name,
			Byte sortPosition, Map<String, Object> accountTypeProperties, boolean ignoreCashFlowRelevant,
			DebitCreditType debitCreditType,
			@Nullable GeneralLedgerCarriedForwardAccountContainer gLCarriedForwardAccountContainer)
			throws ServerAccessException;

	/**
	 * Creates references for the given array of reference positions to the calculated
	 * position with referredPositionOID beneath the folder or relation with
	 * parentFolderOID. This operation is not applicable to StartBalanceElementes, only
	 * to folder, relation and balance item (when subtype relation). When in doubt use
	 * positionManager.canContainReferences(...)
	 * 
	 * @param referencePositions
	 *            IdentifiableView of the elements containing already all
	 *            necessary properties (! not guaranteed at the moment)
	 * @param parentFolderOID
	 *            The absolute parent of the newly created references (not the
	 *            direct parent).
	 * @throws ServerAccessException
	 */
	@Create
	@MethodKey(2070)
	void createReferences(@NotNull IdentifiableView[] referencePositions, long parentFolderOID)
			throws ServerAccessException;

	/**
	 * 
	 * @param treeDataNodesToUpdate
	 *            The {@link TreeDataNode}s to be updated
	 * @param updatedPropertySymbol
	 *            The symbol of the updated property.
	 * @param updateMode
	 *            The cache-update mode that the client wants to apply for the passed descendants.
	 * @throws ServerAccessException
	 * @see ImdbConstants#UPDATE_MODE_SHALLOW_CACHE_UPDATE
	 * @see ImdbConstants#UPDATE_MODE_DESCENDANTS_COMPLETE_RELOAD
	 */
	@Update
	@MethodKey(2071)
	void updatePositions(@NotNull final List<TreeDataNode> treeDataNodesToUpdate,
			@NotNull Symbol updatedPropertySymbol, int updateMode) throws ServerAccessException;

	/**
	 * Reads the {@link PositionTreeDataNode} for the position with the
	 * specified positionOid
	 * 
	 * @param positionOid
	 *            The OID of the Position to lookup the PositionTreeDataNode for
	 * @return returns the {@link PositionTreeDataNode} for the position with the
	 *         specified positionOid, or null if there is none
	 * @throws ServerAccessException
	 */
	@Read
	@MethodKey(5831)
	@Nullable
	PositionTreeDataNode readPositionTreeDataNode(long positionOid) throws ServerAccessException;
}
