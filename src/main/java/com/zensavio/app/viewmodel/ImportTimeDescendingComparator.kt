/*
 * Sorts stories newest import first, because the arguments are swapped so larger importTime values
 * come earlier.
 */
package com.zensavio.app.viewmodel

import com.zensavio.app.data.Story

import java.util.Comparator

class ImportTimeDescendingComparator : Comparator<Story> {
    override fun compare(a: Story, b: Story): Int = compareValues(b.importTime, a.importTime)
}
