/*
 * A TermEntry with no fields of its own; TermNameList collects its word.
 */
package com.lanvino.core.model.term;

public class NameTerm extends TermEntry {

}
