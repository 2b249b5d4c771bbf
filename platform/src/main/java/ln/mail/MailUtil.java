package ln.mail;

public class MailUtil {
}
