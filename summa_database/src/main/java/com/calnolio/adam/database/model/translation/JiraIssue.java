/*
 * Persistent value object naming one tracker issue by a project key and an identifier within that
 * project. The two strings combine into the issue key, which backs both toString and the browse
 * URL. toXml and the XML constructor write and read the same two attributes, so an issue survives
 * a save and load. Equality and hashing use both fields.
 */
package com.calnolio.adam.database.model.translation;

import java.util.Objects;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
public final class JiraIssue extends DefaultPersistentObject implements DefaultObjectGraphMember {

    private static String browseUrlPrefix = "https://jira.example/browse/";


    private String jiraProjectKey;
    private String jiraProjectKeyID;


    JiraIssue(final String pProjectKey, final String pProjectKeyId) {
        this.jiraProjectKey = pProjectKey;
        this.jiraProjectKeyID = pProjectKeyId;
    }

    JiraIssue(final LNElement pElement) {
        loadFromXml(pElement);
    }

    String getProjectKey() {
        return jiraProjectKey;
    }


    String getProjectKeyId() {
        return jiraProjectKeyID;
    }


    /**
     * Appends the issue key to the static prefix, so the URL ends in, for example, ABC-12.
     */
    String getBrowseUrl() {
        return browseUrlPrefix + getIssueKey();
    }


    public String toString() {
        return getIssueKey();
    }


    /**
     * Joins the two parts with a hyphen: key "ABC" and identifier "12" give "ABC-12", and a null
     * part appears as the text "null".
     */
    String getIssueKey() {
        return jiraProjectKey + "-" + jiraProjectKeyID;
    }


    private void loadFromXml(final LNElement pContainer) {
        // The name check is an assert, so it runs only when assertions are enabled; otherwise the
        // attributes are read from any element.
        assert pContainer.getName().equals("JiraIssue");
        this.jiraProjectKey = XMLUtil.getString(pContainer, "projectKey");
        this.jiraProjectKeyID = XMLUtil.getString(pContainer, "projectKeyID");
    }


    @NotNull
    LNElement toXml() {
        final LNElement lElement = new LNElement("JiraIssue");
        lElement.setAttribute("projectKey", XMLUtil.toString(this.jiraProjectKey));
        lElement.setAttribute("projectKeyID", XMLUtil.toString(this.jiraProjectKeyID));

        return lElement;
    }


    @Override
    public boolean equals(final Object pSomething) {
        if (this == pSomething) {
            return true;
        }

        if (!(pSomething instanceof JiraIssue)) {
            return false;
        }
        final JiraIssue that = (JiraIssue) pSomething;


        // Objects.equals compares null fields without throwing and counts two nulls as equal.
        if (!Objects.equals(this.jiraProjectKey, that.jiraProjectKey)) {
            return false;
        }
        if (!Objects.equals(this.jiraProjectKeyID, that.jiraProjectKeyID)) {
            return false;
        }


        return true;
    }


    @Override
    public int hashCode() {
        return Objects.hash(jiraProjectKey, jiraProjectKeyID);
    }
}
