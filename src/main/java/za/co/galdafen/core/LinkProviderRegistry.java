/*
 * Holds one process-wide map from a pair of source class and destination class to the LinkProvider
 * that links those entity types. Providers are added and removed by package-level calls, and
 * callers fetch them through the singleton. The key built at registration and the one built at
 * lookup are separate HashPair objects, so a lookup matches only through HashPair equality.
 */
package za.co.galdafen.core;

import java.util.HashMap;
import java.util.logging.Logger;

import za.co.galdafen.session.ClientSession;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.HashPair;

@Copyright("2008 Example Software. All rights reserved")
public final class LinkProviderRegistry {

    private static final Logger LOG = Logger.getLogger(LinkProviderRegistry.class.getName());

    private static final LinkProviderRegistry instance = new LinkProviderRegistry();

    /**
     * A later registration for the same pair replaces the earlier provider.
     */
    private HashMap<HashPair<Class<?>, Class<?>>, LinkProvider<?, ?> > map =
        new HashMap<HashPair<Class<?>, Class<?>>, LinkProvider<?, ?>>();

    public static LinkProviderRegistry getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    public <T1, T2> LinkProvider<T1, T2> getLinkProvider(ClientSession clientSession,
        Class<T1> src, Class<T2> dest) {
        // The clientSession argument plays no part in the lookup. The result is null when no
        // provider is registered for the pair. The cast holds because registerLinkProvider ties
        // the key's classes to the provider's type parameters.
        return (LinkProvider<T1, T2>) map.get(createKey(src, dest));
    }

    <T1, T2> void registerLinkProvider(Class<T1> src, Class<T2> dest,
                                       LinkProvider<T1, T2> provider) {
        LOG.config(String.format("Registering Link Provider from %s to %s",
            src.getName(), dest.getName()));

        map.put(new HashPair<Class<?>, Class<?>>(src, dest), provider);
    }

    <T1, T2> void unregisterLinkProvider(Class<T1> src, Class<T2> dest,
                                        LinkProvider<T1, T2> provider) {
        LOG.config(String.format("Unegistering Link Provider from %s to %s",
                src.getName(), dest.getName()));

        HashPair<Class<T1>, Class<T2>> key = createKey(src, dest);
        // The entry is removed only when the given provider is the one currently registered, so
        // unregistering a replaced provider leaves its replacement in place.
        if(provider.equals(map.get(key))) {
            map.remove(key);
        }
    }

    private <T2, T1> HashPair<Class<T1>, Class<T2>> createKey(
            Class<T1> src, Class<T2> dest) {
        return new HashPair<Class<T1>, Class<T2>>(src, dest);
    }
}
