/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.ui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a tree of containers (e.g. sub-menus) from item paths: items whose paths share a prefix share the
 * containers of that prefix.
 * <p>
 * The path of an item is given as segments; the containers are keyed by their paths joined with the separator
 * (below the root's own path). All segments but the last name containers below the root, which are created on first use by
 * {@link #newContainer}; the item is added to the innermost one by {@link #addItem}, with the last segment
 * (its own name, "" for an empty path).
 * 
 * @param <C> context handed to {@link #addItem}
 * @param <P> parent widget handed to {@link #newContainer}
 * @param <T> container
 * @param <I> item
 */
public abstract class PathToTree<C, P, T, I> {

	private final char separator;
	private final Map<String, T> containers = new HashMap<>();
	private C context;
	private P parent;
	private String rootPath = "";
	private int items;

	public PathToTree(char separator) {
		this.separator = separator;
	}

	/**
	 * Creates the container for {@code segment} and attaches it to {@code parentContainer}.
	 */
	protected abstract T newContainer(P parent, T parentContainer, String segment);

	/**
	 * Adds the item to its container.
	 */
	protected abstract void addItem(C ctx, I item, T container, String segment);

	/**
	 * Starts a new tree below {@code root}, whose own path is {@code path}; forgets the previous tree.
	 */
	public void reset(C ctx, P parent, String path, T root) {
		this.context = ctx;
		this.parent = parent;
		this.rootPath = path == null ? "" : path;
		this.items = 0;
		containers.clear();
		containers.put(rootPath, root);
	}

	/**
	 * Adds an item at the given path, creating the missing containers of the path.
	 */
	public void createItem(I item, String[] path) {
		List<String> segments = path == null ? List.of() : Arrays.asList(path);
		String key = rootPath;
		T container = containers.get(key);
		for (int i = 0; i < segments.size() - 1; i++) {
			String segment = segments.get(i);
			key = key.isEmpty() ? segment : key + separator + segment;
			T child = containers.get(key);
			if (child == null) {
				child = newContainer(parent, container, segment);
				containers.put(key, child);
			}
			container = child;
		}
		addItem(context, item, container, segments.isEmpty() ? "" : segments.get(segments.size() - 1));
		items++;
	}

	/**
	 * @return the number of containers of the current tree, its root included (a running number for ids of
	 *         new containers)
	 */
	public int size() {
		return containers.size();
	}

	/**
	 * @return whether no item was added since the last {@link #reset}
	 */
	public boolean isEmpty() {
		return items == 0;
	}
}
