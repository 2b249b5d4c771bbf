/*
 * Declares newsletter calls under @Servlet(664), marked @Deprecated. The calls read a send
 * container, send to a set of recipients or to one test user, and fetch HTML, text and attachment
 * downloads as strings. Every method can throw ServerAccessException.
 */
package com.calnolio.adam.shared.communication.servlet.imdb;

import com.calnolio.adam.shared.NewsletterContainer;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

@Deprecated
@Servlet(664)
public interface NewsletterServlet extends PackagedResponseServlet {

    @Read
    @MethodKey(96)
    @NotNull
    NewsletterContainer.Send readNewsletterSendContainer(long newsletterRootNodeID) throws ServerAccessException;

    @Create
    @MethodKey(97)
    @NotNull
    NewsletterContainer.SendResult createSendResultFromSendingNewsletter(long newsletterRootNodeID, String serverUrl,
                                                                         Set<Long> recipientsIDs) throws ServerAccessException;

    @Read
    @MethodKey(98)
    @NotNull
    NewsletterContainer.SendResult readSendResultFromSendingTestNewsletter(long newsletterRootNodeID,
                                                                           String serverUrl, long testUserNodeID) throws ServerAccessException;

    /**
     * The three download reads return String with no nullability annotation. The attachment read
     * takes an attachment root ID instead of the newsletter root ID.
     */
    @Read
    @MethodKey(1865)
    String readDownloadHTMLFile(long newsletterRootNodeID) throws ServerAccessException;

    @Read
    @MethodKey(1866)
    String readDownloadTextFile(long newsletterRootNodeID) throws ServerAccessException;

    @Read
    @MethodKey(1867)
    String readDownloadAttachmentFile(long attachmentRootNodeID) throws ServerAccessException;
}
