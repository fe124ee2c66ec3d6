package com.brireria.sso;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the SSO server: loads the context, whose exporter publishes the
 * webservice.
 */
public class Main {
	public static void main(String[] args) {
		// The context stays open, so the exporter's endpoint remains published after main returns.
		new ClassPathXmlApplicationContext("applicationContext.xml");
	}
}
