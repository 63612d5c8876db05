package hu.dorretro.ridershare.dash

import android.view.Surface

/** Something that draws frames into a surface it is attached to. */
interface DashSource {
    /**
     * Supplies the surface that frames are drawn into, and its size.
     */
    fun attach(surface: Surface, width: Int, height: Int)
    fun setProfile(profile: DashProfile)
    fun command(cmd: DashCommand)
    fun touch(action: Int, x: Int, y: Int, pointer: Int)
    fun release()
}
