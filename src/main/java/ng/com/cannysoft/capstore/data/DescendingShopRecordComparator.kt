/*
 * Sorts shop records newest first by comparing their at values in reverse.
 */
package ng.com.cannysoft.capstore.data

class DescendingShopRecordComparator : Comparator<ShopRecord> {
    override fun compare(a: ShopRecord, b: ShopRecord): Int = compareValues(b.at, a.at)
}
