package com.syrovex.mapper.data.network

import com.syrovex.mapper.data.network.dto.AllowedStatusesDTO
import com.syrovex.mapper.data.network.dto.ApiItemResponse
import com.syrovex.mapper.data.network.dto.ApiListResponse
import com.syrovex.mapper.data.network.dto.CreateStatusResponse
import com.syrovex.mapper.data.network.dto.LoginRequest
import com.syrovex.mapper.data.network.dto.LoginResponse
import com.syrovex.mapper.data.network.dto.ProjectDTO
import com.syrovex.mapper.data.network.dto.UpdatePropertiesRequest
import com.syrovex.mapper.data.network.dto.UserDTO
import com.syrovex.mapper.data.network.dto.ZoneDTO
import com.syrovex.mapper.data.network.dto.ZonePartDTO
import com.syrovex.mapper.data.network.dto.ZonePartStatusDTO
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * Auth Flow:
 *
 * 1) LOGIN:
 *    POST /auth/login
 *
 * 2) ME:
 *    GET /auth/me
 *
 * 3) LOGOUT:
 *    POST /auth/logout
 *
 * Token refresh is handled by TokenAuthenticator:
 *    When an API call returns 401, OkHttp calls POST /auth/refresh with the
 *    stored refresh token, saves the new tokens, and retries the original request.
 */
interface ApiService {

    // ─────────────────────────────────────────────────────────────────────────
    // PUBLIC — Authentication
    // ─────────────────────────────────────────────────────────────────────────

    /** POST /auth/login */
    @POST("auth/login")
    suspend fun login(
        @Body body: LoginRequest
    ): LoginResponse

    // ─────────────────────────────────────────────────────────────────────────
    // AUTHENTICATED — Token lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * GET /auth/me
     * Returns the currently logged-in user.
     */
    @GET("auth/me")
    suspend fun me(): ApiItemResponse<UserDTO>

    /**
     * POST /auth/refresh
     * Called by TokenAuthenticator when a request returns 401.
     * Body: { "refresh_token": "..." }
     */
    @POST("auth/refresh")
    suspend fun refresh(
        @Body body: Map<String, String>
    ): LoginResponse

    /** POST /auth/logout */
    @POST("auth/logout")
    suspend fun logout(): ApiItemResponse<Any>

    // ─────────────────────────────────────────────────────────────────────────
    // AUTHENTICATED — Project / Zone / Part data
    // ─────────────────────────────────────────────────────────────────────────

    /** GET /projects */
    @GET("projects")
    suspend fun getProjects(): ApiListResponse<ProjectDTO>

    /** GET /project-zones/{projectId} */
    @GET("project-zones/{projectId}")
    suspend fun getZones(@Path("projectId") projectId: Int): ApiListResponse<ZoneDTO>

    /** GET /zone-data/{zoneId} - Returns a list of ZonePartDTO */
    @GET("zone-data/{zoneId}")
    suspend fun getZoneParts(@Path("zoneId") zoneId: Int): ApiItemResponse<List<ZonePartDTO>>

    /** PATCH /zone-part/{id}/properties */
    @PATCH("zone-part/{id}/properties")
    suspend fun updatePartProperties(
        @Path("id") id: Int,
        @Body request: UpdatePropertiesRequest
    ): ApiItemResponse<ZonePartDTO>

    // ─────────────────────────────────────────────────────────────────────────
    // AUTHENTICATED — Part Status module
    // ─────────────────────────────────────────────────────────────────────────

    /** GET /zone-part/{id}/allowed-statuses */
    @GET("zone-part/{id}/allowed-statuses")
    suspend fun getAllowedStatuses(
        @Path("id") id: Int
    ): AllowedStatusesDTO

    /**
     * POST /part-status
     * multipart/form-data fields:
     *   feature_id
     *   status
     *   comment
     *   images (optional)
     */
    @Multipart
    @POST("part-status")
    suspend fun createPartStatus(
        @Part("feature_id") featureId: RequestBody,
        @Part("status") status: RequestBody,
        @Part("comment") comment: RequestBody,
        @Part images: List<MultipartBody.Part> = emptyList()
    ): CreateStatusResponse

    /** GET /part-status-history/{zonePartId} */
    @GET("part-status-history/{zonePartId}")
    suspend fun getPartStatusHistory(
        @Path("zonePartId") zonePartId: Int
    ): ApiListResponse<ZonePartStatusDTO>
}
