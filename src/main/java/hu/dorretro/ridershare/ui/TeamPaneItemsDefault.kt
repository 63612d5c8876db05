package hu.dorretro.ridershare.ui

// Default content type for list items: no content type for any item.
object TeamPaneItemsDefault : (Any?) -> Void? {
    /**
     * Always returns null, so every item gets the same content type.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }
}
