package calnolio.service.connection;

public class RestAccessService {
}
