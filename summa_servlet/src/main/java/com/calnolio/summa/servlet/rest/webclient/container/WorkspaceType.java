/*
 * Kinds of workspace item: three ledger types, schedule and folder.
 */
package com.calnolio.summa.servlet.rest.webclient.container;

public enum WorkspaceType {
    general_ledger,
    subledger,
    statistical_ledger,
    schedule,
    folder
}
