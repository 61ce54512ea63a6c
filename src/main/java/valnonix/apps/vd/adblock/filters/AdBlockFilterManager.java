/*
 * Keeps one shared FilterSet behind a read-write lock, so callers can add, remove, snapshot and
 * restore filter lists and ask it for blocking decisions. Every change (adding, removing or
 * restoring lists) takes the write lock and calls rebuild("AdBlock") before releasing it, so
 * queries made under the read lock see the set only after it has been rebuilt. Snapshots are
 * written to a byte array under the read lock. A restore parses the bytes first and then swaps the
 * parsed set in under the write lock. The query methods pass straight through to FilterSet while
 * holding the read lock.
 */
package valnonix.apps.vd.adblock.filters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import valnonix.apps.common.log.Logger;
import valnonix.apps.vd.browser.adblock.rules.FilterList;
import valnonix.apps.vd.browser.adblock.rules.FilterSet;
import valnonix.apps.vd.browser.adblock.rules.RequestType;

/**
 * Manages the FilterSet for VD's main ad blocker.
 */
public class AdBlockFilterManager implements FilterProvider {
    private static final String logTag = "a";

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share a
     * single manager.
     */
    private static AdBlockFilterManager instance = null;

    private FilterSet filterSet = new FilterSet();
    /**
     * Guards both the filterSet reference, which deserialize can replace, and the set's contents;
     * many readers may hold it at once, while a writer holds it alone.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    private AdBlockFilterManager() {
        // Empty.
    }

    public synchronized static AdBlockFilterManager getInstance() {
        if (instance == null) {
            instance = new AdBlockFilterManager();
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

    public List<String> getListNames() {
        try {
            lock.readLock().lock();
            return filterSet.getListNames();
        } finally {
            lock.readLock().unlock();
        }
    }

    /*
    * Adds the provided list to the AdBlock FilterSet.
    * If a list with the same name already exists, then it is replaced.
    */
    public void addFilterList(FilterList list) {
        // An invalid list is rejected before any lock is taken, so the current set and its rebuilt
        // state stay unchanged.
        if (!list.isValid()) {
            Logger.warning(logTag, "Discarding invalid filter list: " + list.getName());
            return;
        }

        try {
            lock.writeLock().lock();

            // Only the log message differs here; addList is called in both cases, so a list with
            // an existing name replaces the old one.
            if (filterSet.hasList(list.getName())) {
                Logger.info(logTag, "Updating filter list: " + list.getName());
            } else {
                Logger.info(logTag, "Adding new filter list: " + list.getName());
            }

            filterSet.addList(list);

            // Rebuilding under the same write lock as addList means no reader can query the set
            // between the add and the rebuild.
            filterSet.rebuild("AdBlock");
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void removeFilterList(String listName) {
        try {
            lock.writeLock().lock();

            // Removing a name that isn't present does nothing, and no rebuild is triggered.
            if (filterSet.hasList(listName)) {
                Logger.info(logTag, "Removing filter list: " + listName);
                filterSet.removeList(listName);

                filterSet.rebuild("AdBlock");
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public byte[] serialize() {
        try {
            // The buffer starts at 6 * 1024 * 1024 = 6,291,456 bytes and grows by itself if
            // writeTo needs more.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(6 * 1024 * 1024);
            DataOutputStream dos = new DataOutputStream(baos);

            try {
                lock.readLock().lock();
                // The read lock keeps writers out while the set is being written, so the snapshot
                // never mixes states from before and after an update.
                filterSet.writeTo(dos);
            } finally {
                lock.readLock().unlock();
            }

            return baos.toByteArray();
        } catch (Exception e) {
            Logger.error(logTag, "Can't serialize filterSets", e);
            // Any failure returns a zero-length array instead of throwing, so callers must treat
            // an empty result as "no snapshot".
            return new byte[0];
        }
    }

    public void deserialize(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // Parsing happens before the write lock is taken, so queries keep running against the
            // old set during the parse, and a parse failure never touches the field.
            FilterSet newFilterSet = FilterSet.readFrom(dis);

            try {
                lock.writeLock().lock();
                // The reference is swapped and rebuilt under one write lock, so readers see either
                // the old set or the rebuilt new one.
                filterSet = newFilterSet;

                filterSet.rebuild("AdBlock");
            } finally {
                lock.writeLock().unlock();
            }
        } catch (Exception e) {
            Logger.error(logTag, "Can't deserialize filterSets, using old data", e);
        }
    }

    @Override
    public boolean isException(String url, String pageUrl) {
        try {
            lock.readLock().lock();
            // Like the other query methods, this holds the read lock only for the delegated call,
            // so each query sees one consistent set.
            return filterSet.isException(url, pageUrl);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean isBlockedBy(String url, String pageUrl) {
        try {
            lock.readLock().lock();
            return filterSet.isBlockedBy(url, pageUrl);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<String> getExceptionRules(String url, String pageUrl) {
        try {
            lock.readLock().lock();
            return filterSet.getExceptionRules(url, pageUrl);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<String> getCssSelectors(String url, String pageUrl) {
        try {
            lock.readLock().lock();
            return filterSet.getCssSelectors(url, pageUrl);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean shouldBlock(String url, RequestType type, String requestUrl, String requestHost) {
        try {
            lock.readLock().lock();
            // Per-request decision; it runs under the read lock, so it waits while a list is being
            // added, removed or restored.
            return filterSet.shouldBlock(url, type, requestUrl, requestHost);
        } finally {
            lock.readLock().unlock();
        }
    }
}
