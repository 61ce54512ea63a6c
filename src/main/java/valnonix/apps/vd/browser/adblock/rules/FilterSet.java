/*
 * Keeps filter lists by name and answers lookups from four rule lists that rebuild gathers:
 * blocking, URL exception, hiding and hiding exception rules. Adding or removing a list touches
 * only the map, so lookups see the change only after rebuild. writeTo and readFrom keep just each
 * list's name and raw rule lines, which are parsed again on reading. Lookups turn URLs into hosts
 * and a third-party flag, then ask each rule whether it matches.
 */
package valnonix.apps.vd.browser.adblock.rules;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valnonix.apps.common.log.Logger;
import valnonix.apps.vd.browser.adblock.rules.FilterList.HideRule;
import valnonix.apps.vd.browser.adblock.rules.FilterList.UrlRule;

/**
 * Filter lists by name, and lookups over all their rules. Lookups use the state that the last
 * rebuild made.
 */
public class FilterSet {
    private static final String logTag = "r";
    /**
     * Written first by writeTo and checked first by readFrom, so a stream that begins otherwise is
     * refused.
     */
    private static final int formatMagic = 0x56444653;

    /**
     * Insertion order is kept, so names come back in the order added; adding under an existing
     * name replaces that list in its old place.
     */
    private final Map<String, FilterList> lists = new LinkedHashMap<>();

    private List<UrlRule> blockingRules = new ArrayList<>();
    private List<UrlRule> exceptionRules = new ArrayList<>();
    private List<HideRule> hideRules = new ArrayList<>();
    private List<HideRule> hideExceptions = new ArrayList<>();

    public boolean isEmpty() {
        return lists.isEmpty();
    }

    public List<String> getListNames() {
        return new ArrayList<>(lists.keySet());
    }

    public boolean hasList(String name) {
        return lists.containsKey(name);
    }

    public void addList(FilterList list) {
        lists.put(list.getName(), list);
    }

    public void removeList(String name) {
        lists.remove(name);
    }

    /**
     * New lists are filled and only then assigned, so each field is swapped for a complete list.
     * setName is used only in the log line.
     */
    public void rebuild(String setName) {
        List<UrlRule> blocking = new ArrayList<>();
        List<UrlRule> exceptions = new ArrayList<>();
        List<HideRule> hiding = new ArrayList<>();
        List<HideRule> hidingExceptions = new ArrayList<>();
        // Rules keep the order of the lists, and within each list the order of its lines.
        for (FilterList list : lists.values()) {
            for (UrlRule rule : list.urlRules)
                (rule.exception ? exceptions : blocking).add(rule);
            for (HideRule rule : list.hideRules)
                (rule.exception ? hidingExceptions : hiding).add(rule);
        }
        blockingRules = blocking;
        exceptionRules = exceptions;
        hideRules = hiding;
        hideExceptions = hidingExceptions;
        Logger.info(logTag, setName + ": " + lists.size() + " lists, " + blocking.size() + " blocking, "
                + exceptions.size() + " exception and " + (hiding.size() + hidingExceptions.size()) + " hiding rules");
    }

    /**
     * Layout: the marker and list count, then for each list its name, its rule count and each rule
     * text in writeUTF form.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(formatMagic);
        out.writeInt(lists.size());
        for (FilterList list : lists.values()) {
            out.writeUTF(list.getName());
            out.writeInt(list.ruleTexts.size());
            for (String rule : list.ruleTexts)
                out.writeUTF(rule);
        }
    }

    /**
     * Reads what writeTo wrote. Throws on data that it can't read.
     */
    public static FilterSet readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != formatMagic)
            throw new IOException("Not a filter set");
        FilterSet set = new FilterSet();
        // The joined lines parse back to the same rules. A count of zero or less reads nothing,
        // and a stream that ends early throws EOFException. The set comes back unrebuilt, so its
        // lookups find no rules until rebuild runs.
        for (int lists = in.readInt(); lists > 0; lists--) {
            String name = in.readUTF();
            StringBuilder text = new StringBuilder();
            for (int rules = in.readInt(); rules > 0; rules--)
                text.append(in.readUTF()).append('\n');
            set.addList(new FilterList(name, text.toString()));
        }
        return set;
    }

    /**
     * The page at url requests requestUrl, of kind type, from requestHost.
     */
    public boolean shouldBlock(String url, RequestType type, String requestUrl, String requestHost) {
        String pageHost = FilterList.host(url);
        // The party is judged from the caller's requestHost, not parsed from requestUrl.
        boolean thirdParty = FilterList.isThirdParty(requestHost, pageHost);
        // A request is blocked only when a blocking rule matches, no exception of that type
        // matches, and no $document exception matches the page URL on itself. For goodsite.com
        // with "@@||goodsite.com^$document", that last check stops all blocking.
        return anyMatches(blockingRules, requestUrl, pageHost, thirdParty, type)
                && !anyMatches(exceptionRules, requestUrl, pageHost, thirdParty, type)
                && !isPageException(url, url, false);
    }

    public boolean isBlockedBy(String url, String pageUrl) {
        String pageHost = FilterList.host(pageUrl);
        // A null type ignores type options, and exceptions are not consulted, so an excepted URL
        // still reports blocked.
        return anyMatches(blockingRules, url, pageHost, FilterList.isThirdParty(FilterList.host(url), pageHost), null);
    }

    public boolean isException(String url, String pageUrl) {
        return !getExceptionRules(url, pageUrl).isEmpty();
    }

    public List<String> getExceptionRules(String url, String pageUrl) {
        String pageHost = FilterList.host(pageUrl);
        boolean thirdParty = FilterList.isThirdParty(FilterList.host(url), pageHost);
        List<String> rules = new ArrayList<>();
        for (UrlRule rule : exceptionRules) {
            // Type options are ignored, so $document and $elemhide exceptions are listed too.
            if (rule.matches(url, pageHost, thirdParty, null))
                rules.add(rule.text);
        }
        return rules;
    }

    /**
     * The element-hiding selectors for the document at url, in the page pageUrl.
     */
    public List<String> getCssSelectors(String url, String pageUrl) {
        // Any $document or $elemhide exception for this page turns hiding off entirely.
        if (isPageException(url, pageUrl, true))
            return new ArrayList<>();
        String host = FilterList.host(url);
        // Selectors turned off by #@# rules for this host are removed, whichever list they came
        // from. For sports.news.com this drops div.sponsor and leaves .ad-banner.
        Set<String> turnedOff = new HashSet<>();
        for (HideRule rule : hideExceptions) {
            if (rule.appliesTo(host))
                turnedOff.add(rule.selector);
        }
        // Drops duplicate selectors while keeping the order in which they were first seen.
        Set<String> selectors = new LinkedHashSet<>();
        for (HideRule rule : hideRules) {
            if (rule.appliesTo(host) && !turnedOff.contains(rule.selector))
                selectors.add(rule.selector);
        }
        return new ArrayList<>(selectors);
    }

    /** Whether a $document exception, or with elemhide also an $elemhide one, matches url on pageUrl. */
    private boolean isPageException(String url, String pageUrl, boolean elemhide) {
        String pageHost = FilterList.host(pageUrl);
        boolean thirdParty = FilterList.isThirdParty(FilterList.host(url), pageHost);
        for (UrlRule rule : exceptionRules) {
            // && binds tighter, so elemhide rules count only when elemhide is true.
            if ((rule.document || elemhide && rule.elemhide) && rule.matches(url, pageHost, thirdParty, null))
                return true;
        }
        return false;
    }

    private static boolean anyMatches(List<UrlRule> rules, String url, String pageHost, boolean thirdParty, RequestType type) {
        for (UrlRule rule : rules) {
            if (rule.matches(url, pageHost, thirdParty, type))
                return true;
        }
        return false;
    }
}
