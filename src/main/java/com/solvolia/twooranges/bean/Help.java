/*
 * Holds one help entry: a type plus the question and answer that HelpAdapter shows.
 */
package com.solvolia.twooranges.bean;

/**
 * 帮助条目：问题与回答
 */
public class Help {
	public String type;
	public String question;
	public String answer;

	public Help(String type, String question, String answer) {
		this.type = type;
		this.question = question;
		this.answer = answer;
	}
}
