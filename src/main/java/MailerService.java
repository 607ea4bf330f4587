/*
 * Sends plain-text mail over authenticated SMTP: the constructor builds one Session from host,
 * port and SSL flag, and each send call builds a message on that session and hands the stored
 * username and password to Transport for login.
 */
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

public class MailerService {
    private final Session session;
    private final String username;
    private final String password;

    public MailerService(String host, String username, String password, int port, boolean ssl) {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", host);
        props.setProperty("mail.smtp.port", String.valueOf(port));
        // Auth is always on, so every send logs in with the stored credentials; ssl true makes the
        // connection use SSL from the start instead of upgrading a plain one.
        props.setProperty("mail.smtp.auth", "true");
        props.setProperty("mail.smtp.ssl.enable", String.valueOf(ssl));
        session = Session.getInstance(props);
        this.username = username;
        this.password = password;
    }

    public void send(String from, String to, String subject, String body, String cc, String bcc) throws MessagingException {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(from);
        // Each recipient string may hold several comma-separated addresses, and passing null for
        // cc or bcc removes that header instead of failing.
        message.setRecipients(Message.RecipientType.TO, to);
        message.setRecipients(Message.RecipientType.CC, cc);
        message.setRecipients(Message.RecipientType.BCC, bcc);
        message.setSubject(subject);
        message.setText(body);
        Transport.send(message, username, password);
    }
}
