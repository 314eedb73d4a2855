package au.org.lorlalor.birdata.extensions

/**
 * A named group of programs, read from a program's "group" JSON. Programs of one group compare
 * equal through their groups.
 */
data class ProgramGroup(val code: String, val name: String)
