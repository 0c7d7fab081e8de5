package de.briberix.android.worktime.base;

import android.content.Context;

/**
 * Class for various useful Text Methods
 */
public class TextHelper {

	/**
	 * Checks, if a given string is null, a 0 length string or white space
	 * 
	 * @param text
	 *            the string to check
	 * @return true if the string is null, 0 length string or white space
	 *         otherwise false
	 */
	public static boolean isNullWhiteSpaceOrEmpty(String text) {
		// Whitespace-only text counts as empty.
		return text == null || text.trim().length() == 0;
	}

	/**
	 * Checks, if two CharSequenz are Null or Equals
	 * 
	 * @param c1
	 *            the first CharSequenz to Check
	 * @param c2
	 *            the second CharSequenz to Check
	 * @return true, if both sequenz' are null or equal
	 */
	public static boolean nullEquals(CharSequence c1, CharSequence c2) {
		// null equals only null. Otherwise CharSequence.equals decides.
		return ((c1 == null) && (c2 == null))
				|| ((c1 != null) && (c2 != null) && (c1.equals(c2)));
	}

	/**
	 * it checks if the key is a TranslationKey and translates it, if not it
	 * returns the original value
	 * 
	 * @param context
	 *            the application context
	 * @param valueToTranslate
	 *            the key with the translation
	 * @return if the key is a Translation-Key, the method return the
	 *         Translation, if not it return the original value
	 */
	public static String getTranslatedValue(Context context,
			String valueToTranslate) {
		String returnValue = valueToTranslate;

		if (!isNullWhiteSpaceOrEmpty(valueToTranslate)) {
			// getIdentifier returns 0 when no string resource has this name, so ordinary values
			// pass through unchanged.
			int transId = context.getResources().getIdentifier(valueToTranslate,
					"string", context.getPackageName());

			if (transId > 0) {
				try {
					returnValue = context.getString(transId);
				} catch (Exception e) {
					returnValue = valueToTranslate;
				}
			}
		}
		return returnValue;
	}
}
