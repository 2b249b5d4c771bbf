package com.calnolio.adam.database.model.emailnotification;

import com.calnolio.user.database.model.User;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ln.mail.MailRecipient;

import org.jetbrains.annotations.NotNull;

/**
 * Provides set of users that should be notified
 */
public interface MailRecipientProvider {
    /**
     * Must not return null, because the result is streamed without a check.
     */
    @NotNull
    Set<User> getUsersToNotify(StatusKey statusKey);

    /**
     * Use this function to get email addresses from MailRecipientProvider
     * @param mailReceipientProvider that provides users to get notified
     * @param statusKey to identify what is happened on object
     * @return collection of email addresses
     */
    static Collection<MailRecipient> getEMailRecipientsByStatusKey(@NotNull MailRecipientProvider mailReceipientProvider, @NotNull StatusKey statusKey) {
        Set<User> users = mailReceipientProvider.getUsersToNotify(statusKey);

        // Null users and users without a mail recipient are dropped, so the result may be empty.
        // The list does not remove duplicate recipients.
        return users.stream()
                    .filter(Objects::nonNull)
                    .map(User::getMailRecipient)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
    }
}
