/*
 * Drives the ad and miner blocker singletons under Robolectric with one sample list. The list
 * covers host anchors, separators, type, party and domain options, and page and hiding exceptions.
 * Because the ad blocker is a shared instance, removeLists clears all its lists after every test
 * so each test starts empty. blocks cuts the request host out of the request URL, so each check
 * names only the page, the type and the request.
 */
package valnonix.apps.vd.adblock.filters;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import valnonix.apps.vd.browser.adblock.rules.FilterList;
import valnonix.apps.vd.browser.adblock.rules.RequestType;

import static org.junit.Assert.*;
import static valnonix.apps.vd.browser.adblock.rules.RequestType.IMAGE;
import static valnonix.apps.vd.browser.adblock.rules.RequestType.SCRIPT;

@RunWith(RobolectricTestRunner.class)
public class FilterManagersTest {
    /**
     * The header and comment lines are skipped on parsing, leaving seven URL rules, three of them
     * exceptions, and three hiding rules.
     */
    private static final String easyList = String.join("\n",
            "[Adblock Plus 2.0]",
            "! a comment",
            "||ads.example.com^",
            "/banner/*$image",
            "||tracker.net^$third-party",
            "||cdn.example.org/ad.js$script,domain=news.com|~sports.news.com",
            "@@||ads.example.com/allowed^",
            "@@||goodsite.com^$document",
            "@@||nohide.com^$elemhide",
            "##.ad-banner",
            "news.com##div.sponsor",
            "sports.news.com#@#div.sponsor");

    private final AdBlockFilterManager adBlock = AdBlockFilterManager.getInstance();

    @After
    public void removeLists() {
        for (String name : adBlock.getListNames())
            adBlock.removeFilterList(name);
    }

    private boolean blocks(String pageUrl, RequestType type, String requestUrl) {
        return adBlock.shouldBlock(pageUrl, type, requestUrl, requestUrl.replaceAll("^https?://([^/]*).*", "$1"));
    }

    @Test
    public void listsAreAddedReplacedAndRemoved() {
        assertTrue(adBlock.isEmpty());
        adBlock.addFilterList(new FilterList("easy", easyList));
        adBlock.addFilterList(new FilterList("other", "||other.com^"));
        assertEquals(Arrays.asList("easy", "other"), adBlock.getListNames());

        // A list of comments only has no readable rule and the old "easy" list stays, so
        // ads.example.com is still blocked.
        adBlock.addFilterList(new FilterList("easy", "! comments only\n! nothing else"));
        assertTrue(blocks("https://page.com/", SCRIPT, "https://ads.example.com/x.js"));
        // A readable list under the same name replaces the old rules.
        adBlock.addFilterList(new FilterList("easy", "||replaced.com^"));
        assertFalse(blocks("https://page.com/", SCRIPT, "https://ads.example.com/x.js"));
        assertTrue(blocks("https://page.com/", SCRIPT, "https://replaced.com/x.js"));

        // Removing an unknown name is ignored.
        adBlock.removeFilterList("unknown");
        adBlock.removeFilterList("other");
        assertEquals(Collections.singletonList("easy"), adBlock.getListNames());
        adBlock.removeFilterList("easy");
        assertTrue(adBlock.isEmpty());
        // With the last list gone, nothing is blocked any more.
        assertFalse(blocks("https://page.com/", SCRIPT, "https://replaced.com/x.js"));
    }

    @Test
    public void serializedListsComeBack() {
        adBlock.addFilterList(new FilterList("easy", easyList));
        byte[] data = adBlock.serialize();
        adBlock.removeFilterList("easy");

        adBlock.deserialize(data);
        // Bytes that are not a serialized set must leave the restored list as it is.
        adBlock.deserialize(new byte[]{7, 1, 3});

        assertEquals(Collections.singletonList("easy"), adBlock.getListNames());
        assertTrue(blocks("https://page.com/", IMAGE, "https://site.com/banner/1.png"));
        assertEquals(Collections.singletonList("@@||ads.example.com/allowed^"),
                adBlock.getExceptionRules("https://ads.example.com/allowed/x", "https://page.com/"));
        // The general .ad-banner rule and the news.com rule, in the order they are listed.
        assertEquals(Arrays.asList(".ad-banner", "div.sponsor"), adBlock.getCssSelectors("https://news.com/a", "https://news.com/a"));
    }

    @Test
    public void anchorsSeparatorsAndExceptions() {
        adBlock.addFilterList(new FilterList("easy", easyList));
        assertTrue(blocks("https://page.com/", SCRIPT, "https://ads.example.com/x.js"));
        // Subdomains match the || anchor.
        assertTrue(blocks("https://page.com/", SCRIPT, "https://sub.ads.example.com/x"));
        // notads.example.com and ads.example.com.evil.net miss: the anchor needs a dot before the
        // name, and ^ refuses a following dot.
        assertFalse(blocks("https://page.com/", SCRIPT, "https://notads.example.com/x"));
        assertFalse(blocks("https://page.com/", SCRIPT, "https://ads.example.com.evil.net/x"));
        // Matched by ||ads.example.com^ but excused by the /allowed exception rule.
        assertFalse(blocks("https://page.com/", SCRIPT, "https://ads.example.com/allowed/x.js"));

        // isBlockedBy looks at blocking rules only, so it stays true where an exception applies.
        assertTrue(adBlock.isBlockedBy("https://ads.example.com/allowed/x", "https://page.com/"));
        assertTrue(adBlock.isException("https://ads.example.com/allowed/x", "https://page.com/"));
        assertEquals(Collections.singletonList("@@||ads.example.com/allowed^"),
                adBlock.getExceptionRules("https://ads.example.com/allowed/x", "https://page.com/"));
        // ^ needs a non-word character or the end after "allowed".
        assertFalse(adBlock.isException("https://ads.example.com/allowedx", "https://page.com/"));

        adBlock.addFilterList(new FilterList("anchors", "|http://plain.com/|\n|https://start.com"));
        assertTrue(blocks("https://page.com/", SCRIPT, "http://plain.com/"));
        // The end anchor rejects any URL that goes on past the slash.
        assertFalse(blocks("https://page.com/", SCRIPT, "http://plain.com/more"));
        // The start anchor rejects start.com when it appears only inside the query.
        assertFalse(blocks("https://page.com/", SCRIPT, "https://x.com/?u=https://start.com"));
    }

    @Test
    public void typeThirdPartyAndDomainOptions() {
        adBlock.addFilterList(new FilterList("easy", easyList + "\n||fonts.net^$~font"));
        assertTrue(blocks("https://page.com/", IMAGE, "https://site.com/banner/1.png"));
        // The $image rule has no SCRIPT type.
        assertFalse(blocks("https://page.com/", SCRIPT, "https://site.com/banner/1.png"));
        // $~font blocks every type except fonts.
        assertFalse(blocks("https://page.com/", RequestType.FONT, "https://fonts.net/a.woff"));
        assertTrue(blocks("https://page.com/", IMAGE, "https://fonts.net/a.png"));

        assertTrue(blocks("https://news.com/", SCRIPT, "https://tracker.net/t.js"));
        assertFalse(blocks("https://www.tracker.net/", SCRIPT, "https://tracker.net/t.js"));

        assertTrue(blocks("https://news.com/", SCRIPT, "https://cdn.example.org/ad.js"));
        // sports.news.com is excluded by ~sports.news.com, and other.com is not in the domain
        // list.
        assertFalse(blocks("https://sports.news.com/", SCRIPT, "https://cdn.example.org/ad.js"));
        assertFalse(blocks("https://other.com/", SCRIPT, "https://cdn.example.org/ad.js"));
    }

    @Test
    public void documentAndElementHidingExceptions() {
        adBlock.addFilterList(new FilterList("easy", easyList));
        // The $document exception for goodsite.com turns off all blocking on its pages.
        assertFalse(blocks("https://goodsite.com/", SCRIPT, "https://ads.example.com/x.js"));
        // $elemhide only affects hiding, so requests from nohide.com are still blocked.
        assertTrue(blocks("https://nohide.com/", SCRIPT, "https://ads.example.com/x.js"));

        // The #@# rule for sports.news.com removes div.sponsor, which news.com's rule would
        // otherwise give that subdomain.
        assertEquals(Collections.singletonList(".ad-banner"), adBlock.getCssSelectors("https://sports.news.com/", "https://sports.news.com/"));
        assertEquals(Collections.emptyList(), adBlock.getCssSelectors("https://nohide.com/", "https://nohide.com/"));
        assertEquals(Collections.emptyList(), adBlock.getCssSelectors("https://goodsite.com/", "https://goodsite.com/"));
    }

    @Test
    public void unreadableLinesAreSkipped() {
        // $popup names no request type and ~document is not accepted on an exception, so both
        // lines are dropped; with no readable rule the list is not added.
        adBlock.addFilterList(new FilterList("bad", "||popup.com^$popup\n@@||x.com^$~document"));
        assertTrue(adBlock.isEmpty());

        adBlock.addFilterList(new FilterList("mixed", "||popup.com^$popup\n||fine.com^"));
        // One unreadable line costs only itself.
        assertFalse(blocks("https://page.com/", SCRIPT, "https://popup.com/x"));
        assertTrue(blocks("https://page.com/", SCRIPT, "https://fine.com/x"));
    }

    @Test
    public void minerBlockerOnlyBlocks() {
        MinerBlockFilterManager miner = MinerBlockFilterManager.getInstance();
        // A list of comments only is not added.
        miner.addFilterList(new FilterList("miners", "! none"));
        assertTrue(miner.isEmpty());
        miner.addFilterList(new FilterList("miners", "||coinhive.com^"));
        assertFalse(miner.isEmpty());

        assertTrue(miner.shouldBlock("https://page.com/", SCRIPT, "https://coinhive.com/lib.js", "coinhive.com"));
        assertFalse(miner.shouldBlock("https://page.com/", SCRIPT, "https://page.com/lib.js", "page.com"));
        // The miner blocker answers only shouldBlock: its other lookups report nothing, even for a
        // URL its rules block.
        assertFalse(miner.isBlockedBy("https://coinhive.com/lib.js", "https://page.com/"));
        assertFalse(miner.isException("https://coinhive.com/lib.js", "https://page.com/"));
        assertTrue(miner.getExceptionRules("https://coinhive.com/lib.js", "https://page.com/").isEmpty());
        assertTrue(miner.getCssSelectors("https://coinhive.com/lib.js", "https://page.com/").isEmpty());
    }
}
