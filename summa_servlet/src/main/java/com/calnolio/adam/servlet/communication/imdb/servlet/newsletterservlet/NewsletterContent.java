/*
 * Holds the data for one newsletter send: the name, subject, plain-text and HTML bodies, an
 * attachment described by two file names, and the recipients. Each recipient carries its own
 * address data, format choice and a mutable send state. A send loop can record per-recipient
 * outcomes there. Apart from that state, every value is fixed at construction.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet.newsletterservlet;

import java.util.Set;

import ln.base_data.text.NameData;
import ln.mail.MailRecipient;

class NewsletterContent {
    private final NameData newsletterName;
    private final String subject;
    private final String text;
    private final String html;
    private final String attachmentOriginalName;
    private final String attachmentModelFileName;
    /**
     * The set passed to the constructor is kept as the same object, not copied, so getRecipients
     * hands out that very set and callers share it.
     */
    private final Set<NewsletterRecipient> recipients;

    /**
     * Callers must note the argument order: the model file name comes before the original name,
     * the reverse of the field order, and both are plain Strings, so a swap still compiles.
     */
    NewsletterContent(NameData newsletterName, String subject, String text, String html, String attachmentModelFileName, String attachmentOriginalName, Set<NewsletterRecipient> recipients) {
        this.newsletterName = newsletterName;
        this.subject = subject;
        this.text = text;
        this.html = html;
        this.attachmentModelFileName = attachmentModelFileName;
        this.attachmentOriginalName = attachmentOriginalName;
        this.recipients = recipients;
    }

    public String getNewsletterText() {
        return this.text;
    }

    public String getNewsletterHtml() {
        return this.html;
    }

    public String getNewsletterAtachementModelFileName() {
        return this.attachmentModelFileName;
    }

    public String getNewsletterAtachementOriginalName() {
        return this.attachmentOriginalName;
    }

    public String getNewsletterSubject() {
        return this.subject;
    }

    public Set<NewsletterRecipient> getRecipients() {
        return this.recipients;
    }

    public NameData getNewsLetterName() {
        return this.newsletterName;
    }

    /**
     * One addressee of the newsletter, as a MailRecipient. It does not override equals or
     * hashCode, so in the recipients set two entries with the same email are still distinct.
     */
    static class NewsletterRecipient implements MailRecipient {
        private final String personalName;
        private final String letterSalut;
        private final String email;
        private final long objectId;
        private final boolean sendHtmlFormat;
        private final byte recipientType;
        /**
         * The only mutable field; it stays null until setState is called, so readers must allow
         * for a recipient that has no outcome yet.
         */
        private NewsletterServletImpl.SentState state;

        public NewsletterRecipient(String personalName, String letterSalut, String email, long objectId, boolean sendHtmlFormat) {
            this.personalName = personalName;
            this.letterSalut = letterSalut;
            this.email = email;
            this.objectId = objectId;
            this.sendHtmlFormat = sendHtmlFormat;
            // Every recipient built through this constructor gets recipient type 1; no other
            // constructor or setter changes it.
            this.recipientType = 1;
        }

        public String getEmail() {
            return this.email;
        }

        public String getPersonalName() {
            return this.personalName;
        }

        public byte getRecipientType() {
            return this.recipientType;
        }

        public NewsletterServletImpl.SentState getState() {
            return this.state;
        }

        public void setState(NewsletterServletImpl.SentState state) {
            this.state = state;
        }

        public String getLetterSalut() {
            return this.letterSalut;
        }

        public boolean isSendHTMLFormat() {
            return this.sendHtmlFormat;
        }

        public long getObjectID() {
            return this.objectId;
        }
    }
}
