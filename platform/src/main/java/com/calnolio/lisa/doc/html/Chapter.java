package com.calnolio.lisa.doc.html;

public interface Chapter {
}
