/*
 * Holds the update module's five string fields as a plain mutable bean that the parser fills and
 * the generator reads. ModuleImpl receives the interface and the namespace URI so the feed library
 * can match the module.
 */
package com.belsarex.web.crawler.ocommunity.util.rss;

import com.sun.syndication.feed.module.ModuleImpl;

public class UpdateModuleImpl extends ModuleImpl implements UpdateModule {

	private String versionMajor;
	private String versionMinor;
	private String versionBuild;
	private String isCritical;
	private String link;

	public UpdateModuleImpl() {
		super(UpdateModule.class, UpdateModule.URI);
	}

	/**
	 * Copies every field through the setters, and null fields are copied as null. The cast throws
	 * ClassCastException if o is not an UpdateModule.
	 */
	public void copyFrom(Object o) {
		UpdateModule um = (UpdateModule)o;
		setVersionMajor(um.getVersionMajor());
		setVersionMinor(um.getVersionMinor());
		setVersionBuild(um.getVersionBuild());
		setIsCritical(um.getIsCritical());
		setLink(um.getLink());
	}

	/**
	 * Returns the same interface that is passed to the super constructor.
	 */
	public Class getInterface() {
		return UpdateModule.class;
	}

	public String getVersionMajor() {
		return versionMajor;
	}
	
	public String getVersionMinor() {
		return versionMinor;
	}
	
	public String getVersionBuild() {
		return versionBuild;
	}
	
	public String getIsCritical() {
		return isCritical;
	}
	
	public String getLink() {
		return link;
	}
	
	public void setVersionMajor(String versionMajor) {
		this.versionMajor = versionMajor;
	}
	
	public void setVersionMinor(String versionMinor) {
		this.versionMinor = versionMinor;
	}
	
	public void setVersionBuild(String versionBuild) {
		this.versionBuild = versionBuild;
	}
	
	public void setIsCritical(String critical) {
		this.isCritical = critical;
	}
	
	public void setLink(String link) {
		this.link = link;
	}
}
