/*
 * Serializable pair of a shared site's name and numeric id.
 */
package au.org.lorlalor.birdata.model

import java.io.Serializable

data class SharedSite(
        val name: String,
        val id: Int
): Serializable
