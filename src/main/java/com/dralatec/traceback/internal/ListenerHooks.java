package com.dralatec.traceback.internal;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.AbsListView;
import android.widget.VideoView;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class ListenerHooks {
	// ═══════════════════════════════════════════════════════════
	//  Field reflection helpers + listener hooks
	//  Provides utilities for finding fields by type, wrapping
	//  listeners (click, touch, media player), and reading a
	//  list view's scroll listener.
	// ═══════════════════════════════════════════════════════════
	private static long keySeed = -8440029773876916076L;
	// ═══════════════════════════════════════════════════════════
	//  Private data fields
	// ═══════════════════════════════════════════════════════════
	private FieldSearchDefinition fieldDefinition;      // Reusable search definition for field scanning
	private List<Field> cachedFields;                   // Pooled result list for field search
	private FieldFilter filter;                         // Cached filter used during field collection
	private Rect visibleRect = new Rect(); // Scratch rect reused across isVisibleOnScreen calls

	public static String findStringFieldValue(Class fieldClass, String pattern) {
		return searchStringField(null, fieldClass, pattern);
	}

	public static String findStringValue(Object targetInstance, String pattern) {
		return searchStringField(targetInstance, targetInstance.getClass(), pattern);
	}

	private static String searchStringField(Object targetInstance, Class fieldClass, String pattern) {
		Field[] allFields = fieldClass.getDeclaredFields();
		// Iterate through declared fields searching for string fields matching pattern
		for (int fieldIndex = 0; fieldIndex < allFields.length; fieldIndex++) {
			if (!allFields[fieldIndex].getType().equals(String.class)) {
				continue;
			}
			allFields[fieldIndex].setAccessible(true);
			try {
				String fieldValue = (String) allFields[fieldIndex].get(targetInstance);
				if (fieldValue != null) {
					if (Pattern.compile(pattern).matcher(fieldValue).matches()) {
						return fieldValue;
					}
				}
			} catch (Exception ignored) {
				// Field access may fail for inaccessible fields
			}
		}
		return null;
	}
	// ═══════════════════════════════════════════════════════════
	//  Field finder: find first field matching a type predicate
	// ═══════════════════════════════════════════════════════════

	/**
	 * Finds the first declared field of the given class whose declared
	 * type name starts with the given prefix. The prefix match is
	 * case-insensitive.
	 * <p>
	 * Synchronizes on the lock the other field finders use to protect the cached field list.
	 *
	 * @param startClass    The class to search
	 * @param typeNamePrefix Case-insensitive prefix of the field's class name
	 * @return The first matching Field, or null
	 */
	public final Field findFieldByTypePrefix(Class startClass, final String typeNamePrefix) {
		// Prepare filter that matches fields whose type name starts with the given prefix
		FieldFilter typeNameFilter = this.new FieldFilter() {
			@Override
			public final boolean accepts(Field field) {
				final String typeName = field.getType().getName();
				return typeName.toLowerCase().startsWith(typeNamePrefix.toLowerCase());
			}
		};

		synchronized (TracebackUtils.class) {
			if (cachedFields == null) {
				cachedFields = new ArrayList<Field>();
			}
			cachedFields.clear();
			collectMatchingFields(startClass, typeNameFilter, cachedFields);
			if (cachedFields.isEmpty()) {
				return null;
			}
			return cachedFields.get(0);
		}
	}
	// ═══════════════════════════════════════════════════════════
	//  Field finder: find first field of a specific type
	// ═══════════════════════════════════════════════════════════

	/**
	 * Finds the first field of the specified type in the class hierarchy.
	 * Convenience method around {@link #findField(Class, FieldDefinition)}
	 * that builds the definition inline.
	 *
	 * @param searchType         The class hierarchy to search
	 * @param fieldTypeToFind    The type of the field to find
	 * @param skipFields         Number of matching fields to skip before returning
	 * @param searchForExact     Whether the type must match exactly instead of by assignability
	 * @param modifiersToInclude Bitmask of modifiers the field must have
	 * @param modifiersToExclude Bitmask of modifiers the field must not have
	 * @param searchInSuper      Whether to search superclasses
	 * @param superLevel         Max superclass levels to search (-1 = all)
	 * @return The matching Field, or null
	 */
	public final <T> Field findFieldOfType(Class searchType, Class<T> fieldTypeToFind, int skipFields, boolean searchForExact, int modifiersToInclude, int modifiersToExclude, boolean searchInSuper, int superLevel) {
		synchronized (TracebackUtils.class) {
			if (fieldDefinition == null) {
				fieldDefinition = new FieldSearchDefinition();
			}
			fieldDefinition.configure(fieldTypeToFind, skipFields, searchForExact, modifiersToInclude, modifiersToExclude, searchInSuper, superLevel);
			return findField(searchType, fieldDefinition);
		}
	}
	// ═══════════════════════════════════════════════════════════
	//  Core field search engine
	// ═══════════════════════════════════════════════════════════

	/**
	 * Finds the first field in the class hierarchy matching the given definition.
	 *
	 * @param searchType      The class hierarchy to search
	 * @param searchDefinition The field matching criteria
	 * @return The first matching Field, or null
	 */
	public final Field findField(Class searchType, FieldDefinition searchDefinition) {
		synchronized (TracebackUtils.class) {
			if (cachedFields == null) {
				cachedFields = new ArrayList<>();
			}
			cachedFields.clear();
			collectFields(searchType, searchDefinition, cachedFields);
			if (cachedFields.isEmpty()) {
				return null;
			}
			return cachedFields.get(0);
		}
	}

	/**
	 * Finds all fields in the class hierarchy matching the given definition.
	 * Unlike {@link #findField}, this collects into a new list and returns
	 * all matches.
	 *
	 * @param searchType      The class hierarchy to search
	 * @param searchDefinition The field matching criteria
	 * @return List of all matching Field instances
	 */
	public final List<Field> findFields(Class searchType, FieldDefinition searchDefinition) {
		List<Field> accumulator = new ArrayList<Field>();
		collectFields(searchType, searchDefinition, accumulator);
		return accumulator;
	}

	/** Collects fields matching the definition into the provided list. */
	private void collectFields(Class searchType, FieldDefinition searchDefinition, List<Field> accumulator) {
		synchronized (TracebackUtils.class) {
			if (filter == null) {
				filter = new FieldFilter();
			}
			filter.setDefinition(searchDefinition);
			collectMatchingFields(searchType, filter, accumulator);
		}
	}
	// ═══════════════════════════════════════════════════════════
	//  Field definition builder
	// ═══════════════════════════════════════════════════════════

	/** Creates a fluent builder for constructing FieldDefinition instances. */
	public static FieldDefinitionBuilder newFieldDefinitionBuilder() {
		return new FieldSearchDefinition.Builder();
	}
	// ═══════════════════════════════════════════════════════════
	//  View visibility check
	// ═══════════════════════════════════════════════════════════

	/**
	 * Checks whether the view is currently at least partially visible
	 * on screen, using its hit rect and global visible rect.
	 *
	 * @param target The view to check
	 * @return true if the view is at least partially visible on screen
	 */
	public final boolean isVisibleOnScreen(View target) {
		target.getHitRect(visibleRect);
		return target.getGlobalVisibleRect(visibleRect);
	}
	// ═══════════════════════════════════════════════════════════
	//  Click listener wrapping
	// ═══════════════════════════════════════════════════════════

	/**
	 * Wraps the view's existing OnClickListener with a {@link ClickListenerPair}
	 * that intercepts click events for tracking without disrupting the original listener.
	 * If already wrapped, does nothing.
	 *
	 * @param target   The view to instrument
	 * @param tracker  The listener that receives click callbacks
	 */
	public static void addClickListener(View target, View.OnClickListener tracker) {
		final View.OnClickListener existing = ViewReflect.getOnClickListener(target);
		if (existing instanceof ClickListenerPair) {
			return;
		}
		target.setOnClickListener(new ClickListenerPair(existing, tracker));
	}
	// ═══════════════════════════════════════════════════════════
	//  Touch listener wrapping
	// ═══════════════════════════════════════════════════════════

	/**
	 * Wraps the view's existing OnTouchListener with a {@link TouchListenerForwarder}
	 * that intercepts touch events for tracking without disrupting the original listener.
	 * If already wrapped, does nothing.
	 *
	 * @param target   The view to instrument
	 * @param receiver   The listener that receives touch callbacks
	 */
	public static void addTouchListener(View target, View.OnTouchListener receiver) {
		View.OnTouchListener existing = ViewReflect.getOnTouchListener(target);
		if (!(existing instanceof TouchListenerForwarder)) {
			target.setOnTouchListener(new TouchListenerForwarder(existing, receiver));
		}
	}
	// ═══════════════════════════════════════════════════════════
	//  MediaPlayer completion listener wrapping
	// ═══════════════════════════════════════════════════════════

	/**
	 * Wraps the object's existing OnCompletionListener with a
	 * {@link CompletionListenerPair} that intercepts completion events
	 * for tracking without affecting the original listener behavior.
	 * <p>
	 * The listener field is searched for in the given class. Uses synchronized
	 * access to share the cached field search definition.
	 *
	 * @param mediaPlayerClass The class to search for the listener field
	 * @param mediaPlayer         The instance holding the listener
	 * @param completionListener  The listener to chain
	 */
	public final void addCompletionListener(Class mediaPlayerClass, Object mediaPlayer, MediaPlayer.OnCompletionListener completionListener) {
		try {
			Field listenerField = findFieldOfType(mediaPlayerClass, MediaPlayer.OnCompletionListener.class,
					0, true, 0, Modifier.FINAL, false, 0);
			if (listenerField == null) {
				return;
			}
			MediaPlayer.OnCompletionListener existingListener = (MediaPlayer.OnCompletionListener) listenerField.get(mediaPlayer);
			if (!(existingListener instanceof CompletionListenerPair)) {
				listenerField.set(mediaPlayer, new CompletionListenerPair(existingListener, completionListener));
			}
		} catch (Exception accessException) {
			ErrorReporter.logError(decode("").intern(),
					decode("").intern(), accessException, false);
		}
	}
	// ═══════════════════════════════════════════════════════════
	//  VideoView prepared listener wrapping
	// ═══════════════════════════════════════════════════════════

	/**
	 * Wraps the VideoView's OnPreparedListener field with a
	 * {@link PreparedListenerPair} that intercepts prepared events.
	 * Uses synchronized access to find the field.
	 *
	 * @param videoView  The VideoView instance whose listener to wrap
	 * @param listener     The prepared listener to chain
	 */
	public final void addPreparedListener(View videoView, MediaPlayer.OnPreparedListener listener) {
		try {
			FieldDefinition fieldDef = new FieldSearchDefinition.Builder()
					.setTypeToFind(MediaPlayer.OnPreparedListener.class).build();
			Field listenerField = findField(VideoView.class, fieldDef);
			if (listenerField == null) {
				return;
			}
			MediaPlayer.OnPreparedListener existingListener = (MediaPlayer.OnPreparedListener) listenerField.get(videoView);
			if (!(existingListener instanceof PreparedListenerPair)) {
				listenerField.set(videoView, new PreparedListenerPair(existingListener, listener));
			}
		} catch (Exception accessException) {
			ErrorReporter.logError(decode("").intern(),
					decode("").intern(), accessException, false);
		}
	}
	// ═══════════════════════════════════════════════════════════
	//  Scroll listener inspection
	// ═══════════════════════════════════════════════════════════

	/**
	 * Retrieves the {@link android.widget.AbsListView.OnScrollListener} registered
	 * on the given AbsListView, using reflection on the private field.
	 *
	 * @param listView The AbsListView to query
	 * @return The registered scroll listener, or null
	 */
	public static AbsListView.OnScrollListener getScrollListener(AbsListView listView) {
		try {
			Field listenerField = ViewReflect.getAbsListViewField();
			if (listenerField != null) {
				return (AbsListView.OnScrollListener) listenerField.get(listView);
			}
		} catch (Exception ignored) {
		}
		return null;
	}
	// ═══════════════════════════════════════════════════════════
	//  Field collection utilities
	// ═══════════════════════════════════════════════════════════

	/**
	 * Returns all declared AND public fields of the given class and, when
	 * requested, of its superclasses (up to a level limit).
	 *
	 * @param fieldClass           The class to get fields for
	 * @param searchSuperclasses   Whether to include inherited fields
	 * @param superclassLevel      Maximum depth of superclass traversal
	 * @return Combined array of all matching fields
	 */
	public static Field[] getAllFields(Class fieldClass, boolean searchSuperclasses, int superclassLevel) {
		Field[] result = concatFields(fieldClass.getDeclaredFields(), fieldClass.getFields());
		if (!searchSuperclasses) {
			return result;
		}
		int level = 0;
		Class superClass = fieldClass.getSuperclass();
		while (superClass != null && level != superclassLevel) {
			result = concatFields(concatFields(result, superClass.getDeclaredFields()), superClass.getFields());
			superClass = superClass.getSuperclass();
			level++;
		}
		return result;
	}

	/**
	 * Merges two Field arrays into a single array.
	 *
	 * @param firstArray   First field array
	 * @param secondArray   Second field array
	 * @return Combined array containing all elements of both inputs
	 */
	public static Field[] concatFields(Field[] firstArray, Field[] secondArray) {
		int firstLength = firstArray.length;
		int secondLength = secondArray.length;
		Field[] result = new Field[firstLength + secondLength];
		System.arraycopy(firstArray, 0, result, 0, firstLength);
		System.arraycopy(secondArray, 0, result, firstLength, secondLength);
		return result;
	}
	// ═══════════════════════════════════════════════════════════
	//  Internal field filter engine
	// ═══════════════════════════════════════════════════════════

	/**
	 * Adds the fields of the given class (as selected by the filter's
	 * definition) that pass the fieldFilter predicate to the provided list.
	 * <p>
	 * Each matching field is made accessible before adding to the list.
	 */
	private static void collectMatchingFields(Class searchClass, FieldFilter fieldFilter, List<Field> results) {
		// Fields to test depend on the filter's definition
		Field[] fields = getFieldsFor(searchClass, fieldFilter.getDefinition());

		for (Field field : fields) {
			// Check if field passes the filter predicate
			if (fieldFilter.accepts(field)) {
				field.setAccessible(true);
				results.add(field);
			}
		}
	}

	/**
	 * Returns the fields for a class based on the fieldDefinition: either
	 * declared-only fields or all inherited fields.
	 */
	private static Field[] getFieldsFor(Class fieldClass, FieldDefinition fieldDef) {
		if (fieldDef == null) {
			return fieldClass.getDeclaredFields();
		} else if (!fieldDef.shouldSearchInSuperclass()) {
			return fieldClass.getDeclaredFields();
		}

		return ListenerHooks.getAllFields(fieldClass, fieldDef.shouldSearchInSuperclass(),
				fieldDef.getSuperLevelLimit());
	}

	private static String decode(String encoded) {
		if (encoded.length() < 4) return "";
		char[] encodedChars = (encoded != null) ? encoded.toCharArray() : null;
		char[] mixed = CharCipher.decrypt(keySeed, encodedChars);
		// The first four chars key the rest; only the rest is returned
		for (int index = 4; index < mixed.length; index++) {
			mixed[index] = (char) (mixed[index] ^ mixed[index % 4] ^ (index - 4) * keySeed);
		}
		return new String(mixed, 4, mixed.length - 4);
	}

	class FieldFilter {
		// ═══════════════════════════════════════════════════════════
		//  FieldFilter - predicate for field matching with skip support
		// ═══════════════════════════════════════════════════════════

		private int skipCount;
		private FieldDefinition definition;

		/**
		 * Sets the search criteria into this filter.
		 * Also resets the skip count from the definition.
		 */
		public final void setDefinition(FieldDefinition fieldDefinition) {
			this.definition = fieldDefinition;
			this.skipCount = this.definition.getSkipFields();
		}

		/** Returns the current search criteria. */
		public final FieldDefinition getDefinition() {
			return this.definition;
		}

		/**
		 * Tests whether a field matches all criteria from the definition:
		 * modifiers, ignored types, type match, and skip count.
		 */
		public boolean accepts(Field field) {
			if (definition == null) {
				return false;
			}
			// Verify it has all required modifiers and none of the excluded ones
			if ((field.getModifiers() & definition.getModifiersToInclude()) != definition.getModifiersToInclude()
					|| (field.getModifiers() & definition.getModifiersToExclude()) != 0) {
				return false;
			}
			// Check type ignore list
			if (definition.getTypesToIgnore().contains(field.getType())) {
				return false;
			}
			// Check type match, either exact or by assignability
			boolean typeMatches = definition.shouldSearchForExactType()
					? field.getType().equals(definition.getTypeToFind())
					: definition.getTypeToFind().isAssignableFrom(field.getType());
			if (typeMatches) {
				// If we should skip this match, decrement and reject it
				if (skipCount != 0) {
					skipCount--;
					return false;
				}
				return true;
			}
			return false;
		}
	}
}
