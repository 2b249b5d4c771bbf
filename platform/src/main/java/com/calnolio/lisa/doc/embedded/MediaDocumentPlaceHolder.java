package com.calnolio.lisa.doc.embedded;

public class MediaDocumentPlaceHolder {
}
