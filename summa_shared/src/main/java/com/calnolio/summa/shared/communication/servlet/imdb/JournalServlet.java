/*
 * Remote contract for journal work. It compares financial areas and journal selections, closes
 * business events, builds report trees and booking blue-sheet trees, moves workspace elements and
 * creates journal folders. Queries are marked @Read, while calls that change state are marked
 * @ExecuteWriting or @Create. Every call can throw ServerAccessException.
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
import com.calnolio.summa.shared.container.BookingBlueSheetTreeContainer;
import com.calnolio.summa.shared.container.MyReportData;
import com.calnolio.summa.shared.notification.JournalKey;

import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

@Servlet(1031)
public interface JournalServlet extends PackagedResponseServlet {

	@Read
	@MethodKey(1037)
	boolean readIsSameFinancialArea(long financialAreaOne, long financialAreaTwo) throws ServerAccessException;

	@Read
	@MethodKey(1038)
	boolean readIsSameJournal(@NotNull List<IdentifiableView> journalsOne, @NotNull List<IdentifiableView> journalsTwo)
			throws ServerAccessException;

	@ExecuteWriting
	@MethodKey(1039)
	void executeWritingCloseBusinessEvents(List<IdentifiableView> journalWithBusinessEvents)
			throws ServerAccessException;

	@MethodKey(1040)
	@Read
	@NotNull
	List<TreeDataNode> readReportResult(@NotNull JournalKey journalKey, @NotNull MyReportData reportData,
			boolean onlyWithData) throws ServerAccessException;

	@ExecuteWriting
	@MethodKey(1066)
	@NotNull
	Data executeWritingMove(long targetOid, @NotNull List<IdentifiableView> workspaceElements, boolean sourceOrTarget,
			boolean pasteArrived, boolean alwaysCopy) throws ServerAccessException;

	/**
	 * Overloaded by key 1075 below. This variant selects by ledger, time period and a non-null set
	 * of business area oids.
	 */
	@Read
	@MethodKey(1074)
	@NotNull
	BookingBlueSheetTreeContainer readBookingBlueSheetTreeContainer(long ledgerOid, long timePeriod,
			@NotNull Set<Long> businessAreaOids, boolean invisibleBookingsOnly) throws ServerAccessException;

	/**
	 * This variant works from an adjustment and a selected journal. It takes the same report data
	 * and journal key as readReportResult.
	 */
	@Read
	@MethodKey(1075)
	@NotNull
	BookingBlueSheetTreeContainer readBookingBlueSheetTreeContainer(long adjustmentOid, long selectedJournalOid,
			@NotNull MyReportData reportData, @NotNull JournalKey journalKey, boolean invisibleBookingsOnly)
			throws ServerAccessException;

	/**
	 * Returns the new folder as an IdentifiableView. Neither the result nor name carries a null
	 * annotation.
	 */
	@MethodKey(1095)
	@Create
	IdentifiableView createJournalFolder(long parentOid, Name name) throws ServerAccessException;


}
