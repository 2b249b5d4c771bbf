/*
 * Names where a parser assignment table context comes from.
 */
package com.calnolio.summa.client.sections.importconfiguration;

public enum SuSaParserAssignmentTableContextSource {
    DATABASE, USER_IMPORT
}
