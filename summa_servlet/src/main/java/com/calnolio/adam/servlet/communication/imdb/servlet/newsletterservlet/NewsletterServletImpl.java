/*
 * Sends a stored newsletter by e-mail to selected persons, either as one test mail or as a mass
 * mailing, and records the outcome on those persons and on the newsletter. A real send first locks
 * the newsletter and every selected person under one exclusive lock owner. It then reads the text
 * body, the optional HTML body and the recipients inside a read access, and builds one MailMessage
 * per recipient. It waits on the mass mail service for each message while reporting progress to
 * the session, then writes NEWSLETTER_SENT memos and the newsletter's sent state inside a write
 * access under that same owner. The methods along this send path are synchronized on the servlet
 * instance, so concurrent sends through one instance run one after another. It also lists the
 * possible receivers and serves downloads of the stored newsletter files.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet.newsletterservlet;

import com.calnolio.adam.database.model.newsletter.Newsletter;
import com.calnolio.adam.database.model.sales.ContactActionMemoProperties;
import com.calnolio.adam.database.model.sales.Memo;
import com.calnolio.adam.database.model.sales.Person;
import com.calnolio.adam.servlet.communication.imdb.servlet.ContactFilter;
import com.calnolio.adam.servlet.communication.imdb.servlet.newsletterservlet.NewsletterContent.NewsletterRecipient;
import com.calnolio.adam.shared.MemoType;
import com.calnolio.adam.shared.NewsletterContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.NewsletterServlet;
import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.doc.htmlmail.ModelFileDataSource;
import com.calnolio.lisa.mail.MassMailService;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.config.server.ServerConfig;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.session.DatabaseUserSession;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.activation.DataHandler;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_util.StringUtil;
import ln.base_util.TextFileUtil;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.locking.LockOwner;
import ln.imdb.txn.WriteTransaction;
import ln.imdb.util.LockingException;
import ln.mail.DefaultMailRecipient;
import ln.mail.HTMLMailPart;
import ln.mail.MailAccountConfig;
import ln.mail.MailMessage;
import ln.mail.MailMessageService;
import ln.mail.MailPart;
import ln.mail.MailRecipient;
import ln.mail.TextMailPart;

import org.jetbrains.annotations.NotNull;

/**
 * ServletImpl für Abschicken: Newsletter
 *
 */
@Deprecated
public class NewsletterServletImpl extends AbstractIMDBServlet implements NewsletterServlet {
    /**
     * Delegates to buildSendContainer, which reads the model directly without taking any locks.
     */
    @NotNull
    @Override
    public NewsletterContainer.Send readNewsletterSendContainer(final long newsletterOID) {
        return buildSendContainer(newsletterOID);
    }

    @Override
    @NotNull
    public NewsletterContainer.SendResult createSendResultFromSendingNewsletter(
            final long newsletterOID, final String fromEMail, Set<Long> selectedPersonOIDs)
                throws ServerAccessException {

        // The lock owner is named after the session user and is exclusive; the same owner is
        // passed down to the write accesses, so memo writes happen under the locks taken here.
        LNFCSession lnfcSession = (LNFCSession)getSession();
        LockOwner me = LockOwner.createExclusiveLockOwner(lnfcSession.getSessionUser().getName());
        IdentifiableManager identifiableManager = IdentifiableManager.current();
        // The newsletter is locked first, then each selected person; if locking fails part way,
        // the finally block still releases whatever was already taken.
        try {
            // Sende-Vorgang ist exclusiv
            lnfcSession.lock(identifiableManager
                                .getIdentifiableThrowRuntimeException(newsletterOID), me);
            for (Long personOID : selectedPersonOIDs) {
                lnfcSession.lock(IdentifiableManager.current()
                                    .getIdentifiableThrowRuntimeException(personOID), me);
            }
            // The whole send, including the mail delivery and the database update, runs while
            // every lock is held.
            return sendNewsletter(newsletterOID, fromEMail, selectedPersonOIDs, me);
        }
        catch (DatabaseException | TimeoutException | LockingException | IOException e) {
            // Database, timeout, locking and I/O failures all reach the caller as a
            // ServerAccessException.
            throw new ServerAccessException(e);
        }
        finally {
            // Releases every lock held by this owner, whether sendNewsletter returns a result,
            // returns an error result or throws.
            lnfcSession.unlockAll(me);
        }
    }

    @Override
    @NotNull
    public NewsletterContainer.SendResult readSendResultFromSendingTestNewsletter(
            final long newsletterOID, final String eMail, final long receiverOID) {

        // The test send takes no locks and writes nothing to the database.
        return buildTestSendResult(newsletterOID, eMail, receiverOID);
    }

    /**
     * Offers every person that passes the newsletter's contact filter as a receiver, not only the
     * ones already chosen. For example, a person with OID 42 that is in the receiver OID set comes
     * back marked as selected.
     */
    private NewsletterContainer.Send buildSendContainer(final long newsletterOID) {

        Newsletter newsletter = IdentifiableManager.current()
                                    .getIdentifiableThrowRuntimeException(newsletterOID);

        // The container carries the newsletter's sent flag, so the caller can tell a first send
        // from a repeated one.
        NewsletterContainer.Send send = new NewsletterContainer.Send(newsletter.isSent());

        Set<Long> receiverOIDSet = newsletter.getReceiverOIDSet();

        ContactFilter personFilter = new ContactFilter(newsletter.getContactFilter());

        Iterator<Person> iter = personFilter
            .getIterator(SummaIndexManager.current().getPersonClassIndex().getAllElements());

        while (iter.hasNext()) {
            Person person = iter.next();
            // The last flag shows whether the person already holds a contact action memo for this
            // newsletter, which is what updateDatabaseMemos writes after a successful send.
            send.addReceiver(new NewsletterContainer.Receiver(person.createIdentifiableView(),
                            person.getEmail(), person.getLetterSalut(),
                            person.getEMailFormatType(), receiverOIDSet.contains(person.getObjectID()),
                            hasContactActionMemo(person, newsletter)));
        }
        return send;
    }

    /**
     * Every outcome returns a SendResult with count 1; a failure adds a message instead of
     * throwing, so the caller always gets a result.
     */
    private NewsletterContainer.SendResult buildTestSendResult(
                final long newsletterOID,
                final String fromEMail,
                final long receiverOID) {

        ((LNFCSession)getSession()).statusChanged(new Status("newsletterStatus",
                Text.NIL, 0, 0, UIText.DE("Initialisiere...")));

        Newsletter newsletter = IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                        newsletterOID);
        Person person = IdentifiableManager.current()
            .getIdentifiableThrowRuntimeException(receiverOID);

        // A missing or empty address ends the test before any newsletter file is read.
        if (person.getEmail() == null || person.getEmail().length() == 0) {
            return new NewsletterContainer.SendResult(1,
                    UITextBlock.DE("Der Versand konnte nicht durchgef\u00fchrt werden.\nF\u00fcr den Empf\u00e4nger wurde keine EMail-Adresse eingetragen."));
        }

        // Versand-Daten setzen
        MailAccountConfig config = ServerConfig.getInstance().getMailAccountConfig();
        // e-mail format type 1 means HTML
        boolean sendHTMLFormat = person.getEMailFormatType() == 1;

        // Both model files are opened as resources and closed at the end. The HTML tunnel may be
        // null, which try-with-resources allows by skipping its close, while the text file is read
        // unconditionally.
        try (RByteTunnel textNewsletter = newsletter.readTextNewsletterModelFile();
               RByteTunnel htmlNewsletter = newsletter.readHTMLNewsletterModelFile()) {

            // The stored bytes are decoded as Windows-1252 text.
            String newsletterText = TextFileUtil.fromByteArrayWindows1252(textNewsletter.readRemaining());
            String newsletterHTML = null;
            if (htmlNewsletter != null) {
                newsletterHTML = TextFileUtil.fromByteArrayWindows1252(htmlNewsletter.readRemaining());
            }
            // HTML is sent only when the person's format type is 1 and an HTML file exists;
            // otherwise even an HTML reader gets the text version. The subject becomes "Test:"
            // followed by the newsletter subject through the "%1 %2" template.
            if (sendHTMLFormat && newsletterHTML != null) {
                sendHtmlTestMail(config, fromEMail, newsletter,
                        UIText.textGlobal("%1 %2").param("%1", UIText.DE("Test:"))
                        .param("%2", Text.safeValueOf(newsletter.getSubject())).build(),
                        person, newsletterHTML, newsletterText);
            }
            else {
                sendTextTestMail(config, fromEMail, newsletter, UIText.textGlobal("%1 %2")
                    .param("%1", UIText.DE("Test:"))
                    .param("%2", Text.safeValueOf(newsletter.getSubject())).build(),
                    person, newsletterText);
            }
        }
        catch (AuthenticationFailedException afe) {
            // AuthenticationFailedException is a subclass of MessagingException, so it must be
            // caught before the general clause; it gets its own message asking the user to check
            // the sender data.
            UITextBlock message = UITextBlock
                .textDE("Der Test-Versand des Newsletters '%1' ist fehlgeschlagen. Grund:\n"
                                + "Die Anmeldung ist fehlgeschlagen. Bitte \u00fcberpr\u00fcfen Sie die Absenderdaten.")
                .param("%1", newsletter.getNameData()).build();
            return new NewsletterContainer.SendResult(1, message);
        }
        catch (IOException | MessagingException e) {
            // Any other I/O or mail failure embeds the exception's message data in the result
            // text.
            UITextBlock message = UITextBlock
                .textDE("Der Test-Versand des Newsletters '%1' ist fehlgeschlagen. Grund:\n%2")
                .param("%1", newsletter.getNameData())
                .param("%2", LNException.getMessageDataFrom(e)).build();
            return new NewsletterContainer.SendResult(1, message);
        }
        // Success result with count 1 and no message.
        return new NewsletterContainer.SendResult(1);
    }

    /**
     * Checks the mail account, gathers recipients and content, sends the mails, then records the
     * outcome. The mail delivery itself runs outside any database access; only the reading before
     * it and the memo update after it go through accesses.
     */
    private synchronized NewsletterContainer.SendResult sendNewsletter(long newsletterOID,
                    String fromEMail, Set<Long> receiverOIDSet, LockOwner lockReason)
                                    throws ServerAccessException, TimeoutException,
                    DatabaseException, IOException {

        // Versand-Daten setzen
        MailAccountConfig config = ServerConfig.getInstance().getMailAccountConfig();
        // An inactive mail account ends the send with count 0 before anything is read or sent.
        if (!config.isActivated()) {
            return new NewsletterContainer.SendResult(0,
                                  TextBlock.safeValueOf("Der Versand konnte nicht durchgef\u00fchrt werden.\n" +
                                  "Bitte legen Sie den Absender f\u00fcr den Versand des Newsletters fest."));
        }
        NewsletterContent content = null;
        try {
            // A read failure becomes a result with count 0 and the reason, not an exception.
            content = createRecipientsAndNewsletter(newsletterOID, receiverOIDSet);
        }
        catch (IOException e) {
            return new NewsletterContainer.SendResult(0, UITextBlock
                            .textDE("Der Newsletter Versand konnte nicht gestartet werden. Grund:\n%1")
                            .param("%1", LNException.getMessageDataFrom(e)).build());
        }
        catch (UserAbortedException e) {
            // If the user aborts while recipients are loaded, no mail has gone out, so the abort
            // notice reports 0 with no error text.
            return sendAbortedNotice(newsletterOID, 0, "", lockReason);
        }

        NewsletterSentResult result = buildMailMessages(content, config, fromEMail);

        // Memos are written only after every mail future has been handled.
        return updateDatabaseMemos(result, newsletterOID, receiverOIDSet, fromEMail, lockReason);
    }

    /**
     * Runs the reading inside a SarahReadAccess. execute() cannot throw checked exceptions, so
     * failures are parked in exceptions[0] and rethrown here after the access returns.
     */
    private synchronized NewsletterContent createRecipientsAndNewsletter(final long newsletterOID,
                        final Set<Long> receiverOIDSet) throws IOException, UserAbortedException,
                        ServerAccessException, TimeoutException, DatabaseException {

        // A one-element array lets the anonymous class store an exception, because it can only
        // capture effectively final locals.
        final Exception[] exceptions = new Exception[1];
        SarahReadAccess dba = new SarahReadAccess(getAnonymousUserId(), NewsletterServletImpl.class.getName() + ".createRecipientsAndNewsletter") {

            @Override
            public void execute() {

                Newsletter newsletter = IdentifiableManager.current().
                                getIdentifiableThrowRuntimeException(newsletterOID);

                try (RByteTunnel textNewsletter = newsletter.readTextNewsletterModelFile();
                       RByteTunnel htmlNewsletter = newsletter.readHTMLNewsletterModelFile()) {

                    String text = null;
                    String html = null;

                    text = TextFileUtil.fromByteArrayWindows1252(textNewsletter.readRemaining());
                    if (htmlNewsletter != null)
                        html = TextFileUtil.fromByteArrayWindows1252(htmlNewsletter.readRemaining());

                    // A HashSet is used, so the mails follow the set's iteration order, not the
                    // order of receiverOIDSet.
                    Set<NewsletterRecipient> recipients = new HashSet<NewsletterRecipient>();
                    boolean sendHTMLFormat;

                    ((LNFCSession) NewsletterServletImpl.this.getSession()).statusChanged(new Status("newsletterStatus",
                            Text.NIL, 0, 0, UIText.DE("Lade Empf\u00e4ngerdaten...")));

                    // Abort is checked after each person. An abort after, say, 3 of 10 persons
                    // stores a UserAbortedException and returns without setResult, so the access
                    // yields no content.
                    for (Long receiverOID : receiverOIDSet) {
                        Person person = IdentifiableManager.current()
                            .getIdentifiableThrowRuntimeException(receiverOID);
                        // e-mail format type 1 means HTML
                        sendHTMLFormat = person.getEMailFormatType() == 1;
                        recipients.add(new NewsletterRecipient(person.getPersonalName(),
                                        person.getLetterSalut(), person.getEmail(),
                                        person.getObjectID(), sendHTMLFormat));
                        if (NewsletterServletImpl.this.isPleaseAbort()) {
                            exceptions[0] = new UserAbortedException();
                            return;
                        }
                    }
                    // Bundles the name, subject, text, the HTML (null when no HTML file exists),
                    // the attachment names and the recipients for buildMailMessages.
                    NewsletterContent newsletterContent = new NewsletterContent(
                                newsletter.getNameData(),
                                newsletter.getSubject(), text, html,
                                newsletter.getAttachementModelFileName(),
                                newsletter.getAttachementOriginalName(),
                                recipients);
                    // Only reached when every person was loaded without an abort or an I/O error.
                    setResult(newsletterContent);
                }
                catch (IOException e) {
                    exceptions[0] = e;
                }
            }
        };
        // Returns whatever execute passed to setResult, or null when execute left early.
        NewsletterContent content = (NewsletterContent) executeDatabaseAccess(
                        getSession(), dba);

        // A stored exception takes precedence over the returned content; only the two stored types
        // are rethrown.
        if (exceptions[0] == null)
            return content;
        if (exceptions[0] instanceof UserAbortedException)
            throw (UserAbortedException) exceptions[0];
        if (exceptions[0] instanceof IOException)
            throw (IOException) exceptions[0];

        return content;
    }

    /**
     * Builds one message per recipient and hands them all to sendMassMail, so result is complete
     * only after that call returns.
     */
    private synchronized NewsletterSentResult buildMailMessages(
                    NewsletterContent content, MailAccountConfig config,
                    String fromEMail) throws IOException {

        // The result is named after the newsletter; that name becomes the memo text later.
        NewsletterSentResult result = new NewsletterSentResult(content.getNewsLetterName());

        String newsletterSubject = content.getNewsletterSubject();

        // One attachment part instance is shared by all messages; it keeps only the two names and
        // builds a new MimeBodyPart on each fill.
        AttachmentMailPart atachement = new AttachmentMailPart(
                        content.getNewsletterAtachementModelFileName(),
                                        content.getNewsletterAtachementOriginalName());

        // Sized for exactly one message per recipient.
        List<MailMessage> mailMsgs = new ArrayList<MailMessage>(content.getRecipients().size());
        // When called with a message, marks each of its recipients as sent and adds it to the
        // result. Recipients that are never passed here stay unmarked and get no memo in
        // updateDatabaseMemos.
        MailMessage.MailMessageCallback callback = message -> {
            for (MailRecipient recipient : message.getRecipients()) {
                ((NewsletterRecipient) recipient)
                                .setState(NewsletterServletImpl.SentState.sent);
                result.addRecipients(((NewsletterRecipient) recipient));
            }
        };

        for (NewsletterRecipient recipient : content.getRecipients()) {
            MailMessage mailMessage = new MailMessage(newsletterSubject,
                            recipient.isSendHTMLFormat());
            // The attachment is added only when an original attachment name is stored.
            if (content.getNewsletterAtachementOriginalName() != null)
                mailMessage.addMailPart(atachement);
            // Every message carries the text part. For example, "#SALUTATION#," with the letter
            // salutation "Hallo" becomes "Hallo,".
            mailMessage.addMailPart(new TextMailPart(replaceSalutation(
                            content.getNewsletterText(), recipient.getLetterSalut())));
            // The HTML part is added only for HTML recipients and only when an HTML body exists;
            // otherwise the message stays text only.
            if (recipient.isSendHTMLFormat()) {
                if (content.getNewsletterHtml() != null)
                    mailMessage.addMailPart(new HTMLMailPart(replaceSalutation(
                                    content.getNewsletterHtml(), recipient.getLetterSalut())));
            }
            mailMessage.addRecipient(recipient);
            mailMessage.setMailMessageCallback(callback);
            mailMsgs.add(mailMessage);
        }
        // Blocks until each message's future has been handled or an unexpected failure is thrown.
        sendMassMail(config, fromEMail, result, mailMsgs);
        return result;
    }

    /**
     * Puts the recipient's letter salutation in place of the #SALUTATION# marker through
     * StringUtil.replace.
     */
    private String replaceSalutation(final String text, final String salutation) {
        return StringUtil.replace(text, "#SALUTATION#", salutation, true);
    }

    /**
     * Sends one HTML test mail right away through MailMessageService. It carries a text part and
     * an HTML part, both with the salutation filled in, plus the attachment when the newsletter
     * has one.
     */
    private void sendHtmlTestMail(MailAccountConfig config, String fromEMail,
                    Newsletter newsletter, @NotNull UIText subject,
                    Person person, String newsLetterHTML,
                    String newsLetterText) throws MessagingException {

        String htmlMessage = newsLetterHTML;
        // The UIText subject is turned into a display string; the true flag matches the HTML flag
        // that buildMailMessages passes for HTML recipients.
        MailMessage mailMsg = new MailMessage(DisplayDataFormatContextManager.toDisplayString(subject), true);
        mailMsg.addMailPart(new TextMailPart(replaceSalutation(newsLetterText,
                        person.getLetterSalut())));
        HTMLMailPart htmlMailPart = new HTMLMailPart(replaceSalutation(
                        htmlMessage, person.getLetterSalut()));
        mailMsg.addMailPart(htmlMailPart);
        if (newsletter.getAttachement() != null)
            mailMsg.addMailPart(new AttachmentMailPart(
                            newsletter.getAttachementModelFileName(),
                            newsletter.getAttachementOriginalName()));
        // The recipient is built from the person's address and personal name.
        mailMsg.addRecipient(new DefaultMailRecipient(person.getEmail(), person
                        .getPersonalName()));
        MailMessageService.sendMail(mailMsg, config, fromEMail);
    }

    /**
     * Text-only variant of the test mail; here the Person itself is added as the recipient.
     */
    private void sendTextTestMail(MailAccountConfig config, String fromEMail,
                    Newsletter newsletter, @NotNull UIText subject,
                    Person person, String newsLetterText)
                    throws MessagingException {
        MailMessage mailMsg = new MailMessage(DisplayDataFormatContextManager.toDisplayString(subject));
        mailMsg.addRecipient(person);
        mailMsg.addMailPart(new TextMailPart(replaceSalutation(newsLetterText,
                        person.getLetterSalut())));
        // Unlike the mass send, the test mails decide on the attachment from getAttachement(), not
        // from the stored original name.
        if (newsletter.getAttachement() != null)
            mailMsg.addMailPart(new AttachmentMailPart(
                            newsletter.getAttachementModelFileName(),
                            newsletter.getAttachementOriginalName()));
        MailMessageService.sendMail(mailMsg, config, fromEMail);
    }

    /**
     * Collects exactly one future per message from the completion service, in completion order. It
     * counts each handled message and pushes a progress status to the session after every one.
     */
    private void sendMassMail(MailAccountConfig config, String fromEMail,
                        NewsletterSentResult result, List<MailMessage> mailMessages) throws IOException {
        // The service is closed by try-with-resources even when the loop throws.
        try (MassMailService massMailService = new MassMailService(config, true)) {
            CompletionService<?> completionService = massMailService
                .createMassMailCompletionService(mailMessages, fromEMail);

            // Wartet auf das Versenden der Mails
            int sent = 0;
            boolean aborted = false;
            for (int i = 0; i < mailMessages.size(); i++) {
                try {
                    // take() blocks until the next message finishes; get() rethrows its outcome.
                    Future<?> future = completionService.take();
                    future.get();
                    ++sent;
                }
                catch (CancellationException e) {
                    // The flag makes sure the result is set to aborted only once, however many
                    // messages were cancelled; cancelled messages are not counted.
                    if (!aborted) {
                        aborted = true;
                        result.setState(SentState.aborted);
                    }
                }
                catch (ExecutionException e) {
                    // A mail failure is recorded as text and counted as processed, so the loop
                    // goes on with the other messages.
                    if (e.getCause() instanceof MessagingException) {
                        result.addErrorMessage(e.getMessage());
                        ++sent;
                    }
                    else {
                        // Any other cause stops the whole send; the exception leaves the loop and
                        // finishMassMailSending is skipped.
                        throw new IllegalStateException(e);
                    }
                }
                catch (InterruptedException e) {
                    // An interrupt while waiting also stops the send as an unchecked exception.
                    throw new IllegalStateException(e);
                }
                finally {
                    ((StatusListener)getSession()).statusChanged(new Status("newsletterStatus",
                            Text.NIL,sent, mailMessages.size(),
                            UIText.textDE("E-Mail %1 von %2 wurde bearbeitet.").param("%1", sent)
                            .param("%2", mailMessages.size()).build()));
                }
            }
            // Reached only after all futures were taken without an unexpected failure.
            massMailService.finishMassMailSending();
        }
    }

    /**
     * Runs in a SarahWriteAccess under the lock owner taken in
     * createSendResultFromSendingNewsletter. It adds a memo to each sent recipient, then either
     * builds an abort result or marks the newsletter as sent.
     */
    private NewsletterContainer.SendResult updateDatabaseMemos(final NewsletterSentResult sentResult, final long newsletterOID, final Set<Long> receiverOIDSet,
                                                    final String eMail, LockOwner time)
                                                                    throws ServerAccessException, TimeoutException, DatabaseException {

        SarahWriteAccess dba = new SarahWriteAccess(getAnonymousUserId(), NewsletterServletImpl.class.getName() + ".updateDatabase_memos" ,
                                                            WriteTransaction.ExecutionPriority.NORMAL, time) {

            @Override
            public void execute() {
                MemoType sentMemo = MemoType.NEWSLETTER_SENT;
                // The newsletter name identifies the memo, and the shared properties tie every
                // memo to the newsletter OID, which hasContactActionMemo later checks.
                NameData recipientIdent = sentResult.getNewsletterName();
                ContactActionMemoProperties contactActProp = new ContactActionMemoProperties(newsletterOID);

                int sentCount = 0;

                ((LNFCSession) NewsletterServletImpl.this.getSession()).statusChanged(new Status("newsletterStatus",
                        Text.NIL, 1, 1, UIText.DE("Update Datenbank...")));

                for (NewsletterRecipient recipient : sentResult.getRecipients()) {
                    // Only recipients the mail callback marked as sent get a memo; sentCount
                    // counts them.
                    if (recipient.getState() == SentState.sent) {
                        ((Person) IdentifiableManager.current()
                                                .getIdentifiableThrowRuntimeException(recipient.getObjectID()))
                                .addMemo(sentMemo, recipientIdent, null, contactActProp);
                        ++sentCount;
                    }
                }

                String errorString = sentResult.getErrorMessage();
                // After an abort the newsletter is not marked sent; the result reports only the
                // memos actually written.
                if (sentResult.getState() == SentState.aborted) {
                    setResult(NewsletterServletImpl.this.buildAbortedResult(newsletterOID, sentCount, errorString));
                }
                else {
                    Newsletter newsletter = IdentifiableManager.current()
                                    .getIdentifiableThrowRuntimeException(newsletterOID);
                    // Marks the newsletter sent for the whole chosen receiver set and the sender
                    // address, even when some mails failed.
                    newsletter.newsletterSent(receiverOIDSet, eMail);
                    // With no errors the count is the size of the chosen set. For example, 10
                    // chosen persons give 10, taken from receiverOIDSet rather than from
                    // sentCount.
                    if (errorString.length() == 0) {
                        setResult(new NewsletterContainer.SendResult(receiverOIDSet.size()));
                    }
                    else {
                        // The error text is appended to the newsletter's description, and the
                        // result reports sentCount together with the errors.
                        newsletter.addDescription(DisplayDataFormatContextManager.toDisplayString(
                                        (UITextBlock.textDE("Beim Newsletter-Versand sind folgende Fehler aufgetreten:\n%1")
                                                        .param("%1", TextBlock.valueOf(errorString)).build())));
                        setResult(new NewsletterContainer.SendResult(sentCount, TextBlock.safeValueOf(errorString)));
                    }
                }
            }
        };

        // Returns the result that execute set.
        return (NewsletterContainer.SendResult) executeDatabaseAccess(getSession(), dba);
    }

    /**
     * Wraps buildAbortedResult in a write access, because it changes the newsletter's description.
     */
    private NewsletterContainer.SendResult sendAbortedNotice(final long newsletterOID, final int size, final String errorString, LockOwner time)
                    throws ServerAccessException, TimeoutException, DatabaseException {

        SarahWriteAccess dba = new SarahWriteAccess(getAnonymousUserId(), "sendNewsletterAborted",
                        WriteTransaction.ExecutionPriority.NORMAL, time) {

            @Override
            public void execute() {
                setResult(NewsletterServletImpl.this.buildAbortedResult(newsletterOID, size, errorString));
            }
        };
        return (NewsletterContainer.SendResult) executeDatabaseAccess(getSession(), dba);
    }

    /**
     * Puts the abort notice after any error text, separated by appendLines(2) when errors exist.
     * The description gets the errors followed by the notice, while the returned result carries
     * only the notice. For example, error text "X" gives a description with "X" followed by the
     * notice.
     */
    private NewsletterContainer.SendResult buildAbortedResult(final long newsletterOID, final int size, final String errorString) {
        UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder
                        .create();
        if (errorString.length() > 0) {
            builder.appendLines(2);
        }
        builder.append("Der Newsletter-Versand wurde durch den Benutzer abgebrochen.");

        Newsletter newsletter = IdentifiableManager.current().getIdentifiableThrowRuntimeException(newsletterOID);
        newsletter.addDescription(DisplayDataFormatContextManager.toDisplayString(
                        (UITextBlock.textDE("Beim Newsletter-Versand sind folgende Fehler aufgetreten:\n%1")
                                        .param("%1", TextBlock.valueOf(errorString +  builder ))
                                        .build())));
        // size is the count reported to the caller, such as the number of memos written before the
        // abort.
        return new NewsletterContainer.SendResult(size, builder.toUITextBlock());
    }

    /**
     * Runs an access on the session as a DatabaseUserSession and returns its result. A
     * ServerAccessException target is rethrown unchanged, and any other target is wrapped in a new
     * one.
     */
    private Object executeDatabaseAccess(Session session, DatabaseAccess dba) throws ServerAccessException,
                    TimeoutException, DatabaseException {
        try {
            return ((DatabaseUserSession) session).execute(dba);
        }
        catch (DatabaseAccessException e) {
            if (e.getTargetException() instanceof ServerAccessException) {
                throw (ServerAccessException) e.getTargetException();
            }
            throw new ServerAccessException(e.getTargetException());
        }
    }

    /**
     * Looks up the newsletter and returns its downloadable HTML; lookup failures and I/O failures
     * both become a ServerAccessException.
     */
    @Override
    public String readDownloadHTMLFile(final long newsletterOID) throws ServerAccessException {
        try {
            return ((Newsletter) IdentifiableManager.current().getIdentifiable(newsletterOID)).downloadHTMLFile();
        }
        catch (IOException | IdentifiableNotFoundException e) {
            ServerAccessException ex = new ServerAccessException(e);
            throw ex;
        }
    }

    /**
     * Same lookup and error wrapping as readDownloadHTMLFile, for the text version.
     */
    @Override
    public String readDownloadTextFile(final long newsletterOID) throws ServerAccessException {
        try {
            return ((Newsletter) IdentifiableManager.current().getIdentifiable(newsletterOID)).downloadTextFile();
        }
        catch (IOException | IdentifiableNotFoundException e) {
            ServerAccessException ex = new ServerAccessException(e);
            throw ex;
        }
    }

    /**
     * Same lookup and error wrapping, for the attachment.
     */
    @Override
    public String readDownloadAttachmentFile(final long newsletterOID) throws ServerAccessException {
        try {
            return ((Newsletter) IdentifiableManager.current().getIdentifiable(newsletterOID)).downloadAttachmentFile();
        }
        catch (IOException | IdentifiableNotFoundException e) {
            ServerAccessException ex = new ServerAccessException(e);
            throw ex;
        }
    }

    /**
     * Scans the person's memos and returns true at the first contact action memo whose OID equals
     * the newsletter's OID, whatever the memo type.
     */
    private boolean hasContactActionMemo(final Person person, final Newsletter newsletter) {
        for (Memo memo : person.getMemoList()) {
            if (memo.getMemoProperties() instanceof ContactActionMemoProperties) {
                ContactActionMemoProperties contactAction = (ContactActionMemoProperties) memo.getMemoProperties();
                if (contactAction.getContactActionOID() == newsletter.getObjectID())
                    return true;
            }
        }
        return false;
    }

    /**
     * sent is set on recipients by the mail callback, and aborted is set on the whole result by
     * sendMassMail.
     */
    public enum SentState {
        sent, error, aborted
    }

    /**
     * Inner class that adds a stored model file as a named attachment to a multipart message.
     */
    class AttachmentMailPart implements MailPart {
        private final String originalName;
        private final String modelFileName;

        public AttachmentMailPart(String modelFileName, String originalName) {
            this.modelFileName = modelFileName;
            this.originalName = originalName;
        }

        @Override
        public void fill(MimeMultipart mp) throws MessagingException {
            MimeBodyPart bp = new MimeBodyPart();
            // The content comes from a ModelFileDataSource that gets the file name and a function
            // reading it through the current ModelRoot's model file manager.
            DataHandler dh = new DataHandler(new ModelFileDataSource(modelRoot -> ModelRoot.current().getModelFileManager().readModelFile(modelRoot),
                            modelFileName));
            bp.setDataHandler(dh);
            try {
                // MimeUtility.encodeText encodes non-ASCII names with UTF-8 and leaves plain ASCII
                // names as they are; if the charset is unsupported, the raw name is used instead.
                bp.setFileName(MimeUtility.encodeText(originalName, "UTF-8", null));
            }
            catch (UnsupportedEncodingException uee) {
                bp.setFileName(originalName);
            }
            mp.addBodyPart(bp);
        }
    }

}
