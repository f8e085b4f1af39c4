/*
 * A mail count together with a mails list that starts empty.
 */
package com.torsazo.talktvgame.entity;

import java.util.ArrayList;
import java.util.List;

public class MailResult {
	public int mailCount;
	public List<MailData> mails = new ArrayList<MailData>();
}
