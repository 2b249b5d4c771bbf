/*
 * Help topic section whose document source unpacks zipped help files. Each requested file is
 * unzipped from the media file's data, written to the requested location and then reported to the
 * observer. Hyperlinks in the help documents go through the default media document hyperlink
 * handler.
 */
package com.calnolio.summa.client.sections.script.dpsections;

import com.calnolio.lisa.doc.embedded.FileLoaderObserver;
import com.calnolio.lisa.doc.embedded.MediaDocumentFile;
import com.calnolio.lisa.help.HelpMediaDocumentSource;
import com.calnolio.lisa.help.HelpTopicDPSection;
import com.calnolio.lisa.util.filehandling.FileUtil;
import com.calnolio.sarah.client.doc.DefaultMediaDocumentSourceHyperlinkHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ln.base_io_old.IOService;

public class WrapperHelpTopicDPSection extends HelpTopicDPSection {

    @Override
    protected HelpMediaDocumentSource createDocumentSource() {
        HelpMediaDocumentSource helpMediaDocumentSource = new HelpMediaDocumentSource(context) {
            @Override
            public void loadAsynchronously(MediaDocumentFile file, File requestedFile, FileLoaderObserver observer) {
                // Despite the method name, this override does its work within the call. Any
                // IOException, including a failure to open the target file, goes to
                // observer.failed instead of being thrown.
                try {
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(FileUtil.unzip(file.getData()));
                    IOService.get().copyAndCloseStreams(byteArrayInputStream, new FileOutputStream(requestedFile));
                    observer.succeeded(requestedFile);
                } catch (IOException ex) {
                    observer.failed(ex);
                }
            }
        };
        helpMediaDocumentSource.setHyperlinkHandler(new DefaultMediaDocumentSourceHyperlinkHandler());
        return helpMediaDocumentSource;
    }
}
