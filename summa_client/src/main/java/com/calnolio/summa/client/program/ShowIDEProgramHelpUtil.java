/*
 * Opens the help configured for an IDE program, given the view of its blueprint. The program is
 * loaded through the ResourceManager, and its main class supplies a HelpConfiguration. The help is
 * then shown as a description node in the HelpManager, as an in-app help topic, or in the platform
 * browser. Failures to read the resource end in an exception dialog, and unusable help locations
 * end in a warning message.
 */
package com.calnolio.summa.client.program;

import com.calnolio.common.ide.execution.DefaultCachedNodeResolver;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.nodes.documentation.HelpTopicDescriptionNodeWrapper;
import com.calnolio.common.ide.nodes.documentation.IDEDescriptionNode;
import com.calnolio.common.ide.nodes.mainclasses.HelpConfiguration;
import com.calnolio.common.ide.nodes.mainclasses.HelpConfigurationHolder;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lib.platform.PlatformUtil;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.help.HelpTopicNavigationPoint;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_io_old.util.FileExecutionException;
import ln.base_util.exception.NotSupportedException;

public final class ShowIDEProgramHelpUtil {
    private ShowIDEProgramHelpUtil() {
        throw new AssertionError();
    }

    public static void showHelpForIDEProgram(UIContext uiContext, IdentifiableView programBlueprintView) {
        try {
            final IDEProgram program = (IDEProgram) ResourceManager.getInstance().readResource(uiContext, programBlueprintView, ResourceManager.IDE_PROGRAM_RESOURCE_CREATOR);
            // The main class must implement HelpConfigurationHolder, or the cast fails. A help
            // type of NONE returns without showing anything.
            final HelpConfiguration helpConfiguration = ((HelpConfigurationHolder) program.findMainClass()).getHelpConfiguration();
            if (helpConfiguration.getHelpType() == HelpConfiguration.HelpType.NONE) return;

            if (helpConfiguration.getHelpLocation().isNIL()) {
                // A NIL location means the help lives in a description node. A new
                // DefaultCachedNodeResolver resolves that node, and the program name, formatted
                // for display, and the blueprint's object ID identify the topic.
                final IDEDescriptionNode helpNode = helpConfiguration.getHelpNode(new DefaultCachedNodeResolver());
                HelpManager.getInstance().showHelp(uiContext, new HelpTopicDescriptionNodeWrapper(DisplayDataFormatContextManager.toDisplayString((Data) program.getFileHeader().getProgramName()), helpNode, programBlueprintView.getObjectID()));
            } else {
                final Text helpUrl = helpConfiguration.getHelpLocation();
                try {
                    // A location that is a valid help ID navigates inside the application. Any
                    // other text is treated as a URL, so a malformed one ends in the warning
                    // below.
                    if (HelpTopicNavigationPoint.isValidHelpID(helpUrl.stringValue())) {
                        uiContext.navigateTo(HelpTopicNavigationPoint.create(helpUrl.stringValue()));
                    } else {
                        PlatformUtil.getInstance().browseURL(new URL(helpUrl.stringValue()));
                    }
                } catch (NotSupportedException | FileExecutionException | MalformedURLException e) {
                    LNOptionPane.showWarningMessage(uiContext.getUiContainer().getXWindow(), UIText.DE("Hilfe anzeigen"), UIText.textDE("Die URL '%1' hat ein ungültiges Format!").param("%1", helpUrl).build());
                }
            }
        } catch (LicenseException | ServerAccessException | IOException e) {
            // Reached when reading the program resource fails. The dialog shows the exception's
            // message data along with the throwable itself.
            LNExceptionDialogCreator.newDialog(uiContext)
                    .withTitle(UIText.DE("Hilfe anzeigen"))
                    .withMessage(LNException.getMessageDataFrom(e))
                    .withThrowable(e)
                    .show();
        }
    }
}
