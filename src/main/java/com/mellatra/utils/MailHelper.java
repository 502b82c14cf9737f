/*
 * Sends one mail through JavaMail on a new session for each call. It builds a multipart message
 * from a UTF-8 text part and an optional file attachment and hands it to Transport.send, which
 * blocks on network I/O and throws on failure.
 */
package com.mellatra.utils;

import android.text.TextUtils;

import com.mellatra.Config;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * 以邮件发送文件。SMTP 服务器默认为 Config.getHomeUrl() 的主机、端口 25，
 * 可由系统属性 mail.smtp.host / mail.smtp.port 改写。
 */
public class MailHelper {

	public MailHelper() {
	}

	public void send(String subject, String body, String from, String to,
			String attachPath) throws Exception {
		Properties props = new Properties();
		// If the home URL cannot be parsed, a URISyntaxException leaves send before any message is
		// built.
		props.put("mail.smtp.host", System.getProperty("mail.smtp.host",
				new URI(Config.getHomeUrl()).getHost()));
		props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
		// Both connecting and each socket read give up after 20000 ms.
		props.put("mail.smtp.connectiontimeout", "20000");
		props.put("mail.smtp.timeout", "20000");
		Session session = Session.getInstance(props);

		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		// InternetAddress.parse accepts a comma-separated list, so to may name several recipients.
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		msg.setSubject(subject, "UTF-8");
		msg.setSentDate(new Date());

		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body, "UTF-8");
		multipart.addBodyPart(text);
		if (!TextUtils.isEmpty(attachPath)) {
			MimeBodyPart file = new MimeBodyPart();
			file.attachFile(new File(attachPath));
			multipart.addBodyPart(file);
		}
		msg.setContent(multipart);
		Transport.send(msg);
	}
}
