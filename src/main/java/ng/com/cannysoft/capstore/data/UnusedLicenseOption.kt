/*
 * Plain holder of three strings, key, keyHint and kind, with no behaviour.
 */
package ng.com.cannysoft.capstore.data

class UnusedLicenseOption(val key: String, val keyHint: String, val kind: String)
