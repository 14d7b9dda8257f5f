/*
 * Checks the update feed module in both directions through ROME. Writing: update data attached to
 * feed entries must come out as update-namespace elements inside each RSS item, and the root must
 * bind the "update" prefix. Fields that were never set must produce no element. Reading: update
 * elements in an item are gathered into an UpdateModule on the entry, and an empty element reads
 * as "" while a missing one reads as null. Same-named elements in another namespace are ignored,
 * and an item with no update elements gets no module at all.
 */
package com.belsarex.web.crawler.ocommunity.util.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.SyndFeedOutput;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.junit.Test;

public class UpdateModuleTest {

	/**
	 * The namespace has no prefix, because JDOM matches child elements by URI and ignores the
	 * prefix.
	 */
	private static final Namespace UPDATE_NS = Namespace.getNamespace(UpdateModule.URI);

	@Test
	public void writesUpdateDataIntoItems() throws Exception {
		UpdateModule full = new UpdateModuleImpl();
		full.setVersionMajor("2");
		full.setVersionMinor("5");
		full.setVersionBuild("1031");
		full.setIsCritical("true");
		full.setLink("http://example.com/update-2.5");
		UpdateModule some = new UpdateModuleImpl();
		some.setVersionMajor("3");
		some.setLink("http://example.com/update-3");

		SyndFeed feed = new SyndFeedImpl();
		feed.setFeedType("rss_2.0");
		feed.setTitle("Updates");
		feed.setLink("http://example.com/");
		feed.setDescription("Update news");
		feed.setEntries(Arrays.asList(entry("Update 2.5", full), entry("Update 3", some)));

		// outputJDom returns a JDOM tree rather than text, so the item elements can be inspected
		// directly.
		Document document = new SyndFeedOutput().outputJDom(feed);
		Element root = document.getRootElement();
		// The root must bind the prefix "update" to the module URI.
		assertEquals(UpdateModule.URI, root.getNamespace("update").getURI());
		// JDOM returns an untyped list here, so each item is cast to Element.
		List items = root.getChild("channel").getChildren("item");

		Element first = (Element)items.get(0);
		assertEquals("2", first.getChildText("version-major", UPDATE_NS));
		assertEquals("5", first.getChildText("version-minor", UPDATE_NS));
		assertEquals("1031", first.getChildText("version-build", UPDATE_NS));
		assertEquals("true", first.getChildText("is-critical", UPDATE_NS));
		assertEquals("http://example.com/update-2.5", first.getChildText("link", UPDATE_NS));

		Element second = (Element)items.get(1);
		assertEquals("3", second.getChildText("version-major", UPDATE_NS));
		assertEquals("http://example.com/update-3", second.getChildText("link", UPDATE_NS));
		// Unset fields produce no element at all, not an empty one.
		assertNull(second.getChild("version-minor", UPDATE_NS));
		assertNull(second.getChild("version-build", UPDATE_NS));
		assertNull(second.getChild("is-critical", UPDATE_NS));
	}

	@Test
	public void readsUpdateDataFromItems() throws Exception {
		// The other:link and other:version-major elements share names with module fields; they
		// check that only elements in the update namespace are read.
		String rss = "<rss version=\"2.0\" xmlns:update=\"" + UpdateModule.URI + "\" xmlns:other=\"urn:other\"><channel>"
				+ "<title>Updates</title><link>http://example.com/</link><description>Update news</description>"
				+ "<item><title>Update 2.5</title><update:version-major>2</update:version-major>"
				+ "<update:is-critical></update:is-critical><other:link>http://example.com/other</other:link></item>"
				+ "<item><title>Plain news</title><other:version-major>9</other:version-major></item>"
				+ "</channel></rss>";

		SyndFeed feed = new SyndFeedInput().build(new StringReader(rss));
		SyndEntry update = (SyndEntry)feed.getEntries().get(0);
		UpdateModule module = (UpdateModule)update.getModule(UpdateModule.URI);
		assertEquals("2", module.getVersionMajor());
		// An empty element gives "", which is distinct from null for a missing element, as the
		// next line shows.
		assertEquals("", module.getIsCritical());
		assertNull(module.getVersionMinor());
		// Null, because the item has only other:link, not update:link.
		assertNull(module.getLink());

		SyndEntry plain = (SyndEntry)feed.getEntries().get(1);
		// The item has only an other-namespace element, so no UpdateModule is attached to it.
		assertNull(plain.getModule(UpdateModule.URI));
	}

	private SyndEntry entry(String title, UpdateModule module) {
		SyndEntry entry = new SyndEntryImpl();
		entry.setTitle(title);
		entry.setModules(new ArrayList(Collections.singletonList(module)));
		return entry;
	}
}
