/*
 * Declares three execution calls under servlet key 662, each returning a non-null String. The
 * first builds from a help project id, a byte file type and topic ids. The second takes style
 * sheets, project and topic ids, plus index and table-of-contents files. The third takes a single
 * project file container.
 */
package com.calnolio.adam.shared.communication.servlet.plain;

import com.calnolio.adam.shared.HelpProjectFileContainer;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Execute;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@Servlet(662)
public interface AdamPlainServlet extends PackagedResponseServlet {

    @Execute
    @MethodKey(94)
    @NotNull
    String executeGetHelpFile(long helpProjectId, byte fileType, List<String> helpTopicIds) throws ServerAccessException;

    /**
     * Takes helpTopicId as a byte alongside the list of helpTopicIds, and neither the containers
     * nor the list carries a nullability mark.
     */
    @Execute
    @MethodKey(2036)
    @NotNull
    String executeGetHelpHTML(List<HelpProjectFileContainer> customStyleSheets, long helpProjectId, byte helpTopicId, List<String> helpTopicIds, HelpProjectFileContainer indexProjectFile, HelpProjectFileContainer tocProjectFile) throws ServerAccessException;

    @Execute
    @MethodKey(2090)
    @NotNull
    String executeGetTemplate(HelpProjectFileContainer helpProjectFileContainer) throws ServerAccessException;

}
