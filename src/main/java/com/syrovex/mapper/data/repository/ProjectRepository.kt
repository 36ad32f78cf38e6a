/*
 * Fetches the project list from the API on the IO dispatcher and returns it as a Result: mapped
 * domain projects on success, or an error for an unsuccessful response or a thrown exception.
 */
package com.syrovex.mapper.data.repository

import android.content.Context

import com.syrovex.mapper.core.Result
import com.syrovex.mapper.data.mapper.toDomain
import com.syrovex.mapper.data.network.ApiClient
import com.syrovex.mapper.data.network.ApiService
import com.syrovex.mapper.domain.model.Project

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository for Project operations
 */
class ProjectRepository(private val context: Context) {
    
    private val apiService = ApiClient.getService(context)
    
    /**
     * Get all projects
     */
    suspend fun getProjects(forceRefresh: Boolean = false): Result<List<Project>> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getProjects()
            // Success needs the flag to be exactly true and data to be non-null, so a null flag
            // counts as failure.
            if (response.success == true && response.data != null) {
                Result.Success(response.data.toDomain())
            } else {
                // Uses a fixed text when the response carries no message.
                Result.Error(Exception(response.message ?: "Failed to fetch projects"))
            }
        } catch (e: Exception) {
            // Any Exception from the call or the mapping becomes Result.Error and is not rethrown
            // to the caller.
            Result.Error(e)
        }
    }
}
