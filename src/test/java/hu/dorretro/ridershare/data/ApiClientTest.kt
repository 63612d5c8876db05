/*
 * Checks ApiClient against a stub server. It covers error responses turning into ApiException,
 * JSON bodies and query parameters, the inbox cursor, raw photo uploads and downloads. The client
 * reads its base URL and token through lambdas, so a test switches the signed-in user just by
 * changing token. signUp does this after registering and verifying with the code the stub keeps on
 * the account.
 */
package hu.dorretro.ridershare.data

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.server.StubServer

/**
 * Run in Robolectric's sandbox like the rest: outside it, the first coroutine failure makes
 * kotlinx.coroutines load android.os.Build from the plain class path, whose failed start then
 * breaks Robolectric's own setup for every later test in the process.
 */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = StubServer().start()
    private var token: String? = null
    /**
     * Here the base URL is given with a trailing slash.
     */
    private val api = ApiClient({ server.url + "/" }, { token })

    @After
    fun stop() = server.close()

    /**
     * Returns the ApiException that block throws, and fail reports a missing one. The throw after
     * fail only lets the function compile, since Kotlin does not know that fail never returns.
     */
    private inline fun apiError(block: () -> Unit): ApiException {
        try { block() } catch (e: ApiException) { return e }
        fail("no ApiException")
        throw AssertionError()
    }

    /** Registers, reads the code the stand-in "mails" and verifies, as the login screen does. */
    private suspend fun signUp(email: String, name: String): User {
        // Cleared first, so register goes out without the previous user's token.
        token = null
        val registered = api.register(name, email, "titok123", nickname = name)
        assertTrue(registered.needsVerification)
        val code = server.accounts.values.first { it.email == email }.code!!
        val auth = api.verify(email, code)
        token = auth.token
        return auth.user!!
    }

    @Test
    fun serverErrorsBecomeApiExceptionsWithMessageAndFlag() = runBlocking {
        api.register("Anna", "anna@example.org", "titok123")
        // An account that is registered but not verified gets 403 with the verification flag set.
        val unverified = apiError { api.login("anna@example.org", "titok123") }
        assertEquals(403, unverified.status)
        assertTrue(unverified.needsVerification)
        val wrong = apiError { api.login("anna@example.org", "rossz") }
        assertEquals(401, wrong.status)
        assertEquals("Hibás e-mail cím vagy jelszó", wrong.message)
        assertFalse(wrong.needsVerification)
        // No token was set in this test, so me is refused with 401; registering the same e-mail
        // again gives 409.
        assertEquals(401, apiError { api.me() }.status)
        assertEquals(409, apiError { api.register("Anna", "anna@example.org", "titok123") }.status)
    }

    @Test
    fun jsonBodiesQueriesAndTheInbox() = runBlocking {
        val bela = signUp("bela@example.org", "Béla")
        val group = api.createGroup("Hétvégi túra")
        val anna = signUp("anna@example.org", "Anna")
        // signUp switched the token to Anna, so she joins the group Béla created.
        assertEquals(group.id, api.joinGroup(group.inviteCode!!).id)
        val sent = api.sendGroupMessage(group.id, "Indulunk 9-kor", toUserId = bela.id)
        assertEquals("Béla", sent.toName)
        // inbox returns messages newer than the given id: 0 yields the sent message, and its own
        // id yields nothing.
        assertEquals(listOf(sent.id), api.inbox(0).map { it.id })
        assertTrue(api.inbox(sent.id).isEmpty())
        assertEquals(setOf(anna.id, bela.id), api.members(group.id).map { it.id }.toSet())
        // A JSON null in the body clears the value.
        assertEquals(250, api.setFuelRange(250).fuelRange)
        assertNull(api.setFuelRange(null).fuelRange)
        // DELETE with a body
        assertEquals(403, apiError { api.deleteAccount("rossz") }.status)
        api.deleteAccount("titok123")
        assertEquals(401, apiError { api.me() }.status)
    }

    @Test
    fun rawUploadsWithQueryParametersAndDownloads() = runBlocking {
        signUp("anna@example.org", "Anna")
        // Any bytes will do here; the test only checks that the download returns them unchanged.
        val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        val photo = api.uploadPhoto(jpeg, 47.5, 19.04, tourId = null, operationId = 7)
        assertEquals(7L, photo.sarOperationId)
        // The box 47..48 by 18..20 holds the photo at 47.5, 19.04; the box 46..47 by 18..20 does
        // not.
        assertEquals(listOf(photo.id), api.photos(47.0, 18.0, 48.0, 20.0).map { it.id })
        assertTrue(api.photos(46.0, 18.0, 47.0, 20.0).isEmpty())
        // download() resolves the server's relative URL and sends no token.
        token = "not-a-token"
        assertArrayEquals(jpeg, api.download(photo.url))
    }
}
