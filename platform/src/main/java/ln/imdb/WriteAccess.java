package ln.imdb;

public class WriteAccess {
}
