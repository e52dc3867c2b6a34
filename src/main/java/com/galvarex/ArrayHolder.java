/*
 * Wraps a string array so Send can tell it apart from a plain string and emit it as a nested JSON
 * array.
 */
package com.galvarex;

import java.util.Arrays;

import org.json.JSONArray;

/** Holds a string array that AndroidStoreInterface sends to Unity as one JSON array. */
public class ArrayHolder {

  private final String[] array;

  public ArrayHolder(String[] array) {
    this.array = array;
  }

  /**
   * @return The held strings as a JSON array, in order
   */
  public JSONArray ToJSONArray() {
    return new JSONArray(Arrays.asList(array));
  }
}
