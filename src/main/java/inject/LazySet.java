package inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import providers.Provider;

/** A set of provided values, resolved on the first get(). Java, as callers read `values` as a field. */
public class LazySet {
    public Set<Object> values;
    public final List<Provider> pendingProviders = new ArrayList<>();

    public synchronized Set<Object> get() {
        if (values == null) {
            values = new HashSet<>();
            for (Provider provider : pendingProviders) {
                values.add(provider.get());
            }
            pendingProviders.clear();
        }
        return values;
    }
}
