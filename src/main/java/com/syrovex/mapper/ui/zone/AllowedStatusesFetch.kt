package com.syrovex.mapper.ui.zone

import com.syrovex.mapper.data.network.ApiService
import com.syrovex.mapper.data.network.dto.AllowedStatusesDTO

/**
 * Load allowed statuses from API.
 */
internal suspend fun fetchAllowedStatuses(
    api: ApiService,
    id: Int
): AllowedStatusesDTO = api.getAllowedStatuses(id)
