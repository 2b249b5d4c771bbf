package com.calnolio.lisa.doc;

public abstract class MediaDocumentBookProvider {
}
