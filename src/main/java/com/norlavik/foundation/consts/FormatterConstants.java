/*
 * Declares no members; it is an empty class.
 */
package com.norlavik.foundation.consts;

public class FormatterConstants {

}
