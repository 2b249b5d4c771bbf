/*
 * Empty abstract base for SuSaParserImportContext implementations; it adds no members.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.summa.client.sections.importconfiguration.SuSaParserImportContext;

public abstract class AbstractSuSaParserImportContext implements SuSaParserImportContext {

}
