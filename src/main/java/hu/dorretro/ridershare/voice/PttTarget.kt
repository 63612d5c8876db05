package hu.dorretro.ridershare.voice

/** Az aktív PTT célcímzése (a váltócsip állapota). */
sealed interface PttTarget {
    val label: String
    val chip: String
    data object All : PttTarget {
        override val label = "mindenkinek"
        override val chip = "Mindenki"
    }
    data object Dispatchers : PttTarget {
        override val label = "az irányítónak"
        override val chip = "Irányító"
    }
    data class Users(val ids: List<Long>, val names: List<String>) : PttTarget {
        /**
         * With exactly one name, both texts mark the target private. With an empty list, the label
         * is empty and the chip reads "0 fő".
         */
        override val label = if (names.size == 1) "${names[0]} (privát)" else names.joinToString(", ")
        override val chip = if (names.size == 1) "${names[0]} (privát)" else "${names.size} fő"
    }
    data class Team(val name: String) : PttTarget {
        override val label = "👥 $name"
        override val chip = "👥 $name"
    }
}
