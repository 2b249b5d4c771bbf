package com.calnolio.lisa.doc.html;

public class MediaDocumentTools {
}
