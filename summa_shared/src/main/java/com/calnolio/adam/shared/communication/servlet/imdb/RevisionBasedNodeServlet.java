/*
 * Declares create-only calls, grouped under Video, Training and RFC headings, that return nothing
 * and report failure only by throwing ServerAccessException. Each group starts with a base node
 * call taking language, parent and release ids, followed by a revision node call and a translation
 * node call, and every call takes the node name last. The interface carries servlet key 1791, each
 * method carries its own method key, and no two keys here repeat.
 */
package com.calnolio.adam.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

@Servlet(1791)
public interface RevisionBasedNodeServlet extends PackagedResponseServlet {

    /*
    ~~~ Video ~~~
     */

    @Create
    @MethodKey(1776)
    void createVideoNode(long languageId, long parentId,
                         long releaseId, String nodeName) throws ServerAccessException;

    /**
     * Takes a revision id and a version id instead of the language, parent and release ids used by
     * the base video call.
     */
    @Create
    @MethodKey(2023)
    void createVideoRevisionNode(long revisionId, long versionId, String nodeName)
            throws ServerAccessException;

    /**
     * The language id comes before the translation id here, while the RFC translation call orders
     * its ids differently.
     */
    @Create
    @MethodKey(2024)
    void createVideoTranslationNode(long languageId, long translationId,
                                    String nodeName) throws ServerAccessException;

    /*
    ~~~ Training ~~~
     */

    @Create
    @MethodKey(1784)
    void createTrainingNode(long languageId, long parentId,
                            long releaseId, String nodeName) throws ServerAccessException;

    @Create
    @MethodKey(2025)
    void createTrainingRevisionNode(long revisionId, long versionId, String nodeName)
            throws ServerAccessException;

    @Create
    @MethodKey(2026)
    void createTrainingTranslationNode(long languageId, long translationId,
                                       String nodeName) throws ServerAccessException;

    /*
    ~~~ RFC ~~~
     */

    @Create
    @MethodKey(1787)
    void createRFCNode(long languageId, long parentId,
                       long releaseId, String nodeName) throws ServerAccessException;

    /**
     * Its method key 1691 is lower than the base RFC call's 1787, so keys here do not follow
     * declaration order.
     */
    @Create
    @MethodKey(1691)
    void createRFCRevisionNode(long revisionId, long versionId, String nodeName)
            throws ServerAccessException;

    /**
     * Unlike the video and training translation calls, takes no language id and puts the
     * translation id before a version id.
     */
    @Create
    @MethodKey(1914)
    void createRFCRevisionTranslationNode(long translationId, long versionId, String nodeName)
            throws ServerAccessException;
}
