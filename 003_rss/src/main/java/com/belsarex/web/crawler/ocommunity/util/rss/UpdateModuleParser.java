/*
 * Reads the update-namespace children of a feed element into a new UpdateModuleImpl. Each field
 * comes from one optional child, using the same element names the generator writes.
 */
package com.belsarex.web.crawler.ocommunity.util.rss;

import com.sun.syndication.feed.module.Module;
import com.sun.syndication.io.ModuleParser;

import org.jdom.Element;
import org.jdom.Namespace;

public class UpdateModuleParser implements ModuleParser {
	
	private static final Namespace UPDATE_NS = Namespace.getNamespace("update", UpdateModule.URI);
	
	public String getNamespaceUri() {
		return UpdateModule.URI;
	}
	
	public Module parse(Element element) {
		boolean foundSomething = false;
		UpdateModule um = new UpdateModuleImpl();
		// getChild looks only at direct children and takes the first match. An empty element still
		// counts and gives an empty string.
		Element e = element.getChild("version-major", UPDATE_NS);
		if (e != null) {
			foundSomething = true;
			um.setVersionMajor(e.getText());
		}
		e = element.getChild("version-minor", UPDATE_NS);
		if (e != null) {
			foundSomething = true;
			um.setVersionMinor(e.getText());
		}		
		e = element.getChild("version-build", UPDATE_NS);
		if (e != null) {
			foundSomething = true;
			um.setVersionBuild(e.getText());
		}		
		e = element.getChild("is-critical", UPDATE_NS);
		if (e != null) {
			foundSomething = true;
			um.setIsCritical(e.getText());
		}		
		e = element.getChild("link", UPDATE_NS);
		if (e != null) {
			foundSomething = true;
			um.setLink(e.getText());
		}		
		// Returns null when none of the five children exists, so elements without update data get
		// no module.
		return foundSomething ? um : null;
	}

}
