/*
 * Holds a locked FilterSet for miner blocking, built up by adding filter lists and rebuilt with
 * the "MinerBlock" label after each add. Of the FilterProvider queries, only shouldBlock reads the
 * set. isException and isBlockedBy always return false, and the rule and selector queries always
 * return one shared empty list. There is no removal or serialization, so lists only accumulate for
 * the life of the singleton.
 */
package valnonix.apps.vd.adblock.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import valnonix.apps.common.log.Logger;
import valnonix.apps.vd.browser.adblock.rules.FilterList;
import valnonix.apps.vd.browser.adblock.rules.FilterSet;
import valnonix.apps.vd.browser.adblock.rules.RequestType;

/**
 * Manages the FilterSet for VD's miner blocker.
 */
public class MinerBlockFilterManager implements FilterProvider {
    private static final String logTag = "c";

    private static MinerBlockFilterManager instance = null;

    private FilterSet filterSet = new FilterSet();
    /**
     * Lets shouldBlock calls run in parallel while addFilterList holds it exclusively.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * The same list instance is returned by getExceptionRules and getCssSelectors on every call.
     */
    private static final List<String> emptyList = new ArrayList<>();

    private MinerBlockFilterManager() {
        // Empty.
    }

    public synchronized static MinerBlockFilterManager getInstance() {
        if (instance == null) {
            instance = new MinerBlockFilterManager();
        }

        return instance;
    }

    public boolean isEmpty() {
        try {
            lock.readLock().lock();
            return filterSet.isEmpty();
        } finally {
            lock.readLock().unlock();
        }
    }

    /*
     * Adds the provided list to the MinerBlock FilterSet.
     * If a list with the same name already exists, then it is replaced.
     */
    public void addFilterList(FilterList list) {
        // Invalid lists are dropped before locking, leaving the current set unchanged.
        if (!list.isValid()) {
            Logger.warning(logTag, "Discarding invalid filter list: " + list.getName());
            return;
        }

        try {
            lock.writeLock().lock();

            filterSet.addList(list);

            // The rebuild runs inside the write lock, so shouldBlock never sees a newly added list
            // before the set is rebuilt.
            filterSet.rebuild("MinerBlock");
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean isException(String url, String pageUrl) {
        // Miner rules never report exceptions or blocking origins, whatever the URLs.
        return false;
    }

    @Override
    public boolean isBlockedBy(String url, String pageUrl) {
        return false;
    }

    @Override
    public List<String> getExceptionRules(String url, String pageUrl) {
        return emptyList;
    }

    @Override
    public List<String> getCssSelectors(String url, String pageUrl) {
        return emptyList;
    }

    @Override
    public boolean shouldBlock(String url, RequestType type, String requestUrl, String requestHost) {
        // The only query that consults the filter set; it holds the read lock for the call.
        try {
            lock.readLock().lock();
            return filterSet.shouldBlock(url, type, requestUrl, requestHost);
        } finally {
            lock.readLock().unlock();
        }
    }
}
