package com.syrovex.mapper.data.repository

/**
 * File-private, so each file can declare its own TAG without a clash.
 */
private const val TAG = "ZoneRepository"
