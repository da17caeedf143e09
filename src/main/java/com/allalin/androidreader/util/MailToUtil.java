/*
 * Copies the recipient, cc, subject and body out of a parsed Android MailTo once, so the result
 * keeps them as plain fields.
 */
package com.allalin.androidreader.util;

import android.net.MailTo;

/**
 * The parts of a mailto: link.
 */
public class MailToUtil {
	private String to, cc, subject, body;

	public static MailToUtil parse(String link) {
		// Throws android.net.ParseException when the link is not a mailto: link.
		MailTo mailTo = MailTo.parse(link);
		MailToUtil result = new MailToUtil();
		result.to = mailTo.getTo();
		result.cc = mailTo.getCc();
		result.subject = mailTo.getSubject();
		result.body = mailTo.getBody();
		return result;
	}

	public String getTo() {
		return to;
	}

	public String getCc() {
		return cc;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}
}
