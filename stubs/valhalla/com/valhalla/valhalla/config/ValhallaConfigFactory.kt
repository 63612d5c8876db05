/*
 * STAND-IN (part of stubs/valhalla): the engine's configuration, reduced to the tile extract
 * that ValhallaRouter opens.
 */
package com.valhalla.valhalla.config

class ValhallaConfig(val tileExtract: String)

object ValhallaConfigFactory {
    fun usingTileExtract(path: String) = ValhallaConfig(path)
}
