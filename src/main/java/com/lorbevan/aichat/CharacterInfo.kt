/*
 * Holds six required, read-only text fields describing one character.
 */
package com.lorbevan.aichat

/**
 * As a data class, instances with identical fields compare equal.
 */
data class CharacterInfo(
    val name: String,
    val type: String,
    val species: String,
    val job: String,
    val ability: String,
    val avatar: String
)
