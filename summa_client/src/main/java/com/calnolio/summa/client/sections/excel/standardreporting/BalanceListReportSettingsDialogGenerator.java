/*
 * Connects the balance list report to the StandardReportSettingsDialogGenerator contract. Both
 * ways of opening its settings dialog delegate to BalanceListReportDialogCreator: one starts from
 * the view config, the other from an earlier result map.
 */
package com.calnolio.summa.client.sections.excel.standardreporting;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.shared.container.excel.standardreporting.StandardReportContainer;

import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

public class BalanceListReportSettingsDialogGenerator implements StandardReportSettingsDialogGenerator
{
    @Override
    @NotNull
    public ResultMap<String> createAndShow( @NotNull UIContext uiContext, @NotNull AppFrameViewConfig appFrameViewConfig, @NotNull StandardReportContainer reportContainer )
    {
        return BalanceListReportDialogCreator.showDialogWithConfig( uiContext, appFrameViewConfig, reportContainer );
    }


    @Override
    @NotNull
    public ResultMap<String> createAndShow( ResultMap<String> resultMap, @NotNull UIContext uiContext, @NotNull StandardReportContainer reportContainer )
    {
        // Note the changed argument order: here the result map is passed last.
        return BalanceListReportDialogCreator.showDialogWithResultMap( uiContext, reportContainer, resultMap );
    }
}
