/*
 * Contract for a report settings dialog that reports the target file, the Excel version, whether
 * it was canceled, and whether its settings are valid. createDialogBuilder builds an OK/Cancel
 * dialog titled with the report name. Its commit action runs only when validateSettings returns
 * true, so invalid settings keep the commit from going through.
 */
package com.calnolio.summa.client.sections.excel.standardreporting;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.shared.container.excel.standardreporting.StandardReportContainer;

import java.io.File;

import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;

import calnolio.service.excel.ExcelVersion;

import org.jetbrains.annotations.NotNull;

public interface StandardReportSettingsDialogCreator
{
    static OKCancelDialogBuilder createDialogBuilder( @NotNull StandardReportSettingsDialogCreator creator, @NotNull UIContext uiContext, @NotNull StandardReportContainer reportContainer )
    {
        OKCancelDialogBuilder binding = DialogBuilder.forOKCancel( uiContext )
                                                     .owner( uiContext )
                                                     .title( UIText.textDE( "%1 nach MS Excel exportieren" ).param( "%1", reportContainer.getName() )
                                                                   .build() );

        return binding.onCommit( r -> {
            // Commits only after successful validation; on a false result the commit action r is
            // not run.
            if( creator.validateSettings() )
            {
                r.run();
            }
        } );
    }


    File getTargetFile();


    boolean validateSettings();


    ExcelVersion getExcelVersion();


    boolean isCanceled();
}
