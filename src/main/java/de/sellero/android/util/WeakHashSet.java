package de.sellero.android.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A Set that holds its elements weakly: an element nothing else refers to any more (e.g. a
 * finished activity) can be garbage-collected and then drops out of the set.
 */
public class WeakHashSet<E> extends AbstractSet<E> {

	private final Set<E> elements = Collections.newSetFromMap(new WeakHashMap<E, Boolean>());

	@Override
	public boolean add(E e) {
		return elements.add(e);
	}

	@Override
	public void clear() {
		elements.clear();
	}

	@Override
	public Iterator<E> iterator() {
		return elements.iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}
}
