package ln.application;

public class ApplicationComponent {
}
