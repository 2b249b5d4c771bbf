package com.calnolio.common.dom.script.api;

public interface FileStarter {
}
