/*
 * A TermEntry with no fields of its own; TermFilter strips its word from text.
 */
package com.lanvino.core.model.term;

public class FilterTerm extends TermEntry {
}
