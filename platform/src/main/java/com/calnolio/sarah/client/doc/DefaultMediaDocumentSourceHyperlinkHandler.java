package com.calnolio.sarah.client.doc;

public class DefaultMediaDocumentSourceHyperlinkHandler {
}
