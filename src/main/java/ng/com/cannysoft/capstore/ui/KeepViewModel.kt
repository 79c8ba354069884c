/*
 * Declares an empty private ViewModel with no state or behaviour.
 */
package ng.com.cannysoft.capstore.ui

import androidx.lifecycle.ViewModel

private class KeepViewModel : ViewModel()
