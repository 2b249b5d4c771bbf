/*
 * Declares a public class with no fields or methods.
 */
package com.calnolio.sarah.database.model.workspace.rest;

public class AbstractWorkspaceDomainIdentifiable {
}
