package app.torverel.android

/**
 * Same byte ceiling that DevRelease.parse enforces on sizeBytes.
 */
private const val MAX_APK = 157_286_400L

private const val METADATA_URL =
    "https://updates.example/downloads/release.json"

const val UPDATE_WORK = "torverel-dev-update"
