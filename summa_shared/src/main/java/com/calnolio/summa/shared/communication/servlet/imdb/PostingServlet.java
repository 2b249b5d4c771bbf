package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.http.HttpMethod;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.PublicAPI;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.PostingInfo;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.PostingResponse;

import java.util.List;
import java.util.Set;

import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * The Servlet is responsible for creating postings and performing the listener
 * invalidation in the case of import of transfer data.
 * 
 */
@Servlet(PostingServlet.SERVLET_KEY)
public interface PostingServlet extends PackagedResponseServlet {

	final int SERVLET_KEY = 2821;

	final int CREATE_POSTINGS_FOR_DATA_TRANSFER_METHOD_KEY = 2822;

	/**
	 * Create the postings and perform a listener invalidation for the given values.
	 * 
	 * If the caledAccount is non-leaf account, the corresponding sub accounts should
	 * also be invalidated.
	 * 
	 * @param postingInfoList
	 *            The list of the postingInfo objects of the postings to be created and
	 *            invalidated.
	 * @param originUri
	 *            the URI of the resource that created that posting.
	 * @return a set of postingResponse objects
	 * @throws {@link ServerAccessException}
	 */
	@Create
	@MethodKey(2822)
	@PublicAPI(method = HttpMethod.POST, minVersion = 1)
	Set<PostingResponse> createPostingsForDataTransfer(@NotNull final List<PostingInfo> postingInfoList,
			@NotNull final URIPath originUri) throws ServerAccessException;

}
