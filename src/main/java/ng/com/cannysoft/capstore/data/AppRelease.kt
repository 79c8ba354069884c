package ng.com.cannysoft.capstore.data

/** Descriptor of an available app release. */
class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
)
