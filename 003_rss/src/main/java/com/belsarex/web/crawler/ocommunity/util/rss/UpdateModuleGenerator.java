/*
 * Writes an update module's string fields into a feed element as child elements in the update
 * namespace. generate climbs to the topmost ancestor element and declares the namespace prefix
 * there. It then appends one child per non-null field in a fixed order. Each child is built by
 * generateSimpleElement.
 */
package com.belsarex.web.crawler.ocommunity.util.rss;

import com.sun.syndication.feed.module.Module;
import com.sun.syndication.io.ModuleGenerator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jdom.Element;
import org.jdom.Namespace;

public class UpdateModuleGenerator implements ModuleGenerator {
	
	private static final Namespace UPDATE_NS = Namespace.getNamespace("update", UpdateModule.URI); 
	/**
	 * Returned by getNamespaces; it is wrapped as unmodifiable so callers cannot change the shared
	 * static set.
	 */
	private static final Set NAMESPACES;
	static {
		Set nss = new HashSet();
		nss.add(UPDATE_NS);
		NAMESPACES = Collections.unmodifiableSet(nss);
	}
	
	public Set getNamespaces() {
		return NAMESPACES;
	}
	
	public String getNamespaceUri() {
		return UpdateModule.URI;
	}
	
	public void generate(Module module, Element element) {
		Element root = element;
		// The loop stops when the parent is null or is not an Element, such as a Document, so root
		// ends as the highest element ancestor.
		while (root.getParent() != null && root.getParent() instanceof Element) {
			root = (Element)root.getParent();
		}
		root.addNamespaceDeclaration(UPDATE_NS);
		UpdateModule um = (UpdateModule)module;
		// Null fields are skipped, so a module with no values adds only the namespace declaration.
		if (um.getVersionMajor() != null)
			element.addContent(generateSimpleElement("version-major", um.getVersionMajor()));
		
		if (um.getVersionMinor() != null)
			element.addContent(generateSimpleElement("version-minor", um.getVersionMinor()));
		
		if (um.getVersionBuild() != null)
			element.addContent(generateSimpleElement("version-build", um.getVersionBuild()));
		
		if (um.getIsCritical() != null)
			element.addContent(generateSimpleElement("is-critical", um.getIsCritical()));
		
		if (um.getLink() != null)
			element.addContent(generateSimpleElement("link", um.getLink()));
		
	}
	
	protected Element generateSimpleElement(String name, String value) {
		Element element = new Element(name, UPDATE_NS);
		element.addContent(value);
		return element;
	}
}
