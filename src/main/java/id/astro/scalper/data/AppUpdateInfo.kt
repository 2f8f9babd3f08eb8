/*
 * Holds a version code, version name, APK URL and notes for an update.
 */
package id.astro.scalper.data

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
)
