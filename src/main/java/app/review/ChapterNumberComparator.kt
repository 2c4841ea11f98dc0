/*
 * Orders chapters by ascending number, used to sort chapters before comments are placed.
 */
package app.review

import com.altatix.client.response.SneakChapter

internal class ChapterNumberComparator : Comparator<SneakChapter> {
    override fun compare(a: SneakChapter, b: SneakChapter): Int = a.number.compareTo(b.number)
}
