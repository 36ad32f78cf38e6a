package com.syrovex.mapper.data.network.dto

/**
 * Запрос на изменение свойств zone part
 */
data class UpdatePropertiesRequest(
    val properties: Map<String, String>  // Словарь "строка: строка"
)
