package hu.dorretro.ridershare.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import hu.dorretro.ridershare.BuildConfig
import hu.dorretro.ridershare.I18n
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject

/** The app's settings and session: one DataStore per settings file, as DataStore requires. */
private val stores = HashMap<File, DataStore<Preferences>>()

private fun settingsOf(context: Context): DataStore<Preferences> = synchronized(stores) {
    val file = context.applicationContext.preferencesDataStoreFile("ridershare")
    stores.getOrPut(file) { PreferenceDataStoreFactory.create { file } }
}

/**
 * The app's data: the signed-in session, the selected group with its tours, members, POIs and
 * riders' positions, the messages, and the settings. Everything the server sends goes through
 * [api]; group data is also kept in [offline] for use without a network.
 */
class RiderRepository(private val context: Context, val scope: CoroutineScope) {

    /** The DataStore keys. */
    object Keys {
        val token = stringPreferencesKey("token")
        val user = stringPreferencesKey("user")
        val groupId = longPreferencesKey("groupId")
        val server = stringPreferencesKey("serverUrl")
        val satellite = booleanPreferencesKey("satellite")
        val topo = booleanPreferencesKey("topo")
        val trails = booleanPreferencesKey("trails")
        val display = stringPreferencesKey("display")
        val landscapeView = booleanPreferencesKey("landscapeView")
        val night = booleanPreferencesKey("night")
        val offlineOnly = booleanPreferencesKey("offlineOnly")
        val protectedAreas = booleanPreferencesKey("protectedAreas")
        val radar = booleanPreferencesKey("radar")
        val sarSound = booleanPreferencesKey("sarSound")
        val sarVibrate = booleanPreferencesKey("sarVibrate")
        val sharing = booleanPreferencesKey("sharing")
        val showFuel = booleanPreferencesKey("showFuel")
        val guideSeen = booleanPreferencesKey("guideSeen")
        val routeStyle = stringPreferencesKey("routeStyle")
        val guideDone = stringSetPreferencesKey("guideDone")
    }

    private val store = settingsOf(context)
    @Volatile private var token: String? = null

    private val _serverUrl = MutableStateFlow(BuildConfig.DEFAULT_SERVER_URL)
    val serverUrl: StateFlow<String> = _serverUrl.asStateFlow()

    val api = ApiClient({ serverUrl.value }, { token })
    internal val offline = OfflineStore(context)
    val recorder = RideRecorder(context) { api.uploadRide(it) }
    val avatars = AvatarCache { api.download(it) }

    private val _ready = MutableStateFlow(false)
    /** True once the stored session has been read. */
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    private val _offlineMode = MutableStateFlow(false)
    /** True while the server can't be reached; group data then comes from [offline]. */
    val offlineMode: StateFlow<Boolean> = _offlineMode.asStateFlow()

    internal val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user.asStateFlow()

    private val _groups = MutableStateFlow<List<Group>>(emptyList())
    val groups: StateFlow<List<Group>> = _groups.asStateFlow()
    internal val _groupId = MutableStateFlow<Long?>(null)
    val selectedGroup: StateFlow<Group?> = combine(_groups, _groupId, SelectedGroupFinder()).stateIn(scope, SharingStarted.Eagerly, null)

    internal val _tours = MutableStateFlow<List<Tour>>(emptyList())
    val tours: StateFlow<List<Tour>> = _tours.asStateFlow()
    internal val _members = MutableStateFlow<List<User>>(emptyList())
    val members: StateFlow<List<User>> = _members.asStateFlow()
    internal val _pois = MutableStateFlow<List<Poi>>(emptyList())
    val pois: StateFlow<List<Poi>> = _pois.asStateFlow()
    /** POIs heard over the mesh radio, shown beside the server's. */
    internal val meshPois = MutableStateFlow<List<Poi>>(emptyList())

    private val _locations = MutableStateFlow<List<RiderLocation>>(emptyList())
    val locations: StateFlow<List<RiderLocation>> = _locations.asStateFlow()
    /** Riders' positions heard over the mesh radio, for the map beside the server's. */
    internal val meshRiders = MutableStateFlow<List<RiderLocation>>(emptyList())
    /** The phone's last position, set by the location service. */
    val myFix = MutableStateFlow<Fix?>(null)
    private val _privacyZones = MutableStateFlow<List<PrivacyZone>>(emptyList())
    val privacyZones: StateFlow<List<PrivacyZone>> = _privacyZones.asStateFlow()
    /** The tour being navigated, and the one shown on the map. */
    val navTourId = MutableStateFlow<Long?>(null)
    val mapTourId = MutableStateFlow<Long?>(null)

    internal val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()
    private val _incoming = MutableSharedFlow<Message>(extraBufferCapacity = 64)
    @Volatile private var messagesLoaded = false
    /** Each message that arrives after the first load, once. */
    val incoming: SharedFlow<Message> = _incoming.asSharedFlow()

    private val _sharedPlace = MutableStateFlow<SharedPlace?>(null)
    /** A place opened from a link, for the home screen to show. */
    val sharedPlace: StateFlow<SharedPlace?> = _sharedPlace.asStateFlow()
    private val _notices = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /** Short texts for the user (snackbars). */
    val notices: SharedFlow<String> = _notices.asSharedFlow()

    /** Walkie-talkie and mesh radio for riders outside SAR too; off. */
    val radioForAll: Boolean = false
    val meshForAll: Boolean = false

    private fun <T> setting(key: Preferences.Key<T>, default: T): StateFlow<T> =
        store.data.map { it[key] ?: default }.stateIn(scope, SharingStarted.Eagerly, default)

    val night = setting(Keys.night, false)
    val satellite = setting(Keys.satellite, false)
    val topo = setting(Keys.topo, false)
    val trails = setting(Keys.trails, false)
    val offlineOnly = setting(Keys.offlineOnly, false)
    val radar = setting(Keys.radar, false)
    val protectedAreas = setting(Keys.protectedAreas, false)
    val showFuel = setting(Keys.showFuel, false)
    val landscapeView = setting(Keys.landscapeView, false)
    val sarSound = setting(Keys.sarSound, true)
    val sarVibrate = setting(Keys.sarVibrate, true)
    val sharing = setting(Keys.sharing, false)
    val guideSeen = setting(Keys.guideSeen, false)
    val guideDone = setting(Keys.guideDone, emptySet())
    val display: StateFlow<DisplaySettings> = store.data.map { p ->
        p[Keys.display]?.let { runCatching { ApiClient.json.decodeFromString(DisplaySettings.serializer(), it) }.getOrNull() } ?: DisplaySettings()
    }.stateIn(scope, SharingStarted.Eagerly, DisplaySettings())

    suspend fun setNight(on: Boolean) = store.edit { writeNight(it, on) }
    suspend fun setSatellite(on: Boolean) = store.edit { writeSatellite(it, on) }
    suspend fun setBaseMap(map: BaseMap) = store.edit(SetBaseMapAction(map))
    suspend fun setOfflineOnly(on: Boolean) = store.edit { writeOfflineOnly(it, on) }
    suspend fun setRadar(on: Boolean) = store.edit { writeRadar(it, on) }
    suspend fun setProtectedAreas(on: Boolean) = store.edit { writeProtectedAreas(it, on) }
    suspend fun setShowFuel(on: Boolean) = store.edit { writeShowFuel(it, on) }
    suspend fun setDisplay(settings: DisplaySettings) = store.edit { writeDisplay(it, settings) }
    suspend fun setLandscapeView(on: Boolean) = store.edit { writeLandscapeView(it, on) }
    suspend fun setSarSound(on: Boolean) = store.edit { writeSarSound(it, on) }
    suspend fun setSarVibrate(on: Boolean) = store.edit { writeSarVibrate(it, on) }
    suspend fun markGuideSeen() = store.edit { it.markGuideSeenPrefs() }
    suspend fun markGuideDone(step: String) = store.edit { it.markGuideDonePrefs(guideDone.value + step) }

    init {
        scope.launch {
            val p = store.data.first()
            p[Keys.server]?.let { _serverUrl.value = it }
            token = p[Keys.token]
            _user.value = p[Keys.user]?.let { runCatching { ApiClient.json.decodeFromString(User.serializer(), it) }.getOrNull() }
            _groupId.value = p[Keys.groupId]
            // The cached group data comes first, so it never overwrites fresher data from the server.
            loadCachedGroupData()
            _ready.value = true
            if (_user.value != null) {
                if (token == null) ReloginWithoutToken(this@RiderRepository)(this) else RiderRepositoryAdoptLang(this@RiderRepository)(this)
            }
        }
    }

    // -- core -------------------------------------------------------------------------------

    /** Runs [call]; a network failure switches [offlineMode] on and gives null, success switches it off. */
    private suspend fun <T> online(call: suspend () -> T): T? = try {
        call().also { _offlineMode.value = false }
    } catch (e: Exception) {
        if (!OfflineStore.isNetworkError(e)) throw e
        _offlineMode.value = true
        null
    }

    /** The session's account, groups and messages from the server; without network or when refused, the stored data stays. */
    suspend fun refresh() {
        if (token == null) return
        try {
            val me = online { api.me() } ?: return
            setUser(me)
            adoptLang(me)
            forceReloadGroups()
            refreshMessages()
            refreshSarMe()
        } catch (e: ApiException) {
            if (e.status == 401) relogin("a szerver nem fogadta el a tokent")
        }
    }

    /** Everything a screen shows, again: groups, the group's data and the messages. */
    suspend fun refreshAll() {
        if (token == null) return
        online { _groups.value = api.groups() } ?: return
        refreshGroupData()
        refreshMessages()
        refreshSarMe()
        runCatching { coverage.flush(api) }
    }

    /** Fills the offline store with the data of every group, in the background. */
    fun syncOfflineInBackground() {
        val uid = _user.value?.id ?: return
        scope.launch {
            runCatching {
                for (g in _groups.value) {
                    online {
                        offline.write(uid, "tours-${g.id}", ListSerializer(Tour.serializer()), api.tours(g.id).filter { seesTour(it) })
                        offline.write(uid, "members-${g.id}", ListSerializer(User.serializer()), api.members(g.id))
                        offline.write(uid, "pois-${g.id}", ListSerializer(Poi.serializer()), api.pois(g.id))
                    } ?: break
                }
            }
        }
    }

    /** The app went to the background: the ride so far is saved and what waits is uploaded. */
    suspend fun onAppBackground() {
        runCatching { recorder.checkpoint() }
        runCatching { recorder.flush() }
    }

    /** Opens a place from a link: its data goes to [sharedPlace]. */
    fun openPlaceLink(token: String, name: String?) {
        scope.launch {
            runCatching { api.sharedPlace(token, name?.takeIf { it.isNotBlank() }) }
                .onSuccess { _sharedPlace.value = it }
                .onFailure { notice("A megosztott hely nem nyitható meg: ${it.message}") }
        }
    }

    fun clearSharedPlace() { _sharedPlace.value = null }

    /** Appends a line to the "diag" log that the crash handler writes too. */
    fun diag(text: String) {
        val p = context.getSharedPreferences("diag", Context.MODE_PRIVATE)
        val ts = LocalDateTime.now().withNano(0).toString().replace('T', ' ').substring(5)
        val kept = (p.getString("log", null).orEmpty() + "\n$ts $text").lines().filter { it.isNotBlank() }.takeLast(30)
        p.edit().putString("log", kept.joinToString("\n")).apply()
    }

    fun notice(text: String) { _notices.tryEmit(text) }

    suspend fun avatarBytes(url: String): ByteArray? = runCatching { api.download(url) }.getOrNull()

    // -- session and account ----------------------------------------------------------------

    fun authToken(): String? = token

    internal suspend fun setUser(u: User) {
        _user.value = u
        store.edit { it[Keys.user] = ApiClient.json.encodeToString(User.serializer(), u) }
    }

    private suspend fun setServer(server: String) {
        val url = server.trim().trimEnd('/').ifEmpty { BuildConfig.DEFAULT_SERVER_URL }
        _serverUrl.value = url
        store.edit { it[Keys.server] = url }
    }

    /** Stores a signed-in session and loads its data; an answer without a token is handed back as it is. */
    private suspend fun authenticated(result: AuthResult): AuthResult {
        val t = result.token ?: return result
        val u = result.user ?: return result
        store.edit(OnAuthenticatedAction(AuthResponse(t, u)))
        token = t
        _user.value = u
        adoptLang(u)
        forceReloadGroups()
        refreshMessages()
        return result
    }

    suspend fun login(server: String, email: String, password: String): AuthResult {
        setServer(server)
        return authenticated(api.login(email.trim(), password))
    }

    suspend fun register(server: String, name: String, email: String, password: String, mode: String? = null, nickname: String? = null): AuthResult {
        setServer(server)
        return authenticated(api.register(name.trim(), email.trim(), password, mode, nickname?.trim()?.takeIf { it.isNotEmpty() }))
    }

    suspend fun verify(server: String, email: String, code: String): AuthResult {
        setServer(server)
        return authenticated(api.verify(email.trim(), code.trim()))
    }

    suspend fun resetPassword(server: String, email: String, code: String, password: String): AuthResult {
        setServer(server)
        return authenticated(api.resetPassword(email.trim(), code.trim(), password))
    }

    suspend fun forgotPassword(server: String, email: String) {
        setServer(server)
        api.forgotPassword(email.trim())
    }

    suspend fun resendCode(email: String) = api.resendCode(email.trim())

    /** Checks the stored session again; without a token or when the server refuses it, signs out. */
    suspend fun relogin(reason: String) {
        diag("újrabejelentkezés: $reason")
        val t = token
        val me = if (t == null) null else runCatching { api.me() }.getOrElse { e ->
            if (OfflineStore.isNetworkError(e)) return
            null
        }
        if (t != null && me != null) {
            store.edit(ReloginSaveAction(t, me))
            _user.value = me
        } else logout()
    }

    suspend fun logout() {
        runCatching { if (token != null) api.stopLocation() }
        store.edit { it.clearSessionPrefs() }
        token = null
        _user.value = null
        _groupId.value = null
        _groups.value = emptyList()
        _tours.value = emptyList()
        _members.value = emptyList()
        _pois.value = emptyList()
        _locations.value = emptyList()
        _messages.value = emptyList()
        messagesLoaded = false
        _privacyZones.value = emptyList()
    }

    suspend fun changePassword(current: String, newPassword: String) {
        val result = api.changePassword(current, newPassword)
        result.token?.let { t -> store.edit(ChangePasswordEdit(t)); token = t }
    }

    suspend fun deleteAccount(password: String) {
        api.deleteAccount(password)
        _user.value?.let { offline.clearAll() }
        logout()
    }

    /** Accepts the terms in the version the server names on the account. */
    suspend fun acceptTerms() = setUser(api.acceptTerms(_user.value?.termsVersion.orEmpty()))

    suspend fun setNickname(nickname: String, realName: String) = setUser(api.setNickname(nickname.trim(), realName.trim()))

    suspend fun updateProfile(name: String?, vehicle: String?, bio: String?): UserProfile {
        val profile = api.updateProfile(name, vehicle, bio)
        _user.value?.let { setUser(it.copy(name = profile.name)) }
        return profile
    }

    suspend fun uploadAvatar(jpeg: ByteArray) = setUser(api.uploadAvatar(jpeg))
    suspend fun deleteAvatar() = setUser(api.deleteAvatar())

    suspend fun setLang(lang: String) {
        setUser(api.setLang(lang))
        I18n.setLang(context, lang, serverUrl.value)
    }

    /** Switches the app to the language stored on the account. */
    suspend fun adoptLang(user: User?) {
        val lang = user?.lang ?: return
        if (lang != I18n.lang) I18n.setLang(context, lang, serverUrl.value)
    }

    suspend fun setCountries(list: List<String>) = setUser(api.setCountries(list))
    suspend fun setFuelRange(km: Int?) = setUser(api.setFuelRange(km))
    suspend fun createFollowLink() = setUser(api.createFollowLink())
    suspend fun deleteFollowLink() = setUser(api.deleteFollowLink())
    suspend fun markZonesAsked() = setUser(api.markZonesAsked())
    suspend fun setPhone(phone: String) {
        api.setPhone(phone)
        _user.value?.let { setUser(it.copy(phone = phone)) }
    }
    suspend fun setLeaderboard(on: Boolean) = api.setLeaderboard(on)

    // -- groups -----------------------------------------------------------------------------

    /** The groups from the server; the selection falls back to the default or the first group. */
    suspend fun forceReloadGroups() {
        val list = online { api.groups() } ?: return
        _groups.value = list
        val current = _groupId.value
        if (current == null || list.none { it.id == current }) {
            (list.firstOrNull { it.isDefault } ?: list.firstOrNull()).let { selectGroup(it?.id) }
        } else refreshGroupData()
    }

    suspend fun selectGroup(id: Long?) {
        store.edit(SelectGroupAction(id))
        _groupId.value = id
        _tours.value = emptyList()
        _members.value = emptyList()
        _pois.value = emptyList()
        loadCachedGroupData()
        refreshGroupData()
    }

    /** Tours, members and POIs of the selected group; without a network, the cached copies. */
    suspend fun refreshGroupData() {
        val gid = _groupId.value ?: return
        val loaded = online { Triple(api.tours(gid), api.members(gid), api.pois(gid)) }
        if (loaded != null) loadGroupDataAction(loaded, gid) else loadCachedGroupData()
    }

    /** Shows the offline copy of the selected group's data; false when there is none. */
    private suspend fun loadCachedGroupData(): Boolean {
        val uid = _user.value?.id ?: return false
        val gid = _groupId.value ?: return false
        val tours = offline.read(uid, "tours-$gid", ListSerializer(Tour.serializer())) ?: return false
        if (_groupId.value != gid) return false
        _tours.value = tours.filter { seesTour(it) }
        offline.read(uid, "members-$gid", ListSerializer(User.serializer()))?.let { _members.value = it }
        offline.read(uid, "pois-$gid", ListSerializer(Poi.serializer()))?.let { _pois.value = withMeshPois(it) }
        return true
    }

    /** Expired tours are hidden from everyone but their creator. */
    internal fun seesTour(t: Tour): Boolean = !t.isExpired() || t.createdBy == _user.value?.id

    internal fun withMeshPois(list: List<Poi>): List<Poi> =
        (list + meshPois.value.filter { m -> list.none { it.name.equals(m.name, ignoreCase = true) } }).sortedWith(AddMeshPoiComparator())

    suspend fun createGroup(name: String): Group = api.createGroup(name.trim()).also { joined(it) }
    suspend fun joinGroup(code: String): Group = api.joinGroup(code.trim().uppercase()).also { joined(it) }
    suspend fun enterGroup(groupId: Long): Group = api.enterGroup(groupId).also { joined(it) }

    private suspend fun joined(g: Group) {
        _groups.value = (_groups.value.filter { it.id != g.id } + g)
        selectGroup(g.id)
    }

    /** Leaves the selected group. */
    suspend fun leaveGroup() {
        val gid = _groupId.value ?: return
        api.leaveGroup(gid)
        _groups.value = _groups.value.filter { it.id != gid }
        _user.value?.let { u -> listOf("tours", "members", "pois").forEach { offline.delete(u.id, "$it-$gid") } }
        selectGroup(_groups.value.firstOrNull { it.isDefault }?.id ?: _groups.value.firstOrNull()?.id)
    }

    suspend fun requestJoin(groupId: Long, text: String): JoinRequestResult =
        api.requestJoin(groupId, text).also { addMessages(listOf(it.message)) }

    suspend fun setGroupShare(group: Group, on: Boolean) {
        val g = api.setGroupShare(group.id, on)
        _groups.value = _groups.value.map { if (it.id == g.id) g else it }
    }

    suspend fun decideJoin(message: Message, accept: Boolean) = DecideJoinAction(message, this, accept)()

    fun isSarGroup(operationId: Long): Boolean = _groups.value.any { it.id == operationId && it.isSar }

    // -- map data ---------------------------------------------------------------------------

    suspend fun refreshLocations() {
        val gid = _groupId.value
        online { if (gid != null) api.locations(gid) else api.visibleLocations() }?.let { _locations.value = it }
    }

    suspend fun createPoi(name: String, lat: Double, lng: Double, category: String? = null, note: String = "", visibility: String? = null): Poi {
        val gid = _groupId.value ?: error("Válassz csapatot")
        val poi = api.createPoi(gid, name.trim(), lat, lng, category, note, visibility)
        _pois.value = (_pois.value + poi).sortedWith(CreatePoiComparator())
        return poi
    }

    suspend fun renamePoi(poi: Poi, name: String, category: String?, note: String, visibility: String?) {
        val saved = api.renamePoi(poi.copy(note = note), name.trim(), category, visibility)
        _pois.value = _pois.value.map { if (it.id == saved.id) saved else it }.sortedWith(PoiNameOrder())
    }

    suspend fun deletePoi(poi: Poi) {
        api.deletePoi(poi.id)
        _pois.value = _pois.value.filter { it.id != poi.id }
    }

    suspend fun refreshPrivacyZones() { _privacyZones.value = api.privacyZones().sortedWith(PrivacyZoneComparator()) }

    suspend fun createPrivacyZone(name: String, lat: Double, lng: Double, radius: Int) {
        val z = api.createPrivacyZone(name.trim(), lat, lng, radius)
        _privacyZones.value = (_privacyZones.value + z).sortedWith(PrivacyZoneComparator())
    }

    suspend fun updatePrivacyZone(zone: PrivacyZone, name: String, radius: Int) {
        val z = api.updatePrivacyZone(zone.id, name.trim(), radius)
        _privacyZones.value = _privacyZones.value.map { if (it.id == z.id) z else it }.sortedWith(PrivacyZoneComparator())
    }

    suspend fun deletePrivacyZone(zone: PrivacyZone) {
        api.deletePrivacyZone(zone.id)
        _privacyZones.value = _privacyZones.value.filter { it.id != zone.id }
    }

    suspend fun setSharing(on: Boolean) = store.edit { writeSharing(it, on) }
    suspend fun stopLocationRemote() = api.stopLocation()

    // -- messages ---------------------------------------------------------------------------

    /** New messages from the server; after the first load each one is also emitted on [incoming] once. */
    suspend fun refreshMessages() {
        if (token == null) return
        val fresh = online { api.inbox(_messages.value.maxOfOrNull { it.id } ?: 0L) } ?: return
        val known = _messages.value.map { it.id }.toSet()
        addMessages(fresh)
        if (messagesLoaded) fresh.filter { it.id !in known && it.fromUserId != _user.value?.id }.forEach { _incoming.emit(it) }
        messagesLoaded = true
    }

    /** All messages from the start again, after the server refused a decision on a stale card. */
    internal suspend fun resyncMessages() {
        _messages.value = api.inbox(0L).takeLast(50)
    }

    private fun addMessages(list: List<Message>) {
        _messages.value = (_messages.value + list).distinctBy { it.id }.sortedBy { it.id }.takeLast(50)
    }

    /** A message heard over the mesh radio, shown and announced like one from the server. */
    internal fun addMeshMessage(m: Message) {
        if (_messages.value.any { it.id == m.id }) return
        addMessages(listOf(m))
        _incoming.tryEmit(m)
    }

    /** A message to the selected group, or to one rider of it when [toUserId] is given. */
    suspend fun sendMessage(text: String, toUserId: Long?): Message {
        val gid = _groupId.value
        val m = if (gid != null) {
            val onAir = meshOut?.message(text, toUserId)
            alsoOnAir(onAir, { me -> Message(-onAir!!.second, gid, me.id, me.name, me.color, toUserId = toUserId, text = text, createdAt = Instant.now().toString()) }) {
                api.sendGroupMessage(gid, text, onAir, toUserId = toUserId)
            }
        }
        else api.sendDirectMessage(toUserId ?: error("Válassz csapatot"), text)
        addMessages(listOf(m))
        return m
    }

    /**
     * A message, SOS or report goes on the radio too while one is up ([onAir]: the sending node and
     * the packet's id, which the server call carries so that it keeps one copy of what a gateway
     * uploads again). Without network, what went on the air stands as [aired].
     */
    private suspend fun <T> alsoOnAir(onAir: Pair<Long, Long>?, aired: (User) -> T, call: suspend () -> T): T =
        try { call() } catch (e: Exception) {
            val me = _user.value
            if (onAir == null || me == null || !OfflineStore.isNetworkError(e)) throw e
            aired(me)
        }

    /** An SOS to the dispatchers of operation [op] with my position, on the radio too. */
    suspend fun sarSos(op: Long, note: String?): SarSosResult {
        val fix = myFix.value
        val onAir = meshOut?.sos(op, fix?.lat, fix?.lng, note)
        return alsoOnAir(onAir, { SarSosResult() }) { api.sarSos(op, fix?.lat, fix?.lng, note, onAir) }
    }

    /** A message to the rider's own team in the selected SAR operation. */
    suspend fun sendTeamMessage(text: String) {
        val gid = _groupId.value ?: error("Válassz csapatot")
        val team = _sarMe.value?.operations?.firstOrNull { it.operationId == gid }?.team ?: error("Nem vagy csoportban")
        addMessages(listOf(api.sendTeamMessage(gid, team.id, text)))
    }

    /** A report to the dispatchers of the selected SAR operation, with the phone's position. */
    suspend fun sendSarReport(text: String) {
        val gid = _groupId.value ?: error("Válassz csapatot")
        val fix = myFix.value
        val onAir = meshOut?.report(gid, text, fix?.lat, fix?.lng)
        addMessages(alsoOnAir(onAir, { emptyList() }) { api.sarReport(gid, text, fix?.lat, fix?.lng, onAir) })
    }

    // -- SAR --------------------------------------------------------------------------------

    private val _sarMe = MutableStateFlow<SarMe?>(null)
    val sarMe: StateFlow<SarMe?> = _sarMe.asStateFlow()
    private val _sarTasks = MutableStateFlow<List<SarTask>>(emptyList())
    /** The tasks of the selected SAR operation, and the rider's own tasks in every operation. */
    val sarTasks: StateFlow<List<SarTask>> = _sarTasks.asStateFlow()
    internal val _mySarTasks = MutableStateFlow<List<SarTask>>(emptyList())
    val mySarTasks: StateFlow<List<SarTask>> = _mySarTasks.asStateFlow()
    private val _sarTracks = MutableStateFlow<List<SarTrack>>(emptyList())
    val sarTracks: StateFlow<List<SarTrack>> = _sarTracks.asStateFlow()
    private val _sarLink = MutableStateFlow<SarLink?>(null)
    /** When the dispatcher and this rider were last heard, over the network or the mesh. */
    val sarLink: StateFlow<SarLink?> = _sarLink.asStateFlow()
    /** Collects the places where the phone had no signal, for the coverage map. */
    val coverage = CoverageGaps(context)

    suspend fun refreshSarMe() { online { api.sarMe() }?.let { _sarMe.value = it } }

    private fun selectedSarId(): Long? = selectedGroup.value?.takeIf { it.isSar }?.id

    suspend fun refreshSarTasks() {
        val op = selectedSarId() ?: return
        online { api.sarTasks(op) }?.let { _sarTasks.value = it }
    }

    suspend fun refreshMySarTasks() { online { api.mySarTasks() }?.let { _mySarTasks.value = it } }

    /** The riders' tracks of the selected operation, and the link to its dispatcher. */
    suspend fun refreshSarTracks() {
        val op = selectedSarId() ?: return
        online { api.sarTracks(op) }?.let { _sarTracks.value = it }
        online { api.sarHeartbeat(op) }?.let { hb -> setSarLink(hb.dispatcherAt.epochMillis(), hb.heard.firstOrNull { it.userId == _user.value?.id }?.at.epochMillis(), "net") }
    }

    /** A heartbeat heard over the network ("net") or the mesh ("lora"). */
    fun setSarLink(dispatcherAt: Long?, meAt: Long?, via: String) {
        _sarLink.value = SarLink(dispatcherAt, meAt, via, System.currentTimeMillis())
    }

    private fun String?.epochMillis(): Long? = this?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    suspend fun updateSarTask(task: SarTask, status: String, note: String? = null) {
        api.updateSarTask(task.id, status, note)
        val done = { t: SarTask -> if (t.id == task.id) t.copy(status = status, resultNote = note ?: t.resultNote) else t }
        _sarTasks.value = _sarTasks.value.map(done)
        _mySarTasks.value = _mySarTasks.value.map(done)
    }

    suspend fun respondSarInvite(operationId: Long, accept: Boolean, phone: String? = null) {
        SarAction { api.sarRespond(operationId, accept, phone) }()
        refreshSarMe()
        forceReloadGroups()
    }

    suspend fun leaveSar(operationId: Long) {
        SarAction { api.sarLeave(operationId) }()
        refreshSarMe()
        forceReloadGroups()
    }

    suspend fun rejoinSar(operationId: Long) {
        SarAction { api.sarRejoin(operationId) }()
        refreshSarMe()
        forceReloadGroups()
    }

    /** The seen SAR task ids of the signed-in rider, newest first. */
    val sarTasksSeen: StateFlow<Set<String>> = combine(store.data, _user) { p, u -> u?.let { p[sarSeenKey(it.id)] }.orEmpty() }
        .stateIn(scope, SharingStarted.Eagerly, emptySet())

    private fun sarSeenKey(userId: Long) = stringSetPreferencesKey("sarTasksSeen-$userId")

    suspend fun markSarTasksSeen(ids: Collection<Long>) {
        val uid = _user.value?.id ?: return
        val next = (sarTasksSeen.value + ids.map { it.toString() }).sortedWith(SarTaskIdDescendingOrder()).take(200).toSet()
        store.edit(SetSarTasksSeenAction(sarSeenKey(uid), next))
    }

    fun sarShareKey(userId: Long, id: Long): Preferences.Key<String> = stringPreferencesKey("sarShare-$userId-$id")

    /** A dispatcher's request to turn this rider's sharing on or off that has not been applied yet. */
    val sarShareRequest: StateFlow<SarShareRequest?> = combine(_sarMe, _user, store.data) { me, u, p ->
        if (me == null || u == null) return@combine null
        val pending = me.operations.filter { it.share != null && it.shareAt != null && p[sarShareKey(u.id, it.operationId)] != it.shareAt }
        val latest = pending.maxByOrNull { it.shareAt!! } ?: return@combine null
        SarShareRequest(u.id, latest.share == "on", pending.associate { it.operationId to it.shareAt!! })
    }.stateIn(scope, SharingStarted.Eagerly, null)

    suspend fun markSarShareApplied(req: SarShareRequest) = store.edit(MarkSarShareAppliedAction(req, this))

    // The Walkie socket's SAR events.
    suspend fun sarShare() = refreshSarMe()
    suspend fun sarTeams() = refreshSarMe()
    suspend fun sarTeamJoined() = refreshSarMe()

    suspend fun sarInvite() {
        refreshSarMe()
        SarAlert.alert(context, sarVibrate.value, sarSound.value, task = false)
    }

    suspend fun sarTask() {
        refreshMySarTasks()
        refreshSarTasks()
        SarAlert.alert(context, sarVibrate.value, sarSound.value, task = true)
    }

    // -- tours, records, routing settings, rides ---------------------------------------------

    internal fun upsertTour(t: Tour) {
        _tours.value = if (_tours.value.any { it.id == t.id }) _tours.value.map { if (it.id == t.id) t else it } else _tours.value + t
    }

    /** Drops the navigation route saved for the tour. */
    internal suspend fun removeSavedTour(tourId: Long) {
        _user.value?.let { offline.delete(it.id, "route-$tourId") }
    }

    /** The navigation route saved for [tour], while the tour has not changed since. */
    suspend fun savedNavRoute(tour: Tour): Route? {
        val uid = _user.value?.id ?: return null
        return offline.read(uid, "route-${tour.id}", SavedNavRoute.serializer())?.takeIf { it.hash == OfflineStore.tourHash(tour) }?.route
    }

    suspend fun saveNavRoute(tour: Tour, route: Route) {
        val uid = _user.value?.id ?: return
        offline.write(uid, "route-${tour.id}", SavedNavRoute.serializer(), SavedNavRoute(OfflineStore.tourHash(tour), route))
    }

    /** Saves a tour: [id] null or [asCopy] makes a new one in the selected group. */
    suspend fun saveTour(id: Long?, asCopy: Boolean, body: JsonObject): SaveTourOutcome =
        SaveTourOutcomeAction(id, asCopy, this, body)().also { it.tour?.let(::upsertTour) }

    suspend fun importGpx(gpx: String, mode: String): Tour {
        val gid = _groupId.value ?: error("Válassz csapatot")
        return api.importGpx(gid, gpx, null, mode).also { upsertTour(it) }
    }

    /** Deletes the tour; when only its creator may, asks them and gives back their name. */
    suspend fun deleteTour(tour: Tour): String? {
        val res = api.deleteTour(tour.id)
        if (res.requested) return res.creatorName ?: "a készítő"
        _tours.value = _tours.value.filter { it.id != tour.id }
        removeSavedTour(tour.id)
        return null
    }

    suspend fun setTourLike(tour: Tour, on: Boolean) {
        val r = api.setTourLike(tour.id, on)
        upsertTour(tour.copy(likes = r.likes, dislikes = r.dislikes, likedByMe = r.likedByMe))
    }

    suspend fun setTourFavorite(tour: Tour, on: Boolean) = upsertTour(tour.copy(favorite = api.setTourFavorite(tour.id, on).favorite))
    suspend fun setTourExpiry(tour: Tour, iso: String?) = upsertTour(api.setTourExpiry(tour.id, iso))
    suspend fun decideTourDelete(message: Message, accept: Boolean) = DecideTourDeleteAction(message, this, accept)()
    suspend fun decideTourEdit(message: Message, accept: Boolean) = decideTourEditAction(message, accept)
    suspend fun editRequestDetail(id: Long): EditRequestDetail = api.editRequestDetail(id)
    suspend fun leaderboard(period: String): Leaderboard = api.leaderboard(period)
    suspend fun records(lat: Double, lng: Double, radius: Int, kind: String): LocalRecords = api.records(lat, lng, radius, kind)
    suspend fun routeOptions(): List<RouteOption> = api.routeOptions()

    /** The travel mode of the account, for routes and navigation. */
    val navMode: StateFlow<String> = _user.map { it?.mode ?: "car" }.stateIn(scope, SharingStarted.Eagerly, "car")
    suspend fun setNavMode(id: String) = setUser(api.setMode(id))

    val routeStyle = setting(Keys.routeStyle, "mixed")
    suspend fun setRouteStyle(style: String) = store.edit { writeRouteStyle(it, style) }

    suspend fun ride(id: Long): Ride = api.ride(id)
    suspend fun rideGpx(id: Long): String = api.rideGpx(id)
    suspend fun renameRide(id: Long, name: String): Ride = api.renameRide(id, name)
    suspend fun deleteRide(id: Long) = api.deleteRide(id)
    suspend fun rideToTour(id: Long, groupId: Long, name: String, description: String): Tour =
        api.rideToTour(id, groupId, name, description).also { if (it.groupId == _groupId.value) upsertTour(it) }

    // -- mesh -------------------------------------------------------------------------------

    /** What the mesh radio does for the app: routes asked from a gateway over LoRa. */
    interface MeshOut {
        suspend fun route(points: List<Waypoint>, mode: String, style: String, onProgress: (got: Int, total: Int) -> Unit): Route?
        /** Each puts its packet on the air: the sending node and the packet's id, or null. */
        fun message(text: String, toUserId: Long?): Pair<Long, Long>?
        fun sos(operationId: Long, lat: Double?, lng: Double?, note: String?): Pair<Long, Long>?
        fun report(operationId: Long, text: String, lat: Double?, lng: Double?): Pair<Long, Long>?
    }

    /** Set by the mesh bridge while its radio is up. */
    @Volatile var meshOut: MeshOut? = null
}
