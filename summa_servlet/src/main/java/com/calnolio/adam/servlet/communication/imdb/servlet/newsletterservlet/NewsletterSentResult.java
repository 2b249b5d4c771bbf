/*
 * Collects the outcome of sending one newsletter: the recipients added so far, an overall send
 * state and an accumulated error text. Callers fill it with addRecipients, setState and
 * addErrorMessage and read it back through the getters. The state is null until set.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet.newsletterservlet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ln.base_data.text.NameData;

public class NewsletterSentResult {
    private final NameData newsletterName;
    /**
     * A HashSet of NewsletterRecipient, which uses identity equality, so adding the same object
     * twice keeps one entry but two equal-looking recipients both stay.
     */
    private final Set<NewsletterContent.NewsletterRecipient> recipients = new HashSet<>();
    private NewsletterServletImpl.SentState state;
    private final StringBuffer errorMessage = new StringBuffer();

    public NewsletterSentResult(NameData newsletterName) {
        this.newsletterName = newsletterName;
    }

    public Set<NewsletterContent.NewsletterRecipient> getRecipients() {
        // Returns a read-only view over the live set, so later addRecipients calls show up in a
        // view taken earlier.
        return Collections.unmodifiableSet(this.recipients);
    }

    public void addRecipients(NewsletterContent.NewsletterRecipient recipient) {
        this.recipients.add(recipient);
    }

    public NewsletterServletImpl.SentState getState() {
        return this.state;
    }

    public void setState(NewsletterServletImpl.SentState state) {
        this.state = state;
    }

    public NameData getNewsletterName() {
        return this.newsletterName;
    }

    /**
     * Messages are appended with no separator, so callers must supply their own spacing or line
     * breaks between messages.
     */
    public void addErrorMessage(String message) {
        this.errorMessage.append(message);
    }

    public String getErrorMessage() {
        return this.errorMessage.toString();
    }
}
