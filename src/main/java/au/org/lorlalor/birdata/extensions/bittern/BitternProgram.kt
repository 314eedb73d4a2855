/*
 * Program subclass for the "bittern" key; it overrides nothing, so Program supplies every
 * behaviour.
 */
package au.org.lorlalor.birdata.extensions.bittern

import au.org.lorlalor.birdata.extensions.Program

class BitternProgram : Program("bittern") {
}
