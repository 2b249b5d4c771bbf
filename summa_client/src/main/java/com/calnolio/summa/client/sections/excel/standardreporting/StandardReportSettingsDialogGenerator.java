package com.calnolio.summa.client.sections.excel.standardreporting;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.shared.container.excel.standardreporting.StandardReportContainer;

import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/** 
 * Generates the settings dialog. The creation process is distributed over a createAndShow method for creation using a viewConfig and
 * a createAndShow method for creating from previous settings.
 */
public interface StandardReportSettingsDialogGenerator {

   /** 
    * @param uiContext context of current dialog
    * @param viewConfiguration view configuration of the program
    * @param container suggestion for a container object
    * @return generated report settings
    */
   @NotNull
   public ResultMap<String> createAndShow(@NotNull UIContext uiContext, @NotNull AppFrameViewConfig viewConfiguration,
            @NotNull StandardReportContainer container);

   /** 
    * @param settings a result map registering former settings (e.g. for reopening closed dialog)
    * @param uiContext context of current dialog
    * @param container suggestion for a container object
    * @return generated report settings
    */
   @NotNull
   public ResultMap<String> createAndShow(@NotNull ResultMap<String> settings, @NotNull UIContext uiContext,
            @NotNull StandardReportContainer container);
}
