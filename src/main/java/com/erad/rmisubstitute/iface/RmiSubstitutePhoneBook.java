/*
 * Caches peer addresses read from the properties file named by the PHONEBOOK environment variable.
 * getAddress fills the cache lazily, and invalidatePhonebook drops one entry. After
 * initPeersPhonebookUpdate has loaded every peer in the file, each later invalidation reloads the
 * dropped entry at once.
 */
package com.erad.rmisubstitute.iface;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RmiSubstitutePhoneBook {

    public interface RmiSubstituteIface extends Remote {
        void invalidatePhonebook(String peer) throws RemoteException;
    }

    /**
     * Peer name to address; concurrent map because lookups and invalidations can come from
     * different threads.
     */
    private static final Map<String, String> addresses = new ConcurrentHashMap<String, String>();
    private static volatile boolean keepUpdated = false;

    private static IMProperties read() {
        IMProperties phonebook = new IMProperties();
        phonebook.recRead(IMEnvBase.getEnv("PHONEBOOK"));
        return phonebook;
    }

    public static String getAddress(String peer) {
        // The whole file is reread on each miss; a peer missing from the file maps to null, which
        // computeIfAbsent does not store, so it is looked up again on the next call.
        return addresses.computeIfAbsent(peer, p -> read().getProperty(p));
    }

    public static void invalidatePhonebook(String peer) {
        addresses.remove(peer);
        Helper.INFOLOG("Phonebook entry of " + peer + " invalidated");
        if (keepUpdated) {
            getAddress(peer);
        }
    }

    public static void initPeersPhonebookUpdate() {
        for (String peer : read().stringPropertyNames()) {
            getAddress(peer);
        }
        // From here on, invalidatePhonebook reloads the removed entry immediately.
        keepUpdated = true;
    }
}
