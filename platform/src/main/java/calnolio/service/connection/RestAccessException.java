package calnolio.service.connection;

public class RestAccessException extends RuntimeException {
}
