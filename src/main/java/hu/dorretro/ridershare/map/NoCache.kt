/*
 * A filesystem cache that keeps nothing. Saves and removals report false, lookups report absent,
 * and loads return null. OsmTileProvider passes it to its mapsforge module, so tiles drawn from
 * offline maps are not written to disk.
 */
package hu.dorretro.ridershare.map

import android.graphics.drawable.Drawable
import java.io.InputStream
import org.osmdroid.tileprovider.modules.IFilesystemCache
import org.osmdroid.tileprovider.tilesource.ITileSource

/** Filesystem cache that never stores or returns tiles. */
internal object NoCache : IFilesystemCache {
    /**
     * Reports that nothing was saved, and the stream is left unread.
     */
    override fun saveFile(pTileSourceInfo: ITileSource, pMapTileIndex: Long, pStream: InputStream, pExpirationTime: Long?): Boolean = false
    override fun exists(pTileSourceInfo: ITileSource, pMapTileIndex: Long): Boolean = false
    override fun onDetach() = Unit // null cache, nothing to close
    override fun remove(tileSource: ITileSource, pMapTileIndex: Long): Boolean = false
    override fun getExpirationTimestamp(pTileSource: ITileSource, pMapTileIndex: Long): Long? = null
    /**
     * Null means no tile is ever served from this cache.
     */
    override fun loadTile(pTileSource: ITileSource, pMapTileIndex: Long): Drawable? = null
}
