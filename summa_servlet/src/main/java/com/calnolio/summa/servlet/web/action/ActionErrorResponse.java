/*
 * Turns authentication failures and action exceptions into plain-text HTTP error responses. The
 * factories choose an HTTPErrorResponseSupport. The base class then assembles the response with
 * headers and content, and the error support updates that finished response. The body is the
 * exception message encoded as UTF-8.
 */
package com.calnolio.summa.servlet.web.action;

import com.calnolio.lisa.web.shared.DefaultHTTPMessageContentHandler;
import com.calnolio.lisa.web.shared.HTTPKerberosSupport;
import com.calnolio.lisa.web.shared.HTTPMessageContentHandler;
import com.calnolio.lisa.web.shared.HTTPResponse;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.sarah.server.web.connection.HTTPErrorResponseSupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import ln.base_log.Logger;
import ln.base_util.EncodingUtil;

public class ActionErrorResponse extends ActionResponse {
    private final String message;
    private final HTTPErrorResponseSupport errorSupport;

    /**
     * The error details for authentication failures come from
     * HTTPErrorResponseSupport.createByActionRequest, and the exception message becomes the body.
     */
    public static
    ActionErrorResponse createAuthenticateErrorResponse(HTTPKerberosSupport kerberosSupport,
                                                        LNAuthenticateException exception) {
        HTTPErrorResponseSupport errorSupport = HTTPErrorResponseSupport.createByActionRequest(exception);
        return new ActionErrorResponse(kerberosSupport, exception.getMessage(), errorSupport);
    }

    /**
     * Maps the exception type to an error type. NO_GMT_ATTRIBUTABLE gives NOT_FOUND, BAD_REQUEST
     * gives BAD_REQUEST, and INTERNAL_ERROR or any other type gives INTERNAL. For example, an
     * exception from createBadRequestError ends up as BAD_REQUEST.
     */
    public static ActionErrorResponse createLNActionErrorResponse(HTTPKerberosSupport kerberosSupport,
                                                                  LNActionException exception) {
        LNActionException.Type type = exception.getType();
        final HTTPErrorResponseSupport.ErrorType errorType;
        if (type == LNActionException.Type.NO_GMT_ATTRIBUTABLE) {
            errorType = HTTPErrorResponseSupport.ErrorType.NOT_FOUND;
        } else if (type == LNActionException.Type.BAD_REQUEST) {
            errorType = HTTPErrorResponseSupport.ErrorType.BAD_REQUEST;
        } else {
            errorType = HTTPErrorResponseSupport.ErrorType.INTERNAL;
        }
        HTTPErrorResponseSupport errorSupport = new HTTPErrorResponseSupport(errorType, exception);
        return new ActionErrorResponse(kerberosSupport, exception.getMessage(), errorSupport);
    }

    public ActionErrorResponse(HTTPKerberosSupport kerberosSupport, String message, HTTPErrorResponseSupport errorSupport) {
        // Zip mode is always false here, so the base class sets no gzip Content-Encoding and
        // getContentHandler picks the uncompressed bytes.
        super(kerberosSupport, false);
        this.message = message;
        this.errorSupport = errorSupport;
    }

    @Override
    public HTTPResponse createHttpResponse() {
        HTTPResponse response = super.createHttpResponse();
        // Applied only after the base class has built the whole response, so the error support
        // works on the final headers and content handler.
        errorSupport.updateHTTPResponse(response);
        return response;
    }

    @Override
    protected HTTPMessageContentHandler getContentHandler() {
        return new DefaultHTTPMessageContentHandler(isZipMode() ? getGzippedMessageBytes() : getMessageBytes());
    }

    private byte[] getMessageBytes() {
        // The message goes through EncodingUtil.decodeCRLF before it is encoded as UTF-8.
        String encodedMessage = EncodingUtil.decodeCRLF(message);
        return EncodingUtil.toByteArrayUTF8(encodedMessage);
    }

    /**
     * Closing the GZIP stream before toByteArray writes the GZIP trailer, so the returned array
     * holds a complete stream. The finally block closes the stream when the write failed early.
     */
    private byte[] getGzippedMessageBytes() {
        OutputStream outputStream = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            outputStream = new GZIPOutputStream(out);
            outputStream.write(getMessageBytes());
            outputStream.close();
            return out.toByteArray();
        } catch (IOException e) {
            Logger.fatal(e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ignore) {}
        }
        return null;
    }
}
