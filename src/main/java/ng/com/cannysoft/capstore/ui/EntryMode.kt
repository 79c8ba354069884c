/*
 * Six entry modes of the activation screen.
 */
package ng.com.cannysoft.capstore.ui

internal enum class EntryMode { NewLicence, SignIn, Forgot, Reset, PickLicence, UpdatePassword }
