package ln.ui_data;

public enum ColorStore {
}
