/*
 * Names the questions a blocker answers about a request and its page: whether it is blocked or
 * excepted, which exception rules match and which hiding selectors apply.
 */
package valnonix.apps.vd.adblock.filters;

import java.util.List;

import valnonix.apps.vd.browser.adblock.rules.RequestType;

/**
 * The lookups that a blocker answers for the browser.
 */
public interface FilterProvider {
    boolean isException(String url, String pageUrl);

    boolean isBlockedBy(String url, String pageUrl);

    List<String> getExceptionRules(String url, String pageUrl);

    List<String> getCssSelectors(String url, String pageUrl);

    boolean shouldBlock(String url, RequestType type, String requestUrl, String requestHost);
}
