package com.calnolio.adam.database.model.emailnotification;

import com.calnolio.adam.database.model.feature.FeatureNode;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;

import java.util.Collection;

import ln.mail.MailRecipient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EMailNotificationUtil {

    /**
     *
     * @param notifyingObject Is going to find notified user
     * @param mailRecipientProvider Contains all relevant user which should be notified
     * @param statusKey enum of all possible text
     * @param days Is a optional parameter for ALL_DOC_FINISHED because of different texts
     */
    public static void sendEmailNotification(@Nullable FeatureNode notifyingObject, @NotNull MailRecipientProvider mailRecipientProvider, @NotNull StatusKey statusKey, @Nullable String days) {

        // Without an object there is nothing to link to, so no mail is sent.
        if(notifyingObject == null){
            return;
        }

        Collection<MailRecipient> mailRecipients = MailRecipientProvider.getEMailRecipientsByStatusKey(mailRecipientProvider, statusKey);
        // An empty recipient list sends nothing, which keeps the assertion in send() true.
        if (!mailRecipients.isEmpty()) {
            InternalURL url = InternalURL.createIncludingDB(notifyingObject.getObjectID());
            String name = notifyingObject.getName_2().toString();
            String textTitle = statusKey.getSubject(name);
            // Only ALL_DOC_FINISHED uses days, so other keys accept null.
            String textBody = statusKey.getText(url, name, days);

            new EMailNotification(textTitle, mailRecipients, textBody).send();
        }
    }
}
