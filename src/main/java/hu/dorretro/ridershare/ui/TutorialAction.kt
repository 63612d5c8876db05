package hu.dorretro.ridershare.ui

/** Milyen app-state-et állítson be a lépés előtt/után */
enum class TutorialAction { HOME, TAB_MAP, TAB_TOURS, TAB_POIS, TAB_TEAM, OPEN_TOUR, OPEN_PLANNER, CLOSE_PLANNER, OPEN_PROFILE, OPEN_DASH }
