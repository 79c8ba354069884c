/*
 * Six entry modes, private so they are visible only within this file.
 */
package ng.com.cannysoft.capstore.ui

private enum class EntryMode { NewLicence, SignIn, Forgot, Reset, PickLicence, UpdatePassword }
