/*
 * Declares an empty class with no members or behaviour.
 */
package au.org.lorlalor.birdata.view.field.custom

class ProgramSelectionView
