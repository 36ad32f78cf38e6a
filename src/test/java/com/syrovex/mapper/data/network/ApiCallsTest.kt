/*
 * Calls ApiService endpoints in one signed-in sequence against the stub backend and checks that
 * Retrofit parses each answer. The sequence covers a refused login, a login whose tokens go into
 * TokenStore, auth/me, a properties patch, a multipart status upload, the part's history and
 * logout. The order matters, because every call after the login needs the saved tokens.
 */
package com.syrovex.mapper.data.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.syrovex.mapper.TestBackend
import com.syrovex.mapper.data.local.TokenStore
import com.syrovex.mapper.data.network.dto.LoginRequest
import com.syrovex.mapper.data.network.dto.ProjectRoleDTO
import com.syrovex.mapper.data.network.dto.UpdatePropertiesRequest
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiCallsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val stub = TestBackend.stub
    private val api = ApiClient.getService(context)
    /**
     * Clearing the shared store keeps tokens left by an earlier test from signing these calls in.
     */
    private val store = TokenStore.getInstance(context).apply { clear() }

    private fun text(value: String) = value.toRequestBody("text/plain".toMediaType())

    @Test
    fun eachCallParsesTheServersAnswer() = runBlocking {
        // The stub answers a wrong password with HTTP 200 and success false, so the call returns
        // instead of throwing.
        val refused = api.login(LoginRequest("engineer@example.com", "wrong"))
        assertFalse(refused.success)
        assertEquals("Invalid email or password", refused.message)

        val login = api.login(LoginRequest("engineer@example.com", "engineer-pass")).data!!
        assertEquals("Field Engineer", login.user!!.name)
        store.saveTokens(login.accessToken!!, login.accessTokenExpiresAt, login.refreshToken!!, login.refreshTokenExpiresAt, login.tokenType!!)

        val me = api.me().data!!
        assertEquals(listOf(ProjectRoleDTO(1, "engineer"), ProjectRoleDTO(2, "engineer")), me.projectRoles)

        val updated = api.updatePartProperties(101, UpdatePropertiesRequest(mapOf("cover" to "steel"))).data!!
        // The patch merges into the part's properties: depth is expected to be there already, and
        // cover is added.
        assertEquals(mapOf("depth" to "2.1", "cover" to "steel"), updated.properties)

        val photo = byteArrayOf(1, 2, 3)
        // The stub stores these bytes under status-images/<status id>/pipe.jpg, and the status
        // record returns that name. The assertion looks the bytes up by it.
        val image = MultipartBody.Part.createFormData("images", "pipe.jpg", photo.toRequestBody("image/jpeg".toMediaType()))
        val created = api.createPartStatus(text("102"), text("completed"), text("Relined"), listOf(image))
        assertTrue(created.success)
        val status = created.data!!
        assertEquals(listOf(102, 1, "completed", "Relined"), listOf(status.zonePartId, status.userId, status.status, status.comment))
        assertArrayEquals(photo, stub.images[status.statusImages!!.single().image])

        // completed -> planned is no move of the engineer's
        assertFalse(api.createPartStatus(text("102"), text("planned"), text("")).success)
        // The refused move adds no record, so the history still holds only the status created
        // above.
        assertEquals(listOf(status), api.getPartStatusHistory(102).data)

        assertEquals(true, api.logout().success)
    }
}
