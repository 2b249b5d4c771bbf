/*
 * Remote contract for legal entity partner hierarchies. It creates partner items, folders and
 * groups under a parent, and creates items in bulk from assignments. It also reads booked partners
 * for history oids, looks up a tree node and pastes children under a parent. The single-node
 * creators share one parameter shape: name data, a Boolean ifComesFirst, a parent oid and a
 * field-to-value map.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.util.List;
import java.util.Map;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Servlet(694)
public interface LegalEntityPartnerServlet extends PackagedResponseServlet {

	/**
	 * ifComesFirst is a boxed Boolean, so null is a possible third value besides true and false.
	 * fieldNameToValues carries no null annotation.
	 */
	@Create
	@MethodKey(695)
	void createLegalEntityPartnerItem(@NotNull NameData name, Boolean ifComesFirst, long parentOid,
			Map<String, Object> fieldNameToValues) throws ServerAccessException;

	/**
	 * Takes a non-null map from assignments to partner views. It returns a non-null map keyed by
	 * the same Assignment type.
	 */
	@Create
	@MethodKey(1569)
	@NotNull
	Map<AssignmentTableContainer.Assignment, IdentifiableView> createLegalEntityPartnerItems(long parentOid,
			@NotNull Map<AssignmentTableContainer.Assignment, IdentifiableView> assignmentsWithLegalEntityPartners)
			throws ServerAccessException;

	@Create
	@MethodKey(696)
	void createLegalEntityPartnerFolder(@NotNull NameData name, Boolean ifComesFirst, long parentOid,
			Map<String, Object> fieldNameToValues) throws ServerAccessException;

	@Create
	@MethodKey(697)
	void createLegalEntityPartnerGroup(@NotNull NameData name, Boolean ifComesFirst, long parentOid,
			Map<String, Object> fieldNameToValues) throws ServerAccessException;

	@Read
	@MethodKey(698)
	@NotNull
	List<List<LegalEntityPartnerItemTreeDataNode>> readListOfBookedLegalEntityPartners(@NotNull List<Long> historyOids)
			throws ServerAccessException;

	@Read
	@MethodKey(5837)
	@Nullable
	TreeDataNode readTreeDataNode(long oid) throws ServerAccessException;

	/**
	 * Writing call that receives a non-null list of oids to paste under parentOid, together with a
	 * sourceOrTarget flag.
	 */
	@ExecuteWriting
	@MethodKey(1689)
	void executeWritingPasteChild(long parentOid, @NotNull List<Long> oids, boolean sourceOrTarget)
			throws ServerAccessException;
}
