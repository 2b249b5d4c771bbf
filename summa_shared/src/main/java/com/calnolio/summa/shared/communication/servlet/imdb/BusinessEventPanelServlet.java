/*
 * Declares the remote contract for the business event panel: creating and updating business events
 * with an optional attached media document, completing a booking driller context, deriving credit
 * business events from a source event, reading panel data for a financial area and finding a
 * common parent folder for a set of views. Every method may throw ServerAccessException.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBEDataContainer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Servlet( 368 )
public interface BusinessEventPanelServlet extends PackagedResponseServlet {
	
	/**
	 * sourceOID and document may both be null, while data and name are required; the created event
	 * is returned as an IdentifiableView.
	 */
	@Create
	@MethodKey( 393 )
	public IdentifiableView createBE(@Nullable Long sourceOID, @NotNull BusinessEventDataContainer newData, @NotNull Name name, @Nullable MediaDocument document)
	                             																																																throws ServerAccessException;
	
	/**
	 * Same arguments as createBE except that the target is identified by a primitive
	 * transactionOID, so there is no null case, and nothing is returned.
	 */
	@Update
	@MethodKey( 395 )
	public void updateBE(long transactionOID, @NotNull BusinessEventDataContainer newData, @NotNull Name name, @Nullable MediaDocument document)			throws ServerAccessException;
	
	/**
	 * Read the complete ExternalBookingDrillerContext <br>
	 * 
	 * @param externalDrillerContext
	 *        {@link ExternalBookingDrillerContext}<br>
	 * @return {@link ExternalBookingDrillerContext}<br>
	 * @throws ServerAccessException
	 *         <br>
	 */
	@Read
	@MethodKey( 369 )
	public @NotNull ExternalBookingDrillerContext readCompleteBookingDrillerContext(
	                                                                                          @NotNull ExternalBookingDrillerContext externalDrillerContext )
	                                                                                                                                                         throws ServerAccessException;
	
	/**
	 * Both parameters are primitive OIDs; the result list is never null.
	 */
	@Create
	@MethodKey( 370 )
	public @NotNull List<IdentifiableView> createCreditBEListForCompany( long companyOID, long sourceBusinessEventOID)
	                                                                                                                                            throws ServerAccessException;


	/**
	 * Returns a non-null CreditBEDataContainer built from the source event OID and the given name,
	 * in contrast to the list of views returned by the call above.
	 */
	@Create
	@MethodKey( 371 )
	public @NotNull CreditBEDataContainer createCorrespondingCreditBEDataContainer( long sourceBusinessEventOID, Name name)
	                                                                                                                                            throws ServerAccessException;
	
	/**
	 * Returns untyped panel values keyed by String for one financial area.
	 */
	@Read
	@MethodKey(373)
	public @NotNull Map<String, Object> readPanelData(long financialAreaOID) throws ServerAccessException;
	
	/**
	 * The set of views is required, but the result may be null.
	 */
	@Read
	@MethodKey(374)
	public @Nullable IdentifiableView readSameParentFolderOrRoot(@NotNull Set<IdentifiableView> iViews) throws ServerAccessException;
}
