/*
 * Stand-in for the Workplace web application's menu-action configuration (com.filenet.wcm apps), a host
 * application that can't be had here: it reads the action elements of a MenuActions.xml and keeps their ids.
 */
package com.filenet.wcm.apps.server.util.prefs;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MenuActionConfiguration {
	private static final Set<String> actions = new LinkedHashSet<String>();

	public static synchronized void loadActions(InputStream in) throws Exception {
		try {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("action");
			for (int i = 0; i < list.getLength(); i++)
				actions.add(((Element) list.item(i)).getAttribute("id"));
		} finally {
			in.close();
		}
	}
}
