package com.calnolio.common.ide.sections.rest;

public abstract class FirstLineInnerFormPanel {
}
