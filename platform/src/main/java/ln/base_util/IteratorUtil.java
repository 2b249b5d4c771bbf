package ln.base_util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;

/**
 * Iterators that filter, convert, join and walk trees, and helpers that collect iterators.
 */
public final class IteratorUtil {

	@SuppressWarnings("rawtypes")
	public static final Iterator EMPTY_ITERATOR = Collections.emptyIterator();

	private IteratorUtil() {
	}

	public enum TreeIteratorType {
		/** Each node before its children, children in order (pre-order). */
		Depth_First,
		/** Level by level. */
		Breadth_First
	}

	@NotNull
	public static <T> Iterator<T> getEmptyIterator() {
		return Collections.emptyIterator();
	}

	@NotNull
	public static <T> Iterator<T> getSingleIterator(T element) {
		return Collections.singletonList(element).iterator();
	}

	@NotNull
	public static <T> Iterator<T> getUnmodifiableIterator(@NotNull Iterator<? extends T> iterator) {
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public T next() {
				return iterator.next();
			}
		};
	}

	/**
	 * All nodes of the tree, depth first, the root first.
	 */
	@NotNull
	public static <T> Iterator<T> getTreeIterator(@NotNull Tree<T> tree) {
		return getTreeIterator(TreeIteratorType.Depth_First, tree);
	}

	/** Depth first over root and, recursively, the elements childrenOf gives for each element. */
	@NotNull
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static <T> Iterator<T> getTreeIterator(@NotNull T root, @NotNull Function<T, ? extends Iterator> childrenOf) {
		return getTreeIterator(new Tree<T>() {
			@Override
			public T getRoot() {
				return root;
			}

			@Override
			public Iterator<? extends T> getChildren(T node) {
				return childrenOf.apply(node);
			}
		});
	}

	@NotNull
	public static <T> Iterator<T> getTreeIterator(@NotNull TreeIteratorType type, @NotNull Tree<T> tree) {
		return new TreeIterator<>(tree, type);
	}

	@NotNull
	public static <T> Iterator<T> getFilterIterator(@NotNull Iterator<? extends T> iterator, @NotNull Predicate<? super T> filter) {
		return new FilterIterator<T>(iterator) {
			@Override
			public boolean accept(T element) {
				return filter.test(element);
			}
		};
	}

	@NotNull
	public static <T> Iterator<T> createFilterIterator(@NotNull Iterator<? extends T> iterator, @NotNull Predicate<? super T> filter) {
		return getFilterIterator(iterator, filter);
	}

	/**
	 * The converted elements; elements converted to null are left out.
	 */
	@NotNull
	public static <T, S> Iterator<T> getTypeFilterIterator(@NotNull Iterator<? extends S> iterator, @NotNull Function<? super S, ? extends T> converter) {
		return new TypeFilterIterator<T, S>(iterator) {
			@Override
			public T filter(S element) {
				return converter.apply(element);
			}
		};
	}

	/**
	 * The elements of the given class.
	 */
	@NotNull
	public static <T> Iterator<T> getTypeFilterIterator(@NotNull Iterator<?> iterator, @NotNull Class<T> type) {
		return new ClassFilterIterator<>(iterator, type);
	}

	/**
	 * Walks the iterator to its end and counts.
	 */
	public static int getIterationCount(@NotNull Iterator<?> iterator) {
		int count = 0;
		while (iterator.hasNext()) {
			iterator.next();
			count++;
		}
		return count;
	}

	@NotNull
	public static <T> List<T> buildList(@NotNull Iterator<? extends T> iterator) {
		return buildList(iterator, new ArrayList<>());
	}

	/**
	 * Adds the remaining elements to the list and gives it back.
	 */
	@NotNull
	public static <T, L extends Collection<? super T>> L buildList(@NotNull Iterator<? extends T> iterator, @NotNull L list) {
		while (iterator.hasNext()) {
			list.add(iterator.next());
		}
		return list;
	}

	@NotNull
	public static <T> Set<T> buildSet(@NotNull Iterator<? extends T> iterator) {
		return buildList(iterator, new LinkedHashSet<>());
	}

	@NotNull
	public static <T> Stream<T> buildStream(@NotNull Iterator<? extends T> iterator) {
		@SuppressWarnings("unchecked")
		Iterator<T> it = (Iterator<T>) iterator;
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, Spliterator.ORDERED), false);
	}

	/**
	 * Base of the iterators that look one element ahead: computeNext gives the next element or
	 * calls endOfData.
	 */
	private abstract static class LookAheadIterator<T> implements Iterator<T> {
		private T next;
		private boolean ready;
		private boolean done;

		protected abstract T computeNext();

		protected final T endOfData() {
			done = true;
			return null;
		}

		@Override
		public final boolean hasNext() {
			if (!ready && !done) {
				next = computeNext();
				ready = !done;
			}
			return ready;
		}

		@Override
		public final T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			ready = false;
			T result = next;
			next = null;
			return result;
		}
	}

	/**
	 * The elements that accept lets through.
	 */
	public abstract static class FilterIterator<T> extends LookAheadIterator<T> {
		private final Iterator<? extends T> source;

		public FilterIterator(@NotNull Iterator<? extends T> source) {
			this.source = source;
		}

		public abstract boolean accept(T element);

		@Override
		protected T computeNext() {
			while (source.hasNext()) {
				T element = source.next();
				if (accept(element)) {
					return element;
				}
			}
			return endOfData();
		}
	}

	/**
	 * The elements converted by filter; those converted to null are left out.
	 */
	public abstract static class TypeFilterIterator<T, S> extends LookAheadIterator<T> {
		private final Iterator<? extends S> source;

		public TypeFilterIterator(@NotNull Iterator<? extends S> source) {
			this.source = source;
		}

		public abstract T filter(S element);

		@Override
		protected T computeNext() {
			while (source.hasNext()) {
				T element = filter(source.next());
				if (element != null) {
					return element;
				}
			}
			return endOfData();
		}
	}

	/**
	 * The elements that are instances of the class.
	 */
	public static class ClassFilterIterator<T> extends LookAheadIterator<T> {
		private final Iterator<?> source;
		private final Class<? extends T> type;

		public ClassFilterIterator(@NotNull Iterator<?> source, @NotNull Class<? extends T> type) {
			this.source = source;
			this.type = type;
		}

		@Override
		protected T computeNext() {
			while (source.hasNext()) {
				Object element = source.next();
				if (type.isInstance(element)) {
					return type.cast(element);
				}
			}
			return endOfData();
		}
	}

	/**
	 * Each element converted by unwrap (null results included).
	 */
	public abstract static class UnwrapIterator<T, S> implements Iterator<T> {
		private final Iterator<? extends S> source;

		public UnwrapIterator(@NotNull Iterator<? extends S> source) {
			this.source = source;
		}

		public abstract T unwrap(S element);

		@Override
		public boolean hasNext() {
			return source.hasNext();
		}

		@Override
		public T next() {
			return unwrap(source.next());
		}
	}

	/**
	 * The elements of the iterators unwrap gives for each element.
	 */
	public abstract static class MultipleUnwrapIterator<T, S> extends LookAheadIterator<T> {
		private final Iterator<? extends S> source;
		private Iterator<? extends T> current = Collections.emptyIterator();

		public MultipleUnwrapIterator(@NotNull Iterator<? extends S> source) {
			this.source = source;
		}

		public abstract Iterator<T> unwrap(S element);

		@Override
		protected T computeNext() {
			while (!current.hasNext()) {
				if (!source.hasNext()) {
					return endOfData();
				}
				Iterator<T> next = unwrap(source.next());
				current = next == null ? Collections.emptyIterator() : next;
			}
			return current.next();
		}
	}

	/**
	 * The elements of several iterators one after the other; more may be added while iterating.
	 */
	public static class MultipleIterator<T> extends LookAheadIterator<T> {
		private final Deque<Iterator<? extends T>> iterators = new ArrayDeque<>();

		public MultipleIterator() {
		}

		@SafeVarargs
		public MultipleIterator(@NotNull Iterator<? extends T>... iterators) {
			for (Iterator<? extends T> iterator : iterators) {
				addIterator(iterator);
			}
		}

		public MultipleIterator(@NotNull Collection<? extends Iterator<? extends T>> iterators) {
			for (Iterator<? extends T> iterator : iterators) {
				addIterator(iterator);
			}
		}

		public void addIterator(@NotNull Iterator<? extends T> iterator) {
			iterators.addLast(iterator);
		}

		@Override
		protected T computeNext() {
			while (!iterators.isEmpty()) {
				Iterator<? extends T> first = iterators.peekFirst();
				if (first.hasNext()) {
					return first.next();
				}
				iterators.removeFirst();
			}
			return endOfData();
		}
	}

	/**
	 * The elements, each only the first time it comes (by equals).
	 */
	public static class RemoveDuplicateIterator<T> extends FilterIterator<T> {
		private final Set<T> seen = new HashSet<>();

		public RemoveDuplicateIterator(@NotNull Iterator<? extends T> source) {
			super(source);
		}

		@Override
		public boolean accept(T element) {
			return seen.add(element);
		}
	}

	/**
	 * Hands the elements through and hides remove; an element that holds elements itself (an {@link Iterable}, such as
	 * the set of entries of a map's value) is handed on as its elements.
	 */
	public static class WrapperIterator<T> implements Iterator<T> {
		private final Iterator<?> source;
		private Iterator<?> current = Collections.emptyIterator();

		public WrapperIterator(@NotNull Iterator<?> source) {
			this.source = source;
		}

		@Override
		public boolean hasNext() {
			while (!current.hasNext()) {
				if (!source.hasNext()) {
					return false;
				}
				Object next = source.next();
				current = next instanceof Iterable ? ((Iterable<?>) next).iterator() : Collections.singletonList(next).iterator();
			}
			return true;
		}

		@Override
		@SuppressWarnings("unchecked")
		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return (T) current.next();
		}
	}

	/**
	 * An iterator over a resource that must be closed when no longer read.
	 */
	public interface ClosableIterator<T> extends Iterator<T>, AutoCloseable {
		@Override
		void close();
	}

	private static final class TreeIterator<T> implements Iterator<T> {
		private final Tree<T> tree;
		private final TreeIteratorType type;
		private final Deque<Iterator<? extends T>> pending = new ArrayDeque<>();

		TreeIterator(Tree<T> tree, TreeIteratorType type) {
			this.tree = tree;
			this.type = type;
			T root = tree.getRoot();
			if (root != null) {
				pending.add(Collections.singletonList(root).iterator());
			}
		}

		@Override
		public boolean hasNext() {
			while (!pending.isEmpty() && !pending.peekFirst().hasNext()) {
				pending.removeFirst();
			}
			return !pending.isEmpty();
		}

		@Override
		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			T node = pending.peekFirst().next();
			Iterator<? extends T> children = tree.getChildren(node);
			if (children != null) {
				if (type == TreeIteratorType.Depth_First) {
					pending.addFirst(children);
				} else {
					pending.addLast(children);
				}
			}
			return node;
		}
	}
}
