package com.calnolio.sarah.database.model.rql.converter._message;

public class _URIPathLookupRQLService {
}
