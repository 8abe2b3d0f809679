package pro.jaltatia.pogodex.scan.live

import java.io.File
import kotlin.comparisons.compareValues

/** Fichiers du plus ancien au plus récent. */
class FileByLastModified : Comparator<File> {
    /**
     * lastModified() returns 0 for a missing file, so missing files sort first.
     */
    override fun compare(a: File, b: File) = compareValues(a.lastModified(), b.lastModified())
}
