/*
 * Declares a feed module that carries update details as strings: major, minor and build version, a
 * critical flag and a link.
 */
package com.belsarex.web.crawler.ocommunity.util.rss;

import com.sun.syndication.feed.module.Module;

public interface UpdateModule extends Module {

	public String getVersionMajor();
	public String getVersionMinor();
	public String getVersionBuild();
	public String getIsCritical();
	public String getLink();
	public void setVersionMajor(String versionMajor);
	public void setVersionMinor(String versionMinor);
	public void setVersionBuild(String versionBuild);
	public void setIsCritical(String isCritical);
	public void setLink(String link);
	/**
	 * Namespace URI shared by the generator, parser and implementation to match this module.
	 */
	public static final String URI = "http://www.ocommunity.net/news/2.0";
}
