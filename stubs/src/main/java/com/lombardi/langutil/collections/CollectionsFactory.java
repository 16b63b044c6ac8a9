// Stand-in for the maker's collections utility library (com.lombardi.langutil): only the members the parts call.
package com.lombardi.langutil.collections;

import com.lombardi.langutil.templates.UnaryFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CollectionsFactory {
    private CollectionsFactory() {
    }

    public static <T> List<T> newArrayList() {
        return new ArrayList<T>();
    }

    public static <T> List<T> newArrayList(int capacity) {
        return new ArrayList<T>(capacity);
    }

    public static <K, V> ConcurrentHashMap<K, V> newConcurrentHashMap() {
        return new ConcurrentHashMap<K, V>();
    }

    public static <K, V> Map<K, V> newHashMap() {
        return new HashMap<K, V>();
    }

    public static <T> Set<T> newHashSet() {
        return new HashSet<T>();
    }

    public static <A, B, E extends Throwable> List<B> transformCollection(Collection<A> source, UnaryFunction<A, B, E> function)
            throws E {
        List<B> result = new ArrayList<B>(source.size());
        for (A element : source) {
            result.add(function.execute(element));
        }
        return result;
    }
}
