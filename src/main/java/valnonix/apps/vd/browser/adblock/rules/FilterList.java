/*
 * Parses a filter list's text once, in the constructor, into two kinds of rule. URL rules have a
 * pattern that becomes a case-insensitive regex, and options that become type, party and domain
 * conditions. Hiding rules carry a selector and domains, and both kinds share Rule's domain test.
 * FilterSet reads the package fields when it rebuilds, while ruleTexts keeps the raw lines for
 * writing a set out.
 */
package valnonix.apps.vd.browser.adblock.rules;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One named filter list in Adblock Plus syntax, one rule a line. Comments, the header, blank
 * lines and lines that can't be read are left out.
 */
public class FilterList {
    private static final Pattern hostPattern = Pattern.compile("^[a-z][a-z0-9+.-]*://(?:[^@/?#]*@)?([^:/?#]*)", Pattern.CASE_INSENSITIVE);

    private final String name;
    /** The text of every rule that was read, as the list writes it. */
    final List<String> ruleTexts = new ArrayList<>();
    final List<UrlRule> urlRules = new ArrayList<>();
    final List<HideRule> hideRules = new ArrayList<>();

    public FilterList(String name, String text) {
        this.name = name;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("!") || line.startsWith("["))
                continue;
            try {
                // A line with either hiding marker becomes a hiding rule; everything else is read
                // as a URL rule.
                if (line.contains("##") || line.contains("#@#")) {
                    hideRules.add(new HideRule(line));
                } else {
                    urlRules.add(new UrlRule(line));
                }
                // Reached only when parsing did not throw, so ruleTexts holds just the lines that
                // parse again when a set is read back.
                ruleTexts.add(line);
            } catch (IllegalArgumentException ex) {
                // A line that can't be read is skipped; the rest of the list still counts.
            }
        }
    }

    public String getName() {
        return name;
    }

    public boolean isValid() {
        return name != null && !name.isEmpty() && !ruleTexts.isEmpty();
    }

    /** The lowercased host of a whole URL, or "" when it has none. */
    static String host(String url) {
        Matcher m = hostPattern.matcher(url == null ? "" : url);
        return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "";
    }

    /** Two hosts are of one site when their last two labels are the same. */
    static boolean isThirdParty(String host, String pageHost) {
        return !site(host).equals(site(pageHost));
    }

    private static String site(String host) {
        host = host.toLowerCase(Locale.ROOT);
        // Keeps the last two labels: in "sports.news.com" the last dot is at 11 and the one before
        // it at 6, giving "news.com". With fewer dots the inner search gives -1 and the whole host
        // stays.
        return host.substring(host.lastIndexOf('.', host.lastIndexOf('.') - 1) + 1);
    }

    /** What every rule has: its text and the sites (with their subdomains) it is for or not for. */
    abstract static class Rule {
        final String text;
        final List<String> domains = new ArrayList<>();
        final List<String> notDomains = new ArrayList<>();

        Rule(String text) {
            this.text = text;
        }

        /**
         * A leading ~ files the domain under notDomains; empty entries, as in "##.ad-banner", are
         * dropped.
         */
        void readDomains(String list, String separator) {
            for (String domain : list.toLowerCase(Locale.ROOT).split(separator)) {
                domain = domain.trim();
                if (domain.startsWith("~"))
                    notDomains.add(domain.substring(1));
                else if (!domain.isEmpty())
                    domains.add(domain);
            }
        }

        boolean appliesTo(String host) {
            for (String domain : notDomains) {
                if (isOnDomain(host, domain))
                    return false;
            }
            if (domains.isEmpty())
                return true;
            for (String domain : domains) {
                if (isOnDomain(host, domain))
                    return true;
            }
            return false;
        }

        private static boolean isOnDomain(String host, String domain) {
            return host.equals(domain) || host.endsWith("." + domain);
        }
    }

    /** A blocking rule, or with @@ an exception rule. */
    static final class UrlRule extends Rule {
        final boolean exception;
        boolean document;
        boolean elemhide;
        Boolean thirdParty;
        final Set<RequestType> types;
        final Pattern pattern;

        UrlRule(String text) {
            super(text);
            exception = text.startsWith("@@");
            String body = exception ? text.substring(2) : text;
            Set<RequestType> included = EnumSet.noneOf(RequestType.class);
            Set<RequestType> excluded = EnumSet.noneOf(RequestType.class);
            int dollar = body.lastIndexOf('$');
            if (dollar >= 0) {
                for (String option : body.substring(dollar + 1).toLowerCase(Locale.ROOT).split(",")) {
                    boolean not = option.startsWith("~");
                    String key = not ? option.substring(1) : option;
                    // Options come lowercased. A negated domain option is not read here and falls
                    // through to the type lookup, which throws.
                    if (!not && key.startsWith("domain=")) {
                        readDomains(key.substring(7), "\\|");
                    } else if (key.equals("third-party")) {
                        thirdParty = !not;
                    } else if (exception && !not && key.equals("document")) {
                        // document and elemhide count only unnegated and only on @@ rules.
                        // Anywhere else they reach the type lookup, which has no such name, so the
                        // line is dropped.
                        document = true;
                    } else if (exception && !not && key.equals("elemhide")) {
                        elemhide = true;
                    } else {
                        // An unknown option throws here, and the line is skipped.
                        (not ? excluded : included).add(RequestType.valueOf(key.toUpperCase(Locale.ROOT)));
                    }
                }
                body = body.substring(0, dollar);
            }
            // Without type options a rule is for every type, but one with only document or
            // elemhide is for the page alone.
            boolean pageOnly = (document || elemhide) && included.isEmpty() && excluded.isEmpty();
            // So "@@||goodsite.com^$document" keeps an empty type set and matches only lookups
            // that pass a null type.
            if (included.isEmpty() && !pageOnly)
                included = EnumSet.allOf(RequestType.class);
            // "$~font" thus gives every type but FONT.
            included.removeAll(excluded);
            types = included;
            pattern = Pattern.compile(toRegex(body), Pattern.CASE_INSENSITIVE);
        }

        /**
         * Whether the rule matches url requested from a page on pageHost. A type of null leaves
         * the type options out.
         */
        boolean matches(String url, String pageHost, boolean isThirdParty, RequestType type) {
            // The checks short-circuit, so the regex runs only when type, party and page domain
            // fit; find lets an unanchored pattern match anywhere in the URL.
            return (type == null || types.contains(type))
                    && (thirdParty == null || thirdParty == isThirdParty)
                    && appliesTo(pageHost)
                    && pattern.matcher(url).find();
        }

        private static String toRegex(String pattern) {
            StringBuilder regex = new StringBuilder();
            if (pattern.startsWith("||")) {
                // The optional group allows any labels ending in a dot, so ||ads.example.com
                // matches sub.ads.example.com but not notads.example.com.
                regex.append("^[a-z][a-z0-9+.-]*://([^/?#]*\\.)?");
                pattern = pattern.substring(2);
            } else if (pattern.startsWith("|")) {
                regex.append('^');
                pattern = pattern.substring(1);
            }
            boolean anchoredAtEnd = pattern.endsWith("|");
            if (anchoredAtEnd)
                pattern = pattern.substring(0, pattern.length() - 1);
            // Letters and digits stay, * becomes any run of characters, and all else is escaped to
            // match itself. The separator ^ takes one character other than a letter, digit,
            // underscore, dot, percent or hyphen, or else the end. So "/allowed^" rejects
            // "/allowedx" and "com^" rejects "com.evil.net".
            for (char c : pattern.toCharArray()) {
                if (c == '*')
                    regex.append(".*");
                else if (c == '^')
                    regex.append("(?:[^\\w.%-]|$)");
                else if (Character.isLetterOrDigit(c))
                    regex.append(c);
                else
                    regex.append('\\').append(c);
            }
            return anchoredAtEnd ? regex.append('$').toString() : regex.toString();
        }
    }

    /** An element-hiding rule (##), or with #@# one that turns a selector off. */
    static final class HideRule extends Rule {
        final boolean exception;
        final String selector;

        HideRule(String text) {
            super(text);
            int at = text.indexOf("#@#");
            exception = at >= 0;
            if (!exception)
                at = text.indexOf("##");
            // Domains are the comma list before the marker; the selector is the trimmed text after
            // it.
            readDomains(text.substring(0, at), ",");
            selector = text.substring(at + (exception ? 3 : 2)).trim();
            // The constructor's catch drops a rule with no selector.
            if (selector.isEmpty())
                throw new IllegalArgumentException("No selector: " + text);
        }
    }
}
