/*
 * Outcome is a success or failure result that can be chained into a singly linked list through its
 * next reference. Iterating an outcome yields that outcome first and then each linked successor.
 * The aggregate queries hasFailures and getValidationResult walk this chain, so they reflect every
 * linked outcome and not just the head. Some constructors derive the type from a
 * ValidationResult's errors or from a list of child outcomes, which they also chain after the new
 * head.
 */
package za.co.galdafen.services;

import com.jgoodies.validation.ValidationResult;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class Outcome<T> implements Iterable<Outcome<T>> {

	public enum Type {
		SUCCESS, FAILURE
	}

	/**
	 * These are shorthand aliases for the enum constants, used in the type comparisons below.
	 */
	final static Type SUCCESS = Type.SUCCESS;
	final static Type FAILURE = Type.FAILURE;

	private Type type;
	private String text;
	private ValidationResult validationResult;

	//Key identifying this outcome
	private String key;

	//The context in which this outcome has effect
	private T context;

	//The provider that generates this outcome
	private String providerId;

	/**
	 * This is the link to the next outcome in the chain; it is empty at the tail. Appending
	 * replaces the tail's link.
	 */
	private AtomicReference<Outcome<T>> next = new AtomicReference<Outcome<T>>();

	protected Outcome() {
		this(null, null, null, null, null, null);
	}

	public Outcome(Type type, String key, T context, String providerId) {
		this(type, key, context, providerId, null, null);
	}

	public Outcome(Type type, String key, T context, String providerId, String text) {
		this(type, key, context, providerId, text, null);
	}

	public Outcome(Type type, String key, T context, String providerId, ValidationResult validationResult) {
		this(type, key, context, providerId, null, validationResult);
	}

	public Outcome(String key, T context, String providerId, String text, ValidationResult validationResult) {
		// The type is FAILURE when the result has errors and SUCCESS otherwise. A null
		// validationResult throws NullPointerException here.
		this(validationResult.hasErrors() ? Type.FAILURE : Type.SUCCESS, key, context, providerId, text, validationResult);
	}

	public Outcome(Type type, String key, T context, String providerId, String text, ValidationResult validationResult) {
		super();

		this.type = type;
		this.key = key;
		this.context = context;
		this.providerId = providerId;
		this.text = text;
		this.validationResult = validationResult;
	}


	public Outcome(String key, T context, String providerId, ValidationResult validationResult) {
		this(validationResult.hasErrors() ? Type.FAILURE : Type.SUCCESS, key, context, providerId, validationResult);
	}

	public Outcome(String key, T context, String providerId, List<Outcome<T>> outcomes, ValidationResult validationResult) {
		this(key, context, providerId, outcomes);
		// This is assigned after the chaining constructor runs, because that constructor leaves
		// the head's result null.
		this.validationResult = validationResult;
	}

	//Constructor can be used to chain multiple Outcome objects
	public Outcome(String key, T context, String providerId, List<Outcome<T>> outcomes) {

		// An empty list gives SUCCESS. Otherwise the type starts as FAILURE and flips to SUCCESS
		// if any child is SUCCESS; for example, [FAILURE, SUCCESS] gives SUCCESS.
		this(outcomes.size() == 0 ? Type.SUCCESS : Type.FAILURE, key, context, providerId, null, null);

		for (@SuppressWarnings("hiding")
		Outcome<T> outcome : outcomes) {
			addOutcome(outcome);
			if (outcome.getType() == SUCCESS) {
				type = SUCCESS;
			}
		}
	}

	public Type getType() {
		return type;
	}

	public ValidationResult getValidationResult() {
		// A new result is built on each call by merging the non-null results of every outcome in
		// the chain, this one included.
		ValidationResult validationResult = new ValidationResult();
		for (@SuppressWarnings("hiding")
		Outcome<T> outcome : this) {
			if (outcome.validationResult != null) {
				validationResult.addAllFrom(outcome.validationResult);
			}
		}
		return validationResult;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * This returns true if any outcome in the chain is FAILURE, even when the head's own type is
	 * SUCCESS.
	 */
	public boolean hasFailures() {
		for (Outcome<T> outcome : this) {
			if (outcome.type == FAILURE) {
				return true;
			}
		}

		return false;
	}

	/**
	 * It walks to the current tail on each call, so appending n outcomes costs O(n²). The appended
	 * outcome brings its own successors along.
	 */
	public final void addOutcome(Outcome<T> outcome) {

		Outcome<T> last = null;
		Iterator<Outcome<T>> iterator = iterator();

		while (iterator.hasNext()) {
			last = iterator.next();
		}
		// The iterator always yields this outcome first, so last is non-null.
		assert last != null;
		last.next.set(outcome);
	}

	public final void addOutcomes(List<Outcome<T>> outcomes) {
		Outcome<T> previous = this;
		for (Outcome<T> outcome : outcomes) {
			// Each outcome is appended after the previous one's chain rather than re-walking from
			// this head.
			previous.addOutcome(outcome);
			previous = outcome;
		}
	}

	@Override
	public Iterator<Outcome<T>> iterator() {
		return new Iterator<Outcome<T>>() {

			private Outcome<T> current = null;
			private boolean first = true;

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public Outcome<T> next() {
				// The first call returns the head; later calls follow the next reference.
				current = first ? Outcome.this : current == null ? null : current.next.get();
				first = false;
				return current;
			}

			@Override
			public boolean hasNext() {
				// Before the first call this is true; after that, it is true only while the
				// current outcome has a successor.
				return first || current != null && current.next.get() != null;
			}
		};
	}

	public String getKey() {
		return key;
	}

	public T getContext() {
		return context;
	}

	public String getProviderId() {
		return providerId;
	}

	@Override
	public String toString() {
		return "Outcome [type=" + type + ", text=" + text + ", key=" + key + ", context=" + context + ", next=" + next + ", validationResult=" + validationResult //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				+ "]"; //$NON-NLS-1$
	}
}
