/*
 * Parses an incoming HTTP request into the values the RFC JSON servlet needs: the Authorization
 * header, a session ID taken from the Cookie header, a model key from the "db" URL property and an
 * RFC number from the "uri" property. All parsing happens in the constructor, so an instance
 * exists only when the URI matched; the fields are final and only read through package-private
 * getters.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet;

import com.calnolio.http.RHttpHeader;
import com.calnolio.http_server.HttpRequest;
import com.calnolio.lisa.web.shared.AccessRequest;
import com.calnolio.lisa.web.shared.SessionCredentials;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ln.imdb.string.ModelKey;
import ln.imdb.string.WrongCharacterException;

import org.jetbrains.annotations.NotNull;

public class NumberedElementDataRequest implements AccessRequest
{
    /**
     * Captures only the first number: "ln:rfc/42/3" gives 42, and because of the trailing ".*"
     * "ln:rfc/42abc" also gives 42.
     */
    private static final Pattern rfcUriPattern = Pattern.compile ("ln:rfc/(\\d+)(?:/\\d+)?.*");

    private final String authorization;
    private final String sessionId;
    private final ModelKey modelKey;
    private final int rfcNumber;

    NumberedElementDataRequest (@NotNull final HttpRequest request)
            throws WrongCharacterException
    {
        final RHttpHeader header = request.header ();
        // An absent header becomes null rather than an empty string; createCredentials checks both
        // cases with StringUtil.isEmpty.
        authorization = header.firstValue ("Authorization").orElse (null);
        sessionId = SessionCredentials.getSessionIDFromCookie (header.firstValue ("Cookie").orElse (null));
        final Properties urlProperties = request.urlProperties ();
        // The ModelKey constructor can throw WrongCharacterException, which this constructor
        // passes on to createAccessRequest.
        modelKey = new ModelKey (urlProperties.getProperty ("db"));
        final String uri = urlProperties.getProperty ("uri");
        if (uri == null || uri.isEmpty ())
        {
            throw new IllegalArgumentException ("URI of RFC must be given!");
        }
        final Matcher matcher = rfcUriPattern.matcher (uri);
        if (!matcher.matches ())
        {
            throw new IllegalArgumentException ("Invalid URL for RFC: " + uri);
        }
        // The pattern guarantees digits only, but a number beyond int range still makes parseInt
        // throw NumberFormatException.
        rfcNumber = Integer.parseInt (matcher.group (1));
    }

    @Override
    public boolean isSuppressHTTPMonitoring ()
    {
        return false;
    }

    @Override
    public String toString ()
    {
        // Only the model key and RFC number are included; the authorization and session ID are not
        // printed.
        return "NumberedElementDataRequest{" +
                "modelKey=" + modelKey +
                ", rfcNumber=" + rfcNumber +
                '}';
    }

    String getAuthorization ()
    {
        return authorization;
    }

    String getSessionId ()
    {
        return sessionId;
    }

    ModelKey getModelKey ()
    {
        return modelKey;
    }

    int getRfcNumber ()
    {
        return rfcNumber;
    }

}
