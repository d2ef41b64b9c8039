/*
 * An empty public class with no fields or methods.
 */
package com.drarorel.android.sqlite;

public class BooksDB {
}
