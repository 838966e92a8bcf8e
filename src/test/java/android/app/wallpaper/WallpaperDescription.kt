// Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class, which the SDK 35 jar
// lacks, so WallpaperManager cannot load there. This empty class lets it load; nothing uses it.
package android.app.wallpaper

class WallpaperDescription
