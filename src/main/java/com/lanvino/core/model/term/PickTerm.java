/*
 * A TermEntry that adds no fields or methods of its own.
 */
package com.lanvino.core.model.term;

public class PickTerm extends TermEntry {

}
