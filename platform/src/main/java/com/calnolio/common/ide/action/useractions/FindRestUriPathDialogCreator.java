package com.calnolio.common.ide.action.useractions;

public class FindRestUriPathDialogCreator {
}
