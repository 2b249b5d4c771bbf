/*
 * Bundles a parser's meta info, a file name and an ETL process container, all fixed at
 * construction and returned as stored by the getters.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;

class ImportSourceInfo
{
    private final SuSaParserMetaInfo metaInfo;
    private final String fileName;
    private final ETLProcessContainer container;

    ImportSourceInfo(SuSaParserMetaInfo metaInfo, String fileName, ETLProcessContainer container)
    {
        this.metaInfo = metaInfo;
        this.fileName = fileName;
        this.container = container;
    }

    public SuSaParserMetaInfo getMetaInfo()
    {
        return this.metaInfo;
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public ETLProcessContainer getContainer()
    {
        return this.container;
    }
}
