package hu.dorretro.ridershare.map

import org.osmdroid.tileprovider.modules.IFilesystemCache

/** Filesystem cache that never stores or returns tiles. */
internal object NoCache : IFilesystemCache {
    /**
     * Tiles rendered from local map files are never written to disk.
     */
    override fun saveFile(pTileSourceInfo: org.osmdroid.tileprovider.tilesource.ITileSource, pMapTileIndex: Long, pStream: java.io.InputStream, pExpirationTime: Long?): Boolean = false
    override fun exists(pTileSourceInfo: org.osmdroid.tileprovider.tilesource.ITileSource, pMapTileIndex: Long): Boolean = false
    override fun onDetach() = Unit // null cache, nothing to close
    override fun remove(tileSource: org.osmdroid.tileprovider.tilesource.ITileSource, pMapTileIndex: Long): Boolean = false
    override fun getExpirationTimestamp(pTileSource: org.osmdroid.tileprovider.tilesource.ITileSource, pMapTileIndex: Long): Long? = null
    /**
     * Always null, so every tile is rendered fresh from the map files.
     */
    override fun loadTile(pTileSource: org.osmdroid.tileprovider.tilesource.ITileSource, pMapTileIndex: Long): android.graphics.drawable.Drawable? = null
}
