package jp.co.taltario.shoppingsearch.api

import kotlinx.serialization.json.Json

/**
 * The parser the APIs share for their JSON replies, set up like the old Json.nonstrict: keys the
 * classes do not declare are skipped, and loosely formatted values are accepted.
 */
internal val nonstrictJson = Json { ignoreUnknownKeys = true; isLenient = true }
