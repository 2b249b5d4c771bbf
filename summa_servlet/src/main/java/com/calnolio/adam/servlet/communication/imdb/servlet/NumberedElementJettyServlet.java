/*
 * Serves one RFC as JSON over HTTP. createAccessRequest turns the HttpRequest into a
 * NumberedElementDataRequest, createCredentials authenticates it by session cookie or
 * Authorization header, and doExecuteRequest checks that the server is not blocked and the
 * database exists, loads the database and hands over to buildResponse. buildResponse runs a read
 * access on the database executor that finds the RFCNode by number, extracts HTML text parts from
 * its media document and serializes a map to JSON bytes. The node cache is shared by all requests
 * to this servlet instance and is refilled from the RFC class index whenever an entry is missing
 * or no longer valid.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calnolio.adam.database.model.rfc.RFCNode;
import com.calnolio.http_server.HttpRequest;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.htmlmail.MediaDocumentMailPart;
import com.calnolio.lisa.web.shared.Credentials;
import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.lisa.web.shared.HTTPResponse;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.lisa.web.shared.SessionHandlingType;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.modelaccess.DatabaseUtils;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.update.DurationPredictionManager;
import com.calnolio.sarah.servlet.web.AbstractAuthenticationJettyServlet;
import com.calnolio.sarah.servlet.web.CredentialUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.user.server.DatabaseAccessType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;
import ln.imdb.string.WrongCharacterException;

import org.jetbrains.annotations.NotNull;

/**
 * Servlet serving the content of a specific RFC as JSON.
 */
public class NumberedElementJettyServlet extends AbstractAuthenticationJettyServlet<NumberedElementDataRequest>
{
    /**
     * Maps root element number to node; entries are only used after isCachedNodeValid confirms
     * them, and a refill overwrites entries by number without removing others.
     */
    private final Map<Integer, RFCNode> nodeCache = new ConcurrentHashMap<> ();

    @Override
    protected Credentials createCredentials (NumberedElementDataRequest accessRequest, HTTPExecutionContext httpExecutionContext) throws LNAuthenticateException
    {
        // A session ID takes precedence; the Authorization header is used only without one, and
        // with neither the request fails as an invalid user or password.
        if (!StringUtil.isEmpty (accessRequest.getSessionId ()))
        {
            return CredentialUtil.generateFromSessionString (accessRequest.getSessionId ());
        }
        if (StringUtil.isEmpty (accessRequest.getAuthorization ()))
        {
            throw LNAuthenticateException.createInvalidUserOrPassword ();
        }
        final ModelKey modelKey = accessRequest.getModelKey ();
        // Logging in through the header opens a new session.
        return CredentialUtil.generateFromAuthorizationString (accessRequest.getAuthorization (), modelKey,
                SessionHandlingType.NEW_SESSION);
    }

    @Override
    protected DatabaseAccessType getDatabaseAccessType (NumberedElementDataRequest request)
    {
        return DatabaseAccessType.LOGIN_EXCEL_CLIENT;
    }

    @Override
    protected NumberedElementDataRequest createAccessRequest (@NotNull HttpRequest httpRequest,
            @NotNull HTTPExecutionContext execContext) throws LNAuthenticateException
    {
        // A bad model key becomes a wrong-character error; any other constructor failure, such as
        // a missing or malformed uri, becomes a technical error.
        try
        {
            return new NumberedElementDataRequest (httpRequest);
        }
        catch (WrongCharacterException e)
        {
            throw LNAuthenticateException.createWrongCharacter (e);
        }
        catch (Exception e)
        {
            throw LNAuthenticateException.createTechnicalError (LNException.getMessageDataFrom (e));
        }
    }

    @Override
    protected HTTPResponse doExecuteRequest (NumberedElementDataRequest accessRequest,
            HTTPExecutionContext context)
    {
        try
        {
            // These checks run before any model access, and an unknown database gets a 404
            // response with a message instead of an error.
            DurationPredictionManager.checkServerBlockedAndThrowException ();
            if (!IMDBManager.instance ().existsDatabase (accessRequest.getModelKey ()))
            {
                return createDefaultResponse ("404 Not Found", UIText.textDE ("Die Datenbank '%1' existiert nicht!")
                        .param ("%1", Text.safeValueOf (accessRequest.getModelKey ().toString ())).build ());
            }
            // The base database is loaded for execution before buildResponse reads from it.
            DatabaseUtils.loadIMDBForExecution (IMDBManager.instance ().getBaseIMDB (accessRequest.getModelKey ()));
            return buildResponse(accessRequest);
        }
        catch (Exception e)
        {
            // Any failure ends here, including the IllegalArgumentException buildResponse throws
            // for an unknown RFC number, so that case yields the default error response and not a
            // 404.
            return createDefaultErrorResponse (
                    LNAuthenticateException.createTechnicalError (LNException.getMessageDataFrom (e), e));
        }
    }

    private HTTPResponse buildResponse (@NotNull NumberedElementDataRequest request)
            throws DatabaseException, TimeoutException, DatabaseAccessException
    {
        HTTPResponse response = new HTTPResponse ("200 OK");
        response.setContentType ("application/json");
        int rfcNumber = request.getRfcNumber ();
        // The lambda runs inside this read access on the database executor, so both the cache
        // refill and all model reads happen there.
        SarahReadAccess sra = SarahReadAccess
                .createSarahReadAccess ("RFCEditor", "Read content of RFC", () -> {
                    RFCNode node = nodeCache.get (rfcNumber);
                    // On a miss or stale entry, every RFCNode in the index is put under its
                    // number; for a request for 7 with an empty cache, all RFCs are added and 7 is
                    // then read again below.
                    if (!isCachedNodeValid (node, rfcNumber))
                    {
                        SummaRoot.current ().getSummaIndexManager ().getRfcClassIndex ()
                                .getAllElementAsSet ()
                                .stream ()
                                .filter (rfc -> rfc instanceof RFCNode)
                                .map (rfc -> (RFCNode) rfc)
                                .forEach (rfcNode -> nodeCache.put (rfcNode.getRootElementNumber (), rfcNode));
                    }
                    RFCNode targetNode = nodeCache.get (rfcNumber);
                    // Still invalid after the refill means no RFC with this number exists.
                    if (!isCachedNodeValid (targetNode, rfcNumber))
                    {
                        throw new IllegalArgumentException ("RFC with number " + rfcNumber + " doesn't exist!");
                    }
                    final MediaDocument mediaDoc = targetNode.getMediaDocumentLoadCompletely ();
                    // Files referenced by the document are read from the model file manager by
                    // document ID.
                    final MediaDocumentMailPart partAccess = new MediaDocumentMailPart (mediaDoc,
                            docID -> ModelRoot.current ().getModelFileManager ().readModelFile (docID));
                    String newInThisRevision = null;
                    String abstrakt = null;
                    // The part layout depends on the revision: above 0, part 0 is the
                    // new-in-revision text and part 1 the abstract; at revision 0 only part 0 is
                    // used, as the abstract. A missing part leaves its field null, and it is then
                    // left out of the JSON.
                    if (targetNode.getCurrentRevision ().getRevisionNumber () > 0)
                    {
                        if (partAccess.getChildCount () > 0)
                        {
                            final StringBuffer newBuffer = new StringBuffer ();
                            partAccess.getChild (0).fillWithHtmlFormattedText (newBuffer);
                            newInThisRevision = stripNumbering (newBuffer);
                        }
                        if (partAccess.getChildCount () > 1)
                        {
                            final StringBuffer abstractBuffer = new StringBuffer ();
                            partAccess.getChild (1).fillWithHtmlFormattedText (abstractBuffer);
                            abstrakt = stripNumbering (abstractBuffer);
                        }
                    } else if (partAccess.getChildCount () > 0)
                    { // without a revision the first part is the abstract
                        final StringBuffer abstractBuffer = new StringBuffer ();
                        partAccess.getChild (0).fillWithHtmlFormattedText (abstractBuffer);
                        abstrakt = stripNumbering (abstractBuffer);
                    }
                    // LinkedHashMap keeps insertion order, so the JSON keys appear in the order
                    // they are put here.
                    Map<String, Object> content = new LinkedHashMap<> ();
                    content.put ("name", targetNode.getNameAsString ());
                    content.put ("link", targetNode.createNavigationPoint ().createExternalURL (request.getModelKey ()));
                    content.put ("targetGroup", targetNode.getTargetGroup ());
                    content.put ("language", targetNode.getLanguage ().getLanguageTag ());
                    if (newInThisRevision != null)
                    {
                        content.put ("newInThisRevision", rewriteImageLinks (newInThisRevision));
                    }
                    if (abstrakt != null)
                    {
                        content.put ("abstrakt", rewriteImageLinks (abstrakt));
                    }
                    // Serialization happens inside the read access, so the executor returns
                    // finished bytes.
                    return new ObjectMapper ().writeValueAsBytes (content);
                });
        // The executor returns the lambda's result as Object, hence the cast to byte[].
        byte[] result = (byte[]) IMDBManager.instance ().getDatabase (request.getModelKey ())
                .getBaseIMDB ().getDatabaseAccessExecutor ().execute (sra);
        response.setContent (result);
        return response;
    }

    /**
     * A cached node counts only if it exists, still carries the requested number and is still
     * present in the RFC class index, so removed or renumbered RFCs are not served from the cache.
     */
    private static boolean isCachedNodeValid (RFCNode node, int rfcNumber)
    {
        return node != null && node.getRootElementNumber () == rfcNumber
                && SummaRoot.current ().getSummaIndexManager ().getRfcClassIndex ().isPresent (node);
    }

    // removes the first single-digit numbering right after a tag
    private String stripNumbering (StringBuffer buffer)
    {
        // Only the first match is replaced: "<p>1 Intro" becomes "<p>Intro", while "<p>10 Intro"
        // is left unchanged because the digit must be followed directly by a space.
        return Pattern.compile (">\\d ")
                .matcher (buffer.toString ())
                .replaceFirst (Matcher.quoteReplacement (">"));
    }

    private String rewriteImageLinks (String html)
    {
        // Each inline image referenced by content ID becomes an absolute icon URL whose file name
        // is the captured ID plus ".png", so "cid:save@..." ends as ".../save.png"; the lazy group
        // stops at the first matching suffix.
        return html.replaceAll (
                "img src=\"cid:(.*?)@vendor.example\"",
                "img src=\"https://app.vendor.example/jnlp/resource/icon/resources/icons3/plain16/$1.png\"");
    }

}
