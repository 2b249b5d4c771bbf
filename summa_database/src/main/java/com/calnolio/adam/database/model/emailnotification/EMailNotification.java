/*
 * Wraps one HTML mail, built at construction from a subject, recipients and body text, and sends
 * it on request. send() reads the server's mail account configuration and, when mail is activated,
 * hands delivery to the shared thread pool so the caller does not wait; a MessagingException there
 * is logged as fatal. With mail deactivated nothing is sent and only an info message is logged.
 */
package com.calnolio.adam.database.model.emailnotification;

import com.calnolio.sarah.server.config.server.ServerConfig;

import java.util.Collection;

import javax.mail.MessagingException;

import ln.base_concurrency.ThreadPool;
import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_log.Logger;
import ln.mail.HTMLMailPart;
import ln.mail.MailAccountConfig;
import ln.mail.MailMessage;
import ln.mail.MailMessageService;
import ln.mail.MailRecipient;

class EMailNotification {
    private MailMessage message;
    private static final String SENDER_ADDRESS = "noreply@sender.example";

    EMailNotification(String subject, Collection<? extends MailRecipient> recipients, String text) {
        message = new MailMessage(subject, false);
        message.addRecipients(recipients);
        message.addMailPart(new HTMLMailPart(text));
    }


    /**
     * Send email message, only if eMail is activated
     */
    void send() {
        // The recipient check runs only when assertions are enabled.
        assert !message.getRecipients().isEmpty();
        MailAccountConfig accountConfig = ServerConfig.getInstance().getMailAccountConfig();

        if (accountConfig.isActivated()) {
            ThreadPool.getInstance().execute(() -> {
                try {
                    MailMessageService.sendMail(message, accountConfig, SENDER_ADDRESS);
                } catch (MessagingException e1) {
                    Logger.fatal(e1);
                }
            });
        } else {
            Logger.info((Data) UIText.DE("Der E-Mail-Versand ist fehlgeschlagen, da das Senden von E-Mails nicht " +
                    "aktiviert ist!"));
        }
    }
}
