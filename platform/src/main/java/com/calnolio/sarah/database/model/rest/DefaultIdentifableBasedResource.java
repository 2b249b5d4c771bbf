package com.calnolio.sarah.database.model.rest;

public interface DefaultIdentifableBasedResource {
}
