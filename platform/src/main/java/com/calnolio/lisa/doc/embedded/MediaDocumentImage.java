package com.calnolio.lisa.doc.embedded;

public class MediaDocumentImage {
}
