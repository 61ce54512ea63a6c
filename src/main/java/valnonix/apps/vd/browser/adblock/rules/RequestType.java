/*
 * Rule type options are looked up here by their upper-cased name.
 */
package valnonix.apps.vd.browser.adblock.rules;

/**
 * The kinds of request that a rule's type options name.
 */
public enum RequestType {
    SCRIPT,
    IMAGE,
    STYLESHEET,
    SUBDOCUMENT,
    XMLHTTPREQUEST,
    MEDIA,
    FONT,
    OTHER
}
